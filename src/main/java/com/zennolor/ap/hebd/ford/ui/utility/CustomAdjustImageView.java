/*
 * An ImageView that, when adjustViewBounds is on and a drawable is set, sizes itself from the
 * screen instead of the layout. Its width is the shorter display side, and its height follows the
 * drawable's aspect ratio. Under an ancestor that delays child pressed state, that size is used as
 * is; otherwise each side is capped by the size in the incoming measure spec. Without a drawable
 * or the flag, it measures like a plain ImageView.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;

public class CustomAdjustImageView extends ImageView {
    /**
     * Mirrors the last adjustViewBounds value. It has no initializer, so a value assigned while
     * the superclass constructor runs is kept.
     */
    boolean fitToScreen;

    public CustomAdjustImageView(Context context) {
        super(context);
    }

    public CustomAdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAdjustImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Walks up through ViewGroup ancestors and returns true at the first one whose
     * shouldDelayChildPressedState returns true.
     */
    private boolean hasPressDelayingParent() {
        for (ViewParent p = getParent(); p != null && p instanceof ViewGroup; p = p.getParent()) {
            if (((ViewGroup)p).shouldDelayChildPressedState())
                return true;
        }

        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d != null && fitToScreen){
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();

            // Only the sizes of the specs are read; their modes are not checked.
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int defWidth;
            if(metrics.heightPixels > metrics.widthPixels)
                defWidth = metrics.widthPixels;
            else
                defWidth = metrics.heightPixels;
            // Multiplies before dividing, in integer math. Example: a 400x300 drawable on a
            // 1080x1920 display gives 300 * 1080 / 400 = 810, so the view becomes 1080x810.
            int defHeight = (int)(dh * defWidth / dw);

            if (hasPressDelayingParent()) {
                /* Fill to fit the screen. */
                setMeasuredDimension(defWidth, defHeight);
            }else{
                /* Limit to the space offered by the parent view. */
                setMeasuredDimension(Math.min(defWidth, parentWidth), Math.min(defHeight, parentHeight));
            }
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds){
        fitToScreen = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }
}
