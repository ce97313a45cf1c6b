/*
 * Requests recommended programs from the recommend endpoint for a channel type and count, sending
 * device and session credentials as form fields, and converts the reply into SettingsData entries.
 * The constructor gathers credentials from AppPreferences, the application instance and
 * ClientInfo, and registers URL, headers and fields on AsyncRequestTask. buildResult parses the
 * body with RecordListParser and copies status, errors and records into a RecommendResult.
 */
package com.zennolor.ap.hebd.ford.api.response;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecommendRequest extends AsyncRequestTask {
    /**
     * Public and not final, so a caller can reassign them; the constructor reads the DEFAULT_*
     * values when it runs.
     */
    public static String DEFAULT_COUNT = "";
    public static String DEFAULT_CHTYPE = "";
    public static String TYPE_TERRESTRIAL = "OTD";
    public static String TYPE_BS = "BS";
    public static String TYPE_CS = "CS";
    public static String TYPE_4K = "4K";
    public static String TYPE_4K_BS = "4KBS";
    public static String TYPE_4K_CS = "4KCS";
    private static final String TAG = "h";
    private final String url;
    private final String path = "dd/api/2017-05-11/recommend.do";

    public RecommendRequest(Context context, String chtype, int count, String deviceId16, Callback callback, Object tag) {
        super(context, callback, tag);

        // Decrypted only for the Authorization header; a null result makes getBytes throw during
        // construction.
        String deviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        // The path is appended with no separator, so getBuildId must supply a base that ends where
        // the path begins.
        url = ForDigaApplication.getInstance().getBuildId() + path;
        String deviceModel = ForDigaApplication.getInstance().getDeviceModel();
        // The ktn values are read once here from preferences, the cached token and ClientInfo, so
        // a later change to them does not reach this request.
        String userAgent = "Katana/" + new ClientInfo(context).getCachedKey();
        String userId = AppPreferences.getKtnUserId();
        String seedKey = AppPreferences.getKtnSeedVcode();
        String cipherKey = ForDigaApplication.getInstance().getCachedToken();
        String expiration = AppPreferences.getKtnSeedExpire();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("onetimekey", deviceModel);
        super.addFormField("ktnua", userAgent);
        super.addFormField("ktnuid", userId);
        super.addFormField("ktnvcode", seedKey);
        super.addFormField("ktnkey", cipherKey);
        super.addFormField("ktnterm", expiration);
        // A null chtype falls back to DEFAULT_CHTYPE. A count of zero sends DEFAULT_COUNT, and any
        // other count goes out in decimal, so 10 becomes "10".
        super.addFormField("chtype", chtype == null ? DEFAULT_CHTYPE : chtype);
        super.addFormField("count", count == 0 ? DEFAULT_COUNT : String.valueOf(count));
        // deviceid16 is added as given, with no null substitution.
        super.addFormField("deviceid16", deviceId16);
        super.addFormField("v", AppUtils.getFormatVersion());
    }

    /**
     * After buildResult, count equals programs.size(), both on success and after the failure
     * reset.
     */
    public class RecommendResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public int count = 0;
        public ArrayList<SettingsData> programs = new ArrayList<>();
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        RecommendResult result = new RecommendResult();
        try {
            // A body that is not a JSON object throws here and takes the catch branch.
            RecordListParser.ParseResult parseResult = new RecordListParser().parse(new JSONObject(body));
            // code is 1 whenever the body parses, even for an NG status, so status carries the
            // server's verdict.
            result.code = 1;
            result.status = parseResult.status;
            result.errorCode = parseResult.errorCode;
            result.errorMsg = parseResult.errorMessage;
            result.count = parseResult.records.size();
            result.programs = parseResult.records;
        } catch(Exception exception) {
            // Failure path: fixed values replace everything, so no partial list escapes.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.count = 0;
            result.programs = new ArrayList<>();
        }

        return result;
    }
}
