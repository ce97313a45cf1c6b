/*
 * An image view that, when adjustViewBounds is on, sizes itself to its drawable scaled to the
 * screen height minus the status bar. setAdjustViewBounds records the flag for onMeasure.
 * onMeasure computes the width that keeps the drawable's aspect ratio at that height. Inside a
 * container that delays child pressed state, the size ignores the parent's limits; elsewhere each
 * side is clamped separately to the measure spec.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

public class WelComeImageView extends android.support.v7.widget.AppCompatImageView {
    /**
     * Copy of the flag passed to setAdjustViewBounds, read by onMeasure.
     */
    boolean adjustViewBounds;

    public WelComeImageView(Context  context) {
        super(context);
    }

    public WelComeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelComeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Walks up the parent chain and returns true as soon as any ViewGroup ancestor reports that it
     * delays child pressed state, as scrolling containers do.
     */
    private boolean hasPressDelayingAncestor() {
        ViewParent parent = getParent();
        while (parent != null && parent instanceof ViewGroup) {
            if (((ViewGroup)parent).shouldDelayChildPressedState()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, which leaves the height at 0.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        // With no drawable there is no aspect ratio to use, so standard measuring applies.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (this.adjustViewBounds) {
            int drawableWidth = d.getIntrinsicWidth();
            int drawableHeight = d.getIntrinsicHeight();
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int statusBarHeight = getStatusBarHeight();
            int screenHeight = displayMetrics.heightPixels - statusBarHeight;

            // For example, a 1000x2000 drawable on a 1920-pixel screen with a 72-pixel status bar
            // gives screenHeight 1848 and a width of 1000*1848/2000 = 924. Under a press-delaying
            // ancestor the size is 924x1848; otherwise, with spec sizes of 1080x1700, it becomes
            // 924x1700.
            int scaleImageWidth = (drawableWidth * screenHeight) / drawableHeight;
            if (hasPressDelayingAncestor()) {
                maxWidth = scaleImageWidth;
                maxHeight = screenHeight;
            } else {
                maxWidth = Math.min(scaleImageWidth, maxWidth);
                maxHeight = Math.min(screenHeight, maxHeight);
            }

            setMeasuredDimension(maxWidth, maxHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        this.adjustViewBounds = adjustViewBounds;
        // Passing the flag on keeps the superclass behaviour for the cases where onMeasure defers
        // to it.
        super.setAdjustViewBounds(adjustViewBounds);
    }
}
