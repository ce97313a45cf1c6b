package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImageView extends ImageView {
    Bitmap bitmap = null;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * View setters must run on the UI thread, while the download runs on a worker thread.
     */
    private void runOnMainThread(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Blocking network call, so it must run off the main thread. On any failure or undecodable
     * data, this.bitmap keeps its previous value, which may be null.
     */
    private void downloadBitmap(String url) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            InputStream imageStream = conn.getInputStream();
            this.bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showPlaceholder(int resId, int holderColor) {
        setImageResource(resId);
        setBackgroundColor(holderColor);
    }

    /**
     * Always updates the view: a null bitmap falls back to the placeholder resource, and the
     * background colour is set either way.
     */
    public void loadImage(String url, int holderResourceId, int holderColor) {
        new Thread(() -> {
            downloadBitmap(url);
            runOnMainThread(() -> {
                if (this.bitmap == null) {
                    setImageResource(holderResourceId);
                } else {
                    setImageBitmap(this.bitmap);
                }
                setBackgroundColor(holderColor);
            });
        }).start();
    }

    /**
     * The view is shown only when a bitmap is available; otherwise it is left unchanged.
     */
    public void setImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadBitmap(url);
                if (WebImageView.this.bitmap == null) return;

                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(WebImageView.this.bitmap);
                        setVisibility(VISIBLE);
                    }
                });
            }
        }).start();
    }
}
