/*
 * Builds a tab header view from a layout holding a title and, in the three-argument form, a count
 * badge that blinks when the count is positive.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

public class TabBadgeWidget extends FrameLayout {

	/**
	 * In reverse mode, four repeats give five runs of 900 ms each (fade in, out, in, out, in), so
	 * the badge ends fully visible.
	 */
	private final int repeatCount = 4;
	private final int animDuration = 900;
	private final int startOffset = 100;
	/**
	 * Counts of 999 or more display as 999, so 1500 shows "999".
	 */
	private final int maxCount = 999;
	
	public TabBadgeWidget(Context context) {
		super(context);
	}

	public TabBadgeWidget(Context context, String titleName) {
		this(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The view is inflated without a parent, so its root layout attributes are not applied and
		// addView gives it the frame's default layout parameters.
		View v = inflater.inflate(R.layout.header_tab_widget, null);
		((TextView)v.findViewById(R.id.tab_title)).setText(titleName);
		addView(v);
	}

	public TabBadgeWidget(Context context, String titleName, int numberOfScene) {
		this(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.header_tab_widget, null);
		((TextView)v.findViewById(R.id.tab_title)).setText(titleName);
		TextView label = (TextView)v.findViewById(R.id.scene_num);
		if (numberOfScene > 0) {
			label.setText(numberOfScene < maxCount ? String.valueOf(numberOfScene) : String.valueOf(maxCount));
			label.setVisibility(View.VISIBLE);
			blinkBadge(label);
		} else {
			// A zero or negative count removes the badge from the layout entirely rather than
			// leaving its space empty.
			label.setVisibility(View.GONE);
		}
		addView(v);
	}
	
	private void blinkBadge(TextView label) {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(animDuration);
		anim.setStartOffset(startOffset);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(repeatCount);
		label.startAnimation(anim);
	}
}
