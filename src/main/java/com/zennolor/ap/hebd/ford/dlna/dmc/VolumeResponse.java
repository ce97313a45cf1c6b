package com.zennolor.ap.hebd.ford.dlna.dmc;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VolumeResponse {

    private String xml = null;

    private String volume;

    private String mute;

    /**
     * Decodes only &lt;, &gt; and &quot;. Other entities pass through unchanged.
     */
    private static String unescapeXml(String xml) {
        String unescaped = xml.replaceAll("&lt;", "<");
        unescaped = unescaped.replaceAll("&gt;", ">");
        unescaped = unescaped.replaceAll("&quot;", "\"");

        return unescaped;

    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getMute() {
        return mute;
    }

    public void setMute(String mute) {
        this.mute = mute;
    }

    public boolean parse(String xml) {
        if (null == xml) {
            return false;
        }

        // The decoded text is kept, not the escaped input.
        this.xml = unescapeXml(xml);
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(this.xml));
        } catch (XmlPullParserException e1) {
            return false;
        }

        try {
            // Get the latest event from the parser
            int eventType = xmlPullParser.getEventType();

            // Every matching element is read, so the last Master Volume or Mute in the document
            // wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xmlPullParser.getName();
                        String value = xmlPullParser.getAttributeValue(null, "val");
                        // Read for every start tag; null when the attribute is absent.
                        String channel = xmlPullParser.getAttributeValue(null, "channel");
                        // only the Master channel is taken
                        if (tag.equalsIgnoreCase("Volume")) {
                            // Volume and Mute elements without a channel attribute are ignored.
                            // Only the Master channel updates the value.
                            if ("Master".equals(channel)) {
                                setVolume(value);
                            }
                        } else if (tag.equalsIgnoreCase("Mute")) {
                            if ("Master".equals(channel)) {
                                setMute(value);
                            }
                        }

                        break;
                    default:
                }

                // Get the next event, if there is no new event the loop will
                // exit
                eventType = xmlPullParser.next();

            }// end while
        } catch (XmlPullParserException e) {
            // couldn't parse XML in the proper format
            return false;
        } catch (IOException e) {
            // couldn't parse XML in the proper format
            return false;
        }

        // Also true when no Master element was present; volume and mute then keep their previous
        // values.
        return true;
    }

}
