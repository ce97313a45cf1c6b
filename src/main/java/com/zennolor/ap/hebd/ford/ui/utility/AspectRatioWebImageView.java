/*
 * An ImageView whose measured height follows a width:height ratio, taken from layout attributes or
 * from setters, that can also load its picture from a URL. setImage fetches the bitmap on a new
 * background thread and posts the result to the main thread. There, the view's tag, set through
 * setTaggedBitmap, decides whether the result still applies. A fetch that yields no bitmap shows
 * the stored fallback bitmap instead. onMeasure keeps the width the superclass chose and derives
 * the height from the two ratio fields.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennolor.dokodemodiga.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AspectRatioWebImageView extends ImageView {
    private int widthRatio, heightRatio;

    public AspectRatioWebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public AspectRatioWebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);
    }

    public AspectRatioWebImageView(Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    private void validateRatio(int ratio) {
        if (ratio <= 0) {
            throw new IllegalArgumentException("ratio > 0");
        }
    }

    /**
     * With no attribute set, the ratio fields keep their current values and no validation runs.
     * Each missing attribute defaults to 1.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs == null)
            return;

        TypedArray aspectRatioViewAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioWebImageView, defStyleAttr, defStyleRes);

        // Index 1 of the styleable array feeds the width ratio, and index 0 feeds the height
        // ratio.
        widthRatio = aspectRatioViewAttributes
                .getInteger(1, 1);

        heightRatio = aspectRatioViewAttributes
                .getInteger(0, 1);

        // The typed array is recycled before validation, so a thrown IllegalArgumentException does
        // not leave it unreleased.
        aspectRatioViewAttributes.recycle();

        validateRatio(widthRatio);
        validateRatio(heightRatio);
    }

    /**
     * Shown by setImage when the download yields no bitmap. It is set together with the tag in
     * setTaggedBitmap.
     */
    Bitmap fallbackBitmap = null;

    /**
     * Builds a Handler on the main looper on each call, so the runnable runs on the UI thread,
     * where view methods may be called.
     */
    private void runOnMainThread(Runnable what) {
        new Handler(Looper.getMainLooper()).post(what);
    }

    /**
     * A decode of unreadable data gives null, and any exception also returns null, so the fallback
     * bitmap is shown.
     */
    private Bitmap downloadBitmap(String urlAddr) {
        Bitmap fetchedBitmap = null;
        InputStream is = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlAddr);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            is = con.getInputStream();
            fetchedBitmap = BitmapFactory.decodeStream(is);
        } catch (Exception ex) {
            ex.printStackTrace();
            fetchedBitmap = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (con != null)
                con.disconnect();
        }
        return fetchedBitmap;
    }

    /**
     * The tag set here is what setImage's main-thread check compares against, so it must be the
     * same URL string later passed to setImage.
     */
    public void setTaggedBitmap(String tag, Bitmap fallbackBitmap) {
        this.setTag(tag);
        this.fallbackBitmap = fallbackBitmap;
    }

    public int getHeightRatio() {
        return heightRatio;
    }

    public int getWidthRatio() {
        return widthRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // Example: a measured width of 300 with a 16:9 ratio gives 300 / 16 * 9 = 168.75, which
        // rounds to a height of 169.
        final int heightHint =
                Math.round((float) width / (float) widthRatio * (float) heightRatio);
        setMeasuredDimension(width, heightHint);
    }

    public void setHeightRatio(int heightRatio) {
        validateRatio(heightRatio);
        this.heightRatio = heightRatio;
    }

    /**
     * Each call starts its own thread, so several loads for one view may finish in any order. The
     * tag check below is what keeps a result for another URL from replacing the image.
     */
    public void setImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = downloadBitmap(url);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        /* Skip if the view is now tagged for another image. */
                        String tag = (String) getTag();
                        // A null tag lets any result through. A non-null tag must equal this URL.
                        if (tag != null)
                            if (!tag.equals(url))
                                return;
                        if (result != null)
                            setImageBitmap(result);
                        else
                            setImageBitmap(fallbackBitmap);
                        // Visibility is set only after an image, downloaded or fallback, has been
                        // applied.
                        setVisibility(VISIBLE);
                    }
                });
            }
        }).start();
    }

    public void setWidthRatio(int widthRatio) {
        validateRatio(widthRatio);
        this.widthRatio = widthRatio;
    }
}
