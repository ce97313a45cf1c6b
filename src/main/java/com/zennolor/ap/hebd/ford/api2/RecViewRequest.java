/*
 * Sends a form-encoded setrecview request for the given requestId and deviceId and reduces the
 * JSON reply to a status and error details. Unlike the other requests here, onetimekey comes from
 * AppPreferences.getOneTimeKey(). The Authorization header is still built from the decrypted
 * stored device id. buildResult calls parse, which writes instance fields, and returns null when
 * parse fails.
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

public class RecViewRequest extends AsyncRequestTask {
    public class RecViewResult extends TaskResult {
        public String status, errorCode, errorMessage;
    }

    private final String url, path;
    private String status = null, errorCode = null, errorMessage = null;

    private static final String TAG = "bx";

    public RecViewRequest(Context context, String requestId, String deviceId, Callback callback, Object extra){
        super(context, callback, extra);

        path = "dd/api/2017-05-11/setrecview.do";
        String authKey = AppPreferences.getEncDeviceId();
        authKey = AppPreferences.decryptBase64Aes(authKey);

        url = ForDigaApplication.getInstance().getBuildId()+path;
        String oneTimeKey = AppPreferences.getOneTimeKey();
        super.setUrl(url);
        super.setTimeout(30000);

        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", oneTimeKey);
        super.addFormField("deviceid16", deviceId);
        super.addFormField("requestid", requestId);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        String encodedString = Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP);
        super.addHeader("Authorization", "Basic " + encodedString );
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> dataList, String response) {
        RecViewResult result = new RecViewResult();
        // A null return means the reply was not JSON, lacked status, or had status NG without both
        // error keys.
        if (!parse(response))
            return null;
        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;
        return result;
    }

    /**
     * Requires a status key, and reads error_code and error_msg only when the status is NG. For
     * example, {"status":"OK"} returns true and leaves the error fields null, while
     * {"status":"NG","error_code":"E1"} throws on the missing error_msg and returns false.
     */
    public boolean parse(String strResult)
    {
        try
        {
            JSONObject json = new JSONObject(strResult);
            status = json.getString("status");
            if(status.equals("NG"))
            {
                errorCode = json.getString("error_code");
                errorMessage = json.getString("error_msg");
            }
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }
}
