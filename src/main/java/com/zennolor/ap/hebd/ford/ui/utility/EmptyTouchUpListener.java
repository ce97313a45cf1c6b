/*
 * Gesture listener whose onTouchUp does nothing, so it can be passed to TouchUpGestureDetector
 * with only the needed gesture callbacks overridden.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class EmptyTouchUpListener extends GestureDetector.SimpleOnGestureListener implements TouchUpGestureDetector.OnTouchUpListener {
    @Override
    public void onTouchUp(MotionEvent event) {
    }
}
