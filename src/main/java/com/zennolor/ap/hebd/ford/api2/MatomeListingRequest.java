/*
 * Sets up a request to the matomelisting endpoint and maps the JSON reply into a
 * MatomeListingResponse. Passing a matomeId asks for the records of that one matome (listMode 1);
 * passing null asks for the summary list (listMode 0). buildResult hands the parsed root and that
 * mode to MatomeParser and copies its result. This means the mode chosen in the constructor
 * decides both what the parser reads and which response list is filled. Any exception yields
 * status NG with zero counts and empty lists rather than null lists.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.ProgramInfo;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends matome listing parameters to the API and parses the response data.
 */
public class MatomeListingRequest extends AsyncRequestTask
{
	/**
	 * genre and count fall back to these defaults when passed as null or 0. The sort strings are
	 * values callers can pass as sortType and sortOrder.
	 */
	public static String defaultGenre = "";
	public static String emptyString = "";
	public static String defaultCount = "";
	public static String sortByDate = "date";
	public static String sortByTitle = "title";
	public static String sortAsc = "asc";
	public static String sortDesc = "desc";

	private static final String TAG = "ac";

	// KEYS AND PATHS
	private final String path = "dd/api/2017-05-11/matomelisting.do";

	// INSTANCE VARS
	private final String url;  // URL to make requests to
	private int             listMode;  // 0: summary list, 1: records of one matome

	public static String genreCode0 = "0";
	public static String genreCode1 = "1";
	public static String genreCode2 = "2";
	public static String genreDrama = "3";
	public static String genreCode4 = "4";
	public static String genreCode5 = "5";
	public static String genreCode6 = "6";
	public static String genreAnime = "7";
	public static String genreCode8 = "8";
	public static String genreCode9 = "9";
	public static String genreCodeA = "A";
	public static String genreCodeB = "B";

	/**
	 * Constructor
	 */
	public MatomeListingRequest(Context context, String matomeId, String genre, int count, int index, String deviceId16, String sortType, String sortOrder, Callback callback, Object cookie)
	{
		super(context, callback, cookie);

		// The decrypted stored device id is used only for the Authorization header, while the
		// deviceId16 argument is sent as a form field.
		String deviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());

		String deviceName = ForDigaApplication.getInstance().getBuildId();

		// The local deviceName holds the getBuildId() value, and path is appended to it directly.
		url = deviceName + path;
		String modelName = ForDigaApplication.getInstance().getDeviceModel();

		super.setUrl(url);
		super.setTimeout(30000);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP));
		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		// onetimekey carries the getDeviceModel() value.
		super.addFormField("onetimekey", modelName);

		// listMode is kept on the instance because buildResult runs later and needs it both to
		// pick the parser branch and to set response.mode.
		if (matomeId != null)
		{
			this.listMode = 1;
			super.addFormField("matomeid", matomeId);
		}
		else
		{
			this.listMode = 0;
		}

		if (genre != null)
		{
			super.addFormField("genre", genre);
		}
		else
		{
			super.addFormField("genre", defaultGenre);
		}

		// A count of 0 sends defaultCount instead. index is always sent, even when it is 0.
		if (count != 0)
		{
			super.addFormField("count", String.valueOf(count));
		}
		else
		{
			super.addFormField("count", defaultCount);
		}

		super.addFormField("index", String.valueOf(index));
		// These three fields are sent as given, with no null defaulting.
		super.addFormField("deviceid16", deviceId16);
		super.addFormField("sorttype", sortType);
		super.addFormField("sortorder", sortOrder);
	}

	/**
	 * Parse JSON and build a Matome-Listing/Rec-Listing response object.
	 */
	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> headers, String payload)
	{
		MatomeListingResponse response = new MatomeListingResponse();

		try
		{
			JSONObject root = new JSONObject(payload);
			MatomeParser matomeParser = new MatomeParser();
			MatomeParser.MatomeParseResult matomeResult = matomeParser.parse(root, this.listMode);
			response.status = matomeResult.status;
			response.errorCode = matomeResult.errorCode;
			response.errorMsg = matomeResult.errorMsg;
			response.mode = this.listMode;
			// Example: in mode 0, a reply with matomesize 40 and 10 summary entries gives
			// totalSize 40 and count 10.
			if (response.mode == 0)
			{
				response.totalSize = matomeResult.matomeSize;
				// When the parser returns without a list (NG, unknown status or missing key),
				// size() throws. The catch then reports NG and keeps any error fields already parsed.
				response.count = matomeResult.summaries.size();
				response.summaries = matomeResult.summaries;
			}
			else
			{
				response.totalSize = matomeResult.recSize;
				response.count = matomeResult.records.size();
				response.records = matomeResult.records;
			}
		} catch(Exception ex)
		{
			response.status = "NG";
			// Error fields keep any value already copied from the parser and otherwise become
			// empty strings. If new JSONObject throws first, both become empty.
			response.errorCode = (response.errorCode != null) ? response.errorCode : "";
			response.errorMsg = (response.errorMsg != null) ? response.errorMsg : "";
			response.mode = this.listMode;
			response.count = 0;
			response.totalSize = 0;
			response.summaries = new ArrayList<>();
			response.records = new ArrayList<>();
		}
		return response;
	}

	/**
	 * Both lists start empty and are replaced by the parser's lists or by fresh empty ones in the
	 * catch.
	 */
	public class MatomeListingResponse extends TaskResult
	{
		public String status;
		public String errorCode;
		public String errorMsg;
		public int mode;
		public int count = 0;
		public int totalSize = 0;

		public ArrayList<ProgramInfo>      summaries = new ArrayList<>();
		public ArrayList<Session>          records = new ArrayList<>();
	}
}
