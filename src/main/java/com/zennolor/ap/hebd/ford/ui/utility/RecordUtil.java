package com.zennolor.ap.hebd.ford.ui.utility;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the recorder's recording result, a DIDL-Lite document.
 */
public class RecordUtil {

    /**
     * The address of the recording: the text of the first res element of the result. null when
     * the result is null, is not XML or has no res element.
     */
    public static String toRecResultText(String recResult) {
        if (recResult == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(recResult));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "res".equals(parser.getName())) {
                    String text = parser.nextText();
                    return text == null ? null : text.trim();
                }
            }
        } catch (Exception e) {
            // not a readable document
        }
        return null;
    }
}
