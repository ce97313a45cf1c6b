/*
 * Reads an integer "error" field from a successful response body into an ErrorResult. Its
 * errorCode stays 0 when the body is not JSON or has no integer "error".
 */
package com.zennolor.ap.hebd.ford.api2;

import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponseTask extends AsyncRequestTask{
    private static final String TAG = "bg";
    private Integer errorCode;

    /**
     * An empty body throws JSONException here, which is only logged, and errorCode stays null.
     */
    private void parseError(String ret) {
        try {
            JSONObject jsonObject = new JSONObject(ret.toString());
            errorCode = jsonObject.getInt("error");

        } catch (JSONException e) {
            Logger.logWarning(TAG, "JSONObjectException text is empty?" + e);
        }
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        final ErrorResponseTask.ErrorResult result = new ErrorResponseTask.ErrorResult();
        parseError(body);
        if (errorCode != null) result.errorCode = errorCode;
        return result;
    }

    /**
     * Passes a null context, callback and argument, so deliverResult returns before buildResult.
     */
    protected ErrorResponseTask() {
        super(null, null, null);
    }

    public class ErrorResult extends TaskResult {

        public int errorCode;

    }
}
