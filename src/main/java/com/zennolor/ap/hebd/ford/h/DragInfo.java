/*
 * Holds a drag entry's ctrlType, iconUrl and callbackFunction and fills them from a JSON object
 * string. ContentInfo creates one from its drag value, or with these defaults when it has none to
 * read.
 */
package com.zennolor.ap.hebd.ford.h;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DragInfo implements Serializable, Cloneable {

    public String ctrlType = "0";
    public String iconUrl = null;
    public String callbackFunction = null;

    public DragInfo copy() {
        try {
            DragInfo copy = (DragInfo) super.clone();
            return copy;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads only the three known keys, and absent keys keep their values. A JSONException returns
     * false after any fields already set; ContentInfo.fromJson responds by resetting all three.
     */
    public boolean fromJson(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            for (Iterator<String> it = jsonObj.keys(); it.hasNext(); ) {
                String key = it.next();
                if (key.equals("ctrlType")) {
                    this.ctrlType = jsonObj.getString(key);
                } else if (key.equals("iconUrl")) {
                    this.iconUrl = jsonObj.getString(key);
                } else if (key.equals("callbackFunction")) {
                    this.callbackFunction = jsonObj.getString(key);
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
