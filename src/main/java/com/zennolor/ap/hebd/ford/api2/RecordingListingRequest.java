/*
 * Requests a filtered, sorted and paged recording list and parses the reply into Session records
 * through RecordListParser. The constructor sends the device credentials and the ktn account
 * fields, then the paging, sort and filter fields. buildResult, the AsyncRequestTask override,
 * copies the parser's status, errors, total size and records into a RecordingListingResult. code
 * is 1 when the body parsed as JSON and 2 when it did not.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecordingListingRequest extends AsyncRequestTask {
    /**
     * Public string constants; of all of them, the constructor itself reads only defaultCount,
     * defaultTitle, defaultChType, defaultMylabelId, defaultPlay, defaultGenre and
     * autoReserveDefault.
     */
    public static String code6="6";
    public static String code7="7";
    public static String code8="8";
    public static String code9="9";
    public static String codeA="A";
    public static String codeB="B";
    public static String blankValueG="";
    public static String autoReserveDefault ="";
    public static String chTypeDefault="1";
    public static String typeTwo="2";
    public static String typeZero="0";
    public static String typeOne="1";
    private static final String TAG ="ao";



    public static String defaultCount ="";
    public static String emptyB ="";
    public static String defaultDiskId ="";

    public static String sortByDate = "date";
    public static String sortByTitle = "title";
    public static String sortAsc = "asc";
    public static String sortDesc = "desc";
    public static String defaultTitle ="";
    public static String defaultChType ="";
    public static String chTypeOtd="OTD";
    public static String chTypeBs="BS";
    public static String chTypeCs="CS";
    public static String chType4k="4K";
    public static String chType4kBs="4KBS";
    public static String chType4kCs="4KCS";
    public static String defaultMylabelId ="" ;
    public static String defaultPlay ="";
    public static String playFlagOn="1";
    public static String playFlagOff="0";
    public static String defaultGenre ="";
    public static String reserveFlagOff="0";
    public static String reserveFlagOn="1";
    public static String valueTwo="2";
    public static String valueThree="3";
    public static String valueFour="4";
    public static String valueFive="5";


    /**
     * records and count hold only this page, while totalSize is the total the server reports.
     */
    public class RecordingListingResult extends TaskResult {

        public String status;
        public String errorCode;
        public String errorMsg;
        public int count=0;
        public int totalSize=0;
        public ArrayList<Session> records=new ArrayList<Session>();
    }

    private final String path = "dd/api/2017-05-11/reclisting.do";
    private final String url;

    /**
     * The index field is taken from start, and the autoreserve field from reserve.
     */
    public RecordingListingRequest(Context ctx, int count, int start, String matomeId, String deviceid16, String diskid, String sortType, String sortOrder, String title, String chType, String mylabelId, String play, String genre, String reserve,String searchdest, Callback cb,Object obj)
    {
        super(ctx, cb,obj);

        // The decrypted device id becomes the Basic Authorization credential.
        String authKey= AppPreferences.getEncDeviceId();
        authKey= AppPreferences.decryptBase64Aes(authKey);

        // The relative path is appended directly to the build id, with no separator added.
        url =  ForDigaApplication.getInstance().getBuildId() + path;
        String devicemodel = ForDigaApplication.getInstance().getDeviceModel();

        ClientInfo info=new ClientInfo(ctx);
        String uid = AppPreferences.getKtnUserId();
        String vcode=AppPreferences.getKtnSeedVcode();
        String key=ForDigaApplication.getInstance().getCachedToken();
        String term=AppPreferences.getKtnSeedExpire();

        super.setUrl(url);
        super.setTimeout(30000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization","Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey",devicemodel);
        super.addFormField("ktnua",  "Katana/" + info.getCachedKey());
        super.addFormField("ktnuid", uid);
        super.addFormField("ktnvcode", vcode);

        super.addFormField("ktnkey", key);
        super.addFormField("ktnterm", term);

        // Passing 0 sends defaultCount; any other value is sent as its decimal text.
        if(count!=0){
            super.addFormField("count",String.valueOf(count));
        }
        else{
            super.addFormField("count",defaultCount);
        }

        super.addFormField("index",String.valueOf(start));


        // matomeid is the only argument left out entirely when null; other nullable filters below
        // are sent with a default instead.
        if(matomeId!=null){
            super.addFormField("matomeid",matomeId);
        }

        // deviceid16, diskid, sorttype, sortorder and searchdest are added as given, even when
        // null.
        super.addFormField("deviceid16",deviceid16);
        super.addFormField("diskid",diskid);
        super.addFormField("sorttype",sortType);
        super.addFormField("sortorder",sortOrder);

        // When these filters are null, the defaults sent are the class's empty-string constants.
        if(title!=null){
            super.addFormField("title",title);
        }else {
            super.addFormField("title",defaultTitle);
        }

        if (chType!=null){
            super.addFormField("chtype",chType);
        }else{
            super.addFormField("chtype",defaultChType);
        }

        if (mylabelId!=null){
            super.addFormField("mylabelid",mylabelId);
        }else {
            super.addFormField("mylabelid",defaultMylabelId);
        }

        if(play!=null){
            super.addFormField("play",play);
        }else {
            super.addFormField("play",defaultPlay);
        }


        if (genre!=null ){
            super.addFormField("genre",genre);
        }else {
            super.addFormField("genre",defaultGenre);

        }
        if(reserve!=null){
            super.addFormField("autoreserve",reserve);

        }else {
            super.addFormField("autoreserve", autoReserveDefault );
        }

        super.addFormField("searchdest", searchdest);
        // Sends the format version as the v field, as the summary listing request also does.
        super.addFormField("v", AppUtils.getFormatVersion());


    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> values, String result) {

        RecordingListingResult r = new RecordingListingResult();

        try {

            JSONObject json = new JSONObject(result);
            // The parser handles its own errors, so this catch is reached mainly through new
            // JSONObject, for example on a null or non-JSON body.
            RecordListParser.RecordListParseResult rlist = new RecordListParser().parse(json);

            // code 1 does not mean success: status can be "NG", with partly parsed records, or an
            // unexpected server value.
            r.code = 1;
            r.status = rlist.status;
            r.errorCode = rlist.errorCode;
            r.errorMsg = rlist.errorMsg;
            r.totalSize = rlist.recSize;
            r.count = rlist.records.size();
            r.records = rlist.records;
        } catch (Exception e) {
            // Every field is reset to an empty or zero value, so callers never see null strings or
            // a null list.
            r.code = 2;
            r.status = "NG";
            r.errorCode = "";
            r.errorMsg = "";
            r.totalSize = 0;
            r.count = 0;
            r.records = new ArrayList<Session>();
        }

        return r;
    }

}
