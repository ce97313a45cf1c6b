/*
 * Sends a push-notification registration as a form-encoded request and reports the server's OK or
 * NG verdict. The constructor sets the URL, a 30-second timeout and a Basic Authorization header.
 * The form carries the device fields, an optional onetimekey, machineid and Sctr. buildResult
 * builds a JSONObject from the body and passes it to PushNoticeParser.parse. Because the parser
 * catches its own exceptions, the local catch block is reached mainly when the body is not valid
 * JSON.
 */
package com.zennolor.ap.hebd.ford.pushnotice;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/*
 * PushNoticeRequest を実現するクラス.
 */

public class PushNoticeRequest  extends AsyncRequestTask {
    private final static String TAG = "a";
    private final String endpointPath = "dd/api/2018-10-10/pushnoticeapp.do";
    private final String url;

    // 戻り結果
    public class PushNoticeResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public PushNoticeResult() {
            super();
        }
    }

    /**
     * decauth must be non-null for the header to be built. machineId is forwarded as given, while
     * a null sctr is replaced by an empty string.
     */
    public PushNoticeRequest(Context context, String sctr, String machineId, Callback callback, Object object) {
        super(context, callback, object);

        String auth = AppPreferences.getEncDeviceId();
        String decauth = AppPreferences.decryptBase64Aes(auth);

        url = ForDigaApplication.getInstance().getBuildId() + endpointPath;

        String onetimekey = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(decauth.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        // When getDeviceModel returns null, the onetimekey field is omitted entirely rather than
        // sent empty.
        if(null != onetimekey) {
            super.addFormField("onetimekey", onetimekey);
        }
        super.addFormField("machineid", machineId);
        if(null != sctr) {
            // The field name is capitalized as "Sctr". It is always sent, as an empty string when
            // sctr is null.
            super.addFormField("Sctr", sctr);
        }
        else {
            super.addFormField("Sctr", "");
        }
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        final PushNoticeResult result = new PushNoticeResult();

        try {
            JSONObject json = new JSONObject(body);
            PushNoticeParser pushNoticeParser = new PushNoticeParser();
            PushNoticeParser.PushNoticeParseResult parseResult = pushNoticeParser.parse(json);
            // Code 1 is set once the body parses, even when the parser reports "NG".
            result.code = 1;
            result.status = parseResult.status;
            result.errorCode = parseResult.errorCode;
            result.errorMessage = parseResult.errorMessage;
        }
        catch (Exception e) {
            // Reached when the body cannot be turned into a JSONObject; errors are blanked and
            // status forced to "NG".
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMessage = "";
        }


        return result;
    }
}
