/*
 * Requests a page of recordings from the recording list endpoint and turns the JSON reply into a
 * RecordingListResult through RecordListParser. The constructor adds the same Basic auth and
 * device and account fields as the search requests, then the paging, sort and filter fields. Null
 * filters are replaced by the empty defaults declared at the end of the class, so title, chtype,
 * play, genre and autoreserve are always sent.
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

public class RecordingListRequest extends AsyncRequestTask {
   private static final String logTag = "n";

   private final String recordingListPath = "dd/api/2017-05-11/allreclisting.do";
   private final String recordingListUrl;

   /**
    * type, deviceId16, sortType, sortOrder and searchDest are passed to the form as given, with no
    * null default.
    */
   public RecordingListRequest(Context context, int count, int index, String type, String deviceId16, String sortType, String sortOrder, String title, String channel, String play, String genre, String autoReserver, String searchDest, Callback callback, Object clientTag) {
      super(context, callback, clientTag);

      String encKey =  AppPreferences.getEncDeviceId();
      String deviceId = AppPreferences.decryptBase64Aes(encKey);
      
      String buildId = ForDigaApplication.getInstance().getBuildId();
      recordingListUrl = buildId + recordingListPath; 
      
      String deviceModel = ForDigaApplication.getInstance().getDeviceModel();
      ClientInfo ci = new ClientInfo(context);
      String ktnuaDeviceInfo = ci.getCachedKey();
      String userId = AppPreferences.getKtnUserId();
      String ktnVcode = AppPreferences.getKtnSeedVcode();
      String ktnKey = ForDigaApplication.getInstance().getCachedToken();
      String ktnExpdate = AppPreferences.getKtnSeedExpire();

      super.setUrl(recordingListUrl);
      super.setTimeout(30000); // 30 second timeout

      super.addHeader("Content-type", "application/x-www-form-urlencoded");
      
      String usernamePassword = deviceId; 
      // The whole decrypted device ID is Base64-encoded as the credential, with no colon-separated
      // password part.
      super.addHeader("Authorization", "Basic " + Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP));

      super.addFormField("devicetype", AppUtils.getAppSecret()); // device type from app secret
      super.addFormField("devicepass", AppUtils.getSigningKey()); // device pass from app signing key
      super.addFormField("onetimekey", deviceModel); // device model

      super.addFormField("ktnua", "Katana/"+ ktnuaDeviceInfo);
      super.addFormField("ktnuid", userId);
      super.addFormField("ktnvcode", ktnVcode);    
      super.addFormField("ktnkey", ktnKey);
      super.addFormField("ktnterm", ktnExpdate);
      
      // A count of 0 sends defaultCount, which is empty; e.g. count 50 sends "50" and count 0
      // sends "".
      if (count != 0)
   	   super.addFormField("count", String.valueOf(count));
      else
   	   super.addFormField("count", defaultCount);
      
      super.addFormField("index", String.valueOf(index));
      super.addFormField("type",type);
      super.addFormField("deviceid16",deviceId16);
      super.addFormField("sorttype",sortType);
      super.addFormField("sortorder",sortOrder);
      // A null title, channel, play, genre or autoReserver is replaced by its empty default from
      // the constants below, so these fields are always present.
      super.addFormField("title",(title == null) ? defaultTitle : title);
      if (channel != null)
   	   super.addFormField("chtype",channel);
      else
   	   super.addFormField("chtype",defaultChType);
      if (play != null)
   	   super.addFormField("play",play);
      else
   	   super.addFormField("play",defaultPlay);
      if (genre != null)
   	   super.addFormField("genre",genre);
      else
   	   super.addFormField("genre",defaultGenre);
      if (autoReserver != null)
    	  super.addFormField("autoreserve",autoReserver);
      else
    	  super.addFormField("autoreserve",autoReserveDefault);
      
      super.addFormField("searchdest",searchDest);
      
      super.addFormField("v", AppUtils.getFormatVersion());
   }

   @Override
   protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
      RecordingListResult result = new RecordingListResult();
      try {
         JSONObject root = new JSONObject(body);
         RecordListParser parser = new RecordListParser();
         RecordListParser.RecordListParseResult response = parser.parse(root);
         result.code = 1;
         result.status = response.status;
         result.errorCode = response.errorCode;
         result.errorMessage = response.errorMsg;
         result.totalCount = response.recSize;
         result.itemCount = response.records.size();
         result.items = response.records;
      } catch(Exception ex) {
         // A body that is not JSON or that the parser rejects gives code 2, status NG and an
         // empty, non-null list.
         result.code = 2; //システム・プロトコル系エラー
         result.status = "NG";
         result.errorCode = "";
         result.errorMessage = "";
         result.itemCount = 0;
         result.totalCount = 0;
         result.items = new ArrayList<Session>();
      }
      return result;
   }

   public class RecordingListResult extends TaskResult {
      public String status;
      public String errorCode;
      public String errorMessage;
      public int totalCount;
      public int itemCount;
      /**
       * Starts empty and is replaced by the parser's list on success or by a new empty list on
       * failure.
       */
      public ArrayList<Session> items = new ArrayList<Session>();
   }

   public static String sixCode = "6";
   public static String sevenCode = "7";
   public static String eightCode = "8";
   public static String nineCode = "9";
   public static String codeA = "A";
   public static String codeB = "B";
   public static String oneValueH = "1";
   public static String twoValueI = "2";
   public static String zeroValueJ = "0";
   public static String oneValueK = "1";
   public static String zeroValueB = "0";
   public static String oneValueC = "1";
   public static String descOrder = "desc";
   public static String ascOrder = "asc";
   public static String titleSortKey = "title";
   public static String dateSortKey = "date";
   /** The genre of a search over every genre; the form sends it as an empty "genre". */
   public static String allFilter = "";
   public static String channelOtd = "OTD";
   public static String channelBs = "BS";
   public static String channelCs = "CS";
   public static String resolution4k = "4K";
   public static String resolution4kBs = "4KBS";
   public static String resolution4kCs = "4KCS";
   public static String playValueOne = "1";
   public static String playValueZero = "0";
   public static String oneValueV = "1";
   public static String zeroValueU = "0";
   public static String twoValueW = "2";
   public static String threeValueX = "3";
   public static String fourValueY = "4";
   public static String fiveValueZ = "5";
   public static String defaultDeviceId = "";
   /**
    * defaultTitle through autoReserveDefault are the empty values the constructor substitutes for
    * null arguments and a zero count.
    */
   public static String defaultTitle = "";
   public static String defaultChType = "";
   public static String defaultPlay = "";
   public static String defaultGenre = "";
   public static String defaultCount = "";
   public static String autoReserveDefault = "";
}
