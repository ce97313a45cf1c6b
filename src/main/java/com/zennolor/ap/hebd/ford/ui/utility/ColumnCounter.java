/*
 * Works out how many fixed-width items fit across a given width. The constructor inflates the item
 * layout once and measures it unconstrained to get its natural size. columnCount divides the width
 * by the item width and drops one column when the spare space per side of each column would be
 * under 15 pixels.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.view.View;

/**
 * 横に数字あるリストを並ぶ数を算出するクラス
 */
public class ColumnCounter {
    private int remainder;
    private int itemWidth;
    private int itemHeight;
    private int availableWidth;
    private int spacing;

    /**
     * construct
     * 構築
     * @param context
     * @param itemLayoutResourceId
     * @param availableWidth
     * @param spacing
     */
    public ColumnCounter(Context context, int itemLayoutResourceId, int availableWidth, int spacing) {
        // The layout is inflated without a parent and measured with UNSPECIFIED specs, so the size
        // is the one the layout wants for itself.
        View item = View.inflate(context, itemLayoutResourceId, null);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        this.itemWidth = item.getMeasuredWidth();
        this.itemHeight = item.getMeasuredHeight();
        this.availableWidth = availableWidth;
        this.spacing = spacing;
    }

    /**
     * Number of columns
     * 列数算出
     * @return
     */
    public int columnCount() {
        int columnCount = availableWidth / itemWidth;
        remainder = availableWidth - (itemWidth * columnCount);
        // Example: width 1000 and item width 320 give 3 columns with 40 left over; 40 / 6 = 6 <
        // 15, so the result is 2 columns with 360 left over. Item width 300 gives 100 / 6 = 16,
        // which keeps 3.
        if(remainder / (columnCount * 2) < 15) {
            columnCount--;
            remainder = availableWidth - (itemWidth * columnCount);
        }
        return columnCount;
    }

    public int getColumnCount() {
        return columnCount();
    }
}
