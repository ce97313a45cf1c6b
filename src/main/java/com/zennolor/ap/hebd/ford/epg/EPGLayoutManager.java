/*
 * Lays out the program cells of an EPG grid in a RecyclerView, scrolling on both axes. Each
 * ProgramView carries its own content position and size, and the manager places it by subtracting
 * offsetX and offsetY and adding the time column width and service header height. The positions
 * shown come from the adapter's getProgramIdsInRange, fed by the time column's top date-time and
 * the service row's left index. Scrolls are clamped by the max-scroll methods and mirrored into
 * the service row horizontally and the time column vertically. The layout, scroll and size code
 * reads the objects given to setLayoutConfig, setScrollViews and setProgramAdapter, so those
 * setters come first.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class EPGLayoutManager extends RecyclerView.LayoutManager {
    private Activity activity;
    private TimeScrollRecyclerView timeScrollView;
    private ServiceScrollView serviceScrollView;
    private ProgramAdapter programAdapter;
    private EpgMetrics layoutConfig;
    /**
     * columnCount and lineCount bound the visible range, passed to the adapter and the time view
     * when that range is worked out.
     */
    private int columnCount = 0;
    private int lineCount = 0;
    private int cellSize = 0;
    /**
     * Horizontal scroll position in content pixels, subtracted from each child's layoutX;
     * resetLayout starts it at the time column width, and each scroll of dx adds dx.
     */
    private int offsetX;
    /**
     * Vertical scroll position, subtracted from each child's layoutY and pushed into every
     * ProgramView through updateScrollOffset.
     */
    private int offsetY;

    public EPGLayoutManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uses the longer display side so the counts cover either orientation, plus one. Example: long
     * side 1920 and cell size 300 give 1920 / 300 + 1 = 7 columns. The scroll width and line
     * dimension must be nonzero, or the int divisions throw.
     */
    private void calculateSizes() {
        WindowManager windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int longSide = size.x > size.y ? size.x : size.y;
        this.cellSize = (int) this.layoutConfig.getScrollWidth();
        this.lineCount = longSide / this.activity.getResources().getDimensionPixelSize(R.dimen.epg_line_default_size) + 1;
        this.columnCount = longSide / this.cellSize + 1;
    }

    /**
     * Called with -dx, so a scroll of dx moves offsetX by +dx.
     */
    private void shiftOffsetX(int dx) {
        this.offsetX -= dx;
    }

    // Detaches all children, re-attaches or creates the visible programs and recycles the rest
    private void layoutViews(RecyclerView.Recycler recycler, boolean updateOffset) {
        // Current children keyed by adapter position, so a position that stays visible reuses its
        // view.
        SparseArray viewCache = new SparseArray(this.getItemCount());
        ArrayList programIds = new ArrayList();

        int i;
        View child;
        for (i = 0; i < this.getChildCount(); ++i) {
            child = this.getChildAt(i);
            viewCache.put(this.getPosition(child), child);
        }

        // When this.getChildCount() is 0 or the top time is not positive, the id list stays empty and only a
        // hidden placeholder is added below.
        if (this.getChildCount() != 0) {
            long topDateTime = this.timeScrollView.getCurrentTopDateTimeVal();
            int serviceLeftIndex = this.serviceScrollView.getCurrentServiceLeftIndex();
            if (topDateTime > 0L) {
                String dateTime = AppUtils.longToString(topDateTime);
                int timeOffset = this.timeScrollView.getOffsetForTime(topDateTime, this.lineCount);
                programIds = this.programAdapter.getProgramIdsInRange(dateTime, serviceLeftIndex, this.columnCount, timeOffset);
            }
        }

        // Every child is detached first; views not attached again below stay in viewCache and are
        // recycled at the end.
        for (i = 0; i < viewCache.size(); ++i) {
            this.detachView((View) viewCache.valueAt(i));
        }

        for (i = 0; i < programIds.size(); ++i) {
            ProgramView view = (ProgramView) viewCache.get(((Integer) programIds.get(i)).intValue());
            // Ids that are already cached and shown are reattached without measuring again; only
            // new views get a size and position. The hidden placeholder below is never reattached.
            if (view != null && view.getVisibility() == View.VISIBLE) {

                this.attachView(view);
                viewCache.remove((Integer) programIds.get(i));
            } else {

                view = (ProgramView) recycler.getViewForPosition(((Integer) programIds.get(i)).intValue());
                // A recycled placeholder comes back hidden, so the cell is shown again.
                view.setVisibility(View.VISIBLE);
                this.addView(view);
                int layoutX = view.getLayoutX();
                int layoutY = view.getLayoutY();
                int layoutWidth = view.getLayoutWidth();
                int layoutHeight = view.getLayoutHeight();
                this.measureChildWithMargins(view, 0, 0);
                int timeScrollWidth = (int) this.activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
                int serviceScrollHeight = (int) this.activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
                // Screen left = layoutX - offsetX + time column width. For example, 500 - 200 + 60
                // = 360.
                this.layoutDecorated(view, layoutX - this.getOffsetX() + timeScrollWidth, layoutY - this.getOffsetY() + serviceScrollHeight, layoutX + layoutWidth - this.getOffsetX() + timeScrollWidth, layoutY + layoutHeight - this.getOffsetY() + serviceScrollHeight);
                view.updateScrollOffset(this.offsetY);
            }

            // Reattached children get offsetY only on the full layout pass; scroll passes leave
            // that to shiftOffsetY.
            if (updateOffset) {
                view.updateScrollOffset(this.offsetY);
            }
        }

        if (programIds.size() == 0) {

            // Keeps one child attached so getChildCount() is nonzero on the next pass; with no
            // child, later passes would never query visible ids and both scroll methods would
            // return 0.
            child = recycler.getViewForPosition(0);
            child.setVisibility(8);
            this.addView(child);
        }

        // Only views whose positions left the visible range remain here.
        for (i = 0; i < viewCache.size(); ++i) {
            child = (View) viewCache.valueAt(i);
            recycler.recycleView(child);
        }
    }

    private void shiftOffsetY(int dy) {
        this.offsetY -= dy;

        for (int index = 0; index < this.getChildCount(); ++index) {
            ProgramView view = (ProgramView) this.getChildAt(index);
            view.updateScrollOffset(this.offsetY);
        }

    }

    public int getOffsetY() {
        return this.offsetY;
    }

    /**
     * Recomputes the visible range as layoutViews does and marks each visible position as changed.
     * RecyclerView hands such changes to onItemsUpdated, which rebinds and repositions the
     * matching children. Nothing happens when there are no children or the top time is not
     * positive.
     */
    public void releaseOffscreenItems() {
        if (this.getChildCount() != 0) {
            long topDateTime = this.timeScrollView.getCurrentTopDateTimeVal();
            int serviceLeftIndex = this.serviceScrollView.getCurrentServiceLeftIndex();
            if (topDateTime > 0L) {
                String dateTime = AppUtils.longToString(topDateTime);
                int timeOffset = this.timeScrollView.getOffsetForTime(topDateTime, this.lineCount);
                ArrayList programIds = this.programAdapter.getProgramIdsInRange(dateTime, serviceLeftIndex, this.columnCount, timeOffset);

                for (int index = 0; index < programIds.size(); ++index) {
                    int programId = ((Integer) programIds.get(index)).intValue();
                    this.programAdapter.notifyItemChanged(programId);
                }
            }
        }

    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (this.getChildCount() == 0) {
            return 0;
        }

        int limit;
        // dx is clamped to the range from -getMaxScrollLeft() to getMaxScrollRight(). For example,
        // offsetX 500 with left padding 0 allows at most 500 to the left, so a dx of -700 becomes
        // -500.
        if (dx >= 0) {
            limit = this.getMaxScrollRight();
            if (dx > limit) {
                dx = limit;
            }
        } else {
            limit = this.getMaxScrollLeft() * -1;
            if (dx < limit) {
                dx = limit;
            }
        }

        // Uses offsetX before the shift, so the service row moves to the new offset less the
        // padding, in step with the grid.
        this.serviceScrollView.scrollTo(this.offsetX - this.getPaddingLeft() + dx, 0);
        // Existing children move first, so layoutViews only adds cells that came into range and
        // recycles those that left, without remeasuring kept views.
        this.offsetChildrenHorizontal(-dx);
        this.shiftOffsetX(-dx);
        this.layoutViews(recycler, false);
        // A value smaller than the one asked for tells RecyclerView that the edge was reached.
        return dx;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // -1 is MATCH_PARENT for both dimensions; the real bounds come from layoutDecorated.
        return new RecyclerView.LayoutParams(-1, -1);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
        return new LayoutParams(context, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof ViewGroup.MarginLayoutParams ? new LayoutParams((ViewGroup.MarginLayoutParams) params) : new LayoutParams(params);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Drops all views so none from the old adapter are reused.
        this.removeAllViews();
    }

    public void setScrollViews(TimeScrollRecyclerView timeScrollView, ServiceScrollView serviceScrollView) {
        this.timeScrollView = timeScrollView;
        this.serviceScrollView = serviceScrollView;
        this.resetLayout();
    }

    public void setLayoutConfig(EpgMetrics layoutConfig) {

        this.layoutConfig = layoutConfig;
        this.calculateSizes();
    }

    public void setProgramAdapter(ProgramAdapter programAdapter) {

        this.programAdapter = programAdapter;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

        if (this.getChildCount() == 0) {
            return 0;
        }

        int limit;
        if (dy > 0) {
            limit = this.getMaxScrollDown();
            if (dy > limit) {
                dy = limit;
            }
        } else {
            limit = this.getMaxScrollUp() * -1;
            if (dy < limit) {
                dy = limit;
            }
        }

        // shiftOffsetY updates offsetY and every child's scroll offset before the children move,
        // and the time column scrolls by the same dy so it stays in line with the rows.
        this.shiftOffsetY(-dy);
        this.offsetChildrenVertical(-dy);
        this.timeScrollView.scrollBy(0, dy);
        this.layoutViews(recycler, false);
        return dy;
    }

    public void resetLayout() {

        // Starting at the time column width makes layoutX - offsetX + timeScrollWidth equal
        // layoutX, so a cell at layoutX 0 starts at the left edge.
        this.offsetX = (int) this.activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
        this.offsetY = 0;
        this.offsetChildrenVertical(0);
        this.shiftOffsetY(0);
        this.requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

        // With no items, all views are scrapped; otherwise a full pass runs that also refreshes
        // each child's scroll offset.
        if (this.getItemCount() == 0) {

            this.detachAndScrapAttachedViews(recycler);

        } else {

            this.layoutViews(recycler, true);

        }
    }

    /**
     * For each changed position, only a child currently on screen is rebound, measured and placed
     * again with the same formula as layoutViews; positions off screen are skipped. The work is
     * itemCount times the child count.
     */
    @Override
    public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {

        for (int offset = 0; offset < itemCount; ++offset) {
            for (int index = 0; index < this.getChildCount(); ++index) {

                ProgramView view = (ProgramView) this.getChildAt(index);
                int position = this.getPosition(view);
                if (position == positionStart + offset) {

                    ProgramAdapter.ProgramViewHolder holder = (ProgramAdapter.ProgramViewHolder) recyclerView.getChildViewHolder(view);
                    this.programAdapter.bindProgram(holder, position);
                    this.measureChildWithMargins(view, 0, 0);
                    int timeScrollWidth = (int) this.activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
                    int serviceScrollHeight = (int) this.activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
                    int layoutX = view.getLayoutX();
                    int layoutY = view.getLayoutY();
                    int layoutWidth = view.getLayoutWidth();
                    int layoutHeight = view.getLayoutHeight();
                    this.layoutDecorated(view, layoutX - this.getOffsetX() + timeScrollWidth, layoutY - this.getOffsetY() + serviceScrollHeight, layoutX + layoutWidth - this.getOffsetX() + timeScrollWidth, layoutY + layoutHeight - this.getOffsetY() + serviceScrollHeight);
                    break;
                }
            }
        }
    }

    @Override
    public void scrollToPosition(int position) {

        // Out-of-range positions are ignored; otherwise only a layout is requested, and the
        // offsets stay unchanged, so the visible range still follows the scroll views.
        if (position >= this.getItemCount()) {
            return;
        }
        this.requestLayout();
    }

    @Override
    public boolean canScrollHorizontally() {

        return true;
    }

    /**
     * Has the adapter recompute each visible cell's layout values through layoutProgramView, then
     * places the child with those new values.
     */
    public void relayoutChildren(RecyclerView recyclerView) {

        for (int index = 0; index < this.getChildCount(); ++index) {
            ProgramView view = (ProgramView) this.getChildAt(index);
            int position = this.getPosition(view);
            ProgramAdapter.ProgramViewHolder holder = (ProgramAdapter.ProgramViewHolder) recyclerView.getChildViewHolder(view);
            this.programAdapter.layoutProgramView(holder, position);
            this.measureChildWithMargins(view, 0, 0);
            int timeScrollWidth = (int) this.activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
            int serviceScrollHeight = (int) this.activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
            int layoutX = view.getLayoutX();
            int layoutY = view.getLayoutY();
            int layoutWidth = view.getLayoutWidth();
            int layoutHeight = view.getLayoutHeight();
            this.layoutDecorated(view, layoutX - this.getOffsetX() + timeScrollWidth, layoutY - this.getOffsetY() + serviceScrollHeight, layoutX + layoutWidth - this.getOffsetX() + timeScrollWidth, layoutY + layoutHeight - this.getOffsetY() + serviceScrollHeight);
        }
    }

    @Override
    public boolean canScrollVertically() {

        return true;
    }

    public int getColumnCount() {

        return this.columnCount;
    }

    public void recalculateSizes() {

        this.calculateSizes();
    }

    /**
     * If every channel column fits within this.getWidth() - this.getPaddingLeft(), the limit only returns to the start
     * position. Otherwise the content width is the limit, e.g. cell size 300 * 20 channels = 6000.
     */
    public int getMaxScrollRight() {

        int result;
        int contentEnd;
        int currentOffset;
        if (this.cellSize * this.programAdapter.getChannelCount() <= this.getWidth() - this.getPaddingLeft()) {
            // When all columns fit, the limit is paddingLeft - offsetX, which is zero or negative
            // once offsetX is at or past the padding, so a rightward drag can only move back
            // toward it.
            contentEnd = this.getPaddingLeft();
            currentOffset = this.offsetX;
            result = contentEnd - currentOffset;
        } else {

            contentEnd = this.cellSize * this.programAdapter.getChannelCount();
            // Example: cell size 300, 20 channels, offsetX 1000, width 1080 and padding 0 give
            // 6000 - (1000 + 1080) = 3920.
            currentOffset = this.offsetX + this.getWidth() - this.getPaddingLeft() * 2;
            result = contentEnd - currentOffset;
        }

        return result;
    }

    public int getMaxScrollLeft() {

        return this.offsetX - this.getPaddingLeft();
    }

    public int getMaxScrollUp() {

        return this.offsetY - this.timeScrollView.getMinYCoordinate();
    }

    public int getMaxScrollDown() {

        // Example: max y 5000, offsetY 1000, height 1200 and top padding 0 give 5000 - 1000 - 1200
        // = 2800.
        int maxY = this.timeScrollView.getMaxYCoordinate();
        return maxY - this.offsetY - (this.getHeight() - this.getPaddingTop());
    }

    public int getOffsetX() {

        return this.offsetX;
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
