/*
 * An ImageView that measures itself as a square, applied only when adjustViewBounds is on and a
 * drawable is set. The side is 70 percent of the smaller of the display height and half the
 * display width. Under an ancestor that delays child pressed state, the square is used as is;
 * otherwise each side is capped by the matching measure spec size.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;

public class CustomArtworkImageViewLand extends ImageView {
	/**
	 * Set from setAdjustViewBounds. It is kept even when assigned during the superclass
	 * constructor, since it has no initializer.
	 */
	boolean fitToScreen;

	public CustomArtworkImageViewLand(Context context) {
		super(context);
	}

	public CustomArtworkImageViewLand(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomArtworkImageViewLand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns true at the first ViewGroup ancestor that reports it delays child pressed state, and
	 * false once the chain leaves ViewGroups.
	 */
	private boolean hasPressDelayingParent() {
		for (ViewParent p = getParent(); p != null && p instanceof ViewGroup; p = p.getParent()) {
			if (((ViewGroup)p).shouldDelayChildPressedState())
				return true;
		}

		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();

		if(d != null && fitToScreen){
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();

			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			// Example: a 1920x1080 display gives min(1080, 960) * 0.7 = 672, while a 1080x1920
			// display gives min(1920, 540) * 0.7 = 378.
			int defWidth = (int) (Math.min(metrics.heightPixels, metrics.widthPixels / 2) * 0.7);
			int defHeight = (int)(defWidth);

			// When there is no press-delaying ancestor, the two sides are capped separately, so a
			// narrow parent can turn the square into a rectangle.
			if (hasPressDelayingParent()) {
				/* Fill to fit the screen. */
				setMeasuredDimension(defWidth, defHeight);
			}else{
				/* Limit to the space offered by the parent view. */
				setMeasuredDimension(Math.min(defWidth, parentWidth), Math.min(defHeight, parentHeight));
			}
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds){
		fitToScreen = adjustViewBounds;
		super.setAdjustViewBounds(adjustViewBounds);
	}
}
