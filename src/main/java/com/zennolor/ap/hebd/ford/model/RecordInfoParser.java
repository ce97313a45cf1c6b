package com.zennolor.ap.hebd.ford.model;

import android.util.Xml;

import com.zennolor.ap.hebd.ford.jni.ContentMetaData;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a recording metadata result string (chRecResult or recResult) from a ContentMetaData object into a set of public fields.
 *
 * Call parse to perform the extraction; after parse returns true, read the public fields (title, date, contentId, diskId, type, duration, resultCode).
 *
 * resultCode values:
 *   - 0   : chRecResult or recResult was non-null and parsing was attempted
 *   - 701 : both fields were null
 *
 * type is set to "channel" when chRecResult was non-null, or "rec" when recResult was non-null.
 */
public class RecordInfoParser {

    // --- Public parse output fields ---

    /** Recording type: "channel" or "rec", otherwise null. */
    public String type = null;

    /** Programme title extracted from the XML, or null if unavailable. */
    public String title = null;

    /** Date string with "-" and ":" removed and "P0900" appended, or null if unavailable. */
    public String date = null;

    /** Disk identifier (only set for "rec" content), or null. */
    public String diskId = null;

    /** Content identifier (only set for "rec" content), or null. */
    public String contentId = null;

    /** Duration of the recording in seconds; 0 if the duration attribute was absent. */
    public int duration = 0;

    /** Parse result code: 0 = parsed, 701 = no recording info. */
    public int resultCode;

    // --- Public parse method ---

    /**
     * Parses the recording metadata held in tag into the public output fields.
     *
     * @param tag the ContentMetaData whose chRecResult or recResult field contains the XML to parse; if null the method returns false immediately
     * @return true if parsing completed (including the 701 no-info case); false on exception
     */
    public boolean parse(final ContentMetaData tag) {

        // Fields are never reset at the start of a call, so reusing one instance keeps values from
        // an earlier parse unless the new XML overwrites them.
        String name;
        int eventType;
        XmlPullParser parser;

        // A null tag returns false before any field is touched.
        if (tag == null){return false;}

        parser = Xml.newPullParser();

        // chRecResult is checked first, so when both results are present recResult is never read
        // and type is "channel".
        if((tag.getChRecResult() == null) && (tag.getRecResult() == null))
        {//no information is returned except the result
            // Returns true with code 701 and leaves every other field as it was.
            resultCode = 701;
            return true;
        }
        else if(tag.getChRecResult() != null){
            //channel information is returned

            resultCode =0;
            String responseXML = tag.getChRecResult();

            try {
                StringReader in = new StringReader(responseXML);
                parser.setInput(in);

                eventType = parser.getEventType();
                // type is set before the loop, so a parse error later still leaves type,
                // resultCode 0 and any fields read so far in place.
                type = "channel";

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if(eventType == XmlPullParser.START_TAG)
                    {
                        name = parser.getName();
                        // "title" and "date" must match case exactly, while "res" matches in any
                        // case. A repeated tag overwrites the earlier value, so the last one wins.
                        if(name.equals("title"))
                        {
                            title = parser.nextText();
                        }
                        else if(name.equalsIgnoreCase("res")) {
                            //get duration time
                            String durationTime = parser.getAttributeValue(null, "duration");
                            //set duration time - convert to seconds
                            if(durationTime!=null) {
                                // Integer division drops the remainder, e.g. 90500 ms gives 90
                                // seconds.
                                duration = (AppUtils.parseDurationMs(durationTime) / 1000);
                            }
                            else{
                                // A later res tag without a duration resets an earlier duration
                                // back to 0.
                                duration = 0;
                            }
                        }
                        else if (name.equals("date")){

                            // nextText leaves the parser on the matching END_TAG, and the next()
                            // call below moves past it.
                            date = parser.nextText();
                            if(date != null){
                               date = date.replace("-", "");
                               date = date.replace(":", "");
                               // A value shaped "yyyy-MM-ddTHH:mm:ss" becomes
                               // "yyyyMMddTHHmmssP0900". Only '-' and ':' are removed.
                               date = date + "P0900";
                            }
                        }
                    }
                    eventType = parser.next();
                } // End while
            } // End try
            catch(Exception e) {
                // resultCode is already 0 here even though false is returned.
                return false;
            }

        }
        else if(tag.getRecResult() != null){
            //recorded content information is returned

            resultCode =0;
            String responseXML = tag.getRecResult();

            try {
                StringReader in = new StringReader(responseXML);
                parser.setInput(in);

                eventType = parser.getEventType();
                // Unlike the channel branch, this branch also reads contentId and diskId, so they
                // stay untouched for channel results.
                type = "rec";

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if(eventType == XmlPullParser.START_TAG)
                    {
                        name = parser.getName();
                        if(name.equals("title"))
                        {
                            title = parser.nextText();
                        }
                        else if(name.equalsIgnoreCase("res")) {
                            //get duration time
                            String durationTime = parser.getAttributeValue(null, "duration");
                            //set duration time - convert to seconds
                            if(durationTime!=null) {
                                duration = (AppUtils.parseDurationMs(durationTime) / 1000);
                            }
                            else{
                                duration = 0;
                            }
                        }
                        else if (name.equals("date")){

                            date = parser.nextText();
                            if(date != null){
                                date = date.replace("-", "");
                                date = date.replace(":", "");
                                date = date + "P0900";
                            }
                        }
                        else if(name.equals("contentId")){

                           contentId = parser.nextText();
                        }
                        else if(name.equals("diskId")){

                            diskId = parser.nextText();
                        }
                    }
                    eventType = parser.next();
                } // End while
            } // End try
            catch(Exception e) {
                return false;
            }

        }

        // Reached for both branches after the document ends without an exception.
        return true;

    }

}
