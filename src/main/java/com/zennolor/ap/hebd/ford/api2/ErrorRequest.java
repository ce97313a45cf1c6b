/*
 * Reads the "error" string from a JSON reply body into an ErrorResult. When the body is not valid
 * JSON or has no "error" key, a warning is logged and the error field keeps its previous value,
 * which is null on a fresh instance.
 */
package com.zennolor.ap.hebd.ford.api2;

import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorRequest extends AsyncRequestTask {

    private static final String TAG = "bk";

    /**
     * Holds the last parsed error; buildResult copies it into each new result.
     */
    private String error;


    private void parseError(String body){
        try {
            JSONObject errorListObject = new JSONObject(body);
            error=errorListObject.getString("error");
        }
        catch (JSONException e) {
            Logger.logWarning(TAG,"JSONObjectException text is empty?"+e);
        }
    }


    @Override
    protected TaskResult buildResult(ArrayList<KeyValue>headers, String body) {
        ErrorResult result= new ErrorResult();
        parseError(body);
        result.error=error;
        return result;
    }

    public class ErrorResult extends TaskResult {
        public String error;
    }

    /**
     * Passes null context, callback and cookie to AsyncRequestTask and sets no URL.
     */
    protected ErrorRequest() {
        super(null, null, null);

    }

}
