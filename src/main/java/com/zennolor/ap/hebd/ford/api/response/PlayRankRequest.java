/*
 * Requests a ranked program list from the playrank endpoint, filtered by channel type, genre,
 * recording flag and count, and converts the JSON reply into SettingsData entries. The constructor
 * turns null or zero arguments into the DEFAULT_* values before adding them as form fields on
 * AsyncRequestTask. buildResult hands the parsed body to RecordListParser and copies its status,
 * error details and records into a PlayRankResult.
 */
package com.zennolor.ap.hebd.ford.api.response;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class PlayRankRequest extends AsyncRequestTask {
    /**
     * After buildResult, count equals programs.size(), both on success and on failure, where both
     * are reset.
     */
    public class PlayRankResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public int count = 0;
        public ArrayList<SettingsData> programs = new ArrayList<>();
    }

    /**
     * These are public and not final, so a caller can reassign them. The constructor reads the
     * DEFAULT_* values at the moment it runs.
     */
    public static String DEFAULT_COUNT = "";
    public static String DEFAULT_CHTYPE = "";
    /**
     * The constructor never checks chtype against these constants; any non-null string is sent as
     * given.
     */
    public static String TYPE_TERRESTRIAL = "OTD";
    public static String TYPE_BS = "BS";
    public static String TYPE_CS = "CS";
    public static String TYPE_4K = "4K";
    public static String TYPE_4K_BS = "4KBS";
    public static String TYPE_4K_CS = "4KCS";
    public static String DEFAULT_ISREC = "";
    public static String VALUE_0 = "0";
    public static String VALUE_1 = "1";
    public static String DEFAULT_GENRE = "";
    public static String VALUE_0B = "0";
    public static String VALUE_1B = "1";
    public static String VALUE_2 = "2";
    public static String VALUE_3 = "3";
    public static String VALUE_4 = "4";
    public static String VALUE_5 = "5";
    public static String VALUE_6 = "6";
    public static String VALUE_7 = "7";
    public static String VALUE_8 = "8";
    public static String VALUE_9 = "9";
    public static String VALUE_A = "A";
    public static String VALUE_B = "B";
    private static final String TAG = "g";
    private final String url;
    private final String path = "dd/api/2017-05-11/playrank.do";

    public PlayRankRequest(Context context, String chtype, String genre, String isrec, int count, String deviceId16, Callback callback, Object tag) {
        super(context, callback, tag);

        // Decrypted only for the Authorization header; a null result makes getBytes throw during
        // construction.
        String deviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        // The path is appended with no separator, so getBuildId must supply a base that ends where
        // the path begins.
        url = ForDigaApplication.getInstance().getBuildId() + path;
        String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", deviceModel);
        // A null chtype, genre or isrec falls back to the matching DEFAULT_* field, so the form
        // always carries all three keys.
        super.addFormField("chtype", chtype == null ? DEFAULT_CHTYPE : chtype);
        if (genre != null)
            super.addFormField("genre", genre);
        else {
            super.addFormField("genre", DEFAULT_GENRE);
        }
        if (isrec != null)
            super.addFormField("isrec", isrec);
        else {
            super.addFormField("isrec", DEFAULT_ISREC);
        }
        // Zero means unspecified and sends DEFAULT_COUNT. Any other value, negative included, goes
        // out in decimal; for example, 20 becomes "20".
        super.addFormField("count", count == 0 ? DEFAULT_COUNT : String.valueOf(count));
        // deviceid16 is added as given, with no null substitution, unlike the filters above.
        super.addFormField("deviceid16", deviceId16);
        super.addFormField("v", AppUtils.getFormatVersion());
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        PlayRankResult result = new PlayRankResult();
        try {
            // A body that is not a JSON object throws here and takes the catch branch.
            RecordListParser.ParseResult parseResult = new RecordListParser().parse(new JSONObject(body));
            // code is 1 whenever the body parses, even if the server status is NG, so callers must
            // read status for the server's verdict.
            result.code = 1;
            result.status = parseResult.status;
            result.errorCode = parseResult.errorCode;
            result.errorMsg = parseResult.errorMessage;
            result.count = parseResult.records.size();
            result.programs = parseResult.records;
        }
        catch (Exception exception) {
            // Failure path: the fields are overwritten with fixed values so callers never see
            // partial parser output.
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
