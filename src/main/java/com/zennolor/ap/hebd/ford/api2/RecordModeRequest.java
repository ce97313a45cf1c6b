/*
 * Sends a request to change the recording mode for a disk on a device and converts the JSON reply
 * into a RecordModeResult. The constructor configures the AsyncRequestTask base. buildResult
 * parses straight into a new result object without using instance state, and always returns a
 * result, never null.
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

public class RecordModeRequest extends AsyncRequestTask {

    private static final String TAG = "d";

    private final String requestPath = "dd/api/2018-10-10/chgrecmode.do";
    private final String endpointUrl;

    public RecordModeRequest(Context context,
                             String deviceId,
                             String diskId,
                             String requestId,
                             String mode,
                             String recMode,
                             Callback callback,
                             Object callbackTag) {
        super(context, callback, callbackTag);

        String encDeviceId = AppPreferences.getEncDeviceId();
        // The decrypted stored device id becomes the Basic credential, Base64-encoded with NO_WRAP
        // so that the header stays on one line.
        String authKey = AppPreferences.decryptBase64Aes(encDeviceId);
        this.endpointUrl = ForDigaApplication.getInstance().getBuildId() + requestPath;
        String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(endpointUrl);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic "+Base64.encodeToString(authKey.getBytes(),Base64.NO_WRAP));
        // Get AppSecret and SigningKey
        super.addQueryParam("devicetype", AppUtils.getAppSecret());
        super.addQueryParam("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", deviceModel);
        super.addFormField("deviceid16", deviceId);
        super.addFormField("diskid", diskId);
        super.addFormField("requestid", requestId);
        super.addFormField("mode", mode);
        super.addFormField("recmode", recMode);
 }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String respBody) {

        RecordModeResult result = new RecordModeResult();

        try {
            // Any parse failure forces the status to "NG" and keeps the fields read so far.
            // {"status":"NG"} without error_code ends as status "NG" with null error fields, and
            // {"status":"OK"} without tranId also ends as "NG".
            JSONObject response = new JSONObject(respBody);
            result.status = response.getString("status");
            if("NG".equals(result.status)){
                result.errorCode = response.getString("error_code");
                result.errorMessage = response.getString("error_msg");
            }else {
                result.transactionId = response.getString("tranId");
            }
        } catch (Exception e) {
            result.status = "NG";
        }

        return result;
    }

    /**
     * The fields have package access, so only code in this package can read them.
     */
    public class RecordModeResult extends TaskResult {
        String status;
        String errorCode;
        String errorMessage;
        String transactionId;
    }
}
