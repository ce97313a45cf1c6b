/*
 * Requests a page of program records from the search endpoint and parses the JSON reply itself
 * into ProgramEntry objects. The constructor sets the URL, a 30 s timeout, Basic auth from the
 * decrypted device ID and the same device and account fields as KeywordSearchRequest, then the
 * paging and filter fields. buildResult reads status, pgmsize and the record array, converting IDs
 * and start times.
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

public class RecordListRequest extends AsyncRequestTask {
   private static final String logTag = "k";

   /**
    * Same path as KeywordSearchRequest; the two differ in the form fields sent and in how the
    * reply is parsed.
    */
   private final String listPath = "dd/api/2018-05-11/searchkw.do";
   private final String listUrl;

   public RecordListRequest(Context context, int count, int index, String lastUpdate, String type, String kwId, String deviceId16, Callback callback, Object clientTag )  {
      super(context, callback, clientTag);

      String encKey =  AppPreferences.getEncDeviceId();
      String deviceId = AppPreferences.decryptBase64Aes(encKey);
      
      String buildId = ForDigaApplication.getInstance().getBuildId();
      listUrl = buildId + listPath; 
      
      String deviceModel = ForDigaApplication.getInstance().getDeviceModel();
      ClientInfo ci = new ClientInfo(context);
      String ktnuaDeviceInfo = ci.getCachedKey();
      String userId = AppPreferences.getKtnUserId();
      String ktnVcode = AppPreferences.getKtnSeedVcode();
      String ktnKey = ForDigaApplication.getInstance().getCachedToken();
      String ktnExpdate = AppPreferences.getKtnSeedExpire();

      super.setUrl(listUrl);
      super.setTimeout(30000); // 30 second timeout

      super.addHeader("Content-type", "application/x-www-form-urlencoded");
      
      String usernamePassword = deviceId; 
      super.addHeader("Authorization", "Basic " + Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP));

      super.addFormField("devicetype", AppUtils.getAppSecret()); // device type from app secret
      super.addFormField("devicepass", AppUtils.getSigningKey()); // device pass from app signing key
      super.addFormField("onetimekey", deviceModel); // device model

      super.addFormField("ktnua", "Katana/"+ ktnuaDeviceInfo);
      super.addFormField("ktnuid", userId);
      super.addFormField("ktnvcode", ktnVcode);    
      super.addFormField("ktnkey", ktnKey);
      super.addFormField("ktnterm", ktnExpdate);
      
      // A count of 0 sends the empty emptyDefaultCount instead of "0".
      if (count != 0)
   	   super.addFormField("count", String.valueOf(count));
      else
   	   super.addFormField("count", emptyDefaultCount);
      
      super.addFormField("index", String.valueOf(index));
      super.addFormField("lastupdate",lastUpdate);
      
      if (type != null)
   	   super.addFormField("type",type);
      if (kwId != null)
   	   super.addFormField("kwid",kwId);
      // deviceid16 is always sent, with null replaced by emptyDeviceId, unlike type and kwid,
      // which are left out when null.
      if (deviceId16 != null)
    	  super.addFormField("deviceid16",deviceId16);
      else
    	  super.addFormField("deviceid16",emptyDeviceId);
      
      super.addFormField("v", AppUtils.getFormatVersion());
   }

   @Override
   protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
      RecordListResult result = new RecordListResult();
      try {
         // code 1 is set first, so a reply that parses but has a non-OK status still returns code
         // 1 with the server's error fields and an empty records list.
         result.code = 1;
         JSONObject root = new JSONObject(body);
         // getString throws on a missing status, sending the reply to the catch.
         result.status = root.getString("status");
         if(!result.status.equals("OK")) {
        	 result.errorCode = root.getString("error_code");
        	 result.errorMessage = root.getString("error_msg");
            return result;
         }
         result.programCount = root.getInt("pgmsize");
         // pgmsize of 0 or below, or no record array, returns an empty list without reading
         // record; a missing pgmsize key throws and ends in the catch.
         if(result.programCount <= 0 || !root.has("record")) {
            result.recordCount = 0;
            result.records = new ArrayList<ProgramEntry>();
            return result;
         }
         JSONArray recordArray = root.getJSONArray("record");
         result.recordCount = recordArray.length();
         for(int i = 0; i < recordArray.length(); i++) {
            JSONObject programInArray = recordArray.getJSONObject(i);
            ProgramEntry programEntry = new ProgramEntry();
            programEntry.serviceName = programInArray.getString("servicename");
            // networkid, tsid and serviceid arrive as hex strings, e.g. "7FE0" parses to 32736; a
            // non-hex value throws NumberFormatException.
            programEntry.networkId = Integer.parseInt(programInArray.getString("networkid"), 16);
            programEntry.tsId = Integer.parseInt(programInArray.getString("tsid"), 16);            
            programEntry.serviceId = Integer.parseInt(programInArray.getString("serviceid"), 16);
            String startTime = programInArray.getString("starttime");
            // The start time is reformatted by AppUtils and then converted to milliseconds for
            // startTime.
            startTime = AppUtils.formatIcalTimestamp(startTime);
            long millis = AppUtils.parseTimestampMillis(startTime);
            programEntry.startTime = millis;
            programEntry.title = programInArray.getString("title");
           
            // These four keys are optional: absent string fields become null and an absent
            // duration becomes 0.
            if(programInArray.has("eventid"))
            	programEntry.eventId = programInArray.getString("eventid");
            else 
            	programEntry.eventId = null;
            if(programInArray.has("reserveflag"))         	
            	programEntry.reserveFlag = programInArray.getString("reserveflag");   
            else 
            	programEntry.reserveFlag = null; 
            if(programInArray.has("duration"))       
            	programEntry.duration = programInArray.getInt("duration"); 
            else 
            	programEntry.duration = 0;
            if(programInArray.has("tranId"))       
            	programEntry.tranId = programInArray.getString("tranId"); 
            else 
            	programEntry.tranId = null;           
            result.records.add(programEntry);
         }

      } catch(Exception ex) {
         // A failure in any entry discards the entries parsed so far and returns an NG result with
         // zero counts and an empty list.
         result.code = 2; //システム・プロトコル系エラー
         result.status = "NG";
         result.errorCode = "";
         result.errorMessage = "";
         result.programCount = 0;
         result.recordCount = 0;
         result.records = new ArrayList<ProgramEntry>();
      }
      return result;
   }

   public class RecordListResult extends TaskResult {
      public String status;
      public String errorCode;
      public String errorMessage;
      public int programCount;
      public int recordCount;
      /**
       * Starts empty so the paths that return early still hand back a non-null list.
       */
      public ArrayList<ProgramEntry> records = new ArrayList<ProgramEntry>();
   }

   
   /**
    * Sent as deviceid16 when the constructor receives null.
    */
   public static String emptyDeviceId = "";
   /**
    * Sent as count when the constructor receives 0.
    */
   public static String emptyDefaultCount = "";
   public static String zeroValue = "0";
   public static String oneValue = "1";
   public static String twoValue = "2";
   public static String threeValue = "3";
   public static String fourValue = "4";
   public static String fiveValue = "5";
   public static String sixValue = "6";
   public static String sevenValue = "7";   
   public static String eightValue = "8";
   public static String nineValue = "9";
   public static String valueA = "A";
   public static String valueB = "B";
   public static String channelOtd = "OTD";
   public static String channelBs = "BS";
   public static String channelCs = "CS";
   public static String emptyValueA = "";
   public static String emptyValueB = "";
   public static String emptyValueF = "";
   
}
