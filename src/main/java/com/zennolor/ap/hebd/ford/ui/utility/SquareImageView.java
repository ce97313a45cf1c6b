package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * @class SquareImageView
 * @brief ImageView extension class which always creates square view
 */
public class SquareImageView extends AppCompatImageView {

	/**
	 * constructor
	 */
	public SquareImageView(Context context) {
		super(context);
	}

	/**
	 * constructor
	 */
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * constructor
	 */
	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * a method to create square view
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int width = getMeasuredWidth();
	    // Height follows the measured width whatever height spec the parent gave. E.g. a 240 px
	    // wide cell measures 240 x 240.
	    setMeasuredDimension(width, width);
	}
}
