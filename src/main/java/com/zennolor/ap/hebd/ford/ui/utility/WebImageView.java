/*
 * An ImageView that downloads its picture over HTTP on a new background thread and applies it on
 * the main thread. Each load stores its URL in imageUrl before starting. The main-thread callback
 * drops the result if imageUrl has changed since then, so only the latest request updates the
 * view. showPlaceholder clears imageUrl, which cancels pending loads the same way. loadImage falls
 * back to a placeholder when the download fails, while setImage leaves the view unchanged.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImageView extends ImageView {
    /**
     * The most recently requested URL; null means no pending download may update the view.
     */
    String imageUrl = null;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void runOnMainThread(Runnable runnable) {
        // View methods must run on the main thread, so downloaded results are posted to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Blocking network call, so it must run off the main thread. On any failure or undecodable
     * data, it returns null.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            InputStream imageStream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    public void showPlaceholder(int resId, int holderColor) {
        // Clearing the URL makes any in-flight download fail the stale check and leave the
        // placeholder in place.
        imageUrl = null;
        setImageResource(resId);
        setBackgroundColor(holderColor);
    }

    public void loadImage(String url, int holderResourceId, int holderColor) {
        imageUrl = url;
        new Thread(() -> {
            final Bitmap result = downloadBitmap(url);
            runOnMainThread(() -> {
                // Stale check: if another load or showPlaceholder ran in the meantime, this bitmap
                // is discarded.
                if (!TextUtils.equals(url, imageUrl)) return;
                if (result == null) {
                    setImageResource(holderResourceId);
                } else {
                    setImageBitmap(result);
                }
                setBackgroundColor(holderColor);
            });
        }).start();
    }

    public void setImage(final String url) {
        imageUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = downloadBitmap(url);
                // On failure nothing is posted, so the view keeps its previous image and
                // visibility.
                if (result == null) return;

                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.equals(url, imageUrl)) return;
                        setImageBitmap(result);
                        // Makes the view visible, so a view that started hidden appears only once
                        // an image has arrived.
                        setVisibility(VISIBLE);
                    }
                });
            }
        }).start();
    }
}
