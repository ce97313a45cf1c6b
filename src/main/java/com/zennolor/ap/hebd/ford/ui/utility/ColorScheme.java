package com.zennolor.ap.hebd.ford.ui.utility;

import android.graphics.Color;

/**
 * Text and background colours picked for a photo: the background is the photo's colour, and the
 * text is white on a dark background, black on a light one.
 */
public class ColorScheme {

    private final int backgroundColor;
    private final int foregroundColor;

    public ColorScheme(int backgroundColor) {
        this.backgroundColor = backgroundColor | 0xff000000;
        // Perceived brightness (ITU-R BT.601 weights), 0 to 255.
        int brightness = (Color.red(backgroundColor) * 299 + Color.green(backgroundColor) * 587
                + Color.blue(backgroundColor) * 114) / 1000;
        this.foregroundColor = brightness < 128 ? 0xffffffff : 0xff000000;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** The text colour. */
    public int getPrimaryColor() {
        return foregroundColor;
    }

    /** The background colour. */
    public int getSecondaryColor() {
        return backgroundColor;
    }
}
