/*
 * Shows page dots as a row of non-clickable radio buttons whose checked state marks the current
 * page. setCount rebuilds the buttons and checks the first, and setCurrentPosition clamps any
 * index into range before checking that button, leaving the radio group to uncheck the rest.
 */
package com.zennolor.app.hebd.ford;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zennolor.dokodemodiga.R;

public class TopViewPagerIndicator extends RadioGroup {

    private int count;

    /**
     * Unlike the XML constructor, this one keeps RadioGroup's default vertical orientation and
     * gravity.
     */
    public TopViewPagerIndicator(final Context context) {
        super(context);
    }

    public TopViewPagerIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(final int count) {
         this.count = count;

        removeAllViews();
        
        for (int i = 0; i < count; i++) {
        	RadioButton button = new RadioButton(getContext());
            button.setButtonDrawable(R.drawable.indicator);
            button.setClickable(false);
            addView(button);
        }
        setCurrentPosition(-1);
    }

    /**
     * Example with count 3: position 5 becomes 2 and -1 becomes 0; with count 0 any position
     * becomes -1 and nothing is checked.
     */
    public void setCurrentPosition(int position) {
        // 表示位置が個数以上、もしくは 0未満の時の補正を行う
        if(position >= count) { position = count - 1; }
        if(position < 0) { position = (count > 0 ? 0 : -1); }

        // 表示位置の補正(有効な位置の場合)
        if(position >= 0 && position < count) {
            ((RadioButton)getChildAt(position)).setChecked(true);
        }
    }
}
