/*
 * Requests recommended future programs for one channel type and parses the JSON reply into
 * SettingsData records. The constructor sets the URL, timeout, Basic Authorization header and
 * common device fields. It then adds chtype, count, deviceid16 and the format version "v",
 * substituting static defaults for a null channel type or a zero count. buildResult hands the body
 * to ProgramParser.parseRecords and copies status, errors and records onto a
 * FutureRecommendResult, returning code 2 with "NG" and an empty list if anything throws.
 */
package com.zennolor.ap.hebd.ford.api.response;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 未来おすすめ取得を実現するクラス.
 */

public class FutureRecommendRequest extends AsyncRequestTask {
    private final static String TAG = "d";
    private final String endpointPath = "dd/api/2017-05-11/futurerecommend.do";
    private final String url;

    /**
     * Static value sent as count when the caller passes 0; shared by all instances.
     */
    public static String defaultCount = "";
    /**
     * Sent as chtype when chType is null; empty unless reassigned.
     */
    public static String defaultChannelType = "";
    /**
     * Channel-type values a caller can pass as chType. They are static but not final, so a
     * reassignment affects every later request.
     */
    public static String otdChannelType = "OTD";
    public static String bsChannelType = "BS";
    public static String csChannelType = "CS";
    public static String fourKChannelType = "4K";
    public static String fourKBsChannelType = "4KBS";
    public static String fourKCsChannelType = "4KCS";

    // 戻り結果
    public class FutureRecommendResult extends TaskResult {
        // ステータス（OK/NG）
        public String status;
        // WSエラー番号
        public String errorCode;
        // WSエラーメッセージ
        public String errorMessage;
        // 件数
        public int itemCount = 0;
        // 当該チャンネルのおすすめ未来番組一覧結果
        public ArrayList<SettingsData> items = new ArrayList<SettingsData>();

        public FutureRecommendResult() {
            super();
        }
    }

    /**
     * decauth must be non-null, because getBytes is called on it when the Authorization header is
     * built.
     */
    public FutureRecommendRequest(Context context, String chType, int count, String deviceid16, Callback callback, Object object) {
        super(context, callback, object);

        String auth = AppPreferences.getEncDeviceId();
        String decauth = AppPreferences.decryptBase64Aes(auth);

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
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(decauth.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", onetimekey);
        super.addFormField("ktnua", ktnua);
        super.addFormField("ktnuid", ktnuid);
        super.addFormField("ktnvcode", ktnvcode);
        super.addFormField("ktnkey", ktnkey);
        super.addFormField("ktnterm", ktnterm);
        // A null chType sends defaultChannelType instead of omitting the field, so chtype is
        // always present in the form.
        if(null != chType) {
            super.addFormField("chtype", chType);
        }
        else {
            super.addFormField("chtype", defaultChannelType);
        }
        // Example: count 10 sends "10", while count 0 sends defaultCount.
        if(0 != count) {
            super.addFormField("count", String.valueOf(count));
        }
        else {
            super.addFormField("count", defaultCount);
        }
        // Unlike chtype and count, deviceid16 has no fallback and is forwarded exactly as the
        // caller gave it.
        super.addFormField("deviceid16", deviceid16);
        // The "v" field carries the value from AppUtils.getFormatVersion.
        super.addFormField("v", AppUtils.getFormatVersion());
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        final FutureRecommendResult result = new FutureRecommendResult();

        try {
            JSONObject json = new JSONObject(body);
            ProgramParser parser = new ProgramParser();
            ProgramParser.RecordResult recordResult = parser.parseRecords(json);
            // Code 1 only reflects a successful parse; the server's own OK or NG verdict is in
            // status.
            result.code = 1;
            result.status = recordResult.status;
            result.errorCode = recordResult.errorCode;
            result.errorMessage = recordResult.errorMsg;
            result.itemCount = recordResult.records.size();
            result.items = recordResult.records;
        }
        catch (Exception e) {
            // Any failure yields an empty item list with itemCount 0, keeping the two consistent.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMessage = "";
            result.itemCount = 0;
            result.items = new ArrayList<SettingsData>();
        }

        return result;
    }
}
