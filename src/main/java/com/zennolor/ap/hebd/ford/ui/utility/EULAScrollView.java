/*
 * A ScrollView that calls its listener each time a scroll change leaves the visible window at or
 * past the bottom of its first child.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class EULAScrollView extends ScrollView {
    ScrollToBottomListener scrollListener;

    public EULAScrollView(Context context) {
        super(context);
    }

    public EULAScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EULAScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // For a 600-tall view over a 1500-tall child, the bottom counts as reached at a scroll
        // offset of 900 or more.
        int currentHeight = t + getHeight();
        int bottomHeight = childView.getHeight();
        // There is no callback for leaving the bottom. The callback repeats on each further scroll
        // change that stays at the bottom.
        if(currentHeight >= bottomHeight)
            scrollListener.onReachedBottom(this);
    }

    public void setScrollToBottomListener(ScrollToBottomListener listener){
        scrollListener = listener;
    }

    public interface ScrollToBottomListener{
        void onReachedBottom(EULAScrollView el);
    }
}
