/*
 * Requests a one-time key and turns the JSON reply into a OneTimeKeyResult. The constructor sets
 * the URL, a timeout of 30000, a form-encoded content type, a Basic Authorization header from the
 * decrypted device ID, and three form fields. buildResult sets code 1 only when status is "OK" and
 * a key is present; every other outcome, including parse errors, gives code 2.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class OneTimeKeyRequest extends AsyncRequestTask
{
    private final String urlPath = "dd/api/2018-05-11/getonetimekey.do";
    private final String fullUrl;
    private final String KEY_STATUS = "status";
    private final String KEY_ERROR_CODE = "error_code";
    private final String KEY_ERROR_MSG = "error_msg";
    private final String KEY_KEY = "key";
    private final String STATUS_OK = "OK";
    private final String STATUS_NG = "NG";
    public class OneTimeKeyResult extends AsyncRequestTask.TaskResult {
        public String errorCode;
        public String errorMsg;
        public String key;
    }
    public OneTimeKeyRequest(final Context context, Callback callback, Object tag){
        super(context, callback, tag);
        String deviceId16 = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());

        String devicetype = AppUtils.getAppSecret();
        String devicepass = AppUtils.getSigningKey();
        ForDigaApplication forDigaApplication = ForDigaApplication.getInstance();
        String baseUrl = forDigaApplication.getBuildId();
        // The onetimekey form field carries the value returned by getDeviceModel.
        String onetimekey  = forDigaApplication.getDeviceModel();
        // The value from getBuildId and urlPath are joined without adding a separator.
        fullUrl = baseUrl + urlPath;

        super.setUrl(fullUrl);

        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic "+ Base64.encodeToString(deviceId16.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", devicetype);
        super.addFormField("devicepass", devicepass);
        super.addFormField("onetimekey", onetimekey);
    }
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body){
        OneTimeKeyResult result = new OneTimeKeyResult();
        try{
            JSONObject root = new JSONObject(body);
            String status = root.getString(KEY_STATUS);
            // For example, {"status":"OK","key":"k1"} gives code 1 and key "k1"; if key is
            // missing, getString throws and the catch turns the result into code 2.
            if(STATUS_OK.equals(status)){
                result.code = 1;
                result.key=  root.getString(KEY_KEY);
            }else if(STATUS_NG.equals(status)){
                result.code = 2;
                // Both error fields are required; if either is missing, the catch resets both to
                // null, even if errorMsg had already been read.
                result.errorMsg = root.getString(KEY_ERROR_MSG);
                result.errorCode =  root.getString(KEY_ERROR_CODE);
            }else{
                // A status other than "OK" or "NG" is reported as code 2 with no error details.
                result.code = 2;
                result.errorMsg=  null;
                result.errorCode = null;
            }
        }catch(Exception e){
            // Invalid JSON, a missing status key or a null body all end up here.
            result.code = 2;
            result.errorMsg=  null;
            result.errorCode = null;
        }
        return result;
    }
}
