/*
 * Parses a JSON object string once and keeps each top-level value as a string in a map, so get
 * returns null for absent keys.
 */
package com.zennolor.ap.hebd.ford.h;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParams implements Cloneable {

    private JSONObject json = null;
    private String rawJson = null;
    private HashMap<String, String> values = null;

    /**
     * Parse errors are printed and swallowed. The map keeps whatever was read before the error,
     * and rawJson stays null, which copy and toString depend on.
     */
    public JsonParams(String jsonStr) {
        this.values = new HashMap<String, String>();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            for (@SuppressWarnings("unchecked")
                 Iterator<String> it = jsonObj.keys(); it.hasNext(); ) {
                String key = it.next();
                values.put(key, jsonObj.getString(key));
            }
            this.rawJson = jsonStr;
            this.json = jsonObj;
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    public JsonParams copy() {
        // An instance that failed to parse is copied by parsing "{}", giving an empty map; rawJson
        // and json are then set back to null.
        JsonParams obj = new JsonParams(this.rawJson == null ? "{}" : this.rawJson);
        if (this.rawJson == null) {
            obj.rawJson = null;
            obj.json = null;
        }
        return obj;
    }

    public String get(String key) {
        String s = this.values.get(key);
        return s;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String toString() {
        return rawJson;
    }
}
