/*
 * Builds the keyword-list request for one device and maps its JSON reply through KeywordListParser
 * into a Result. The constructor sets URL, timeout, headers and form fields in one pass. It reads
 * credentials from AppPreferences, ForDigaApplication, AppUtils and ClientInfo. Besides the device
 * fields the other requests send, it adds five ktn fields plus paging by count and index. The
 * public static strings give callers named values for counts, sorts, filters, genres and the
 * auto-reservation flag.
 */
package com.zennolor.ap.hebd.ford.api4;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class KeywordListRequest2 extends AsyncRequestTask {

    private final String kwListPath = "dd/api/2018-05-11/kwlisting.do";
    private final String kwListUrl;

    // パラメータ 種別 取得する個数
    public static String count_max = "";
    public static String count_all = "";

    // パラメータ 種別 ソート種別
    public static String sort_type_0 = "0";
    public static String sort_type_1 = "1";
    public static String sort_type_2 = "2";

    // パラメータ 種別 絞り込み種別
    public static String filter_type_none = "";
    public static String filter_type_otd = "OTD";	//地上デジタル
    public static String filter_type_bs = "BS";		//ＢＳ
    public static String filter_type_cs = "CS";		//ＣＳ
    public static String filter_type_uhd = "4K";	//４Ｋ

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
    public static String reservation_flag = "0";
    public static String reservation_auto_flag = "1";

    private static final String TAG = "k";

    public class Result extends TaskResult
    {
        /**
         * kwStatus is the reply's own status. code, from TaskResult, only says whether the body
         * was JSON.
         */
        public String kwStatus;
        public String errorCode;
        public String errorMsg;
        /**
         * On success this is replaced by the parser's list itself, not a copy.
         */
        public ArrayList<com.zennolor.ap.hebd.ford.model.Profile> keywords = new ArrayList<com.zennolor.ap.hebd.ford.model.Profile>();
        public String lastUpdate;

        /**
         * The counters stay 0 on the failure path, because buildResult never sets them there.
         */
        public int listMax;
        public int listFree;
        public int nwordFree;
        public int nwordPre;
    }

    public KeywordListRequest2(Context context,
                                int count,
                                int index,
                                String deviceId,
                                Callback callback, Object userContext
                                )
    {
        super(context, callback, userContext);
        final String encDeviceKey = AppPreferences.getEncDeviceId();
        final String SignBasic = AppPreferences.decryptBase64Aes(encDeviceKey);

        kwListUrl = ForDigaApplication.getInstance().getBuildId() + kwListPath;
        final String otpKey = ForDigaApplication.getInstance().getDeviceModel();

        // ktnua is the literal prefix followed by ClientInfo's cached key, and a new ClientInfo is
        // built for every request.
        String ktnUa = "Katana/" + (new ClientInfo(context)).getCachedKey();
        String ktnUid = AppPreferences.getKtnUserId();
        String ktnVcode = AppPreferences.getKtnSeedVcode();
        String ktnKey = ForDigaApplication.getInstance().getCachedToken();
        String ktnTerm = AppPreferences.getKtnSeedExpire();


        super.setUrl(kwListUrl);

        super.setTimeout(10000);

        //// Add Header
        super.addHeader("Content-type", "application/x-www-form-urlencoded");

        super.addHeader("Authorization", "Basic " + Base64.encodeToString(SignBasic.getBytes(), Base64.NO_WRAP));

        //// Add Form
        super.addFormField("devicetype",AppUtils.getAppSecret());

        super.addFormField("devicepass", AppUtils.getSigningKey());

        super.addFormField("onetimekey", otpKey);

        super.addFormField("ktnua", ktnUa);

        super.addFormField( "ktnuid", ktnUid);

        super.addFormField("ktnvcode", ktnVcode);

        super.addFormField("ktnkey", ktnKey);

        super.addFormField("ktnterm", ktnTerm);

        super.addFormField("deviceid16", deviceId);

        // 0 のときは個数指定なし
        String kway = count != 0 ? String.valueOf(count) : count_max;
        super.addFormField("count", kway);

        // index is sent as given, with no bounds check.
        kway = String.valueOf(index);
        super.addFormField("index", kway);
    }

    @Override
    protected TaskResult buildResult(ArrayList< KeyValue > responseHeaders, String responseBody) {
        Result result = new Result();
        try {

            JSONObject jsonResult = new JSONObject(responseBody);

            KeywordListParser parser = new KeywordListParser();
            KeywordListParser.Result jResult = parser.parse(jsonResult);

            result.code = 1;

            result.kwStatus = jResult.status;
            result.errorCode = jResult.errorCode;
            result.errorMsg = jResult.errorMsg;
            // A kwStatus of "NG" can still come with keywords, when the parser stopped at a bad
            // entry after reading earlier ones.
            result.keywords = jResult.keywords;
            result.lastUpdate = jResult.lastUpdate;

            result.listMax = jResult.listMax;
            result.listFree = jResult.listFree;
            result.nwordFree = jResult.nwordFree;
            result.nwordPre = jResult.nwordPre;
        }
        catch (Exception e) {
            // Only a body that isn't JSON, or a throw while parsing, lands here. lastUpdate
            // becomes null here, while a parsed reply without the key gives "".
            result.code = 2;
            result.kwStatus =  "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.keywords = new ArrayList<com.zennolor.ap.hebd.ford.model.Profile>();
            result.lastUpdate = null;
        }

        return result;
    }
}
