/*
 * Sends a machine id in an authenticated form POST, and turns the JSON reply into a status,
 * message, error code and settings records. The Basic credentials come from the stored encrypted
 * device id, which the constructor decrypts.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.Setting;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateVpaDeviceRequest extends AsyncRequestTask {

    private static final String TAG = "cb";

    private final String urlPath = "dd/api/2018-10-10/updatevpadevice.do";
    private final String url;

    public UpdateVpaDeviceRequest(final Context context, final String machineId,
                                  final Callback c, final Object callbackArg) {
        super(context, c, callbackArg);

        final String encKey = AppPreferences.getEncDeviceId();

        // The decrypted id is turned into bytes with the platform default charset, then
        // Base64-encoded without line wrapping for the Basic Authorization header.
        final String authKey = AppPreferences.decryptBase64Aes(encKey);

        final String buildid = ForDigaApplication.getInstance().getBuildId();

        final String devicetype = ForDigaApplication.getInstance().getDeviceModel();
        // The build id serves as the URL prefix and is joined to urlPath with no separator added.
        this.url = buildid+ urlPath;

        super.setUrl(this.url);
        super.setTimeout(30000);
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        // The onetimekey field carries the value returned by getDeviceModel.
        super.addFormField("onetimekey", devicetype);
        super.addFormField("machineid", machineId);
    }

    @Override
    protected TaskResult buildResult(final ArrayList<KeyValue> headers, final String text) {

        final UpdateVpaDeviceResponse result = new UpdateVpaDeviceResponse();

        try {
            JSONObject json = new JSONObject(text);

            ResponseParser rp = new ResponseParser();
            ResponseParser.ParsedResult parsedResult = rp.parseResponse(json);
            result.status = parsedResult.status;
            result.message = parsedResult.errorMessage;
            result.errorCode = parsedResult.errorCode;
            result.records = parsedResult.records;
        } catch (Exception e) {
            result.status = "NG";
            result.message = "";
            result.errorCode = "";
            result.records = new ArrayList<Setting>();
        }

        return result;
    }

    public class UpdateVpaDeviceResponse extends TaskResult {
        public String status;
        public String message;
        public String errorCode;
        public ArrayList<Setting> records;
    }
}
