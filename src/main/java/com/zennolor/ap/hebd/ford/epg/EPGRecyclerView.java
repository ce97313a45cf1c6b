/*
 * Shows the program grid of an electronic program guide and keeps a separate time-column
 * TimeScrollRecyclerView, an EpgItemDecoration and a day-change listener in step with its
 * scrolling and pinch zoom. setEPGLayoutFactor must run before init, because init hands the
 * metrics to the decoration it creates. init must run before any method that touches the
 * decoration or the time view. Each onDraw first corrects over-scroll, then reports the day at the
 * top, the service header offset and the horizontal delta to the decoration, and only then draws.
 * A pinch moves the zoom index one level per scale callback, relayouts both lists and scrolls so
 * the content under the focus stays in place.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class EPGRecyclerView extends RecyclerView implements View.OnTouchListener {
    private Activity activity = null;
    private TimeScrollRecyclerView timeScrollView = null;
    private int headerHeight;
    private ScaleGestureDetector scaleDetector = null;
    private ArrayList<Float> scaleHistory = new ArrayList<Float>();
    /**
     * Index into the metrics' zoom levels, kept between 0 and getZoomLevelCount() - 1 by the scale
     * listener.
     */
    private int scaleIndex = 0;
    private String serviceName = null;
    private EpgItemDecoration epgPainter;
    private OnDayChangeListener dayChangeListener;
    /**
     * Last horizontal offset handed to the decoration; updateHorizontalOffset sends only the
     * change since this value.
     */
    private int paddingLeftCache = 0;
    private boolean scaling = false;
    private EpgMetrics epgLayoutFactor;
    /**
     * Start time of the time view last seen under the header; it stays 0 until the first positive
     * value arrives, so that first value always reaches the listener.
     */
    private long topDateTimeVal = 0;

    /**
     * constructor
     */
    public EPGRecyclerView(final Context context) {
        super(context);
    }

    /**
     * constructor
     */
    public EPGRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constructor
     */
    public EPGRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Re-layout the EPG and the time scroll views.
     */
    private void relayout() {
        ((EPGLayoutManager) getLayoutManager()).relayoutChildren(this);
        ((TimeScrollLayoutManager) timeScrollView.getLayoutManager()).refreshTimeViews();
    }

    /**
     * calculate top day.
     */
    private void updateTopDateTime() {
        // getCurrentTopDateTimeVal returns -1 when no time view lies under the header, and the > 0
        // test skips that case. The inequality makes the listener fire once per change rather than
        // on every frame.
        long startDateTimeVal = this.timeScrollView.getCurrentTopDateTimeVal();
        if (startDateTimeVal > 0 && this.topDateTimeVal != startDateTimeVal) {
            if (this.dayChangeListener != null) {
                this.dayChangeListener.onDayChanged(AppUtils.formatDateTime(startDateTimeVal));
            }
            this.topDateTimeVal = startDateTimeVal;
        }
    }

    /*
     * serviceName の位置に合わせてデコレーションのオフセットを更新する処理
     */
    private void applyServiceOffset() {
        // Runs only once setInitialPosition has stored a name. The decoration gets the adapter's
        // offset for that service at the current vertical offset, plus the header height.
        if (serviceName != null) {
            int top = ((EPGLayoutManager) getLayoutManager()).getOffsetY();
            int diff = ((EpgAdapter) this.timeScrollView.getAdapter()).getOffsetOf(serviceName, top);
            this.epgPainter.setServiceScrollOffset(diff + headerHeight);
        }
    }

    /**
     * EPG scroll to top left position
     */
    public void scrollToTopLeft() {
        EPGLayoutManager layoutManager = (EPGLayoutManager) getLayoutManager();
        // Negating both offsets scrolls back to the origin; e.g. offsets (300, 900) give
        // scrollBy(-300, -900).
        this.scrollBy(layoutManager.getOffsetX() * -1, layoutManager.getOffsetY() * -1);
    }

    public void disableDecoration() {
        this.epgPainter.reset();
    }

    /**
     * set column count to the decoration
     */
    public void setupColumns() {
        final int column = ((EPGLayoutManager) getLayoutManager()).getColumnCount();
        this.epgPainter.setTimeColumnCount(column);
        this.epgPainter.resetTimeScroll();
        this.epgPainter.setShowTimeDividers(true);
        // Seeds the horizontal cache from the left padding, so the first updateHorizontalOffset
        // passes offsetX minus that padding.
        this.paddingLeftCache = getPaddingLeft();
    }

    /**
     * pass the horizontal scroll difference to the decoration
     */
    public void updateHorizontalOffset() {
        final int right = ((EPGLayoutManager) getLayoutManager()).getOffsetX();

        // Example: cache 0 and offset 120 pass 120 and store 120; a later frame at offset 150
        // passes 30.
        this.epgPainter.scrollTimeBy(right - this.paddingLeftCache);
        this.paddingLeftCache = right;
    }

    /**
     * 初期化
     * 
     * @param timeScrollView
     */
    public void init(final Activity activity, final TimeScrollRecyclerView timeScrollView) {
        this.timeScrollView = timeScrollView;
        this.activity = activity;
        this.setOnTouchListener(this);
        // The detector drives scaleListener, which reads epgLayoutFactor, so metrics must be set
        // before a pinch arrives.
        scaleDetector = new ScaleGestureDetector(this.activity, scaleListener);
        // Header height in pixels: added to the service scroll offset, and used to turn the pinch
        // focus into a distance below the header.
        headerHeight = (int) this.activity.getResources().getDimension(R.dimen.epg_service_scroll_height);

        epgPainter = new EpgItemDecoration(activity);
        // Passes whatever metrics are set at this moment; a later setEPGLayoutFactor only changes
        // the field here and does not call the decoration.
        epgPainter.setMetrics(epgLayoutFactor);
        this.addItemDecoration(epgPainter);
    }

    /*
     * 初期表示で左上の位置を決定する
     */
    public void setInitialPosition(final String serviceName, final int itemOffset) {
        this.serviceName = serviceName;
        this.epgPainter.setItemOffset(itemOffset);

        // Applied immediately so the decoration has the offset before the first draw; onDraw keeps
        // it current afterwards.
        this.applyServiceOffset();

        this.epgPainter.setShowServiceScroll(true);
    }

    /**
     * scroll vertically by the offset the time adapter returns for the name
     * 
     * @param serviceName
     */
    public void scrollToService(final String serviceName) {

        int top = ((EPGLayoutManager) getLayoutManager()).getOffsetY();
        int diff2 = ((EpgAdapter) this.timeScrollView.getAdapter()).getOffsetOf(serviceName, top);
        // Scrolls vertically only, by the offset the adapter returns for the name relative to the
        // current top.
        this.scrollBy(0, diff2);
    }

    /**
     * Get the date time at the top as text.
     * 
     * @return formatted top date time.
     */
    public String getCurrentTopTime() {
        // Formats 0 if no day has been recorded yet.
        return AppUtils.formatDateTime(topDateTimeVal);
    }

    /**
     * onDraw Override Method
     * 
     * @param c Canvas
     */
    @Override
    public void onDraw(final Canvas c) {
        final EPGLayoutManager layoutManager = (EPGLayoutManager) getLayoutManager();
        // The clamps run only when a layout manager is attached.
        if (layoutManager != null) {
            // 左
            final int scrollXVeryNeed = layoutManager.getMaxScrollLeft();
            // A negative value from the layout manager is passed straight to scrollBy to pull the
            // grid back. Left, top and bottom are checked in that order.
            if (scrollXVeryNeed < 0) {
                // fix over scroll left.
                this.scrollBy(scrollXVeryNeed, 0);
            }

            // 上
            final int scrollYVeryNeed = layoutManager.getMaxScrollUp();
            if (scrollYVeryNeed < 0) {
                // fix over scroll Top.
                this.scrollBy(0, scrollYVeryNeed);
            }
            // 下
            final int scrollYLimit = layoutManager.getMaxScrollDown();
            if (scrollYLimit < 0) {
                // fix over scroll bottom.
                this.scrollBy(0, scrollYLimit);
            }
        }
        // These run after the clamps so the top day, header offset and horizontal delta follow the
        // corrected position. They run before super.onDraw so the decoration paints with them.
        updateTopDateTime();
        applyServiceOffset();
        updateHorizontalOffset();

        super.onDraw(c);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true while a pinch is active consumes the event, so the list does not also
        // scroll from the same fingers.
        return this.scaling;
    }

    /**
     * @param epgLayoutFactor Set the epgLayoutFactor
     */
    public void setEPGLayoutFactor(EpgMetrics epgLayoutFactor) {
        // Must be called before init and before any pinch.
        this.epgLayoutFactor = epgLayoutFactor;
    }

    public void setIsError(final boolean error) {
        // Forwards the error flag to the decoration's full background; reset turns it off again.
        this.epgPainter.setFullBackground(error);
    }

    /**
     * set Day change callback to TimeScroll recyclerView.
     * 
     * @param dayChangeListener set day change callback.
     */
    public void setTimeScrollChangeDayListener(final OnDayChangeListener dayChangeListener) {
        this.dayChangeListener = dayChangeListener;
    }

    /**
     * scroll to top left and reset the decoration
     */
    public void reset() {
        // Scrolls home first, then clears the decoration's state and scroll values, then drops the
        // error background.
        scrollToTopLeft();
        this.epgPainter.reset();
        this.epgPainter.resetScroll();
        this.epgPainter.setFullBackground(false);
    }

    /**
     * OnDayChangeListener
     */
    public interface OnDayChangeListener {
        void onDayChanged(String date);
    }

    /**
     * EPG拡大・縮小ジェスチャーリスナー
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * ジェスチャー開始位置のヘッダー下からのY方向距離
         */
        private float focusOffsetY = 0;

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // Zoom before the step; it is compared with the new zoom to scale the focus position.
            float preScale = epgLayoutFactor.currentZoom();
            final float scale = detector.getScaleFactor();

            // A factor of exactly 1.0 takes the shrink branch. Each callback moves at most one
            // level, whatever the size of the factor. At a limit nothing changes and no scroll
            // happens.
            if (scale > 1.0) {
                // 拡大
                if (scaleIndex >= epgLayoutFactor.getZoomLevelCount() - 1) {
                    // 拡大の上限到達
                    return super.onScale(detector);
                } else {
                    scaleIndex++;
                }
            } else {
                // 縮小
                if (scaleIndex <= 0) {
                    // 縮小の下限到達
                    return super.onScale(detector);
                } else {
                    scaleIndex--;
                }
            }

            epgLayoutFactor.setZoomIndex(scaleIndex);
            float nextScale = epgLayoutFactor.currentZoom();

            // Focus position in content space: the current vertical offset plus the focus distance
            // below the header recorded in onScaleBegin.
            int top = ((EPGLayoutManager) getLayoutManager()).getOffsetY() + (int) this.focusOffsetY;
            int focusY = top;

            // relayout comes before the scroll so the scroll applies to the resized grid.
            relayout();
            // The last two terms cancel, leaving focusY * (nextScale / preScale - 1). Example:
            // offset 400, focus 100 below the header, zoom 1.0 to 1.5 give focusY 500 and a scroll
            // of 250. Content that was at 500 is now at 750 with offset 650, again 100 below the
            // header.
            scrollBy(0, (int) (focusY * (nextScale / preScale - 1)) + focusY - top);
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Marks the pinch active so onTouch consumes events.
            scaling = true;
            // Stored relative to the bottom of the header, matching the header-relative offsets
            // used in onScale.
            this.focusOffsetY = detector.getFocusY() - headerHeight;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clears the pinch flag so later touches go back to normal scrolling.
            scaling = false;

            super.onScaleEnd(detector);
        }
    };
}
