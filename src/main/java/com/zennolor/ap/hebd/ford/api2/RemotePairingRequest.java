/*
 * Sends a pair password and device name to the server's remote pairing path and reads back the
 * status, plus the error code and message for NG. parseStatus fills instance fields that
 * buildResult then copies, so it must run first. A failed parse makes buildResult return null
 * instead of a result.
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

public class RemotePairingRequest extends AsyncRequestTask {
    /**
     * Written by parseStatus and reset to null by the constructor.
     */
    private String status,errorCode,errorMessage;
    private static final String TAG = "bn";

    private final String pairingPath = "dd/api/2017-05-11/remotepairingrequest.do";
    private final String url;

    public class RemotePairingResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
    }

    public RemotePairingRequest(Context context, Callback callback, Object cookie,String pairPassword, String pairDeviceName) {
        super(context, callback, cookie);
        status=null;
        errorCode=null;
        errorMessage=null;
        String displayDeviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        this.url = ForDigaApplication.getInstance().getBuildId() + pairingPath;

        super.setUrl(this.url);
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());

        super.addFormField("pairpassword", pairPassword);
        super.addFormField("pairdevicename", pairDeviceName);
        super.setTimeout(30 * 1000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(displayDeviceId.getBytes(), Base64.NO_WRAP));
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue>headers, String body) {
        RemotePairingResult result = new RemotePairingResult();

        // null is returned for invalid JSON, a missing status, or an NG reply that lacks
        // error_code or error_msg.
        if (!parseStatus(body))
            return null;
        result.status = status;
        result.errorCode = errorCode;
        result.errorMessage = errorMessage;
        return result;
    }

    /**
     * Returns false on any exception, and status may already be assigned by then. Only "NG" reads
     * the error fields; any other status leaves them as they were, which is null on a fresh
     * instance.
     */
    public boolean parseStatus(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            status=jsonObject.getString("status");
            if(status.equals("NG")) {
                errorCode = jsonObject.getString("error_code");
                errorMessage = jsonObject.getString("error_msg");
            }
        } catch (Exception e) {
            return false;
        }
    return true;
    }
}
