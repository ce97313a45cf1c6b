/*
 * Builds a ranking request for the rsvrank.do endpoint and turns its JSON reply into a
 * KatanaRankResult. The constructor does all the setup: it sets the URL, the timeout, a
 * form-encoded content type, a Basic Authorization header and every form field. buildResult hands
 * the reply text to ProgramParser and copies its outcome into the result. When anything throws, it
 * returns a fixed failure result instead.
 */
package com.zennolor.ap.hebd.ford.api.response;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * program ranking request.
 */
public class KatanaRankRequest extends AsyncRequestTask
{
	/**
	 * Sent as count when the caller passes 0; like the other DEFAULT_ values it is empty, and the
	 * constructor sends it when the matching argument is null or zero.
	 */
	public static String DEFAULT_COUNT = "";
	public static String PLACEHOLDER = "";
	public static String DEFAULT_CHTYPE = "";
	/**
	 * Channel-type strings a caller may pass as chtype; the constructor forwards chtype unchanged,
	 * so any other non-null string is sent as is too.
	 */
	public static String CHANNEL_OTD = "OTD";
	public static String CHANNEL_BS = "BS";
	public static String CHANNEL_CS = "CS";
	public static String CHANNEL_4K = "4K";
	public static String CHANNEL_4KBS = "4KBS";
	public static String CHANNEL_4KCS = "4KCS";
	public static String DEFAULT_GENRE = "";
	public static String CODE_0 = "0";
	public static String CODE_1 = "1";
	public static String CODE_2 = "2";
	public static String CODE_3 = "3";
	public static String CODE_4 = "4";
	public static String CODE_5 = "5";
	public static String CODE_6 = "6";
	public static String CODE_7 = "7";
	public static String CODE_8 = "8";
	public static String CODE_9 = "9";
	public static String CODE_A = "A";
	public static String CODE_B = "B";

	private static final String TAG = "k";

	/**
	 * Appended straight after getBuildId() with no separator, so that prefix must end where this
	 * path begins.
	 */
	private final String ENDPOINT_PATH = "dd/api/2017-05-11/rsvrank.do";
	private final String endpointUrl;

	/**
	 * Inner, non-static class, so each instance belongs to the request that builds it; after
	 * buildResult, count always equals records.size().
	 */
	public class KatanaRankResult extends TaskResult
	{
		public String 	status;
		public String 	errorCode;
		public String 	errorMessage;
		public int 		count = 0;
		public ArrayList<SettingsData> records = new ArrayList<SettingsData>();
	}

	public KatanaRankRequest(Context context,  String chtype, String genre, int count, String deviceId16, Callback callback, Object tag)
	{
		super(context, callback, tag);
		
		// The stored device id is decrypted here and Base64-encoded again for the Basic header
		// below; getBytes() uses the platform default charset.
		String authorization = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
		endpointUrl = ForDigaApplication.getInstance().getBuildId() + ENDPOINT_PATH;
		String onetimekey = ForDigaApplication.getInstance().getDeviceModel();
		// Prefixes the cached key from ClientInfo with Katana/ to form the ktnua field.
		String ktnua = "Katana/" + (new ClientInfo(context)).getCachedKey();
		String ktnuid = AppPreferences.getKtnUserId();
		String ktnvcode = AppPreferences.getKtnSeedVcode();
		String ktnkey = ForDigaApplication.getInstance().getCachedToken();
		String ktnterm = AppPreferences.getKtnSeedExpire();


		super.setUrl(endpointUrl);
		super.setTimeout(30 * 1000);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", onetimekey);
		super.addFormField("ktnua", ktnua);
		super.addFormField("ktnuid", ktnuid);
		super.addFormField("ktnvcode", ktnvcode);
		super.addFormField("ktnkey", ktnkey);
		super.addFormField("ktnterm", ktnterm);
		// Null chtype and genre become empty strings rather than being left out, so both keys are
		// always present in the form.
		super.addFormField("chtype", null == chtype ? DEFAULT_CHTYPE : chtype);
		if (null != genre)
		{
			super.addFormField("genre", genre);
		}
		else
		{
			super.addFormField("genre", DEFAULT_GENRE);
		}
		// A count of 0 sends an empty value; any other count, including a negative one, is sent as
		// decimal text, e.g. 20 becomes "20".
		super.addFormField("count", 0 == count ? DEFAULT_COUNT : String.valueOf(count));
		super.addFormField("deviceid16", deviceId16);
		super.addFormField("v", AppUtils.getFormatVersion());
	}
	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> headers, String response)
	{
		KatanaRankResult result = new KatanaRankResult();
		try {
			JSONObject jsonresult = new JSONObject(response);
			ProgramParser parser = new ProgramParser();
			ProgramParser.RecordResult parseResult = parser.parseRecords(jsonresult);
			// Code 1 means the reply was parsed, not that the server succeeded; status can still
			// be NG with errorCode and errorMessage set.
			result.code = 1;
			result.status = parseResult.status;
			result.errorCode = parseResult.errorCode;
			result.errorMessage = parseResult.errorMsg;
			result.count = parseResult.records.size();
			result.records = parseResult.records;
		} catch (Exception e) {
			// Any exception, such as malformed JSON or a ProgramParser failure, yields code 2 with
			// status NG, empty error strings and an empty list.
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
