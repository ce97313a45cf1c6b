/*
 * Extends GestureDetector so that each ACTION_UP event is also passed to an OnTouchUpListener,
 * taken from the same gesture listener when that object implements it.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchUpGestureDetector extends GestureDetector {
    public interface OnTouchUpListener {
        void onTouchUp(MotionEvent event);
    }

    OnTouchUpListener listener;

    public TouchUpGestureDetector(Context context, OnGestureListener listener) {
        super(context, listener);
        setTouchUpListener(listener);
    }

    /**
     * A gesture listener that does not implement OnTouchUpListener leaves the field null, so no
     * touch-up calls are made.
     */
    void setTouchUpListener(OnGestureListener listener) {
        if (listener instanceof OnTouchUpListener) {
            this.listener = (OnTouchUpListener)listener;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (this.listener != null) {
                this.listener.onTouchUp(ev);
            }
        }
        // The touch-up call happens before normal gesture handling, and the event is still passed
        // on.
        return super.onTouchEvent(ev);
    }
}
