/*
 * Builds a reservation ranking request for reserverank.do and converts its JSON reply into a
 * ReserveRankResult. The constructor sets the URL, the timeout, a form-encoded content type, a
 * Basic Authorization header and all form fields, including isrec but none of the ktn fields.
 * buildResult parses the reply with RecordListParser and copies its status, error fields and
 * records across.
 */
package com.zennolor.ap.hebd.ford.api.response;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reservation ranking request (reserverank.do).
 */
public class ReserveRankRequest extends AsyncRequestTask
{
	/**
	 * Sent as count when the caller passes 0.
	 */
	public static String DEFAULT_COUNT = "";
	public static String DEFAULT_CHTYPE = "";
	public static String CHANNEL_OTD = "OTD";
	public static String CHANNEL_BS = "BS";
	public static String CHANNEL_CS = "CS";
	public static String CHANNEL_4K = "4K";
	public static String CHANNEL_4KBS = "4KBS";
	public static String CHANNEL_4KCS = "4KCS";
	/**
	 * Sent as isrec when the caller passes null.
	 */
	public static String DEFAULT_ISREC = "";
	public static String CODE_0 = "0";
	public static String CODE_1 = "1";
	public static String DEFAULT_GENRE = "";
	public static String VALUE_0 = "0";
	public static String VALUE_1 = "1";
	public static String VALUE_2 = "2";
	public static String VALUE_3 = "3";
	public static String VALUE_4 = "4";
	public static String VALUE_5 = "5";
	public static String VALUE_6 = "6";
	public static String VALUE_7 = "7";
	public static String VALUE_8 = "8";
	public static String VALUE_9 = "9";
	public static String VALUE_A = "A";
	public static String VALUE_B = "B";

	private static final String TAG = "j";

	/**
	 * Concatenated directly onto getBuildId() with no separator, so that prefix must supply any
	 * slash.
	 */
	private final String ENDPOINT_PATH = "dd/api/2017-05-11/reserverank.do";
	private final String endpointUrl;

	/**
	 * count mirrors records.size(); with RecordListParser, status can be NG while records still
	 * holds entries built before a failure partway through the list.
	 */
	public class ReserveRankResult extends TaskResult
	{
		public String 	status;
		public String 	errorCode;
		public String 	errorMessage;
		public int 		count = 0;
		public ArrayList<SettingsData> records = new ArrayList<SettingsData>();
	}

	/**
	 * genre comes before chtype here, the reverse of KatanaRankRequest; both are Strings, so
	 * swapped arguments still compile but send each value under the wrong field.
	 */
	public ReserveRankRequest(Context context, String genre, String chtype, String isrec, int count, String deviceId16, Callback callback, Object tag)
	{
		super(context, callback, tag);
		
		// Same Basic credential as KatanaRankRequest: the decrypted stored device id,
		// Base64-encoded with NO_WRAP so the header value has no line breaks.
		String authorization = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
		endpointUrl = ForDigaApplication.getInstance().getBuildId() + ENDPOINT_PATH;
		String onetimekey = ForDigaApplication.getInstance().getDeviceModel();
		
		
		super.setUrl(endpointUrl);
		super.setTimeout(30 * 1000);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", onetimekey);
		// Null chtype, genre and isrec each become an empty string, so all three keys are always
		// sent.
		super.addFormField("chtype", null == chtype ? DEFAULT_CHTYPE : chtype);
		super.addFormField("genre", null == genre ? DEFAULT_GENRE : genre);
		if (null != isrec)
		{
			super.addFormField("isrec", isrec);
		}
		else
		{
			super.addFormField("isrec", DEFAULT_ISREC);
		}
		// A count of 0 sends an empty value; e.g. 50 sends "50".
		super.addFormField("count", 0 == count ? DEFAULT_COUNT : String.valueOf(count));
		super.addFormField("deviceid16", deviceId16);
		super.addFormField("v", AppUtils.getFormatVersion());
	}
	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> headers,String response)
	{
		ReserveRankResult result = new ReserveRankResult();
		try {
			JSONObject jsonresult = new JSONObject(response);
			RecordListParser parser = new RecordListParser();
			RecordListParser.ParseResult parseResult = parser.parse(jsonresult);
			// parse catches its own exceptions, so code 2 arises only when the reply text cannot
			// become a JSONObject.
			result.code = 1;
			result.status = parseResult.status;
			result.errorCode = parseResult.errorCode;
			result.errorMessage = parseResult.errorMessage;
			result.count = parseResult.records.size();
			result.records = parseResult.records;
		} catch (Exception e) {
			// This failure result carries status NG, empty error strings, a count of 0 and an
			// empty list.
			result.code = 2;
			result.status = "NG";
			result.errorCode = "";
			result.errorMessage = "";
			result.count = 0;
			result.records = new ArrayList<>();
		}
		return result;
	}
}
