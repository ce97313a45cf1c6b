/*
 * Turns key-value lists and string-keyed maps into org.json objects for analytics payloads. Both
 * methods build a fresh object and return null instead of a partial result if anything throws, for
 * example when the list or map itself is null.
 */
package com.zennolor.ap.hebd.ford.analytics;

import com.zennolor.ap.hebd.ford.model.KeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsJson
{
    private static JSONArray wrapInArray(JSONObject obj)
    {
        JSONArray array = new JSONArray();
        return array.put(obj);
    }

    public static JSONObject listToJson(ArrayList<KeyValue> entries)
    {
        JSONObject data;
        try
        {
            data = new JSONObject();
            for (int i = 0 ; i < entries.size() ; i++)
            {
                // Keys are put in list order, so a repeated key keeps the value of its last entry.
                data.put(entries.get(i).getKey(), entries.get(i).getValue());
            }
        }
        catch (Exception e)
        {
            data = null;
        }

        return data;
    }

    public static JSONObject mapToJson(HashMap<String, Object> entries)
    {
        JSONObject data;
        try
        {
            data = new JSONObject();

            String [] keys = new String[entries.size()];
            List<Object> list = Arrays.asList(entries.keySet().toArray());
            // Keys are copied out first and the loop reads each value back from the map by key;
            // iteration order follows the HashMap and is not fixed.
            keys = list.toArray(keys);

            for (int i = 0 ; i < keys.length ; i++)
            {
                String key = keys[i];
                Object value = entries.get(key);


                // a single "contents" object is sent as a one-element array
                if ("contents".equals(key) && value instanceof JSONObject)
                {
                    value = wrapInArray((JSONObject) value);
                }

                data.put(key, value);
            }
        }
        catch (Exception e)
        {
            data = null;
        }

        return data;
    }

}
