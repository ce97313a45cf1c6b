/*
 * Sends a request to delete a title from a disk on a device as a form POST, and turns the JSON
 * reply into a DeleteTitleResult. The constructor sets the URL, headers and form fields on the
 * AsyncRequestTask base, and the base later calls buildResult with the body text. buildResult runs
 * parseResult first, which fills the instance fields. Only then does it copy those fields into a
 * new result, so the copy must stay after the parse.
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

public class DeleteTitleRequest extends AsyncRequestTask {

    private static final String TAG = EditTitleRequest.class.getSimpleName();

    /**
     * Appended to the value from getBuildId to form the full endpoint URL.
     */
    private final String requestPath = "dd/api/2017-05-11/deletetitle.do";
    private final String endpointUrl;
    private String status = null;
    private String errorCode = null;
    private String errorMessage = null;
    private String transactionId = null;

    public DeleteTitleRequest(Context context,
                              String deviceId,
                              String diskId,
                              String requestId,
                              Callback callback,
                              Object callbackTag) {
        super(context, callback, callbackTag);

        String encDeviceId = AppPreferences.getEncDeviceId();
        // The stored device id is decrypted, and its bytes are sent Base64-encoded as the Basic
        // Authorization credential. NO_WRAP keeps the encoded value on one line, because a header
        // value cannot contain line breaks.
        String authKey = AppPreferences.decryptBase64Aes(encDeviceId);
        this.endpointUrl = ForDigaApplication.getInstance().getBuildId() + requestPath;
        String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(endpointUrl);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic "+Base64.encodeToString(authKey.getBytes(),Base64.NO_WRAP));
        // Get AppSecret and SigningKey
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());

        super.addFormField("onetimekey", deviceModel);
        super.addFormField("deviceid16", deviceId);
        super.addFormField("diskid", diskId);
        super.addFormField("requestid", requestId);

    }

    /**
     * Returns false only when the body is not JSON or a needed key is missing. A reply without
     * "status" still returns true and leaves every field null. On "NG", both error_code and
     * error_msg must be present. Any other status needs tranId, so {"status":"OK"} alone makes
     * this return false.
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
                }else{
                    transactionId = response.getString("tranId");
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String jsonString) {
        DeleteTitleResult result = new DeleteTitleResult();

        // A failed parse yields null instead of a result, so the code that receives the result
        // must handle null.
        if (!parseResult(jsonString)) {
            return null;
        }

        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;
        result.transactionId =transactionId;
        return result;
    }

    public class DeleteTitleResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public String transactionId;
    }
}
