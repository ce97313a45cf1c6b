/*
 * Configures an AsyncRequestTask for the auto-reservation message endpoint. The constructor fixes
 * the URL, timeout, Basic authorization header and form fields, including paging by count and
 * index and a keyword ID. buildResult hands the response text to AutoReserveMessageParser and
 * copies its fields into an AutoReserveMessageResponse, with code telling a parsed reply from
 * unparseable text.
 */
package com.zennolor.ap.hebd.ford.api4;

import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.ReservationRecord;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class AutoReserveMessageRequest extends AsyncRequestTask {
    private static final String TAG = "c";

    private final String path = "dd/api/2018-05-11/autorsvmsg.do";
    private final String url;

    /**
     * These fields mirror AutoReserveMessageParser's result, and the strings stay null until
     * buildResult fills them.
     */
    public class AutoReserveMessageResponse extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public ArrayList<ReservationRecord> records = new ArrayList<>();
    }

    public AutoReserveMessageRequest(android.content.Context context, String deviceId, int count, int index, String kwId, String lastUpdate, Callback callback, Object tag) {
        super(context, callback, tag);

        // The stored encrypted device ID is decrypted here and becomes the Basic credential below.
        String secret = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        // The endpoint is the build ID string with the fixed path appended directly; no separator
        // is added between them.
        this.url = ForDigaApplication.getInstance().getBuildId() + path;
        final String model = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(this.url);
        super.setTimeout(10*1000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot contain.
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", model);
        super.addFormField("deviceid16", deviceId);

        // count and index are sent as decimal text, e.g. 20 becomes "20".
        super.addFormField("count", Integer.toString(count));
        super.addFormField("index", Integer.toString(index));
        super.addFormField("kwid", kwId);
        super.addFormField("lastupdate", lastUpdate);
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> params, String response) {
        AutoReserveMessageResponse result = new AutoReserveMessageResponse();
        try {
            AutoReserveMessageParser parser = new AutoReserveMessageParser();
            AutoReserveMessageParser.AutoReserveMessageResult pr = parser.parse(new JSONObject(response));

            // code 1 only means the reply was parsed, so callers must still check status, which
            // can be NG.
            result.code = 1;
            result.status = pr.status;
            result.errorCode = pr.errorCode;
            result.errorMsg = pr.errorMsg;
            result.records = pr.records;
        } catch (Exception e) {
            // Reached when the response text cannot be turned into a JSON object. The error
            // strings are blanked and the record list is replaced with an empty one.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.records = new ArrayList<ReservationRecord>();
        }

        return result;
    }
}
