/*
 * Configures an AsyncRequestTask that asks the server to delete a keyword. It sends the keyword
 * ID, the last-update value and the device ID as form fields, replacing null IDs before sending.
 * buildResult builds a DeleteKeywordResponse from the reply through KeywordIdParser.
 */
package com.zennolor.ap.hebd.ford.api4;

import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class DeleteKeywordRequest extends AsyncRequestTask {
    /**
     * This field is public and mutable, and whatever it holds when the constructor runs is sent as
     * deviceid16 for a null deviceId. Reassigning it later does not change requests already built.
     */
    public static String defaultDeviceId = "";

    private static final String TAG = "b";
    private final String path = "dd/api/2018-05-11/deletekw.do";
    private final String url;

    public DeleteKeywordRequest(android.content.Context context, String lastUpdate, String kwId, String deviceId, Callback callback, Object tag) {
        super(context, callback, tag);

        String secret = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        this.url = ForDigaApplication.getInstance().getBuildId() + path;
        final String model = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(this.url);
        super.setTimeout(10*1000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", model);
        // lastUpdate is passed through without a null check, unlike kwId and deviceId.
        super.addFormField("lastupdate", lastUpdate);

        // A null kwId is sent as an empty value, so the kwid field is always present.
        if (kwId != null) {
            super.addFormField("kwid", kwId);
        } else {
            super.addFormField("kwid", "");
        }

        if (deviceId != null) {
            super.addFormField("deviceid16", deviceId);
        } else {
            super.addFormField("deviceid16",defaultDeviceId);
        }
    }

    public class DeleteKeywordResponse extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public String kwId;
        public String lastUpdate;
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> params, String response) {
        DeleteKeywordResponse result = new DeleteKeywordResponse ();
        try {
            KeywordIdParser parser = new KeywordIdParser();
            KeywordIdParser.Result pr = parser.parse(new JSONObject(response));
            // code 1 marks a parsed reply whatever its status, so status must be checked
            // separately.
            result.code = 1;
            result.status = pr.status;
            result.errorCode = pr.errorCode;
            result.errorMsg = pr.errorMsg;
            result.kwId = pr.kwId;
            result.lastUpdate = pr.lastUpdate;

        } catch (Exception exception) {
            // When the reply is not JSON, the error strings become empty while kwId and lastUpdate
            // become null, so callers must null-check those two.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.kwId = null;
            result.lastUpdate = null;
        }

        return result;
    }
}
