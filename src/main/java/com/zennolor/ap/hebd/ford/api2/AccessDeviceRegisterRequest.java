package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

/**
 * Registers this device with the host at url:port over plain HTTP. The reply is read from the
 * X-MEI-RESULT response header and a comma-separated body.
 */
public class AccessDeviceRegisterRequest extends AsyncRequestTask {

    private String resultCode = null;
    private String resultData = null;

    private static final String TAG = PairingInfoRequest.class.getSimpleName();

    public AccessDeviceRegisterRequest(Context context, Callback callback, String url, String port, String hash, Object cookie) {
        super(context, callback, cookie);

        String otk = ForDigaApplication.getInstance().getDeviceModel();
        String cHash = AppUtils.hashSha1(hash);
        String request = "regist_access_device_info.cgi";
        String cgiDir = "cgi-bin";

        String sUrl = "http://" + url + ":" + port + "/" + cgiDir + "/" + request;
        super.setUrl(sUrl);
        super.setTimeout(30 * 1000);
        super.setUserAgent("MEI-LAN-REMOTE-CALL");
        super.addFormField("SID", "100");
        super.addFormField("cONETIMEKEY", otk);
        // cHASH is sent only when hashing returns a value. Otherwise the field is left out of the
        // form entirely.
        if (cHash != null)
            super.addFormField("cHASH", cHash);
        super.addFormField("cAPPINFO", "1");
    }


    /**
     * resultCode starts as "NG" and keeps that value unless an X-MEI-RESULT header equals "OK" and a
     * body is present. A body "A,B" gives resultCode "A" and message "B". A body without a comma throws
     * on lines[1] before resultCode is set, so resultCode stays "NG". Any exception, including null headers,
     * is swallowed.
     */
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue>headers, String body) {
        AccessDeviceResult result = new AccessDeviceResult();
        result.resultCode = "NG";

        try {
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).getKey().equals("X-MEI-RESULT")) {
                    if ((headers.get(i).getValue().equals("OK")) && (body != null)) {
                        String[] lines = body.split(",");
                        resultCode = lines[0];
                        resultData = lines[1];
                        result.resultCode = resultCode;
                        result.message = resultData;
                    }

                }
            }
        } catch (Exception e) {
        }
        return result;

    }

    public class AccessDeviceResult extends TaskResult {
        public String resultCode;
        public String message;
    }

}
