/*
 * Builds a keyword search form request and turns its JSON reply into a KeywordSearchResult. The
 * constructor sets the URL, a 30 s timeout, a Basic Authorization header from the decrypted device
 * ID and device and account fields read from AppPreferences, ForDigaApplication and ClientInfo,
 * then the paging, filter and sort fields. buildResult hands the reply to RecordListParser and
 * copies its fields. The static strings are values callers can pass for the optional parameters.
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

public class KeywordSearchRequest extends AsyncRequestTask {
   private static final String logTag = "j";

   private final String searchPath = "dd/api/2018-05-11/searchkw.do";
   private final String searchUrl;

   public KeywordSearchRequest(Context context, int count, int index, String kwIdType, String deviceId16, String lastUpdate, String kwId, String sortType, String sortOrder, Callback callback, Object clientTag) {
      super(context, callback, clientTag);

      // The stored device ID is encrypted; it is decrypted here and used only as the Basic
      // credential below.
      String encKey =  AppPreferences.getEncDeviceId();
      String deviceId = AppPreferences.decryptBase64Aes(encKey);
      
      String buildId = ForDigaApplication.getInstance().getBuildId();
      searchUrl = buildId + searchPath; 
      
      String deviceModel = ForDigaApplication.getInstance().getDeviceModel();
      ClientInfo ci = new ClientInfo(context);
      String ktnuaDeviceInfo = ci.getCachedKey();
      String userId = AppPreferences.getKtnUserId();
      String ktnVcode = AppPreferences.getKtnSeedVcode();
      String ktnKey = ForDigaApplication.getInstance().getCachedToken();
      String ktnExpdate = AppPreferences.getKtnSeedExpire();

      super.setUrl(searchUrl);
      super.setTimeout(30000); // 30 second timeout

      super.addHeader("Content-type", "application/x-www-form-urlencoded");
      
      String usernamePassword = deviceId; 
      super.addHeader("Authorization", "Basic " + Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP));

      super.addFormField("devicetype", AppUtils.getAppSecret()); // device type from app secret
      super.addFormField("devicepass", AppUtils.getSigningKey()); // device pass from app signing key
      super.addFormField("onetimekey", deviceModel); // device model

      // The client string sent is a fixed prefix joined to the cached key from ClientInfo.
      super.addFormField("ktnua", "Katana/"+ ktnuaDeviceInfo);
      super.addFormField("ktnuid", userId);
      super.addFormField("ktnvcode", ktnVcode);    
      super.addFormField("ktnkey", ktnKey);
      super.addFormField("ktnterm", ktnExpdate);
      
      // A count of 0 sends the empty defaultCount rather than "0"; e.g. count 20 sends "20".
      if (count != 0)
   	   super.addFormField("count", String.valueOf(count));
      else
   	   super.addFormField("count", defaultCount);
      
      super.addFormField("index", String.valueOf(index));
      super.addFormField("deviceid16",deviceId16);
      super.addFormField("lastupdate",lastUpdate);
      
      // These four fields are left out entirely when null, while index, deviceid16 and lastupdate
      // are always added.
      if (kwIdType != null)
   	   super.addFormField("type",kwIdType);
      if (sortType != null)
   	   super.addFormField("sorttype",sortType);
      if (sortOrder != null)
   	   super.addFormField("sortorder",sortOrder);
      if (kwId != null)
   	   super.addFormField("kwid",kwId);
      
      super.addFormField("v", AppUtils.getFormatVersion());
   }

   @Override
   protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
      KeywordSearchResult result = new KeywordSearchResult();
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
         // Any parse failure, including a null or non-JSON body, leaves a filled-in NG result with
         // an empty list rather than null.
         result.code = 2; //システム・プロトコル系エラー
         result.status = "NG";
         result.errorCode = "";
         result.errorMessage = "";
         result.totalCount = 0;
         result.itemCount = 0;
         result.items = new ArrayList<Session>();
      }
      return result;
   }

   /**
    * items is never null: it starts empty, and a null parser list throws on size() and lands in
    * the catch.
    */
   public class KeywordSearchResult extends TaskResult {
      public String status;
      public String errorCode;
      public String errorMessage;
      public int totalCount = 0;
      public int itemCount = 0;
      public ArrayList<Session> items = new ArrayList<Session>();
   }

   /**
    * Sent as the count when the caller passes 0.
    */
   public static String defaultCount = "";
   public static String zeroValue = "0";
   public static String oneValue = "1";
   public static String twoValue = "2";
   public static String emptySortType = "";
   public static String dateSortKey = "date";
   public static String titleSortKey = "title";
   public static String recModeKey = "recmode";
   public static String ascOrder = "asc";
   public static String descOrder="desc";
   public static String emptySortOrder = "";
   public static String emptyChannelType = "";
   public static String channelOtd = "OTD";
   public static String channelBs = "BS";
   public static String channelCs = "CS";
   public static String emptyFlag = "";
   public static String flagOne = "1";
   public static String flagZero = "0";
   public static String emptyListCode = "";
   public static String listCodeZero = "0";
   public static String listCodeOne = "1";
   public static String listCodeTwo = "2";
   public static String listCodeThree = "3";
   public static String listCodeFour = "4";
   public static String listCodeFive = "5";
   public static String listCodeSix = "6";
   public static String listCodeSeven = "7";
   public static String codeA = "A";
   public static String codeB = "B";
   public static String emptyOption = "";
   public static String codeZero = "0";
   public static String codeOneF = "1";
   public static String codeOneI = "1";
   public static String codeTwo = "2";
   public static String codeEight = "8";
   public static String codeNine = "9";
}
