/*
 * Requests one page of summary (matome) entries, starting at a given index and sorted as
 * requested. The reply is turned into ProgramInfo records through SummaryResponseParser. The
 * constructor sets the URL, a timeout of 30000, the headers and the paging and sort form fields.
 * buildResult, the AsyncRequestTask override, copies the parser's status, error fields, total size
 * and items into a RecMatomeListingResult. It reports success or failure through code.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.ProgramInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class RecMatomeListingRequest extends AsyncRequestTask {

    /**
     * Sent as the count field when the caller passes 0.
     */
    public static String defaultCount ="";

    /**
     * Public string constants for the sort arguments; the constructor forwards sortType and
     * sortOrder unchanged, whatever their value.
     */
    public static String sortByDate = "date";
    public static String sortByTitle = "title";
    public static String sortAsc = "asc";
    public static String sortDesc = "desc";
    private static final String TAG ="aq";


    /**
     * totalSize is the total reported by the server, while count is only the number of records in
     * this page.
     */
    public class RecMatomeListingResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public int count =0;
        public int totalSize=0;
        public ArrayList<ProgramInfo> records=new ArrayList<ProgramInfo>();
    }
    private final String path ="dd/api/2017-05-11/recmatomelisting.do";
    private final String url;

    /**
     * Unlike the program requests, this form carries no ktn fields, only the device credentials
     * and the paging and sort arguments.
     */
    public RecMatomeListingRequest(Context ctx, int count, int index, String deviceid16, String sortType, String sortOrder, Callback cb,Object obj )
    {
        super(ctx,cb,obj);
        String authKey= AppPreferences.getEncDeviceId();
        authKey= AppPreferences.decryptBase64Aes(authKey);
        // The build id and relative path are concatenated with no separator.
        url =  ForDigaApplication.getInstance().getBuildId() + path;
        String devicemodel = ForDigaApplication.getInstance().getDeviceModel();


         super.setUrl(url);
         super.setTimeout(30000);
         super.addHeader("Content-type", "application/x-www-form-urlencoded");
         super.addHeader("Authorization", "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
         super.addFormField("devicetype", AppUtils.getAppSecret());
         super.addFormField("devicepass", AppUtils.getSigningKey());
         super.addFormField("onetimekey", devicemodel);

         // A count of 20 is sent as "20", while 0 falls back to defaultCount.
         if(count!=0){

             super.addFormField("count",String.valueOf(count));
         }else{
             super.addFormField("count",defaultCount);
         }
         super.addFormField("index",String.valueOf(index));
         // deviceid16, sorttype and sortorder are added as given, even when null.
         super.addFormField("deviceid16",deviceid16);
         super.addFormField("sorttype",sortType);
         super.addFormField("sortorder",sortOrder);
         // Sends the app's format version as the v field, as the recording listing request also
         // does.
         super.addFormField("v", AppUtils.getFormatVersion());

    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> values, String result) {

        RecMatomeListingResult r = new RecMatomeListingResult();

        try {

            JSONObject json = new JSONObject(result);
            // new JSONObject throws for a null or non-JSON body, which leads to the catch block
            // below.
            SummaryResponseParser.SummaryResult rlist = new SummaryResponseParser().parseSummary(json);

            // code 1 only means the body was parsed; status may still be "NG", with errorCode and
            // errorMsg taken from the reply.
            r.code = 1;
            r.status = rlist.status;
            r.errorCode = rlist.errorCode;
            r.errorMsg = rlist.errorMsg;
            r.totalSize = rlist.matomeSize;
            // count is derived from the parsed items, so it can differ from totalSize, for example
            // 10 items out of 57.
            r.count = rlist.items.size();
            r.records = rlist.items;
        } catch (Exception e) {
            // On failure every field is reset, except error fields already parsed from an NG reply,
            // so callers never see a null list or null strings.
            r.code = 2;
            r.status = "NG";
            r.errorCode = (r.errorCode != null) ? r.errorCode : "";
            r.errorMsg = (r.errorMsg != null) ? r.errorMsg : "";
            r.totalSize = 0;
            r.count = 0;
            r.records = new ArrayList<ProgramInfo>();
        }

        return r;
    }
}
