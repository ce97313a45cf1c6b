/*
 * Lays out the vertical time column of the EPG as a RecyclerView layout manager that scrolls only
 * vertically. It keeps one scroll offset in grid space, and each item's screen top is its layoutY
 * minus that offset plus the service header height. On every scroll and layout it asks the
 * EpgAdapter given to setTimeAdapter which positions are visible. It then reattaches attached
 * views that are still in the viewport, takes the rest from the recycler and recycles whatever is
 * left. setTimeAdapter must run before layout, and initScroll sets the column width that the
 * refresh and update paths use for X placement.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class TimeScrollLayoutManager extends RecyclerView.LayoutManager {
    private EpgAdapter timeAdapter = null;
    private int timeColumnWidth; // Time Column幅
    /**
     * Grows as content moves up; initScroll resets it to 0.
     */
    private int scrollOffsetY; // スクロールの Y 座標です
    private Activity activity = null;

    /**
     * Constructor
     */
    public TimeScrollLayoutManager(final Activity activity) {
        this.activity = activity;
    }

    /**
     * スクロールオフセット更新のための計算処理
     *
     * @param dy
     */
    private void adjustScrollOffsetY(final int dy) {
        // Subtracts because callers pass the negated dy; scrollVerticallyBy with dy 30 passes -30,
        // raising the offset by 30.
        this.scrollOffsetY -= dy;
    }

    /**
     * 指定されたTimeViewがビューポート内か否かを判断します
     *
     * @param timeView 指定TimeView
     * @return ビューポート内か否か
     */
    private boolean isInViewport(final TimeView timeView) {

        // ViewportのY座標の始まりと終わりを取得
        final int currentViewPortStartPx = this.getScrollOffsetY();
        // Both ends are inclusive, so an item touching an edge counts as visible. Example: offset
        // 500 and height 400 keep any item whose span meets 500 to 900.
        final int currentViewPortEndPx = this.getScrollOffsetY() + this.getHeight();

        // TimeViewのY座標の始まりと終わりを取得
        final int itemY = timeView.getLayoutY();
        final int itemBottomY = timeView.getLayoutY() + timeView.getLayoutHeight();

        // Viewportの終わりより下にある場合は描画範囲外なのでfalse
        if (itemY > currentViewPortEndPx) {
            return false;
        }

        // Viewportの始まりより上にある場合は描画範囲外なのでfalse
        if (itemBottomY < currentViewPortStartPx) {
            return false;
        }

        // どちらでもない場合は描画範囲内なのでtrueを返却
        return true;
    }

    /**
     * スクロールに従ってTimeViewの表示位置の変更を行う処理
     *
     * @param recycler
     */
    private void layoutTimeViews(RecyclerView.Recycler recycler) {

        // Maps adapter position to attached view; reused positions are removed below, so what
        // remains is recycled at the end.
        final SparseArray<View> removeView = new SparseArray<View>(this.getItemCount());

        final ArrayList<Integer> matchIndex = new ArrayList<Integer>();

        View view;
        TimeView timeView;
        boolean isInViewPort = false;

        // 画面上の TimeView のインデックスを作ります
        for (int i = 0; i < this.getChildCount(); i++) {
            view = this.getChildAt(i);
            removeView.put(this.getPosition(view), view);
        }
        // The adapter chooses the visible positions from the offset and height; isInViewport only
        // decides whether an attached view can be reused.
        final ArrayList<Integer> showTimeViewIndexes = this.timeAdapter.findVisibleItems(this.getScrollOffsetY(),
                this.getHeight());

        // 画面上の TimeView を一旦デタッチします
        for (int i = 0; i < removeView.size(); i++) {
            // Every child is detached first, so the visible ones can be reattached and the others
            // recycled.
            this.detachView(removeView.valueAt(i));
        }

        // 表示されるTimeViewをIndexから決めるようにする
        for (int i = 0; i < showTimeViewIndexes.size(); i++) {
            // TimeView の Index が必要になります
            timeView = (TimeView) removeView.get(showTimeViewIndexes.get(i));

            isInViewPort = false;
            if (timeView != null) {
                if (this.isInViewport(timeView)) {
                    isInViewPort = true;
                }
            }

            // A view already present and still in the viewport is reattached and placed at the
            // current offset. All other visible indexes get a new view from the recycler.
            if (timeView != null && isInViewPort) {
                // 表示対象のItemViewはremoveView内に存在する場合は再アタッチして再利用
                this.attachView(timeView);
                final int headerHeight = (int) this.activity.getResources()
                        .getDimension(R.dimen.epg_service_scroll_height);
                this.layoutDecorated(timeView, 0, timeView.getLayoutY() - this.getScrollOffsetY() + headerHeight,
                        timeView.getLayoutWidth(),
                        timeView.getLayoutHeight() + timeView.getLayoutY() - this.getScrollOffsetY() + headerHeight);
                // 今回使い終わったItemViewはremoveViewから削除
                removeView.remove(showTimeViewIndexes.get(i));
            } else {
                // This branch also covers a position whose old view exists but lies outside the
                // viewport. That old view stays in removeView and is recycled below, while a new
                // view is fetched.
                TimeView item = (TimeView) recycler.getViewForPosition(showTimeViewIndexes.get(i));

                this.addView(item);
                // TimeViewの座標値を先に取得しておく.
                final int layoutY = item.getLayoutY();
                final int layoutWidth = item.getLayoutWidth();
                final int layoutHeight = item.getLayoutHeight();

                // Measured with no extra used space; placement uses the view's own layout fields,
                // not the measured size.
                this.measureChildWithMargins(item, 0, 0);

                // left=0, right=幅, top/bottom はスクロール位置とヘッダーの高さから算出
                final int headerHeight = (int) this.activity.getResources()
                        .getDimension(R.dimen.epg_service_scroll_height);
                // Screen Y is layoutY - scrollOffsetY + header. Example: layoutY 600, offset 500,
                // header 80 gives top 180 and bottom 180 + layoutHeight.
                this.layoutDecorated(item, 0, layoutY - this.getScrollOffsetY() + headerHeight,
                        layoutWidth,
                        layoutHeight + layoutY - this.getScrollOffsetY() + headerHeight);

            }
        } // for

        // 画面にTimeViewが無い場合
        if (showTimeViewIndexes.size() == 0) {
            // With no visible positions, position 0 is still added, without measure or layout.
            // This keeps getChildCount above 0, which scrollVerticallyBy checks.
            this.addView((TimeView) recycler.getViewForPosition(0));
        }

        // 余ったViewを解放
        for (int i = 0; i < removeView.size(); i++) {
            // Leftovers are detached views not reused this pass; recycling returns them to the
            // pool.
            recycler.recycleView(removeView.valueAt(i));
        }
    }

    /**
     * X方向のオフセット(時間列の幅)を返す
     *
     * @return timeColumnWidth
     */
    private int getTimeColumnWidth() {
        // It is 0 until initScroll runs.
        return this.timeColumnWidth;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // -1 is MATCH_PARENT for both width and height.
        return new RecyclerView.LayoutParams(-1, -1);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(final Context c, final AttributeSet attrs) {
        return new TimeScrollLayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams lp) {
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            // Margins are kept when the source carries them.
            return new TimeScrollLayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            return new TimeScrollLayoutParams(lp);
        }
    }

    @Override
    public void onAdapterChanged(final RecyclerView.Adapter adapter, final RecyclerView.Adapter newAdapter) {
        // Removes all attached views on adapter change; timeAdapter is not replaced here, so
        // setTimeAdapter must be called for a new adapter.
        this.removeAllViews();
    }

    /**
     * timeAdapterをsetする
     *
     * @param adapter
     */
    public void setTimeAdapter(final EpgAdapter adapter) {
        this.timeAdapter = adapter;
    }

    /**
     * EPGのスクロール処理です。 垂直方向へのスクロール要求に対する処理を行います
     *
     * @param dy
     * @param recycler
     * @param state
     * @return dy
     */
    @Override
    public int scrollVerticallyBy(final int dy, final RecyclerView.Recycler recycler,
                                      final RecyclerView.State state) {
        // With no children nothing moves and 0 reports no scroll consumed, so a layout pass must
        // add children before scrolling works.
        if (this.getChildCount() == 0) {
            return 0;
        }

        final int scrollY = -dy;

        // The offset is updated before layoutTimeViews, which reads it to choose and place the
        // visible items.
        this.adjustScrollOffsetY(scrollY);
        // 表示子Viewの縦位置を一括移動します
        this.offsetChildrenVertical(scrollY);

        // スクロールに従ってTimeViewの表示位置の変更を行う処理
        this.layoutTimeViews(recycler);

        // The full dy is reported as consumed; no bound is applied here.
        return dy;
    }

    /**
     * リセットLayout処理です。 リセットして、初期の配置となるようにします
     */
    public void resetLayout() {
        // Same as initScroll.
        this.initScroll();
    }

    /**
     * 子Viewの配置処理です。
     *
     * @param recycler
     * @param state
     */
    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        // With an empty adapter all views are scrapped and nothing is laid out.
        if (this.getItemCount() == 0) {
            this.detachAndScrapAttachedViews(recycler);
            return;
        }

        this.layoutTimeViews(recycler);
    }

    @Override
    public void onItemsUpdated(final RecyclerView view, final int positionStart, final int itemCount) {
        int i;
        EpgAdapter.ItemHolder vh;
        View child;
        // 更新された位置の TimeView を再バインドして再配置する
        for (int count = 0; count < itemCount; count++) {
            // For each changed position, the attached children are scanned. A position with no
            // attached view is skipped, and break stops at the first match.
            for (i = 0; i < this.getChildCount(); i++) {
                child = (TimeView) this.getChildAt(i);
                int position = this.getPosition(child);
                if (position == positionStart + count) {
                    vh = (EpgAdapter.ItemHolder) view.getChildViewHolder(child);
                    // Rebinding happens before the layout fields are read, so placement follows
                    // any values the bind changed.
                    this.timeAdapter.bindItem(vh, position);

                    this.measureChildWithMargins(child, 0, 0);

                    final int timeScrollWidth = (int) this.activity.getResources()
                            .getDimension(R.dimen.epg_time_scroll_width);
                    final int headerHeight = (int) this.activity.getResources()
                            .getDimension(R.dimen.epg_service_scroll_height);
                    final int layoutX = ((TimeView) child).getLayoutX();
                    final int layoutY = ((TimeView) child).getLayoutY();
                    final int layoutWidth = ((TimeView) child).getLayoutWidth();
                    final int layoutHeight = ((TimeView) child).getLayoutHeight();

                    // After initScroll, both X terms come from epg_time_scroll_width and cancel,
                    // so left equals layoutX. Top uses the same header formula as layoutTimeViews.
                    this.layoutDecorated(child,
                            layoutX - this.getTimeColumnWidth() + timeScrollWidth,
                            layoutY - this.getScrollOffsetY() + headerHeight,
                            (layoutX + layoutWidth - this.getTimeColumnWidth()) + timeScrollWidth,
                            (layoutY + layoutHeight - this.getScrollOffsetY()) + headerHeight);
                    break;
                }
            }
        }
    }

    @Override
    public void scrollToPosition(final int position) {
        if (position >= this.getItemCount()) {
            // A position past the last item is ignored. Otherwise the position itself is unused
            // and only a relayout from the current offset is requested.
            return;
        }
        this.requestLayout();
    }

    @Override
    public boolean canScrollHorizontally() {
        // Horizontal scrolling is never handled here.
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * 時間列の幅を設定し、スクロール位置を初期化する
     */
    public void initScroll() {
        // Uses the same dimension as timeScrollWidth in refreshTimeViews and onItemsUpdated, so in
        // those methods left equals layoutX.
        this.timeColumnWidth = (int) this.activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
        this.scrollOffsetY = 0;
        this.offsetChildrenVertical(0);
        this.adjustScrollOffsetY(0);
        // requestLayout leads to onLayoutChildren, placing items from offset 0.
        this.requestLayout();
    }

    public int getScrollOffsetY() {
        return this.scrollOffsetY;
    }

    /**
     * 表示中のTimeViewを再バインドして再配置します。
     */
    public void refreshTimeViews() {
        for (int i = 0; i < this.getChildCount(); i++) {
            final TimeView child = (TimeView) this.getChildAt(i);
            final int position = this.getPosition(child);
            // The adapter's layoutItem is called for each attached child, which is then placed
            // with the same formulas as in onItemsUpdated. EPGRecyclerView.relayout calls this
            // after each zoom step.
            this.timeAdapter.layoutItem(child, position);

            this.measureChildWithMargins(child, 0, 0);

            final int timeScrollWidth = (int) this.activity.getResources()
                    .getDimension(R.dimen.epg_time_scroll_width);
            final int headerHeight = (int) this.activity.getResources()
                    .getDimension(R.dimen.epg_service_scroll_height);
            final int layoutX = child.getLayoutX();
            final int layoutY = child.getLayoutY();
            final int layoutWidth = child.getLayoutWidth();
            final int layoutHeight = child.getLayoutHeight();

            this.layoutDecorated(child,
                    layoutX - this.getTimeColumnWidth() + timeScrollWidth,
                    layoutY - this.getScrollOffsetY() + headerHeight,
                    (layoutX + layoutWidth - this.getTimeColumnWidth()) + timeScrollWidth,
                    (layoutY + layoutHeight - this.getScrollOffsetY()) + headerHeight);

        }
    }

    /**
     * Adds no fields; each constructor passes straight to RecyclerView.LayoutParams.
     */
    public static class TimeScrollLayoutParams extends RecyclerView.LayoutParams {
        public TimeScrollLayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);
        }

        public TimeScrollLayoutParams(final ViewGroup.LayoutParams source) {
            super(source);
        }

        public TimeScrollLayoutParams(final ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
