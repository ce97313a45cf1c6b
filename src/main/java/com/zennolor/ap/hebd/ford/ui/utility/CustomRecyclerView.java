/*
 * A RecyclerView that reports touches to a listener and can refuse horizontal scrolling. Each
 * constructor registers the same item touch listener. That listener calls the ScrollStateListener
 * with false every time a touch event is offered for interception, then declines to intercept, so
 * normal scrolling and child handling continue. Horizontal scrolling is refused until
 * setDisableScrollHorizontally(false) is called.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomRecyclerView extends RecyclerView {
    /**
     * Starts true, so canScrollHorizontally reports false for every direction from construction
     * onward.
     */
    private boolean disableHorizontalScroll = true;
    /**
     * Read at each touch event, so a listener set after construction still receives calls. While
     * it is null, no notifications are sent.
     */
    private ScrollStateListener listener = null;

    public CustomRecyclerView(Context context) {
        super(context);
        addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {}
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Called for every event passed through interception, not only the first touch of
                // a gesture, and always with false.
                if(listener != null) {
                    listener.onStateChanged(false);
                }
                // Returning false leaves the event to RecyclerView's own handling.
                return false;
            }
            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}
        });
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {}
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                if(listener != null) {
                    listener.onStateChanged(false);
                }
                return false;
            }
            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}
        });
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {}
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                if(listener != null) {
                    listener.onStateChanged(false);
                }
                return false;
            }
            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}
        });
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // While disabled, any caller asking whether horizontal scrolling is possible is told no,
        // in both directions.
        if (disableHorizontalScroll){
            return false;
        }else{
            return super.canScrollHorizontally(direction);
        }
    }

    public void setDisableScrollHorizontally(boolean status) {
        disableHorizontalScroll = status;
    }

    public void setListener(ScrollStateListener l){
        this.listener = l;
    }

    public interface ScrollStateListener{
        /**
         * The argument passed from this class is always false.
         */
        void onStateChanged(boolean enable);
    }
}
