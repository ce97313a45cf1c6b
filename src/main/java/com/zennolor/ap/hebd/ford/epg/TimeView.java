package com.zennolor.ap.hebd.ford.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Time View
 */
public class TimeView extends RelativeLayout {
    /**
     * Time column cell. Its param fields give its position in grid space, and the layout manager
     * places it from them.
     */
    private final int gravity = 17;

    private boolean scrolledAway;
    private int paramX; // View paramX value
    private int paramY; // View paramY value
    private int paramWidth; // View paramWidth value
    private int paramHeight; // View paramHeight value
    private float textHeightPerLine; // Default 1 line equal pixel;

    // Start date time of this view.
    private long startDateTimeVal;

    /**
     * constructor.
     *
     * @param context context.
     */
    public TimeView(final Context context) {
        super(context);
        this.scrolledAway = false;
        this.textHeightPerLine = 0;
        // 0 means no start time. A top time of 0 or less is ignored when reporting the day.
        this.startDateTimeVal = 0;
    }

    /**
     * constructor.
     *
     * @param context
     * @param attrs
     */
    public TimeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.scrolledAway = false;
        this.textHeightPerLine = 0;
        this.startDateTimeVal = 0;
    }

    /**
     * constructor.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TimeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.scrolledAway = false;
        this.textHeightPerLine = 0;
        this.startDateTimeVal = 0;
    }

    /**
     * @return the paramHeight
     */
    public int getParamHeight() {
        return this.paramHeight;
    }

    /**
     * @return the paramWidth
     */
    public int getParamWidth() {
        return this.paramWidth;
    }

    /**
     * @return the paramX
     */
    public int getParamX() {
        return this.paramX;
    }

    /**
     * @return the paramY
     */
    public int getParamY() {
        return this.paramY;
    }

    /**
     * @return the start date time value
     */
    public long getStartDateTimeVal() {
        return this.startDateTimeVal;
    }

    /**
     * @param paramHeight the paramHeight to set
     */
    public void setParamHeight(int paramHeight) {
        this.paramHeight = paramHeight;
    }

    /**
     * @param paramWidth the paramWidth to set
     */
    public void setParamWidth(int paramWidth) {
        this.paramWidth = paramWidth;
    }

    /**
     * @param paramX the paramX to set
     */
    public void setParamX(int paramX) {
        this.paramX = paramX;
    }

    /**
     * @param paramY the paramY to set
     */
    public void setParamY(int paramY) {
        this.paramY = paramY;
    }

    /**
     * @param startDateTimeVal "Program start date time val"
     */
    public void setStartDateTimeVal(final long startDateTimeVal) {
        this.startDateTimeVal = startDateTimeVal;
    }
}
