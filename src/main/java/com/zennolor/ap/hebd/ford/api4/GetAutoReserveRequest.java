/*
 * Configures an AsyncRequestTask that fetches a device's auto-reservation settings and copies
 * AutoReserveSettingsParser's result into a GetAutoReserveResponse. The constructor fixes the URL,
 * timeout, Basic authorization header and form fields. buildResult does the parsing and sets code
 * 1 for a parsed reply, or 2 when the reply is not JSON.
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

public class GetAutoReserveRequest extends AsyncRequestTask {
    private static final String TAG = "e";
    private final String path = "dd/api/2018-05-11/getautorsv.do";
    private final String url;

    public class GetAutoReserveResponse extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;

        public String autoRecMode;
        /**
         * autoRec4kMode and autoRecMode4k are both filled from the parser's autoRecMode4k, so they
         * hold the same value.
         */
        public String autoRec4kMode;
        public String autoRecMode4k;
        /**
         * Holds the parser's quality, which is -1 when the key is absent or unreadable. If the
         * reply cannot be parsed here, it keeps Java's default of 0 instead.
         */
        public int  quality;
        public int recNum;
        public int zHour;
        public int recMax;
        public ArrayList<String> recModes = new ArrayList<>();
        public ArrayList<String> recModes4k = new ArrayList<>();
    }

    public GetAutoReserveRequest (Context context, String deviceId, Callback callback, Object tag) {
        super(context, callback, tag);

        // The decrypted stored device ID becomes the Basic credential, while deviceid16 separately
        // carries the deviceId argument.
        String secret = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        this.url = ForDigaApplication.getInstance().getBuildId() + path;
        final String model = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(this.url);
        super.setTimeout(10*1000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", model);
        // deviceId is sent as given; no replacement for null is applied in this request.
        super.addFormField("deviceid16", deviceId);
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> params, String response) {
        GetAutoReserveResponse result = new GetAutoReserveResponse();
        try {
            AutoReserveSettingsParser parser = new AutoReserveSettingsParser();
            AutoReserveSettingsParser.AutoReserveSettingsResult pr = parser.parse(new JSONObject(response));

            // code 1 is set for any parsed reply, including status NG. The numeric fields then
            // hold the parser's defaults for whatever the reply omitted.
            result.code = 1;
            result.status = pr.status;
            result.errorCode = pr.errorCode;
            result.errorMsg = pr.errorMsg;

            result.autoRecMode = pr.autoRecMode;
            result.autoRec4kMode = pr.autoRecMode4k;
            result.autoRecMode4k = pr.autoRecMode4k;
            result.quality = pr.quality;
            result.recNum = pr.recNum;
            result.zHour = pr.zHour;
            result.recMax = pr.recMax;
            result.recModes = pr.recModes;
            result.recModes4k = pr.recModes4k;

        } catch (Exception ex) {
            // Only status, the error strings and the lists are reset here. The mode strings stay
            // null and the numbers stay 0.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";

            result.recModes = new ArrayList<String>();
            result.recModes4k = new ArrayList<String>();
        }

        return result;
    }
}
