package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.zennolor.ap.hebd.ford.activity.PhotoPlayerFragment;
import com.zennolor.dokodemodiga.R;

/**
 * @class PhotoPlayerScrollView
 * @brief Scroll view for Photo Player
 */
public class PhotoPlayerScrollView extends ScrollView {

	// fragment class
	private android.support.v4.app.Fragment fragment;

	// start position's Y coordinate of touch
	private int touchStartY = 0;

	// whether the photo is shown at default scale
	private boolean isDefaultScale = true;

	// scroll listener
	private ScrollListener listener;

	/**
	 * @interface Scroll listener
	 */
	public interface ScrollListener {
		void onScrolled(PhotoPlayerScrollView sv, int x, int y);
	}

	/**
	 * constructor
	 */
	public PhotoPlayerScrollView(Context context) {
		super(context);
	}

	/**
	 * constructor
	 */
	public PhotoPlayerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * constructor
	 */
	public PhotoPlayerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * scroll the scroll view to specified location
	 * @param goToTop
	 * true: top
	 * false: bottom
	 */
	public void scrollToArea(boolean goToTop) {
		// if not at default scale, we do nothing
		if (!isDefaultScale) return;

		// view object
		View v = null;

		// pick the area view by matching to current fragment type
		if (fragment instanceof PhotoPlayerFragment.PhotoPageFragment) { // photo
			v = findViewById(R.id.photo_image_area);
		} else if (fragment instanceof PhotoPlayerFragment.VideoPageFragment) { // video
			v = findViewById(R.id.video_frame_area);
		}
		// Only photo and video pages have an area to snap to; for any other fragment, or when the
		// area view is not found, nothing scrolls.
		if (v != null) {
			// if the scrolling position is already over specified location, we do nothing
			if (getScrollY() > v.getHeight()) return;

			// scroll
			smoothScrollTo(0, goToTop ? 0 : v.getHeight());
		}
	}

	/**
	 * is the scroll view on the top?
	 * @return
	 * true: top
	 * false: otherwise
	 */
	public boolean isAtTop() {
		return getScrollY() == 0;
	}

	/**
	 * dispatch touch event between zoomed up photo and this scroll view
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// get action
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// check event type, one pointer or multiple pointer
		if (ev.getPointerCount() == 1) {
			// obtain move location
			final int moveY = (int)ev.getY();

			// by matching to current action,
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// just remember the position
				touchStartY = moveY;
				break;
			// Returning true here skips super, so the view does not scroll while the photo is
			// zoomed.
			case MotionEvent.ACTION_MOVE:
				// while zooming up, consume the move
				if (!isDefaultScale) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releases any intercept block set during a multi-touch move before this gesture
				// ends.
				requestDisallowInterceptTouchEvent(false);
				// Positive when the finger moved up. E.g. down at y 500 and up at y 350 gives 150,
				// past the 100 px threshold, so the view snaps to the bottom of the area; a move
				// of 100 or less falls through to normal handling.
				final int distanceY = touchStartY - moveY;
				// scroll to top or bottom area by enough move length of touch
				if (distanceY > 100) {
					scrollToArea(false);
					// super never sees this up event, so its own fling handling does not run
					// alongside the snap scroll.
					return true;
				} else if (distanceY * -1 > 100) {
					scrollToArea(true);
					return true;
				}
				break;
			}
		} else {
			// for multiple pointer
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// in case of photo, keep parents from intercepting the multi-touch move
				if (fragment instanceof PhotoPlayerFragment.PhotoPageFragment) requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * scroll listener
	 */
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (listener != null) {
			// Only vertical changes between non-negative positions are reported, so overscroll
			// below zero is dropped. The listener gets the new and old Y in its x and y
			// parameters.
			if (oldy != y) {
				if (oldy >= 0) {
					if (y >= 0) {
						listener.onScrolled(this, y, oldy);
					}
				}
			}
		}
	}

	/**
	 * set fragment which is currently displaying
	 * @param fragment 
	 */
	public void setFragment(android.support.v4.app.Fragment fragment) {
		// fragment
		this.fragment = fragment;
		// set listener
		this.listener = (ScrollListener)fragment;
	}

	/**
	 * set scale status of zooming up
	 * @param isDefaultScale
	 */
	public void setIsDefaultScale(boolean isDefaultScale) {
		this.isDefaultScale = isDefaultScale;
	}
}
