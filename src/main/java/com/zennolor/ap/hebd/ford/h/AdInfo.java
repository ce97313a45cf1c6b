/*
 * Holds the string fields of one ad entry and fills them from a JSON object string. ContentInfo
 * creates one from the advertisement value it reads, drops it when parsing fails, and copies it
 * when the content is copied.
 */
package com.zennolor.ap.hebd.ford.h;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo implements Serializable, Cloneable {

    public String trackingId = null;
    public String contentUrl = null;
    public String title = null;
    public String duration = null;
    public String skipPoint = null;
    /** The ad's kind as sent by the server; "0" when it sends none. */
    public String adKind = "0";

    /**
     * Shallow copy via Object.clone; all fields are immutable Strings, so nothing mutable is
     * shared.
     */
    public AdInfo copy() {
        try {
            AdInfo copy = (AdInfo) super.clone();
            return copy;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the six known keys are read and any others are skipped, so absent keys keep their
     * current values; for example, adKind stays "0" on a new object. A JSONException returns false
     * but keeps any fields set before it.
     */
    public boolean fromJson(String jsonStr) {
        if (jsonStr == null)
            return false;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            for (Iterator<String> it = jsonObj.keys(); it.hasNext(); ) {
                String key = it.next();
                if (key.equals("trackingId")) {
                    this.trackingId = jsonObj.getString(key);
                } else if (key.equals("contentUrl")) {
                    this.contentUrl = jsonObj.getString(key);
                } else if (key.equals("title")) {
                    this.title = jsonObj.getString(key);
                } else if (key.equals("duration")) {
                    this.duration = jsonObj.getString(key);
                } else if (key.equals("skipPoint")) {
                    this.skipPoint = jsonObj.getString(key);
                } else if (key.equals("adKind")) {
                    this.adKind = jsonObj.getString(key);
                }
            }
        } catch (JSONException jsone) {
            return false;
        }

        return true;
    }

    @Override
    public Object clone() {
        return copy();
    }

}
