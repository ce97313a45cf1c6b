/*
 * Reads a DIDL-style XML item description with an Android pull parser and records three things
 * from it: a content kind taken from <class> text and from a ContentSourceType attribute on
 * <item>, the text of <serverInputObject>, and the ChapterList attribute of <res>. Callers run
 * parse first, then read the results through isAudio, isImage, isVideo, hasContentSourceType and
 * the getters. Results live in instance fields that parse never clears, so an instance reused for
 * another document keeps any value that document does not overwrite.
 */
package com.zennolor.ap.hebd.ford.dlna.dmc;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DidlItemParser {

    /**
     * Last non-null string given to parse; it is stored before parsing starts, so it is kept even
     * when parse returns false.
     */
    private String xml = null;

    private String serverInputObject = null;

    private String chapterList = null;

    /**
     * Starts at CONTENT_TYPE_UNKNOWN, and each query method compares it against one constant. Once
     * it is CONTENT_TYPE_CONTENT_SOURCE, no later <class> text read by this instance can change
     * it.
     */
    private int contentType = CONTENT_TYPE_UNKNOWN;

    private static final int CONTENT_TYPE_UNKNOWN = 0;

    private static final int CONTENT_TYPE_CONTENT_SOURCE = 1;

    private static final int CONTENT_TYPE_AUDIO = 2;

    private static final int CONTENT_TYPE_IMAGE = 3;

    private static final int CONTENT_TYPE_VIDEO = 4;

    /**
     * @return the serverInputObject
     */
    public String getServerInputObject() {
        return serverInputObject;
    }

    /**
     * @param serverInputObject the serverInputObject to set
     */
    public void setServerInputObject(String serverInputObject) {
        this.serverInputObject = serverInputObject;
    }

    /**
     * @return the chapterList
     */
    public String getChapterList() {
        return chapterList;
    }

    /**
     * @param chapterList the chapterList to set
     */
    public void setChapterList(String chapterList) {
        this.chapterList = chapterList;
    }

    public boolean hasContentSourceType() {
        return (CONTENT_TYPE_CONTENT_SOURCE == contentType) ? true : false;
    }

    public boolean parse(String xml) {

        if (null == xml) {
            // Null input returns false without touching any field.
            return false;
        }

        this.xml = xml;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            return false;
        }

        try {
            // Get the latest event from the parser
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xmlPullParser.getName();
                        // if tag is <class>
                        if (tag.equalsIgnoreCase("class")) {
                            // get text between <class> -> </class>
                            String value = xmlPullParser.nextText();
                            // Content source outranks <class>. With <item ContentSourceType="x">
                            // before <class>object.item.audioItem</class>, the type stays content
                            // source; in the reverse order the class first sets audio and the item
                            // then replaces it.
                            if (contentType != CONTENT_TYPE_CONTENT_SOURCE) {
                                // The whole text is compared ignoring case, so any other class,
                                // for example object.container, leaves the type unchanged.
                                if (value.equalsIgnoreCase("object.item.audioItem")) {
                                    // audio
                                    contentType = CONTENT_TYPE_AUDIO;
                                } else if (value.equalsIgnoreCase("object.item.imageItem")) {
                                    // image
                                    contentType = CONTENT_TYPE_IMAGE;
                                } else if (value.equalsIgnoreCase("object.item.videoItem")) {
                                    // video
                                    contentType = CONTENT_TYPE_VIDEO;
                                }
                            }
                        } else if (tag.equalsIgnoreCase("item")) {
                            // take all attributes of a tag
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                String attrName = xmlPullParser.getAttributeName(i);
                                // Attribute names are matched case-sensitively, unlike tag names,
                                // so contentsourcetype would not count.
                                if (attrName.equals("ContentSourceType")) {
                                    if (xmlPullParser.getAttributeValue(i) != null) {
                                        contentType = CONTENT_TYPE_CONTENT_SOURCE;
                                        // This break leaves only the attribute loop; scanning of
                                        // the document continues.
                                        break;
                                    }

                                }

                            }
                        } else if (tag.equalsIgnoreCase("serverInputObject")) {
                            // nextText moves the parser to the end tag. An element with child
                            // elements makes it throw, so parse returns false while keeping the
                            // fields set so far.
                            String value = xmlPullParser.nextText();
                            setServerInputObject(value);
                        } else if (tag.equalsIgnoreCase("res")) {
                            for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                String attrName = xmlPullParser.getAttributeName(i);
                                // Only the first ChapterList attribute of a <res> is stored, but a
                                // later <res> that carries one overwrites it.
                                if (attrName.equals("ChapterList")) {
                                    String value = xmlPullParser.getAttributeValue(i);
                                    setChapterList(value);
                                    break;
                                }
                            }
                        } else if (tag.equalsIgnoreCase("extraParam")) {
                            // ignored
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

        // true only means the whole document was read; it says nothing about whether any tag of
        // interest was found.
        return true;
    }

    public boolean isAudio() {
        return (CONTENT_TYPE_AUDIO == contentType) ? true : false;
    }

    public boolean isImage() {
        return (CONTENT_TYPE_IMAGE == contentType) ? true : false;
    }

    public boolean isVideo() {
        return (CONTENT_TYPE_VIDEO == contentType) ? true : false;
    }

    /**
     * @return the xml
     */
    public String getXml() {
        return xml;
    }
}
