package com.zennolor.ap.hebd.ford.dlna.dmc;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TransportStateResponse {

    private static final String TAG = "e";

    private String unescapedXml = null;

    private String transportState = null;

    private String transportStatus = null;

    /**
     * Decodes only &lt;, &gt; and &quot;, e.g. &lt;TransportState val=&quot;PLAYING&quot;/&gt;
     * becomes <TransportState val="PLAYING"/>. Other entities pass through unchanged. replaceAll
     * takes a regex, but these patterns contain no special characters.
     */
    private static String unescapeXml(String xml) {
        String unescaped = xml.replaceAll("&lt;", "<");
        unescaped = unescaped.replaceAll("&gt;", ">");
        unescaped = unescaped.replaceAll("&quot;", "\"");

        return unescaped;

    }

    public String getTransportState() {
        return transportState;
    }

    public void setTransportState(String transportState) {
        this.transportState = transportState;
    }

    public String getTransportStatus() {
        return transportStatus;
    }

    public void setTransportStatus(String transportStatus) {
        this.transportStatus = transportStatus;
    }

    public boolean parse(String xml) {
        if (null == xml) {
            return false;
        }

        // The event value is escaped text, so it is decoded before it is parsed as XML.
        unescapedXml = unescapeXml(xml);
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(unescapedXml));
        } catch (XmlPullParserException e1) {
            return false;
        }

        try {
            // Get the latest event from the parser
            int eventType = xmlPullParser.getEventType();

            // Every matching element is read, so the last TransportState or TransportStatus in the
            // document wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xmlPullParser.getName();
                        // Read from every start tag with no namespace. A matched tag without val
                        // sets its field to null.
                        String value = xmlPullParser.getAttributeValue(null, "val");
                        // if tag is TransportState
                        if (tag.equalsIgnoreCase("TransportState")) {
                            setTransportState(value);
                        } else if (tag.equalsIgnoreCase("TransportStatus")) {
                            setTransportStatus(value);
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

        // Also true when neither element was present; the fields then keep their previous values.
        return true;
    }

}
