/*
 * A ViewPager whose swiping can be switched off at runtime: while swipeable is false, both touch
 * entry points return false, so the pager neither intercepts gestures from its children nor
 * scrolls.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeSwitchableViewPager extends ViewPager {
    private boolean swipeable = true;

    public SwipeSwitchableViewPager(Context context) {
        super(context);
    }

    public SwipeSwitchableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Exceptions thrown by the superclass during interception are printed and treated as not
        // intercepting.
        try {
            return swipeable ? super.onInterceptTouchEvent(event) : false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable ? super.onTouchEvent(event) : false;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
