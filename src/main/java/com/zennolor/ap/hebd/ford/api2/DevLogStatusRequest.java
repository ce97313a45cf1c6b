/*
 * Reports the device's log agreement flag to the setdevlogstatus endpoint and reduces the JSON
 * reply to a status and error details. The constructor builds a form-encoded request with a Basic
 * Authorization header made from the decrypted stored device id, but without a onetimekey field.
 * buildResult follows the same rules as the agreement-policy reply: code 1 for a parsed reply, and
 * code 2 with status NG on any failure.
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

public class DevLogStatusRequest extends AsyncRequestTask{

    public class DevLogStatusResult extends TaskResult {
        public String status, errorCode, errorMessage;
    }

    private final String url, path;
    private final String STATUS = "status", ERROR_CODE = "error_code", ERROR_MESSAGE = "error_msg";
    private final String OK = "OK", NG = "NG";
    private static final String TAG = "bv";

    public DevLogStatusRequest(Context context, String deviceId, boolean agreement, Callback callback, Object extra){
        super(context, callback, extra);

        path = "dd/api/2017-05-11/setdevlogstatus.do";
        String authKey = AppPreferences.getEncDeviceId();
        authKey = AppPreferences.decryptBase64Aes(authKey);
        url = ForDigaApplication.getInstance().getBuildId()+path;
        super.setUrl(url);
        super.setTimeout(10000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        String encodedString = Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP);
        super.addHeader("Authorization", "Basic " + encodedString );
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("deviceid16", deviceId);
        // The flag is sent as "1" for true and "0" for false.
        super.addFormField("agreement", agreement ? "1" : "0");
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> dataList, String response) {
        DevLogStatusResult result = new DevLogStatusResult();
        JSONObject json = null;
        try{
            // code stays 1 unless an exception is caught below.
            result.code = 1;
            json = new JSONObject(response);
            result.status = (json.getString(STATUS));
            if (result.status.equals(OK)){
                result.errorCode = ("");
                result.errorMessage = ("");
            }
            else {
                // A non-OK status requires both error keys; if either is missing, getString throws
                // into the catch.
                result.errorCode = (json.getString(ERROR_CODE));
                result.errorMessage = json.getString(ERROR_MESSAGE);
            }
        }
        catch (Exception e){
            // Any parse failure is reported as NG with empty error strings and code 2, overwriting
            // a status already read.
            result.status = NG;
            result.errorCode = ("");
            result.errorMessage = ("");
            result.code = 2;
        }
        return result;
    }


}
