package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.zennolor.dokodemodiga.R;

/**
 * TimeScrollRecyclerView class
 */
public class TimeScrollRecyclerView extends RecyclerView {
    private Activity activity = null;
    private GrayoutDecoration decoration;

    /**
     * The service header height. The top-time lookup probes just below it.
     */
    int headerHeight = 0;

    /**
     * Constructor
     */
    public TimeScrollRecyclerView(final Context context) {
        super(context);
    }

    /**
     * Constructor
     */
    public TimeScrollRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public TimeScrollRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Obtain the Scroll offset position
     *
     * @param dateTime dateTimeVal
     * @param startIndex
     * @return value from the adapter
     */
    public int getOffsetForTime(final long dateTime, final int startIndex) {
        // The adapter must be an EpgAdapter, or the cast throws ClassCastException.
        final EpgAdapter adapter = (EpgAdapter) this.getAdapter();
        return adapter.indexAt(dateTime, startIndex);
    }

    /**
     * Initialize
     *
     * @param activity "activity."
     */
    public void init(final Activity activity) {
        this.activity = activity;
        // Uses the same dimension as the program grid header, so both views measure the top edge
        // alike.
        this.headerHeight = (int) this.activity.getResources().getDimension(R.dimen.epg_service_scroll_height);

        // setIsError and clearError use this decoration, so init must run before them.
        decoration = new GrayoutDecoration(this.activity.getApplicationContext());
        this.addItemDecoration(decoration);
    }

    /**
     * Obtain the start date time of the TimeView just below the header.
     *
     * @return start date time, or -1 if there is none.
     */
    public long getCurrentTopDateTimeVal() {
        // Stays -1 when no view is found under the probe point. EPGRecyclerView ignores values of
        // 0 or less.
        long ret = -1;

        // Probes at X 0, just below the header. Every child is assumed to be a TimeView.
        TimeView child = (TimeView) this.findChildViewUnder(0.0F, this.headerHeight);
        if (child != null) {
            ret = child.getStartDateTimeVal();
        }
        return ret;
    }

    /**
     * getMaxYCoordinate
     *
     * @return maximum Y coordinate from the adapter.
     */
    public int getMaxYCoordinate() {
        final EpgAdapter adapter = (EpgAdapter) this.getAdapter();
        return adapter.getTotalHeight();
    }

    /**
     * getMinYCoordinate
     *
     * @return minimum Y coordinate from the adapter.
     */
    public int getMinYCoordinate() {
        final EpgAdapter adapter = (EpgAdapter) this.getAdapter();
        return adapter.getFirstOffset();
    }

    public void setIsError(final boolean error) {
        decoration.setForceGrayout(error);
    }

    public void clearError() {
        decoration.setForceGrayout(false);
    }
}
