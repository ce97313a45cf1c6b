/*
 * Configures an AsyncRequestTask for the paged keyword listing endpoint and converts the reply
 * through KeywordListParser into a KeywordListResponse. The constructor gathers the Basic
 * credential plus client and account values from AppPreferences, ClientInfo and the application
 * instance. It sends these with the paging fields count and index and a format version. The public
 * string constants are declared beside the request, and within this file only ALL_CATEGORY is
 * read.
 */
package com.zennolor.ap.hebd.ford.api4;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.Profile;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class KeywordListRequest extends AsyncRequestTask {
    /**
     * The constructor reads this as the count value sent when count is 0. Because it is public and
     * not final, reassigning it changes that value for requests built afterwards.
     */
    public static String ALL_CATEGORY = "";

    /**
     * Category codes share text with the DIGIT constants, e.g. CATEGORY_1 and DIGIT_1 are both
     * "1", so equals() cannot tell them apart.
     */
    public static String CATEGORY_0 = "0";
    public static String CATEGORY_1 = "1";
    public static String CATEGORY_2 = "2";

    public static String EMPTY_VALUE = "";

    public static String TYPE_OTD = "OTD";
    public static String TYPE_BS = "BS";
    public static String TYPE_CS = "CS";
    public static String TYPE_4K = "4K";

    public static String EMPTY_KEY = "";
    public static String DIGIT_0 = "0";
    public static String DIGIT_1 = "1";
    public static String DIGIT_2 = "2";
    public static String DIGIT_3 = "3";
    public static String DIGIT_4 = "4";
    public static String DIGIT_5 = "5";
    public static String DIGIT_6 = "6";
    public static String DIGIT_7 = "7";
    public static String DIGIT_8 = "8";
    public static String DIGIT_9 = "9";
    public static String KEY_A = "A";
    public static String KEY_B = "B";

    /**
     * FLAG_OFF and FLAG_ON likewise share their text with DIGIT_0 and DIGIT_1.
     */
    public static String FLAG_OFF = "0";
    public static String FLAG_ON = "1";

    private static final String TAG = "i";
    private final String kwListPath = "dd/api/2018-05-11/kwlisting.do";
    private final String kwListUrl;

    public class KeywordListResponse extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public ArrayList<Profile> keywords = new ArrayList<>();
        public String keywordText;
        public int totalCount;
        public int pageCount;
        public int pageIndex;
        public int hitCount;
    }

    public KeywordListRequest(Context context, int count, int index, String deviceId, Callback callback, Object tag) {
        super(context, callback, tag);

        String secret = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        this.kwListUrl = ForDigaApplication.getInstance().getBuildId() + kwListPath;
        final String model = ForDigaApplication.getInstance().getDeviceModel();
        // The agent value is a fixed prefix followed by the key ClientInfo caches for this
        // context.
        final String katanaAgent = "Katana/" + new ClientInfo(context).getCachedKey();
        // These account values are read once, at construction, so values stored afterwards are not
        // picked up by this request.
        final String ktnuid = AppPreferences.getKtnUserId();
        final String ktnvcode = AppPreferences.getKtnSeedVcode();
        final String ktnkey = ForDigaApplication.getInstance().getCachedToken();
        final String ktnterm = AppPreferences.getKtnSeedExpire();

        super.setUrl(this.kwListUrl);
        super.setTimeout(10 * 1000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", model);
        super.addFormField("ktnua", katanaAgent);
        super.addFormField("ktnuid", ktnuid);
        super.addFormField("ktnvcode", ktnvcode);
        super.addFormField("ktnkey", ktnkey);
        super.addFormField("ktnterm", ktnterm);
        super.addFormField("deviceid16", deviceId);
        // a count of 0 is sent as an empty value
        super.addFormField("count", count != 0 ? String.valueOf(count) : ALL_CATEGORY);
        // index is always sent as decimal text, including 0, unlike count.
        super.addFormField("index", String.valueOf(index));
        super.addFormField("v", AppUtils.getFormatVersion());
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> params, String response) {
        KeywordListResponse result = new KeywordListResponse();
        try {
            KeywordListParser parser = new KeywordListParser();
            KeywordListParser.Result pr = parser.parse(new JSONObject(response));
            // code 1 marks a parsed reply even when status is NG.
            result.code = 1;
            result.status = pr.status;
            result.errorCode = pr.errorCode;
            result.errorMsg = pr.errorMsg;
            result.keywords = pr.keywords;
            // The parser's fields land under different names: lastUpdate in keywordText, listMax
            // in totalCount, listFree in pageCount, nwordFree in pageIndex and nwordPre in
            // hitCount.
            result.keywordText = pr.lastUpdate;
            result.totalCount = pr.listMax;
            result.pageCount = pr.listFree;
            result.pageIndex = pr.nwordFree;
            result.hitCount = pr.nwordPre;
        } catch (Exception e) {
            // When the reply is not JSON, the keyword list is emptied and keywordText set to null,
            // while the four counts stay at 0.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.keywords = new ArrayList<Profile>();
            result.keywordText = null;
        }

        return result;
    }
}
