/*
 * Horizontal scroller of service headers that remembers its last scroll position. Whenever
 * scrollTo is called, it works out which child of its single LinearLayout covers that position, so
 * getCurrentServiceLeftIndex can report the leftmost service.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zennolor.dokodemodiga.R;

public class ServiceScrollView extends HorizontalScrollView {
    private int scrollX;
    private int currentServiceIndex;

    /**
     * Constructor
     *
     * @param context
     */
    public ServiceScrollView(final Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public ServiceScrollView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * resetScroll
     */
    private void resetScroll() {
        this.scrollX = 0;
        this.currentServiceIndex = 0;
    }

    /**
     * Update current Service Index.
     */
    private void updateCurrentServiceIndex() {
        // The only child must be a LinearLayout. The first child whose span, left inclusive and
        // right exclusive, holds scrollX wins; e.g. children 200 px wide and scrollX 450 give
        // index 2. If none match, the index keeps its old value.
        final LinearLayout layout = (LinearLayout) this.getChildAt(0);
        for (int index = 0; index < layout.getChildCount(); index++) {
            final View child = layout.getChildAt(index);
            int left = child.getLeft();
            int right = child.getRight();

            if ((left <= this.scrollX) && (this.scrollX < right)) {
                this.currentServiceIndex = index;
                return;
            }
        }
    }

    /**
     * View Initialize
     */
    public void initView() {
        // 背景色
        this.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.white));

        // スクロールリセット
        this.resetScroll();
    }

    /**
     * getCurrentServiceLeftIndex
     *
     * @return current service index
     */
    public int getCurrentServiceLeftIndex() {
        return this.currentServiceIndex;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.HorizontalScrollView#onScrollChanged(int, int, int, int)
     */
    @Override
    protected void onScrollChanged(final int left, final int top, final int preLeft, final int preTop) {
        super.onScrollChanged(left, top, preLeft, preTop);

        // Stores the new left edge for the next index search.
        this.scrollX = left;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#scrollTo(int, int)
     */
    @Override
    public void scrollTo(int x, int y) {
        // The index is found before super.scrollTo moves the view, so it uses the position last
        // stored by onScrollChanged.
        this.updateCurrentServiceIndex();
        super.scrollTo(x, y);
    }
}
