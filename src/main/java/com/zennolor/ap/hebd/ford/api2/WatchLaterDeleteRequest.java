/*
 * Sends a request to delete one watch-later entry as a form POST and reads the JSON reply into a
 * WatchLaterDeleteResult. The constructor sets the URL, headers and form fields on the
 * AsyncRequestTask base. buildResult runs parseResult to fill the instance fields and only then
 * copies them into the result, so the parse must come first.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class WatchLaterDeleteRequest extends AsyncRequestTask {

    private static final String TAG = "h";

    /**
     * Appended to the value from getBuildId to form the full endpoint URL.
     */
    private final String requestPath = "dd/api/2016-10-05/watchlaterdelete.do";
    private final String endpointUrl;
    private String status = null;
    private String errorCode = null;
    private String errorMessage = null;

    public WatchLaterDeleteRequest(Context context,
                                   String watchLaterId,
                                   Callback callback,
                                   Object callbackTag) {

        super(context, callback, callbackTag);
        String encDeviceId = AppPreferences.getEncDeviceId();
        // The decrypted stored device id is sent Base64-encoded as the Basic credential, and
        // NO_WRAP keeps the header value free of line breaks.
        String decryptBase64Aes = AppPreferences.decryptBase64Aes(encDeviceId);
        this.endpointUrl = ForDigaApplication.getInstance().getBuildId() + requestPath;
        String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(endpointUrl);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic "+Base64.encodeToString(decryptBase64Aes.getBytes(),Base64.NO_WRAP));
        // Get AppSecret and SigningKey
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", deviceModel);
        super.addFormField("watchlaterid", watchLaterId);

    }

    /**
     * Reads the status and, on "NG", error_code and error_msg; no transaction id is expected.
     * Returns false when the body is not JSON or when an "NG" reply lacks an error key. A body
     * without "status", such as {}, returns true with every field null.
     */
    private boolean parseResult(String result) {

        boolean ret = true;
        try {
            JSONObject response = new JSONObject(result);
            if (response.has("status")) {
                status = response.getString("status");
                if (status.equals("NG")) {
                    errorCode = response.getString("error_code");
                    errorMessage = response.getString("error_msg");
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String jsonString) {

        WatchLaterDeleteResult result = new WatchLaterDeleteResult();

        // An unparsable reply gives null rather than a result, so the consumer must check for
        // null.
        if (!parseResult(jsonString)) {
            return null;
        }

        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;
        return result;
    }

    public class WatchLaterDeleteResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
    }

}
