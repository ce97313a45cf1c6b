/*
 * Draws a draggable handle beside a RecyclerView, keeps the handle's height in step with the
 * list's scroll offset, and scrolls the list to the item under the finger while the handle is
 * dragged. setRecyclerView wires everything. A scroll listener moves the handle and shows the
 * scroller or schedules its hide. An adapter observer lays out section title labels in the index
 * view. The handle's selected state marks an active drag and stops scroll-driven repositioning.
 * Fades run through ObjectAnimator fields that are cancelled before each new fade, and one Handler
 * holds the delayed hides.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * @class PhotoRecyclerFastScroller
 * @brief Fast scroller for recycler view
 */
public class PhotoRecyclerFastScroller extends  FrameLayout {

	private RecyclerView recyclerView;
	private LinearLayout container;
	private TextView caption;
	/**
	 * Holds one label per section header, positioned by translationY in the adapter observer.
	 */
	private RelativeLayout index;
	/**
	 * The selected flag on this view means a drag is in progress.
	 */
	private ImageView handle;
	private ObjectAnimator showAnimator = null;
	private ObjectAnimator hideAnimator = null;
	private ObjectAnimator captionAnimator = null;
	private ObjectAnimator indexAnimator = null;
	/**
	 * Guards init so the layout is inflated only once per instance.
	 */
	private boolean inflated = false;
	private boolean isFading = false;
	/**
	 * Receives the delayed hide runnables; cancelHideAnimation clears all of them at once.
	 */
	private final Handler handler = new Handler();

	/**
	 * constructor
	 */
	public PhotoRecyclerFastScroller(Context context) {
		super(context);
		init(context);
	}

	/**
	 * constructor
	 */
	public PhotoRecyclerFastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * constructor
	 */
	public PhotoRecyclerFastScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
     * update handle position from current scroll position of recycler view.
     */
	private void updateHandlePosition() {
		// While dragging, the finger sets the position, so scroll callbacks must not move the
		// handle back.
		if (handle.isSelected()) return;
		final int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
		final int verticalScrollRange = recyclerView.computeVerticalScrollRange();
		// Maps the scroll offset onto this view's height; for example range 5000, height 1000 and
		// offset 2000 give 2000/4000 = 0.5, so setPosition(500) centres the handle at 500.
		float proportion = (float)verticalScrollOffset / ((float)verticalScrollRange - PhotoRecyclerFastScroller.this.getHeight());
		setPosition(PhotoRecyclerFastScroller.this.getHeight() * proportion);
	}

	/**
	 * hide fast scroller UI after a delay
	 */
	private void scheduleHide(int delayTime) {
		// Each call posts another runnable, so several hides can be pending until
		// cancelHideAnimation removes them.
		handler.postDelayed(new Runnable() { public void run() { hideScroller(); }}, delayTime);
	}

