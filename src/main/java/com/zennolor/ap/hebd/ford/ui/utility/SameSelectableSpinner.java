package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * @class SameSelectableSpinner
 * @brief Spinner class which can be set same selection and its event callback will be invoked.
 */
public class SameSelectableSpinner extends Spinner {

	/**
	 * constructor
	 */
	public SameSelectableSpinner(Context context) {
		super(context);
	}

	/**
	 * constructor
	 */
	public SameSelectableSpinner(Context context, int mode) {
		super(context, mode);
	}

	/**
	 * constructor
	 */
	public SameSelectableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * constructor
	 */
	public SameSelectableSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * constructor
	 */
	public SameSelectableSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * A method to set selection
	 * @param position specific position
	 */
	@Override
	public void setSelection(int position) {
		// if you try to set a position same as current, event listener
		// will not invoke. so, check it previously...
		boolean sameSelected = (position == getSelectedItemPosition());
		super.setSelection(position);
		// The listener is called synchronously after super applies the selection, and it is
		// dereferenced directly, so one must be set before re-selecting the current position.
		if (sameSelected) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}

	/**
	 * A method to set selection
	 * @param position specific position
	 * @param sameSelect animation flag passed to the super class
	 */
	@Override
	public void setSelection(int position, boolean sameSelect) {
		// if you try to set a position same as current, event listener
		// will not invoke. so, check it previously...
		boolean sameSelected = (position == getSelectedItemPosition());
		super.setSelection(position, sameSelect);
		// Same rule as setSelection(int): a listener must be set, and it is called only after
		// super has run.
		if (sameSelected) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
