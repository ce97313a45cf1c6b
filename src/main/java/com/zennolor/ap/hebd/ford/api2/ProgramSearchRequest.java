/*
 * Builds a program search request to a server path formed from the application's build id, then
 * parses the JSON reply into ProgramEntry records. The constructor sets a Basic Authorization
 * header from the decrypted device id, adds fixed credentials and account fields, and then adds
 * the search conditions, replacing a zero count and null strings with the public default values.
 * buildResult returns code 1 with error fields for a non-OK status, an empty list when pgmsize is
 * zero or there is no record array, and otherwise one entry per record. Any parse failure resets
 * every field and sets code 2.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.ProgramEntry;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramSearchRequest extends AsyncRequestTask {

    private static final String TAG = "bl";

    /**
     * Public mutable statics that serve as fallback form values and as the sources of the DEFAULT_
     * constants below.
     */
    public static String defaultTitle = "";
    public static String defaultChannelType = "";

    /**
     * Channel type codes for the chtype field.
     */
    public static String channelOtd = "OTD";
    public static String channelBs = "BS";
    public static String channelCs = "CS";
    public static String channel4k = "4K";
    public static String channel4kBs = "4KBS";
    public static String channel4kCs = "4KCS";

    public static String defaultGenre = "";

    /**
     * Single-character codes used by the DEFAULT_ constants; static fields initialize in textual
     * order, so these hold their values before the DEFAULT_ lines read them.
     */
    public static String digit0 = "0";
    public static String digit1 = "1";
    public static String digit2 = "2";
    public static String digit3 = "3";
    public static String digit4 = "4";
    public static String digit5 = "5";
    public static String digit6 = "6";
    public static String digit7 = "7";
    public static String digit8 = "8";
    public static String digit9 = "9";
    public static String digitA = "A";
    public static String digitB = "B";

    public static String defaultDeviceId = "";

    public static String defaultCount = "";

    /**
     * Initial search conditions of the search screen (ProgramListFragment): each is the value of
     * the first item of its choice array (arrays_guide.xml), i.e. "all" or the first option.
     */
    public static final String DEFAULT_TARGET = digit0;
    /**
     * DEFAULT_ values are copied when the class initializes, so assigning digit0 or defaultGenre
     * later does not change them.
     */
    public static final String DEFAULT_TYPE = digit0;
    public static final String DEFAULT_BROADCAST = defaultChannelType;
    public static final String DEFAULT_VIEW = digit0;
    public static final String DEFAULT_RESERVATION = digit0;
    public static final String DEFAULT_GENRE = defaultGenre;
    public static final String DEFAULT_ORDER = digit0;
    public static final String DEFAULT_PERIOD = digit0;
    public static final String DEFAULT_CHANNEL = defaultChannelType;

    public class ProgramSearchResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        /**
         * pgmSize is the server's pgmsize value, while recordCount is the length of the record
         * array actually received; the two can differ.
         */
        public int pgmSize;
        public int recordCount;
        public ArrayList<ProgramEntry> records;

        public ProgramSearchResult() {
            super();
            this.records = new ArrayList<>();
        }
    }

    /**
     * Appended to getBuildId() as is, with no separator inserted.
     */
    private final String searchPath = "dd/api/2017-05-11/pgmsearch.do";
    private final String searchUrl;

    public ProgramSearchRequest(Context context, int count, int offset, String title, String channelType, String genre, String deviceId, Callback callback, Object cookie) {
        super(context, callback, cookie);

        // The decrypted device id, which is Base64-encoded below for the Basic Authorization
        // header.
        String displayDeviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        this.searchUrl = ForDigaApplication.getInstance().getBuildId() + searchPath;
        String onetimekey = ForDigaApplication.getInstance().getDeviceModel();



        ClientInfo clientInfo = new ClientInfo(context);
        // ktnua joins "Katana/" with ClientInfo's cached key.
        String ktnua = "Katana/" + clientInfo.getCachedKey();
        String ktnuid = AppPreferences.getKtnUserId();
        String ktnvcode = AppPreferences.getKtnSeedVcode();
        String ktnkey = ForDigaApplication.getInstance().getCachedToken();
        String ktnterm = AppPreferences.getKtnSeedExpire();

        super.setUrl(this.searchUrl);
        super.setTimeout(30 * 1000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // NO_WRAP keeps the encoded value on one line with no line terminator; getBytes uses the
        // platform default charset.
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(displayDeviceId.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", onetimekey);
        super.addFormField("ktnua", ktnua);
        super.addFormField("ktnuid", ktnuid);
        super.addFormField("ktnvcode", ktnvcode);
        super.addFormField("ktnkey", ktnkey);
        super.addFormField("ktnterm", ktnterm);

       // A count of 0 sends defaultCount instead of "0"; any other count, a negative one included,
       // is sent as its decimal text.
       if (count == 0)
           super.addFormField("count", defaultCount);
       else
           super.addFormField("count", String.valueOf(count));
        // offset is sent unchanged, with no substitution.
        super.addFormField("index", String.valueOf(offset));
        // Each null condition is replaced by its default, so the title, chtype, genre and
        // deviceid16 fields are always present in the form.
        if (title == null)
            super.addFormField("title", defaultTitle);
        else
            super.addFormField("title", title);
        if (channelType != null)
            super.addFormField("chtype", channelType);
        else
            super.addFormField("chtype", defaultChannelType);
        if (genre != null)
            super.addFormField("genre", genre);
        else
            super.addFormField("genre", defaultGenre);
        if (deviceId != null)
            super.addFormField("deviceid16", deviceId);
        else
            super.addFormField("deviceid16", defaultDeviceId);

        // The format version field is added last, with its value from AppUtils.
        super.addFormField("v", AppUtils.getFormatVersion());
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        ProgramSearchResult result = new ProgramSearchResult();
        try {
            // code starts at 1, so both error-status replies and successful replies return 1; only
            // the catch below sets 2.
            result.code = 1;
            JSONObject jsonObject = new JSONObject(body);

            result.status=jsonObject.getString("status");
            // A non-OK reply must carry error_code and error_msg; if either is missing, the catch
            // turns the result into a generic NG with code 2.
            if(!result.status.equals("OK")){
                result.errorCode=jsonObject.getString("error_code");
                result.errorMessage=jsonObject.getString("error_msg");
                return result;
            }

            result.pgmSize=jsonObject.getInt("pgmsize");
            // A pgmsize of zero or less returns before records are read, even when a record array
            // is present.
            if(result.pgmSize<=0) {
                result.recordCount = 0;
                result.records = new ArrayList<>();
                return result;
            }
            if(!jsonObject.has("record")){
                result.recordCount = 0;
                result.records = new ArrayList<>();
                return result;
            }
            JSONArray recordArray = jsonObject.getJSONArray("record");
            result.recordCount = recordArray.length();
            // Required fields (servicename, the three ids, starttime, title) throw when missing,
            // and the catch then discards every record parsed so far.
            for(int i = 0;i < recordArray.length();i++) {
                JSONObject record=recordArray.getJSONObject(i);
                ProgramEntry programEntry = new ProgramEntry();
                programEntry.serviceName = record.getString("servicename");
                // Network, transport stream and service ids come as hex strings.
                programEntry.networkId = Integer.parseInt(record.getString("networkid"), 16);
                // For example, a tsid of "7FE0" becomes 32736; a string that is not hex throws
                // NumberFormatException.
                programEntry.tsId = Integer.parseInt(record.getString("tsid"), 16);
                programEntry.serviceId = Integer.parseInt(record.getString("serviceid"), 16);
                // starttime passes through formatIcalTimestamp and then parseTimestampMillis to
                // become milliseconds.
                programEntry.startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(record.getString("starttime")));
                programEntry.title = record.getString("title");
                // Optional fields are set to null when absent, or to 0 in the case of duration.
                if (record.has("eventid")) {
                    programEntry.eventId = record.getString("eventid");

                } else
                    programEntry.eventId = null;

                if (record.has("reserveflag"))
                    programEntry.reserveFlag = record.getString("reserveflag");
                else
                    programEntry.reserveFlag = null;
                // The search list (ProgramListFragment) reads the reserve flag under this name.
                programEntry.contentId = programEntry.reserveFlag;

                if (record.has("duration"))
                    programEntry.duration = record.getInt("duration");
                else
                    programEntry.duration = 0;

                if (record.has("tranId"))
                    programEntry.tranId = record.getString("tranId");
                else
                    programEntry.tranId = null;

                result.records.add(programEntry);
            }
        } catch(Exception e){
            // Replaces any partial data with empty values, so callers see code 2, status NG, empty
            // error strings and no records.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMessage = "";
            result.pgmSize = 0;
            result.recordCount = 0;
            result.records = new ArrayList<>();
        }
        return result;
    }
}
