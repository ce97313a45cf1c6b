/*
 * An ImageView for a service logo that downloads its bitmap from a URL on a new background thread
 * and applies it on the UI thread through the stored activity. setActivity must therefore be
 * called before either loading method. loadImage always ends by showing the bitmap or a
 * placeholder, with a background color. setImageUrl changes the view only when decoding succeeds,
 * and then also resizes it to the service image dimensions. A null URL makes both methods do
 * nothing.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennolor.dokodemodiga.R;

import java.io.InputStream;
import java.net.URL;

public class ServiceImageView extends ImageView {
    private Activity activity = null;

    /**
     * Constructor
     * 
     * @see android.widget.ImageView#ImageView(android.content.Context)
     */
    public ServiceImageView(final Context context) {
        super(context);
    }

    /**
     * Constructor
     * 
     * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
     */
    public ServiceImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     * 
     * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet, int)
     */
    public ServiceImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * set image place holder
     * 
     * @param resId
     * @param bgcolor
     */
    public void setPlaceholder(final int resId, final int bgcolor) {
        // Shows the placeholder at once with no network access; it stays until a load replaces it.
        this.setImageResource(resId);
        this.setBackgroundColor(bgcolor);
    }

    /**
     * set parent Activity
     *
     * @param activity "Parent Activity."
     */
    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    /*
     * URLから画像を取得し、失敗時はプレースホルダーを表示する
     */
    public void loadImage(final String url, final int placeholderResId, final int bgcolor) {
        // Each call starts its own thread, and whichever finishes last sets the image.
        if (url != null) {
            new Thread(() -> {
                Bitmap bitmap;

                try {
                    InputStream inputStream = new URL(url).openStream(); // Web上にある画像ファイルのURL
                    // decodeStream returns null for data it cannot decode; that result and any
                    // exception both lead to the placeholder.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    bitmap = null;
                }

                // Copied to a final local because the lambda can only capture effectively final
                // variables, and bitmap is assigned in two branches.
                final Bitmap bitmap2 = bitmap;

                activity.runOnUiThread(() -> {
                    if (bitmap2 == null) {
                        setImageResource(placeholderResId);
                    } else {
                        setImageBitmap(bitmap2);
                    }
                    // The background color is applied in both outcomes.
                    setBackgroundColor(bgcolor);
                });
            }).start();
        }
    }

    public void setImageUrl(final String url) {
        if (url != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream inputStream = new URL(url).openStream(); // Web上にある画像ファイルのURL
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        // Undecodable data closes the stream and returns without touching the
                        // view.
                        if (bitmap == null) {
                            inputStream.close();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(bitmap);

                                // Resizes through the existing layout params, so the view must
                                // already have them from a parent.
                                ViewGroup.LayoutParams lp = getLayoutParams();
                                lp.width = (int) activity.getResources().getDimension(R.dimen.epg_service_image_width);
                                lp.height = (int) activity.getResources().getDimension(R.dimen.epg_service_image_height);
                                setLayoutParams(lp);
                            }
                        });
                        // The stream is closed after the UI work is queued, not after the image is
                        // set.
                        inputStream.close();
                    } catch (Exception e) {

                    }
                }
            }).start();
        }
    }
}
