package com.zennolor.ap.hebd.ford.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Time View
 */
public class TimeView extends RelativeLayout {
    /**
     * Time column cell. Its layout fields give its position in grid space, and the layout manager
     * places it from them.
     */
    private final int gravity = 17;

    private boolean scrolledAway;
    private int layoutX; // View layoutX value
    private int layoutY; // View layoutY value
    private int layoutWidth; // View layoutWidth value
    private int layoutHeight; // View layoutHeight value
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
     * @return the layoutHeight
     */
    public int getLayoutHeight() {
        return this.layoutHeight;
    }

    /**
     * @return the layoutWidth
     */
    public int getLayoutWidth() {
        return this.layoutWidth;
    }

    /**
     * @return the layoutX
     */
    public int getLayoutX() {
        return this.layoutX;
    }

    /**
     * @return the layoutY
     */
    public int getLayoutY() {
        return this.layoutY;
    }

    /**
     * @return the start date time value
     */
    public long getStartDateTimeVal() {
        return this.startDateTimeVal;
    }

    /**
     * @param layoutHeight the layoutHeight to set
     */
    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
    }

    /**
     * @param layoutWidth the layoutWidth to set
     */
    public void setLayoutWidth(int layoutWidth) {
        this.layoutWidth = layoutWidth;
    }

    /**
     * @param layoutX the layoutX to set
     */
    public void setLayoutX(int layoutX) {
        this.layoutX = layoutX;
    }

    /**
     * @param layoutY the layoutY to set
     */
    public void setLayoutY(int layoutY) {
        this.layoutY = layoutY;
    }

    /**
     * @param startDateTimeVal "Program start date time val"
     */
    public void setStartDateTimeVal(final long startDateTimeVal) {
        this.startDateTimeVal = startDateTimeVal;
    }
}
