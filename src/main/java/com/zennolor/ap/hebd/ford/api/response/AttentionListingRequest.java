/*
 * Builds an authenticated, form-encoded request for a listing identified by groupid, then parses
 * the JSON reply into SettingsSection categories. The constructor does all the setup: URL,
 * 30-second timeout, Basic Authorization header and the form fields. Device and session values for
 * the form are read from AppPreferences and the application instance. buildResult delegates
 * parsing to ProgramParser.parseCategories and maps its status, errors and category list onto an
 * AttentionListingResult, or falls back to code 2 with "NG" on any exception.
 */
package com.zennolor.ap.hebd.ford.api.response;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.data.settings.SettingsSection;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 注目番組登録一覧取得を実現するクラス.
 */

public class AttentionListingRequest extends AsyncRequestTask {
    private final static String TAG = AttentionListingParseHandler.class.getSimpleName();
    private final String endpointPath = "dd/api/2018-10-10/attentionlisting2.do";
    private final String url;

    /**
     * Static, so shared by every instance. It is sent as the count field whenever the caller
     * passes 0.
     */
    public static String defaultCount = "";
    /**
     * Static fallback sent as deviceid16 when the caller passes null.
     */
    public static String defaultDeviceId = "";

    // 戻り結果
    public class AttentionListingResult extends TaskResult {
        // ステータス（OK/NG）
        public String status;
        // WSエラー番号
        public String errorCode;
        // WSエラーメッセージ
        public String errorMessage;
        // 件数
        public int itemCount = 0;
        // 注目番組一覧結果
        public ArrayList<SettingsSection> items = new ArrayList<SettingsSection>();

        public AttentionListingResult() {
            super();
        }
    }

    /**
     * decauth must be non-null, because getBytes is called on it while the header is built.
     * groupid is forwarded as given.
     */
    public AttentionListingRequest(Context context, String groupid, int count, String deviceid16, Callback callback, Object object) {
        super(context, callback, object);

        String auth = AppPreferences.getEncDeviceId();
        String decauth = AppPreferences.decryptBase64Aes(auth);

        // endpointPath has no leading slash, so the base string from getBuildId needs its own
        // trailing separator for the URL to be well formed.
        url = ForDigaApplication.getInstance().getBuildId() + endpointPath;

        String onetimekey = ForDigaApplication.getInstance().getDeviceModel();

        String ktnua = "Katana/" + new ClientInfo(context).getCachedKey();
        String ktnuid = AppPreferences.getKtnUserId();
        String ktnvcode = AppPreferences.getKtnSeedVcode();
        String ktnkey = ForDigaApplication.getInstance().getCachedToken();
        String ktnterm = AppPreferences.getKtnSeedExpire();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // NO_WRAP keeps the Base64 text free of line breaks, which a single header value needs.
        // getBytes uses the platform default charset.
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(decauth.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", onetimekey);
        super.addFormField("ktnua", ktnua);
        super.addFormField("ktnuid", ktnuid);
        super.addFormField("ktnvcode", ktnvcode);
        super.addFormField("ktnkey", ktnkey);
        super.addFormField("ktnterm", ktnterm);
        super.addFormField("groupid", groupid);
        // Example: count 20 sends "20", while count 0 sends defaultCount, which is "" unless it
        // has been reassigned.
        if(0 != count) {
            super.addFormField("count", String.valueOf(count));
        }
        else {
            super.addFormField("count", defaultCount);
        }
        if(null != deviceid16) {
            super.addFormField("deviceid16", deviceid16);
        }
        else {
            super.addFormField("deviceid16", defaultDeviceId);
        }
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        final AttentionListingResult result = new AttentionListingResult();

        try {
            JSONObject json = new JSONObject(body);
            ProgramParser parser = new ProgramParser();
            ProgramParser.CategoryResult categoryResult = parser.parseCategories(json);
            // Code 1 marks a successful parse even when categoryResult.status reports "NG".
            result.code = 1;
            result.status = categoryResult.status;
            result.errorCode = categoryResult.errorCode;
            result.errorMessage = categoryResult.errorMsg;
            result.itemCount = categoryResult.categories.size();
            result.items = categoryResult.categories;
        }
        catch (Exception e) {
            // Parsing failure discards everything and returns an empty, consistent result with
            // itemCount 0.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMessage = "";
            result.itemCount = 0;
            result.items = new ArrayList<SettingsSection>();
        }

        return result;
    }
}
