/*
 * Builds a form request to a device's regist_pairing_info.cgi on the given host and port, then
 * parses the comma-separated reply into a PairingInfoResult. The constructor gathers the device
 * id, device name, country and a one-time key from app preferences and the application object.
 * buildResult reads only the X-MEI-RESULT header and the body.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.os.Build;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;

import java.util.ArrayList;

public class PairingInfoRequest extends AsyncRequestTask {

    /**
     * Parsed parts are also stored on the instance, one by one, so a short body such as "A,B"
     * leaves resultCode "A" and resultFirst "B" here while the returned result stays "NG".
     */
    private String resultCode = null;
    private String resultFirst = null;
    private String resultSecond = null;
    private String resultThird = null;

    private static final String TAG = "bm";

    public PairingInfoRequest(Context context, Callback callback, boolean isSessionToken, String url, String port, Object cookie) {
        super(context, callback, cookie);

        String cDevId = AppPreferences.getDispDeviceId();
        String cDevName = Build.DEVICE;
        String cIDU = ForDigaApplication.getInstance().getCountry();
        String otk = ForDigaApplication.getInstance().getDeviceModel();
        String stk = ForDigaApplication.getInstance().getSessionToken();
        String request = "regist_pairing_info.cgi";
        String cgiDir = "cgi-bin";

        String sUrl = "http://" + url + ":" + port + "/" + cgiDir + "/" + request;
        super.setUrl(sUrl);
        super.setTimeout(30 * 1000);
        super.setUserAgent("MEI-LAN-REMOTE-CALL");
        super.addFormField("SID", "100");
        super.addFormField("cDEVID", cDevId);
        super.addFormField("cDEVNAME", cDevName);
        super.addFormField("cIDU", cIDU);
        // isSessionToken chooses the session token for cONETIMEKEY; otherwise the value from
        // getDeviceModel is sent under the same field name.
        if (isSessionToken)
            super.addFormField("cONETIMEKEY", stk);
        else
            super.addFormField("cONETIMEKEY", otk);

    }


    /**
     * resultCode stays "NG" unless an X-MEI-RESULT header is "OK" and a body is present. "A,B,C,D"
     * gives resultCode "A", first "B", second "C" and third "D". With fewer than four parts, the code
     * throws before resultCode is set, so it stays "NG". Parts after the fourth are ignored.
     */
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue>headers, String body) {

        PairingInfoResult result= new PairingInfoResult();
        result.resultCode = "NG";

        try {
            // Every header is checked, and a later OK X-MEI-RESULT header overwrites an earlier
            // parse; key and value match case-sensitively. Null headers throw, the exception is
            // swallowed, and the result stays "NG".
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).getKey().equals("X-MEI-RESULT")) {
                    if ((headers.get(i).getValue().equals("OK")) && (body != null)) {
                        // split drops trailing empty strings, so "A,B,C," gives three parts and
                        // fails like any other body with fewer than four.
                        String[] lines = body.split(",");
                        resultCode = lines[0];
                        resultFirst = lines[1];
                        resultSecond = lines[2];
                        resultThird = lines[3];
                        result.resultCode = resultCode;
                        result.first = resultFirst;
                        result.second = resultSecond;
                        result.third = resultThird;
                    }

                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public class PairingInfoResult extends TaskResult {
        public String resultCode;
        public String first;
        public String second;
        public String third;
    }
}
