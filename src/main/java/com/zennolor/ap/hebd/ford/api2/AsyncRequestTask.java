/*
 * Runs one HTTP POST on a worker thread and reports the outcome to a Callback on the main thread.
 * A subclass sets up the shared HttpRequest through the protected setters in its constructor,
 * before execute is called. doInBackground passes to runRequest, which stores the headers, body
 * text and codes in fields. onPostExecute passes to deliverResult, which asks the subclass's
 * buildResult for a TaskResult. The callback gets a task status of 1, 2 or 3, a result code and
 * the HTTP response code.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.ap.hebd.ford.model.KeyValue;

import java.util.ArrayList;

import org.json.JSONObject;

public class AsyncRequestTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "be";
    public interface Callback {
        void onComplete(int taskStatus, int resultCode, int responseCode, TaskResult result, Object arg);
    }
    private Callback callback = null;
    private Object callbackArg = null;
    private Context context = null;
    private HttpRequest httpRequest = null;
    private int resultCode = 0; // 0=success
    private int responseCode = 0;
    private ArrayList<KeyValue> resultItems = new ArrayList<KeyValue>();
    private String resultText = null;
    private boolean cancelled = false;
    /**
     * Milliseconds, which HttpRequest applies to both connecting and reading.
     */
    protected void setTimeout(int timeout) {
        httpRequest.setTimeout(timeout);
    }

    public AsyncRequestTask(Context context, Callback callback, Object callbackArg) {
        this.context = context;
        this.callback = callback;
        this.callbackArg = callbackArg;
        this.httpRequest = new HttpRequest();
    }
    protected void setJsonBody(JSONObject body) {
        this.httpRequest.setBody(body);
    }
    protected void addQueryParam(String key, String value) {
        this.httpRequest.addQueryParam(key, value);
    }
    protected void addFormField(String key, String value) {
        this.httpRequest.addFormField(key, value);
    }
    protected void setUserAgent(String userAgent) {
        this.httpRequest.setUserAgent(userAgent);
    }
    protected void addHeader(String key, String value) {
        this.httpRequest.addHeader(key, value);
    }
    protected void setUrl(String url) {
        this.httpRequest.setUrl(url);
    }

    public class TaskResult {
        public int code;
    }

    /**
     * With no callback it returns before buildResult runs. A null from buildResult turns a good
     * response into status 2 with result code 4. A cancel request gives status 3 and a null result
     * whether or not the request succeeded.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (callback == null) {
            return;
        }
        Boolean trueResult = result;
        TaskResult taskResult = null;
        int status = 0; // 1=success, 2=failure, 3=cancelled
        if (trueResult) {
            if (!cancelled) {
                taskResult = buildResult(resultItems, resultText);
                if (taskResult != null) {
                    status = 1;
                } else {
                    resultCode = 4; // Parsing failure
                    status = 2;
                    taskResult = null;
                }
            } else {
                status = 3;
                taskResult = null;
            }
        } else {
            if (!cancelled) {
                status = 2;
            } else {
                status = 3;
                taskResult = null;
            }
        }
        callback.onComplete(status, resultCode, responseCode, taskResult, callbackArg);
    }

    // Background
    protected Boolean runRequest(String... unused) {
        Boolean result = false;
        HttpRequest.HttpResponse httpResponse;
        httpResponse = httpRequest.execute(context);
        if (httpResponse != null) {
            if (httpResponse.status == 0) {
                this.resultItems = new ArrayList<KeyValue>(httpResponse.headers);
                this.resultText = httpResponse.body;
                this.responseCode = httpResponse.responseCode;
                this.resultCode = httpResponse.status;
                result = true;
            } else {
                this.responseCode = httpResponse.responseCode;
                this.resultCode = httpResponse.status;
            }
        } else {
            this.responseCode = 0;
            this.resultCode = 2; // No response
        }
        return result;
    }

    /**
     * Only sets the flag that deliverResult reads; the request keeps running and the callback
     * still fires, with status 3.
     */
    public void requestCancel() {
        cancelled = true;
    }

    /**
     * The default returns an empty TaskResult, so any 200 reply counts as success. Subclasses
     * return null to mark a parse failure.
     */
    protected TaskResult buildResult(ArrayList<KeyValue> responseHeader, String responseBody) {
        return new TaskResult();
    }

    @Override
    protected Boolean doInBackground(String... unused) {
        return runRequest(unused);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel(), so a task stopped that way
     * never reaches the callback.
     */
    @Override
    protected void onCancelled() {
    }
}
