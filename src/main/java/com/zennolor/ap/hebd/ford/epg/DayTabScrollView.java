/*
 * Horizontal scroll view whose onDraw applies two deferred scrolls, each once per arming. One is
 * an absolute scrollTo a target after the next layout, armed by setmIsViewInit(false); the other
 * is a relative scrollBy, armed by setIsRotated(true).
 */
package com.zennolor.ap.hebd.ford.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class DayTabScrollView extends HorizontalScrollView {
    private int targetScrollX = 0;
    private int targetScrollY = 0;
    /**
     * Starts true, so the target scroll does nothing until setmIsViewInit(false); onDraw sets it
     * back at once, so each arming adds one listener.
     */
    private boolean viewInitialized = true;
    private int pendingDx = 0;
    private int pendingDy = 0;
    private boolean rotated = false;

    public DayTabScrollView(Context context) {
        super(context);
    }

    public DayTabScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayTabScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTargetScroll(int x, int y) {
        this.targetScrollX = x;
        this.targetScrollY = y;
    }

    public void setPendingScroll(int dx, int dy) {
        this.pendingDx = dx;
        this.pendingDy = dy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!this.viewInitialized) {

            this.viewInitialized = true;

            // Scroll to the target position once the layout is done
            this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    DayTabScrollView.this.scrollTo(DayTabScrollView.this.targetScrollX, DayTabScrollView.this.targetScrollY);
                    // Removed after its first call, so later layouts do not scroll back to the
                    // target.
                    DayTabScrollView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // The pending offsets are cleared after use, so the next rotation needs setPendingScroll
        // again before the following draw.
        if (this.rotated) {
            this.rotated = false;
            this.scrollBy(this.pendingDx, this.pendingDy);
            this.pendingDx = 0;
            this.pendingDy = 0;
        }

    }

    public void setIsRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public void setmIsViewInit(boolean viewInitialized) {
        this.viewInitialized = viewInitialized;
    }
}
