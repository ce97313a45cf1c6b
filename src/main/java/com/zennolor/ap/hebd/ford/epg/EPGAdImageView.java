/*
 * Image view that downloads an ad image from imageUrl on a background thread and shows it scaled,
 * with its aspect ratio kept, to the screen's short side, capped at adWidth times the display
 * density. attachActivity must run before loadImage or refresh, since the activity supplies both
 * the screen metrics and the UI thread that applies the result; webUrl is only stored for callers.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennolor.app.hebd.ford.ForDigaApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EPGAdImageView extends ImageView {
    private Activity activity;
    private Bitmap bitmap = null;
    private String imageUrl;
    private String webUrl;
    /**
     * Shorter of the display's width and height, so the ad fits in either orientation.
     */
    private int screenSize;
    private float density;
    /**
     * Widest the ad may be before density scaling; multiplied by density before it is compared
     * with screenSize.
     */
    private int adWidth = 728;

    public EPGAdImageView(Context context) {
        super(context);
    }

    public EPGAdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPGAdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void readScreenMetrics() {
        DisplayMetrics metrics = ForDigaApplication.getInstance().getDisplayMetrics(this.activity);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        this.screenSize = widthPixels >= heightPixels ? heightPixels : widthPixels;
        this.density = metrics.density;
    }

    /**
     * Without an imageUrl nothing happens. Network and decode failures are dropped silently and
     * the current image stays. The stream and connection are closed in finally, even on the early
     * return for an undecodable image.
     */
    public void loadImage() {
        if (this.imageUrl != null) {
            (new Thread(new Runnable() {
                public void run() {

                    HttpURLConnection connection = null;
                    InputStream inputStream = null;
                    try {
                        connection = (HttpURLConnection) (new URL(EPGAdImageView.this.imageUrl)).openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        inputStream = connection.getInputStream();
                        // The full-size decoded bitmap is kept in a field; only a scaled copy is
                        // shown.
                        EPGAdImageView.this.bitmap = BitmapFactory.decodeStream(inputStream);
                        if (EPGAdImageView.this.bitmap == null) {
                            return;
                        }

                        EPGAdImageView.this.activity.runOnUiThread(new Runnable() {

                            public void run() {

                                int width = EPGAdImageView.this.bitmap.getWidth();
                                int height = EPGAdImageView.this.bitmap.getHeight();
                                // Scale to the screen's short side, but no wider than the ad width
                                int scaledWidth;
                                // Example: density 2 gives a cap of 1456 px, and a 1080 px short
                                // side is below it. A 728x90 image therefore becomes 1080 wide and
                                // 90 * 1080 / 728 = 133 px tall after int division.
                                if ((float) EPGAdImageView.this.screenSize > (float) EPGAdImageView.this.adWidth * EPGAdImageView.this.density) {
                                    scaledWidth = (int) ((float) EPGAdImageView.this.adWidth * EPGAdImageView.this.density);
                                } else {
                                    scaledWidth = EPGAdImageView.this.screenSize;
                                }

                                EPGAdImageView.this.setImageBitmap(Bitmap.createScaledBitmap(EPGAdImageView.this.bitmap, scaledWidth, height * scaledWidth / width, false));
                                ViewGroup.LayoutParams layoutParams = EPGAdImageView.this.getLayoutParams();
                                // The layout size is set to the same scaled size, so the view
                                // wraps the bitmap exactly.
                                layoutParams.width = scaledWidth;
                                layoutParams.height = height * scaledWidth / width;
                                EPGAdImageView.this.setLayoutParams(layoutParams);

                            }
                        });

                    } catch (Exception e) {
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                }
            })).start();
        }

    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
        this.readScreenMetrics();
    }

    /**
     * Reads the metrics again first, for example after rotation, then starts a new download.
     */
    public void refresh() {
        this.readScreenMetrics();
        this.loadImage();
    }

    public String getWebUrl() {
        return this.webUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
