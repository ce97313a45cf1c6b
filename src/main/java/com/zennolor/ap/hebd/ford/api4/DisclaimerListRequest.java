/*
 * Configures an AsyncRequestTask for the disclaimer listing endpoint, keyed by a numeric gid. It
 * converts the reply through DisclaimerParser into a DisclaimerListResponse. Unlike the other
 * requests in this package, it sends no onetimekey or deviceid16 field.
 */
package com.zennolor.ap.hebd.ford.api4;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.NameValuePair;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class DisclaimerListRequest extends AsyncRequestTask {
    private static final String TAG = "g";
    private final String path = "dd/api/2018-05-11/disclaimerlisting.do";
    private final String url;

    public class DisclaimerListResponse extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        /**
         * Each entry holds a disclaimer's ID in name, its title in value and its URL in type, as
         * DisclaimerParser fills them.
         */
        public ArrayList<NameValuePair> disclaimers = new ArrayList<>();
    }

    public DisclaimerListRequest(Context context, int gid, Callback callback, Object tag) {
        super(context, callback, tag);

        // The decrypted device ID is still used as the Basic credential, even though it is not
        // sent as a form field.
        String secret = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        this.url = ForDigaApplication.getInstance().getBuildId() + path;

        super.setUrl(this.url);
        super.setTimeout(10 * 1000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        // gid is sent as decimal text, e.g. 3 becomes "3".
        super.addFormField("gid", String.valueOf(gid));
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> params, String response) {
        DisclaimerListResponse result = new DisclaimerListResponse();

        try {
            DisclaimerParser parser = new DisclaimerParser();
            DisclaimerParser.DisclaimerResult pr = parser.parse(new JSONObject(response));

            // code 1 only means the reply was parsed. A parsed NG reply keeps status NG with the
            // server's error code and message.
            result.code = 1;
            result.status = pr.status;
            result.errorCode = pr.errorCode;
            result.errorMsg = pr.errorMsg;
            result.disclaimers = pr.disclaimers;

        } catch (Exception ex) {
            // Reached when the response is not a JSON object. The list is replaced with an empty
            // one, so callers can iterate it without a null check.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.disclaimers = new ArrayList<>();
        }

        return result;
    }
}
