/*
 * An AppCompatEditText that, when the back key is released, hands focus to its parent before the
 * input method sees the key, and then lets the key continue to its normal handling.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

public class FordPhotoMessageEditText extends android.support.v7.widget.AppCompatEditText {

    public FordPhotoMessageEditText(Context context) {
        super(context);
    }

    public FordPhotoMessageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FordPhotoMessageEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The parent must be a View. It is made focusable in both modes first, because requestFocus
     * does nothing on a view that cannot take focus.
     */
    public void moveFocusToParent() {
        View v = (View)getParent();
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Acting only on ACTION_UP moves focus once per press, instead of on both the down and
            // the up event.
            if(event.getAction() == KeyEvent.ACTION_UP){
                moveFocusToParent();
            }
        }
        // The event is still passed on, so the back key is not consumed here.
        return super.onKeyPreIme(keyCode, event);
    }
}
