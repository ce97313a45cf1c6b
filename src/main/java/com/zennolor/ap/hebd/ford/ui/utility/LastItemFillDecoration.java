package com.zennolor.ap.hebd.ford.ui.utility;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView item decorator allowing to scroll to the top of the last item, 
 * despite shortage of items.
 */
public class LastItemFillDecoration extends RecyclerView.ItemDecoration { 
	
	/**
	 * Compute lower padding required filling RecyclerView
	 * 
	 * @param recyclerView RecyclerView object
	 * @param lastView Last view
	 * @param totalCount Total count of items
	 * @return Fill height
	 */
    private int computeFillHeight(RecyclerView recyclerView, View lastView, int totalCount) {
        // For example, a height of 1000 with earlier children of 300 and 200 and a last view of
        // 150 leaves 350.
        int height = recyclerView.getHeight() - sumChildHeights(recyclerView, lastView, totalCount);

        // When the children already fill the view, no extra offset is added.
        if (height < 0)
            return 0;

        return height;
    }

    /**
     * Apply extreme offset 
     * 
     * @param outRect Output rectangle to use for item decoration
     * @param view View object
     * @param recyclerView RecyclerView object
     */
    private void applyFallbackOffset(Rect outRect, View view, final RecyclerView recyclerView) {
        // Apply a huge top offset and let the adapter refresh afterwards
        outRect.set(0, 5000, 0, 0);

        view.post(new Runnable() {
            @Override
            public void run() {
                // Posted instead of called directly, because RecyclerView rejects data change
                // notifications during a layout pass.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }
    
    private int sumChildHeights(RecyclerView recyclerView, View lastView, int totalCount) {
        int childCount = recyclerView.getChildCount();
        // Only attached children are measured, capped at the adapter count.
        int previousCount = (childCount < totalCount) ? childCount : totalCount;
        int sum = 0;
        // Add heights of the children before the last one to lastView's height
        for (int i = 0; i < previousCount - 1; i++) {
            sum += recyclerView.getChildAt(i).getHeight();
        }
        return sum + lastView.getHeight();
    }

    private boolean isLastItem(RecyclerView recyclerView, View view, int totalCount) {
        return recyclerView.getChildAdapterPosition(view) == totalCount - 1;
    }

    /**
     * Adds a top offset to the last item only. When its height is still 0, a temporary offset is
     * used and a relayout is forced.
     */
    @Override
    public void getItemOffsets
        (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int totalCount = parent.getAdapter().getItemCount();
        // Add padding to the last item so it can scroll
        // to the top of the RecyclerView regardless of how many items
        // there are
        if (isLastItem(parent, view, totalCount)) {
            if (view.getHeight() == 0 && state.didStructureChange()) {
                applyFallbackOffset(outRect, view, parent);
            } else {
                outRect.set(0, computeFillHeight(parent, view, totalCount), 0, 0);
            }
        }
    }

}
