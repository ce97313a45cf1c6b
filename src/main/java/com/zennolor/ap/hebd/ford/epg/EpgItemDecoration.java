/*
 * Draws the EPG grid's gray background and vertical time dividers beneath the items, and a
 * horizontal service marker with an arrow above them. Owner code feeds it state through setters.
 * setMetrics must come before scrolling, divider drawing or setServiceScrollOffset, since those
 * read the column width or zoomed line height from EpgMetrics. scrollTimeBy moves the divider
 * origin and wraps it within one column after the time-scroll inset. setServiceScrollOffset and
 * setShowServiceScroll place the marker drawn in onDrawOver, and reset and resetScroll hide the
 * dividers and the marker again.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Display;

import com.zennolor.dokodemodiga.R;

/**
 * スクロールバー描画、背景描画などを担うItemDecoration。
 */
public class EpgItemDecoration extends RecyclerView.ItemDecoration {

    private Activity activity;
    private Paint accentPaint;
    private Paint backgroundPaint;
    private Paint dividerPaint;

    private EpgMetrics metrics;

    private boolean fullBackground = false;
    private boolean showTimeDividers = false;
    private int timeColumnCount = 0;

    /**
     * X of the first time divider in pixels; scrollTimeBy keeps it between timeScrollWidth and
     * timeScrollWidth plus one column width.
     */
    private int timeScrollX;
    private int timeScrollWidth;

    /**
     * Y of the service marker line, already including itemOffset rows of zoomed line height.
     */
    private int serviceScrollY;
    private boolean showServiceScroll;
    /**
     * Largest display side seen so far; it only grows, so the marker line spans the screen in
     * either orientation.
     */
    private int maxWidth;
    private int itemOffset;

    public EpgItemDecoration(Activity targetActivity) {

        this.activity = targetActivity;

        accentPaint = new Paint();
        accentPaint.setColor(ContextCompat.getColor(activity, R.color.lightgreen));
        accentPaint.setStrokeWidth(2.f);
        accentPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(ContextCompat.getColor(activity, R.color.epg_grayout));

        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(2.f);
        dividerPaint.setColor(ContextCompat.getColor(activity, R.color.epg_divider));

        timeScrollWidth = (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);

        updateMaxWidth();
    }

    private void updateMaxWidth() {

        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        // Takes the longer side, e.g. a 1080x1920 display gives 1920 however it is rotated.
        int maxSize = (size.x > size.y) ? size.x : size.y;

        if (maxSize > maxWidth) {
            maxWidth = maxSize;
        }
    }

    public void resetScroll() {
        setShowServiceScroll(false);
        serviceScrollY = 0;
    }

    public void setTimeColumnCount(int count) {
        timeColumnCount = count;
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // The background fills from the padding corner to the full view size when there is more
        // than one item or a full background is forced.
        if (state.getItemCount() > 1 || fullBackground) {
            c.drawRect(parent.getPaddingLeft(), parent.getPaddingTop(), parent.getWidth(), parent.getHeight(), backgroundPaint);
        }

        // With dividers off or a full background, only a line from (0,0) to (0,0) is drawn.
        if (!showTimeDividers || fullBackground) {
            c.drawLine(0.f, 0.f, 0.0f, 0.0f, accentPaint);
        } else {

            if (timeColumnCount > 0) {
                for (int index = 0; index < timeColumnCount; ++index) {
                    // Divider N sits at timeScrollX + N * column width, with the width truncated
                    // to int first; e.g. timeScrollX 50 and width 200 give lines at 50, 250 and
                    // 450.
                    c.drawLine(timeScrollX + (int)metrics.getScrollWidth() * index, parent.getPaddingTop(), timeScrollX + (int)metrics.getScrollWidth() * index, parent.getHeight(), dividerPaint);
                }
            }
        }

    }

    public void setMetrics(EpgMetrics metrics) {
        this.metrics = metrics;
    }

    public void setFullBackground(boolean flag) {
        fullBackground = flag;
    }

    public void refresh() {
        updateMaxWidth();
    }

    public void setShowServiceScroll(boolean flag) {
        showServiceScroll = flag;
    }

    public void setServiceScrollOffset(int offset) {
        // Example: offset 10, itemOffset 3 and a zoomed line height of 40 give 130.
        serviceScrollY = offset + (itemOffset * metrics.getZoomedLineHeight());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Path path;

        if (showServiceScroll) {

            final int headerHeight = (int)activity.getResources().getDimension(R.dimen.epg_service_scroll_height);
            final int triangleSize = (int)activity.getResources().getDimension(R.dimen.epg_time_scroll_width);

            // Nothing is drawn while the line would lie within the header height.
            if (serviceScrollY > headerHeight) {
                c.drawLine(0.0f, serviceScrollY, maxWidth, serviceScrollY, accentPaint);

                path = new Path();
                // Right-pointing triangle on the left edge: with triangleSize 40 its base runs
                // from y-10 to y+10 at x 0 and its tip is at (20, y).
                path.moveTo(0, serviceScrollY - (triangleSize / 4));
                path.lineTo(0, serviceScrollY + (triangleSize / 4));
                path.lineTo(triangleSize / 2, serviceScrollY);
                path.lineTo(0, serviceScrollY - (triangleSize / 4));

                c.drawPath(path, accentPaint);
            }

        } else {

            path = new Path();
            c.drawPath(path, accentPaint);
        }
    }

    public void resetTimeScroll() {
        // Puts the first divider just right of the time-scroll inset.
        timeScrollX = timeScrollWidth;
    }

    public void setShowTimeDividers(boolean flag) {
        showTimeDividers = flag;
    }

    public void setItemOffset(int offset) {
        itemOffset = offset;
    }

    public void reset() {
        setShowTimeDividers(false);
        timeScrollX = 0;
        timeColumnCount = 0;
    }

    public void scrollTimeBy(int value) {

        // Positive values move the dividers left.
        timeScrollX -= value;

        // Wraps back by one column: inset 50, width 200, X 60 and value 30 give 30, so right is 20
        // and X becomes 230. Each branch shifts by a single column width, so a step larger than
        // one column can leave X outside the range.
        if (timeScrollX < timeScrollWidth) {
            int right = timeScrollWidth - timeScrollX;
            timeScrollX = timeScrollWidth + (int)metrics.getScrollWidth() - right;
        }

        // Mirror case: X 240 and value -20 give 260, left is -10 and X becomes 60.
        if (timeScrollX > timeScrollWidth + metrics.getScrollWidth()) {
            int left = (timeScrollWidth + (int)metrics.getScrollWidth()) - timeScrollX;
            timeScrollX = timeScrollWidth - left;
        }
    }
}
