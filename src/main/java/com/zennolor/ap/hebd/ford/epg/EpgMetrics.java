/*
 * Derives the EPG's pixel sizes from dimension resources, screen density, a text-size preference
 * and a zoom index. The constructor reads the dimensions first because computeScales needs
 * lineHeight and density. It then fills four fixed zoom steps into zoomLevels and loads the
 * preference. The text-size setting picks one of three text sizes, column widths and line-height
 * scales, and any unknown value counts as medium. The zoom index affects only getZoomedLineHeight,
 * and callers read the getters on each bind or draw, so a new zoom or setting shows on the next
 * redraw.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * テキストサイズ、ズームレベル、描画上の寸法値を管理するクラス。
 * Adapter・Decorationから参照される。
 */
public class EpgMetrics {

    private Activity activity;

    /**
     * Index into zoomLevels; setZoomIndex does no range check, so currentZoom throws unless the
     * index is 0 to getZoomLevelCount()-1.
     */
    private int zoomIndex = 0;
    private float zoomStep1;
    private float zoomStep2;
    private float zoomStep3;
    private float zoomStep4;
    private ArrayList<Float> zoomLevels = new ArrayList<>();

    /**
     * Density-independent pixels that the small scale takes from one line and the large scale adds
     * to it.
     */
    private int spacingFactor = 2;
    private float density;

    private String textSizeSetting;

    private float smallScale;
    private float mediumScale;
    private float largeScale;

    private float smallTextSize;
    private float mediumTextSize;
    private float largeTextSize;

    private float smallScrollWidth;
    private float mediumScrollWidth;
    private float largeScrollWidth;

    private float lineHeight;

    public EpgMetrics(Activity parentActivity) {

        this.activity = parentActivity;
        density = ForDigaApplication.getInstance().getDensity();

        smallTextSize = activity.getResources().getDimension(R.dimen.epg_small_text_size);
        mediumTextSize = activity.getResources().getDimension(R.dimen.epg_medium_text_size);
        largeTextSize = activity.getResources().getDimension(R.dimen.epg_large_text_size);
        lineHeight = activity.getResources().getDimension(R.dimen.epg_line_default_size);

        smallScrollWidth = activity.getResources().getDimension(R.dimen.epg_service_scroll_small_width);
        mediumScrollWidth = activity.getResources().getDimension(R.dimen.epg_service_scroll_medium_width);
        largeScrollWidth = activity.getResources().getDimension(R.dimen.epg_service_scroll_large_width);

        computeScales();
        initZoomSteps();
        buildZoomLevels();

        loadTextSizeSetting();
    }

    private void loadTextSizeSetting() {
        textSizeSetting = AppPreferences.getEpgTextSize();
        zoomIndex = 0;
    }

    private void computeScales() {
        // Example: lineHeight 60 and density 2 give small (60-4)/60 ≈ 0.933 and large 64/60 ≈
        // 1.067.
        smallScale  = (lineHeight - (spacingFactor * density)) / lineHeight;
        mediumScale = 1.0f;
        largeScale  = (lineHeight + (spacingFactor * density)) / lineHeight;
    }

    private void initZoomSteps() {
        zoomStep1 = 1.0f;
        zoomStep2 = 4.f / 3.f;
        zoomStep3 = 5.f / 3.f;
        zoomStep4 = 2.0f;
    }

    /**
     * Must follow initZoomSteps, or the list would hold four zeros.
     */
    private void buildZoomLevels() {
        zoomLevels.clear();
        zoomLevels.add(zoomStep1);
        zoomLevels.add(zoomStep2);
        zoomLevels.add(zoomStep3);
        zoomLevels.add(zoomStep4);
    }


    public float currentZoom() {
        return zoomLevels.get(zoomIndex);
    }

    private float currentScale() {
        // A switch on a null String throws NullPointerException, so the preference must be
        // non-null; unknown values fall back to medium.
        switch (textSizeSetting) {
            case "MEDIUM":
                return mediumScale;
            case "SMALL":
                return smallScale;
            case "LARGE":
                return largeScale;
            default:
                return mediumScale;
        }
    }


    public void resetZoom() {
        zoomIndex = 0;
    }

    public void setZoomIndex(int index) {
        zoomIndex = index;
    }


    /**
     * Unlike loadTextSizeSetting, this keeps the current zoom index.
     */
    public void reloadTextSizeSetting() {
        textSizeSetting = AppPreferences.getEpgTextSize();
    }

    public float getTextSize() {
        switch (textSizeSetting) {
            case "MEDIUM":
                return mediumTextSize;
            case "SMALL":
                return smallTextSize;
            case "LARGE":
                return largeTextSize;
            default:
                return mediumTextSize;
        }
    }

    public int getZoomedLineHeight() {
        float zoom = currentZoom();
        float scale = currentScale();
        // Truncates: lineHeight 60, zoom 4/3 and small scale 56/60 give 74.67, returned as 74.
        return (int)(zoom * lineHeight * scale);
    }

    public int getLineHeight() {
        float scale = currentScale();
        // Unzoomed text line height, e.g. 56 for the small example above.
        return (int)(lineHeight * scale);
    }

    public int getReservePadding() {
        float scale = currentScale();
        return (int)(activity.getResources().getDimension(R.dimen.epg_reserve_button_padding) * scale);
    }

    public int getZoomLevelCount() {
        return zoomLevels.size();
    }

    /**
     * Column width per text size; the decoration spaces dividers by it and the adapter sizes each
     * cell to it.
     */
    public float getScrollWidth() {
        switch (textSizeSetting) {
            case "MEDIUM":
                return mediumScrollWidth;
            case "SMALL":
                return smallScrollWidth;
            case "LARGE":
                return largeScrollWidth;
            default:
                return mediumScrollWidth;
        }
    }
}