	/**
	 * show fast scroller UI
	 */
	private void showScroller() {
		// Cancelling first stops a scheduled or running fade-out from hiding the scroller right
		// after it is shown.
		cancelHideAnimation();
		// Fades in only from INVISIBLE, so repeated calls while visible do not restart the
		// animation.
		if (getVisibility() == View.INVISIBLE) {
			setVisibility(View.VISIBLE);
			showAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).setDuration(300);
			showAnimator.start();
		}
	}

	/**
	 * hide fast scroller UI
	 */
	private void hideScroller() {
		cancelShowAnimation();
		// Starts from full alpha. The end listener also runs when the animator is cancelled, so a
		// cancelled fade still leaves the view INVISIBLE, and showScroller then fades it in again.
		hideAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).setDuration(300);
		hideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				setVisibility(View.INVISIBLE);
				hideAnimator = null;
				isFading = false;
			}
		});
		hideAnimator.start();
	}

	/**
	 * cancel show animation
	 */
	private void cancelShowAnimation() {
		if (showAnimator != null) {
			showAnimator.cancel();
			showAnimator = null;
		}
	}

	/**
	 * cancel pending hide and hide animation
	 */
	private void cancelHideAnimation() {
		// A null token removes every callback and message on this handler, meaning all scheduled
		// hides.
		handler.removeCallbacksAndMessages(null);
		if (hideAnimator != null) {
			hideAnimator.cancel();
			hideAnimator = null;
		}
	}

	/**
	 * show caption tip
	 */
	private void showCaption() {
		// Cancelling a running fade-out fires its end listener, which sets the views INVISIBLE.
		// That is why the views are made VISIBLE only after these cancels.
		if (captionAnimator != null) {
			captionAnimator.cancel();
		}
		if (indexAnimator != null) {
			indexAnimator.cancel();
		}

		caption.setVisibility(View.VISIBLE);
		captionAnimator = ObjectAnimator.ofFloat(caption, "alpha", 0f, 1f).setDuration(300);
		captionAnimator.start();

		index.setVisibility(View.VISIBLE);
		indexAnimator = ObjectAnimator.ofFloat(index, "alpha", 0f, 1f).setDuration(300);
		indexAnimator.start();
	}

	/**
	 * hide caption tip
	 */
	private void hideCaption() {
		if (captionAnimator != null) {
			captionAnimator.cancel();
		}
		if (indexAnimator != null) {
			indexAnimator.cancel();
		}

		captionAnimator = ObjectAnimator.ofFloat(caption, "alpha", 1f, 0f).setDuration(300);
		captionAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				caption.setVisibility(View.INVISIBLE);
				captionAnimator = null;
			}
		});
		captionAnimator.start();

		indexAnimator = ObjectAnimator.ofFloat(index, "alpha", 1f, 0f).setDuration(300);
		indexAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				index.setVisibility(View.INVISIBLE);
				indexAnimator = null;
			}
		});
		indexAnimator.start();
	}

	/**
     * change handle position
     * @param y
     */
	private void setPosition(float y) {
		// Centres the handle on y and clamps it to 0..height minus handle height. With height 1000
		// and handle 80, y 20 gives 0 and y 990 gives 920. It moves the whole container, not only
		// the handle.
		int position = Math.min(Math.max((int)(y - handle.getHeight()/2), 0), getHeight() - handle.getHeight());
		container.setY(position);
	}

	/**
     * update recycler view
     * @param y
     */
	private void setRecyclerViewPosition(float y) {
		int target = 0;
		// A container resting at the top maps to the first item.
		if (container.getY() == 0) {
			target = 0;
		} else if (handle.getY() + handle.getHeight() >= getHeight()) {
			target = recyclerView.getAdapter().getItemCount() - 1;
		} else {
			// Picks the item at the same fraction of the list. With 200 items, height 1000 and y
			// 250, it picks item 50. The next line caps results past the end at the last index.
			target = (int)(recyclerView.getAdapter().getItemCount() * (y / getHeight()));
			target = Math.min(target >= recyclerView.getAdapter().getItemCount() - 1 ? recyclerView.getAdapter().getItemCount() - 1 : target, recyclerView.getAdapter().getItemCount() - 1);
		}
		recyclerView.scrollToPosition(target);

		// The adapter must implement IndexTextProvider; the caption shows the label of the item
		// scrolled to.
		final String text = ((IndexTextProvider)recyclerView.getAdapter()).getIndexText(target);
		caption.setText(text);
	}

	/**
     * initializer
     */
	protected void init(Context context) {
		if (inflated) return;
		inflated = true;
		// Attaching to this view makes the inflated views its children, so the findViewById calls
		// below can find them.
		LayoutInflater.from(context).inflate(R.layout.photo_fast_scroller, PhotoRecyclerFastScroller.this, true);
		container = (LinearLayout)findViewById(R.id.container);
		caption = (TextView)findViewById(R.id.caption);
		caption.setVisibility(View.INVISIBLE);
		handle = (ImageView)findViewById(R.id.handle);
		index = (RelativeLayout)findViewById(R.id.index);
		index.setVisibility(View.INVISIBLE);

		// Lets children draw outside their own bounds.
		setClipChildren(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The handle mapping depends on getHeight(), so it is recomputed after a resize.
		// recyclerView must already be set here.
		updateHandlePosition();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The action is not masked, so pointer actions carrying an index fall through to super.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touches left of the handle, less its start padding, or above or below the container
			// are rejected, so only a press on the handle starts a drag.
			if (event.getX() < handle.getX() - android.support.v4.view.ViewCompat.getPaddingStart(handle)) return false;
			if (event.getY() < container.getY()) return false;
			if (event.getY() > container.getY() + container.getHeight()) return false;
			showScroller();
			showCaption();
			handle.setSelected(true);
			// Returning true claims the gesture, so the MOVE and UP events of this gesture come
			// here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (handle.isSelected()) {
				setPosition(event.getY());
				setRecyclerViewPosition(event.getY());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release, the caption fades, scroll-driven updates resume and the scroller fades
			// out after 1.7 s.
			hideCaption();
			handle.setSelected(false);
			scheduleHide(1700);
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
     * set recycler view where fast scroller is related
     * @param recyclerView
     */
	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Keeps the handle in step with list scrolling; during a drag updateHandlePosition
				// returns at once.
				updateHandlePosition();
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// 0: idle
				if (newState == 0) {
					// State 0 is idle: the hide is scheduled unless a drag is in progress. Any
					// other state shows the scroller, but only when the adapter has section
					// headers.
					if (!handle.isSelected()) scheduleHide(1700);
				} else {
					ArrayList<PhotoAdapter.SectionHeader> sectionHeaders = ((PhotoAdapter)PhotoRecyclerFastScroller.this.recyclerView.getAdapter()).getSectionHeaders();
					if (sectionHeaders != null && sectionHeaders.size() > 0) showScroller();
				}
			}
		});
		// Only inserts are observed, so the labels are rebuilt on inserts alone. The adapter must
		// be a PhotoAdapter.
		this.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				ArrayList<PhotoAdapter.SectionHeader> sectionHeaders = ((PhotoAdapter)PhotoRecyclerFastScroller.this.recyclerView.getAdapter()).getSectionHeaders();
				if (sectionHeaders.size() == 0) return;
				index.removeAllViews();
				ArrayList<TextView> headers = new ArrayList<TextView>();
				for (int i = 0; i < sectionHeaders.size(); i++) {
					PhotoAdapter.SectionHeader sectionHeader = sectionHeaders.get(i);
					LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					TextView header = (TextView)layoutInflater.inflate(R.layout.photo_fast_scroller_index, null);
					header.setText(sectionHeader.title);
					int height = index.getHeight();
					int size = ((PhotoAdapter)PhotoRecyclerFastScroller.this.recyclerView.getAdapter()).getItemCount();
					// Places a label at the header's fraction of the item list; with index height
					// 1000 and a header at position 50 of 200, y is 250. The clamp below keeps
					// labels inside the range the handle centre can reach.
					int y = (int)(height * ((double)sectionHeader.position / (double)size));
					if (y < (handle.getHeight()/2 - caption.getHeight()/2)) {
						y = handle.getHeight()/2 - (int)(caption.getHeight()/2);
					} else if (y > PhotoRecyclerFastScroller.this.getHeight() - handle.getHeight()/2 - caption.getHeight()/2) {
						y = PhotoRecyclerFastScroller.this.getHeight() - handle.getHeight()/2 - caption.getHeight()/2;
					}
					header.setTranslationY(y);
					index.addView(header);
					headers.add(header);
				}
				// Measuring with UNSPECIFIED specs gives the labels a measured height; the first
				// label's height is used for every label.
				index.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int headerHeight = headers.get(0).getMeasuredHeight();

				// remove index labels overlapping the one above them
				while (headers.size() > 0) {
					Iterator<TextView> itr = headers.iterator();
					TextView header1 = itr.next();
					int[] point1 = new int[2];
					header1.getLocationInWindow(point1);
					while (itr.hasNext()) {
						TextView header2 = itr.next();
						int[] point2 = new int[2];
						header2.getLocationInWindow(point2);
						if (point1[1] + headerHeight <= point2[1]) break;
						index.removeView(header2);
						itr.remove();
					}
					headers.remove(header1);
				}
			}
		});
	}

	/**
	 * @interface Interface for index text provider
	 */
	public interface IndexTextProvider {
		/**
		 * Returns the caption text for an adapter position.
		 */
		String getIndexText(int position);
	}
}
