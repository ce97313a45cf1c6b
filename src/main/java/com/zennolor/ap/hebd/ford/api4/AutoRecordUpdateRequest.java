/*
 * Builds a form-encoded request that sends one device's auto-record settings and turns the JSON
 * reply into a Result. The constructor does all setup on the AsyncRequestTask base in one pass:
 * URL, timeout, headers and form fields. Each value is read at construction time from
 * AppPreferences, ForDigaApplication and AppUtils. The overriding buildResult hands the parsed
 * body to StatusParser and copies its status and error strings into the Result.
 */
package com.zennolor.ap.hebd.ford.api4;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class AutoRecordUpdateRequest extends AsyncRequestTask {

    private final String autoRecordPath = "dd/api/2018-05-11/updateautorsv.do";
    private final String autoRecordUrl;

    /**
     * Reply fields: code, inherited from TaskResult, is 1 when the body parsed as JSON and 2
     * otherwise, and the three strings copy StatusParser's output.
     */
    public class Result extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;

    }

    private static final String TAG = "m";

    public AutoRecordUpdateRequest(Context context,
                                   String recMode,
                                   String recMode4k,
                                   int quality,
                                   int recNum,
                                   int zHour,
                                   String deviceId,
                                   Callback callback, Object userContext)
    {
        super(context, callback, userContext);

        final String encDeviceKey = AppPreferences.getEncDeviceId();
        // The value from getEncDeviceId is passed through decryptBase64Aes, and that output is
        // Base64 encoded into the Basic Authorization header below.
        final String SignBasic = AppPreferences.decryptBase64Aes(encDeviceKey);

        // The fixed path is appended directly to the string from getBuildId(), so any separator
        // the path needs must come from that prefix.
        autoRecordUrl = ForDigaApplication.getInstance().getBuildId() + autoRecordPath;
        final String otpKey = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(autoRecordUrl);

        super.setTimeout(10000);

        //// Add Header
        super.addHeader("Content-type", "application/x-www-form-urlencoded");

        super.addHeader("Authorization", "Basic " + Base64.encodeToString(SignBasic.getBytes(), Base64.NO_WRAP));

        //// Add Form
        super.addFormField("devicetype",AppUtils.getAppSecret());

        super.addFormField("devicepass", AppUtils.getSigningKey());

        super.addFormField("onetimekey", otpKey);

        super.addFormField("deviceid16", deviceId);

        super.addFormField("a_recmode", recMode);

        super.addFormField("a_4krecmode", recMode4k);

        String kway = "";
        // -1 means no quality: the field is still sent but left empty. Any other value, e.g. 3, is
        // sent as "3".
        if (quality != -1) {
            kway = String.valueOf(quality);
        }

        super.addFormField("a_quality", kway);

        // recNum and zHour are sent as plain decimal strings with no range check, so a negative
        // such as -1 goes out as "-1".
        kway = String.valueOf(recNum);
        super.addFormField("a_recnum", kway);

        kway = String.valueOf(zHour);
        super.addFormField("a_zhour", kway);
    }

    @Override
    protected TaskResult buildResult(ArrayList< KeyValue > responseHeaders, String responseBody) {
        Result result = new Result();
        try {

            JSONObject jsonResult = new JSONObject(responseBody);

            StatusParser parser = new StatusParser();
            StatusParser.StatusResult jResult = parser.parse(jsonResult);

            // Code 1 only means the body was JSON and parsed; the reply's own status may still be
            // "NG".
            result.code = 1;

            result.status = jResult.status;
            result.errorCode = jResult.errorCode;
            result.errorMsg = jResult.errorMsg;
        }
        catch (Exception e) {
            // Any exception, including a body that isn't JSON, gives code 2 and status "NG" with
            // empty error strings, so callers can read the fields without null checks.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
        }
        return result;
    }
}
