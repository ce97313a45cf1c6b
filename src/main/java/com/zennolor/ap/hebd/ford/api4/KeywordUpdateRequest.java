/*
 * Builds a request that sends one keyword entry's fields for a device and reads back the keyword
 * id and update stamp through KeywordIdParser. The constructor sends the kws, cond, chtype, genre
 * and resauto values unchanged, alongside the device credentials and ktnuid. Only kwid and
 * lastUpdate are normalised, with null becoming an empty field. buildResult copies the parser
 * output into a Result, and sets a null id and stamp when the body isn't JSON.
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

public class KeywordUpdateRequest extends AsyncRequestTask {

    private final String updateKwPath = "dd/api/2018-05-11/updatekw.do";
    private final String updateKwUrl;

    // 録画モード
    public static String regulation = "0";
    public static String ext = "1";
    public static String quality = "2";

    // 絞り込み種別
    public static String otd = "OTD";	//地上デジタル
    public static String bs = "BS";	//ＢＳ
    public static String cs = "CS";	//ＣＳ
    public static String uhd = "4K";	//４Ｋ

    // ジャンル レベル１ クリア種別（なし）
    public static String genre_l1_null = "";

    // ジャンル レベル１ 種別
    public static String genre_l1_0 = "0";
    public static String genre_l1_1 = "1";
    public static String genre_l1_2 = "2";
    public static String genre_l1_3 = "3";
    public static String genre_l1_4 = "4";
    public static String genre_l1_5 = "5";
    public static String genre_l1_6 = "6";
    public static String genre_l1_7 = "7";
    public static String genre_l1_8 = "8";
    public static String genre_l1_9 = "9";
    public static String genre_l1_a = "A";
    public static String genre_l1_b = "B";

    // 自動予約 フラグ
    public static String ng = "0";
    // 自動予約 フラグ
    public static String ok = "1";

    public class Result extends TaskResult
    {
        public String status;
        public String errorCode;
        public String errorMsg;
        /**
         * kwId and lastUpdate are "" when a parsed reply lacks them and null when the body failed
         * to parse, so callers must handle both.
         */
        public String kwId;
        public String lastUpdate;

    }

    private static final String TAG = "n";

    public KeywordUpdateRequest(Context context,
                                String kwid,
                                String kwiKws,
                                String kwiCond,
                                String kwiChtype,
                                String kwgGenre,
                                String kwiResauto,
                                String lastUpdate,
                                String deviceId,
                                Callback callback, Object userContext)
    {
        super(context, callback, userContext);

        final String encDeviceKey = AppPreferences.getEncDeviceId();
        final String SignBasic = AppPreferences.decryptBase64Aes(encDeviceKey);

        updateKwUrl = ForDigaApplication.getInstance().getBuildId() + updateKwPath;
        final String otpKey = ForDigaApplication.getInstance().getDeviceModel();
        // Only ktnuid is sent here, not the other ktn fields the list request sends.
        String ktnUid = AppPreferences.getKtnUserId();

        super.setUrl(updateKwUrl);

        super.setTimeout(10000);

        //// Add Header
        super.addHeader("Content-type", "application/x-www-form-urlencoded");

        super.addHeader("Authorization", "Basic " + Base64.encodeToString(SignBasic.getBytes(), Base64.NO_WRAP));

        //// Add Form
        super.addFormField("devicetype",AppUtils.getAppSecret());

        super.addFormField("devicepass", AppUtils.getSigningKey());

        super.addFormField("onetimekey", otpKey);

        super.addFormField( "ktnuid", ktnUid);

        String kway = "";
        // A null kwid is sent as an empty field rather than omitted.
        if (kwid != null) kway = kwid;
        super.addFormField("kwid", kway);

        // This value and the four after it go out exactly as passed, with no null check.
        kway = kwiKws;
        super.addFormField("kws", kway);

        kway = kwiCond;
        super.addFormField("cond", kway);

        kway = kwiChtype;
        super.addFormField("chtype", kway);

        kway = kwgGenre;
        super.addFormField("genre", kway);

        kway = kwiResauto;
        super.addFormField("resauto", kway);

        // A null lastUpdate becomes an empty field, as kwid does above.
        if (lastUpdate != null) {
            kway = lastUpdate;
        } else {
            kway = "";
        }
        super.addFormField("lastupdate", kway);

        super.addFormField("deviceid16", deviceId);
    }

    @Override
    protected TaskResult buildResult(ArrayList< KeyValue > responseHeaders, String responseBody) {
        Result result = new Result();
        try {

            JSONObject jsonResult = new JSONObject(responseBody);

            KeywordIdParser parser = new KeywordIdParser();
            KeywordIdParser.Result jResult = parser.parse(jsonResult);

            // Code 1 only means the body was JSON. Check status for the reply's own result.
            result.code = 1;

            result.status = jResult.status;
            result.errorCode = jResult.errorCode;
            result.errorMsg = jResult.errorMsg;
            result.kwId = jResult.kwId;
            result.lastUpdate = jResult.lastUpdate;
        }
        catch (Exception e) {
            // KeywordIdParser catches its own errors, so this path is reached when the body can't
            // be turned into a JSONObject, for example when it isn't valid JSON.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.kwId = null;
            result.lastUpdate = null;
        }
        return result;
    }
}
