package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

/**
 * Program cell. While its top edge is scrolled under offsetY, the content shifts down and the
 * title shows a marker.
 */
public class ProgramView extends RelativeLayout {
    private int layoutX, layoutY, layoutWidth, layoutHeight;
    private LinearLayout contentLayout;
    private TextView titleView;
    private String startMinute = null;
    private String triangleMark;
    private Program programData = null;
    private boolean scrolledAway = false;
    private float textHeightPerLine = 0;

    /**
     * Constructor.
     * 
     * @param context
     */
    public ProgramView(final Context context) {
        super(context);
    }

    /**
     * Constructor.
     * 
     * @param context
     * @param attrs
     */
    public ProgramView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ProgramView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * offsetY is in the same space as layoutY. The content moves only when offsetY lies strictly
     * inside the range from layoutY to layoutY + layoutHeight.
     */
    public void updateScrollOffset(final float offsetY) {
        final float y = this.layoutY;
        final int maxY = this.layoutY + this.layoutHeight;

        if ((y >= offsetY) || (maxY <= offsetY)) {
            // Restores the layout only once per crossing. After that, calls outside the range do
            // nothing.
            if (this.scrolledAway) {
                this.scrolledAway = false;

                // 位置をリサイズ
                this.contentLayout.layout(0, 0, this.getWidth(), this.getHeight());

                // テキストを戻す
                this.titleView.setText(this.startMinute);
            }
        } else {
            this.scrolledAway = true;

            final int diff = (int) (offsetY - y);
            // Trims the bottom so the visible height is a whole number of text lines. Example:
            // height 200, diff 50, line 40 gives 150 % 40 = 30, so bottom is 170 and 3 lines show.
            final int bottom = this.getHeight() - ((this.getHeight() - diff) % this.titleView.getLineHeight());
            this.contentLayout.layout(0, diff, this.getWidth(), bottom);

            // The marker replaces the title only when a start minute was set. Restoring sets the
            // text back to startMinute.
            if (this.startMinute != null) {
                this.titleView.setText(this.triangleMark);
            }
        }
    }

    /**
     * Must be called before updateScrollOffset or setTextHeightPerLine. It expects the child
     * structure LinearLayout, then FrameLayout, then TextView, and a different one throws
     * ClassCastException.
     */
    public void bindViews(final Activity activity) {
        Resources res = activity.getResources();
        this.triangleMark = res.getString(R.string.epg_triangle_mark);

        // viewBinding
        this.contentLayout = (LinearLayout) this.getChildAt(0);
        this.titleView = (TextView) ((FrameLayout) ((LinearLayout) this.getChildAt(0)).getChildAt(0))
                .getChildAt(0);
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
     * @return the programData
     */
    public Program getProgramData() {
        return this.programData;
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
     * @param programData the programData to set
     */
    public void setProgramData(Program programData) {
        this.programData = programData;
    }

    public void setStartMinute(final String startMinute) {
        this.startMinute = startMinute;
    }

    /**
     * Set the title width from the given value
     */
    public void setTextHeightPerLine(final float textHeightPerLine) {
        this.textHeightPerLine = textHeightPerLine;
        // The value is used as a pixel width, cut to int.
        this.titleView.setWidth((int) this.textHeightPerLine);
    }
}
