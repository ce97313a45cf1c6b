/*
 * Asks the cancelreserve endpoint to cancel the request given by requestId for the device given by
 * deviceId, and returns the parsed status, error details or tranId. The constructor builds a
 * form-encoded request with a Basic Authorization header made from the decrypted stored device id.
 * buildResult calls parseResponse, which fills instance fields, then copies them into a
 * CancelReserveResult. It returns null when parsing fails.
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

public class CancelReserveRequest extends AsyncRequestTask {

    public class CancelReserveResult extends TaskResult {
        public String status, errorCode, errorMessage, tranId;
    }

    private final String path;
    private String status = null, tranId = null, errorCode = null, errorMessage = null;
    private final String url;

    private static final String TAG = "by";

    /**
     * The deviceId argument goes out as deviceid16, separate from the stored device id used for
     * the Authorization header.
     */
    public CancelReserveRequest(Context context, String deviceId, String requestId, Callback callback, Object extra){
        super(context, callback, extra);

        path = "dd/api/2017-05-11/cancelreserve.do";
        String authKey = AppPreferences.getEncDeviceId();
        authKey = AppPreferences.decryptBase64Aes(authKey);

        url = ForDigaApplication.getInstance().getBuildId()+path;
        String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();
        super.setUrl(url);
        super.setTimeout(30000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        String encodedString = Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP);
        super.addHeader("Authorization", "Basic " + encodedString );

        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", oneTimeKey);
        super.addFormField("deviceid16", deviceId);
        super.addFormField("requestid", requestId);
    }

    /**
     * Returns false only when an exception occurs. A reply without a status key still returns true
     * and leaves every field as it was, null at first. Status NG reads the two error fields; any
     * other status reads tranId. For example, {"status":"OK","tranId":"T1"} sets tranId to "T1",
     * while a missing tranId throws and yields false.
     */
    private boolean parseResponse(String str) {
        try
        {
            JSONObject json = new JSONObject(str);
            if(json.has("status"))
            {
                status = json.getString("status");
                if(status.equals("NG"))
                {
                    errorCode = json.getString("error_code");
                    errorMessage = json.getString("error_msg");
                }
                else
                    tranId = json.getString("tranId");
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> dataList, String response) {
        CancelReserveResult result = new CancelReserveResult();
        // Callbacks must handle a null result, which means the reply was not valid JSON or lacked
        // a required key.
        if (!parseResponse(response))
            return null;
        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;
        result.tranId = tranId;
        return result;
    }
}
