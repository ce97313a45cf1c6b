/*
 * Builds a form-encoded request to the setagreementpolicy endpoint that carries the user's
 * agreement flag, then turns the JSON reply into an AgreementPolicyResult. The constructor sets
 * the URL, timeout, headers and form fields through the AsyncRequestTask setters. buildResult runs
 * later on the response text. When the status is OK, it also records on the application instance
 * whether the reply carried a non-empty trialdate.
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

public class AgreementPolicyRequest extends AsyncRequestTask {

    private final String url, path;
    private final String STATUS = "status", ERROR_CODE = "error_code", ERROR_MESSAGE = "error_msg",
    TRIALDATA = "trialdate";
    private final String OK = "OK", NG = "NG";
    private static final String TAG = "bw";

    /**
     * The stored device id is run through decryptBase64Aes, and the result is Base64-encoded into
     * a Basic Authorization header. The param field is "1" when agreement is true and "0"
     * otherwise.
     */
    public AgreementPolicyRequest(Context context, boolean agreement, Callback callback, Object extra){
        super(context, callback, extra);

        path = "dd/api/2017-05-11/setagreementpolicy.do";
        String deviceId = AppPreferences.getEncDeviceId();
        deviceId = AppPreferences.decryptBase64Aes(deviceId);

        String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();

        url = ForDigaApplication.getInstance().getBuildId()+path;
        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        String encodedString = Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP);
        super.addHeader("Authorization", "Basic " + encodedString );
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", oneTimeKey);
        super.addFormField("param", agreement ? "1" : "0");
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> dataList, String response) {
        AgreementPolicyResult result = new AgreementPolicyResult();
        JSONObject json = null;
        try{
            // code starts at 1 and becomes 2 only when an exception stops parsing, so callers can
            // tell a parsed reply from a failed one by code alone.
            result.code = 1;
            json = new JSONObject(response);
            result.status = (json.getString(STATUS));
            if (result.status.equals(OK)){
                // The registration id becomes "1" only when trialdate is present and non-empty.
                // For example, {"status":"OK","trialdate":"x"} gives "1", while a missing or empty
                // trialdate gives "0".
                if (json.has(TRIALDATA) && json.getString(TRIALDATA) != null && json.getString(TRIALDATA).length() > 0)
                    ForDigaApplication.getInstance().setRegistrationId("1");
                else
                    ForDigaApplication.getInstance().setRegistrationId("0");

                result.errorCode = ("");
                result.errorMessage = ("");
            }
            else {
                // For any status other than OK, both error_code and error_msg must be present; if
                // either is missing, getString throws and the catch below takes over.
                result.errorCode = (json.getString(ERROR_CODE));
                result.errorMessage = json.getString(ERROR_MESSAGE);
            }
        }
        catch (Exception e){
            // Any failure (unparsable text, a missing status or missing error fields) ends as
            // status NG with empty error strings and code 2. This overwrites any status already
            // read.
            result.status = NG;
            result.errorCode = ("");
            result.errorMessage = ("");
            result.code = 2;
        }
        return result;
    }

    public class AgreementPolicyResult extends TaskResult {
        public String status, errorCode, errorMessage;
    }
}
