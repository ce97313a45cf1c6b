/*
 * A NestedScrollView that, on every scroll change, tells a registered listener whether the visible
 * window reaches the bottom of its first child. Without a listener or a child, it does nothing
 * beyond normal scrolling.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

public class DetailProgramScrollView extends NestedScrollView {
    ScrollPositionListener scrollListener;

    public DetailProgramScrollView(Context context) {
        super(context);
    }

    public DetailProgramScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailProgramScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener == null)
            return;
        View childView = getChildAt(0);
        if(childView == null)
            return;
        // Example: a scroll offset of 1200 and a view height of 800 give 2000, which against a
        // child 2000 tall counts as the bottom. Padding enters neither side of the comparison.
        int currentHeight = t + getHeight();
        int bottomHeight = childView.getHeight();
        // One callback fires on every scroll change, so the listener gets repeated calls, not only
        // when the state flips.
        if(currentHeight >= bottomHeight)
            scrollListener.onReachedBottom(this);
        else
            scrollListener.onLeftBottom(this);
    }

    public void setScrollToBottomListener(ScrollPositionListener listener){
        scrollListener = listener;
    }

    public interface ScrollPositionListener{
        void onReachedBottom(DetailProgramScrollView el);
        void onLeftBottom(DetailProgramScrollView el);
    }
}
