/*
 * Fetches the play history listing and turns the JSON reply into a PlayHistoryResult of
 * PlayHistoryItem records. The constructor sends the device credentials, the one-time key, the
 * device ID given by the caller, and a format version as form fields, with a Basic header from the
 * stored device ID. buildResult parses the body and passes it to parseRecords, which reads error
 * fields for "NG" and a record array for "OK". A record that fails to parse is skipped, while a
 * failure outside the records makes the result null.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.PlayHistoryItem;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayHistoryRequest extends AsyncRequestTask {

	private static final String TAG = "aj";
	private final String urlPath = "dd/api/2016-10-05/playhistorylisting.do";

	private final String fullUrl;
	public class PlayHistoryResult extends AsyncRequestTask.TaskResult {
		public String status = null;
		public String errorCode = null;
		public String errorMsg = null;
		public ArrayList<PlayHistoryItem> records = new ArrayList<PlayHistoryItem>();
	}

	/**
	 * The deviceId16 argument is sent as a form field, while the Authorization header uses the
	 * decrypted stored ID; these can differ.
	 */
	public PlayHistoryRequest(final Context context, String deviceId16, Callback callback, Object tag) {
		super(context, callback, tag);

		String authDeviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
		fullUrl = ForDigaApplication.getInstance().getBuildId() + urlPath;
		String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();

		super.setUrl(fullUrl);
		super.setTimeout(30000);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic "
				+ Base64.encodeToString(authDeviceId.getBytes(), Base64.NO_WRAP));

		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", oneTimeKey);
		super.addFormField("deviceid16", deviceId16);
		super.addFormField("v", AppUtils.getFormatVersion());
	}

	/**
	 * Returns a filled result, or null if a top-level key needed by the matching branch is missing
	 * or malformed.
	 */
	private PlayHistoryResult parseRecords(JSONObject json) {
		PlayHistoryResult result = new PlayHistoryResult();
		try {
			//parse
			if (json.has("status")){
				result.status = json.getString("status");
				if (result.status.equals("NG")){
					// error
					result.errorCode = json.getString("error_code");
					result.errorMsg =  json.getString("error_msg");
				}else if (result.status.equals("OK")){
					// parse data
					JSONArray array = json.getJSONArray("record");
					for (int i =0 ; i < array.length() ; i ++) {
						// Each record has its own try block, so a missing required key or a short
						// starttime drops only that record and the loop goes on.
						try {
							JSONObject object = array.getJSONObject(i);
							PlayHistoryItem playHistoryItem = new PlayHistoryItem();

							String val;
							val=  object.getString("playhistoryid");
							playHistoryItem.historyId = val;

							val = object.getString("deviceid16");
							playHistoryItem.deviceId = val;

							val = object.getString("pairlimitflg");
							playHistoryItem.pairingStatus = val;

							if(object.has("requestid")){
								val = object.getString("requestid");
								playHistoryItem.requestId = val;
							}

							if(object.has("contentid")) {
								val = object.getString("contentid");
								playHistoryItem.contentId = val;
							}

							val = object.getString("tsid");
							playHistoryItem.tsId = val;

							val = object.getString("serviceid");
							playHistoryItem.serviceId = val;

							val = object.getString("networkid");
							playHistoryItem.networkId = val;

							val = object.getString("starttime");
							// Expects at least 14 characters laid out as YYYYMMDDhhmmss and
							// rewrites them as YYYYMMDDThhmmss+0900, always with a fixed +0900
							// offset; a shorter value throws, and the record is dropped.
							playHistoryItem.startTime = val.substring(0,8) + "T" +
									val.substring(8,14) + "+0900";

							val =  object.getString("title");
							playHistoryItem.title = val;

							if (object.has("eventid")){
								val =  object.getString("eventid");
								playHistoryItem.eventId = val;
							}

							if(object.has("recflag")) {
								val = object.getString("recflag");
								playHistoryItem.recFlag = val;
							}

							val =  object.getString("duration");
							playHistoryItem.duration = val;

							if(object.has("resumepoint")) {
								val = object.getString("resumepoint");
								playHistoryItem.resumePoint = val;
							}

							val =  object.getString("playtime");
							playHistoryItem.playedTime = val;

							val =  object.getString("watchlaterflg");
							playHistoryItem.watchLaterFlg = val;

							if (object.has("inputObject")){
								val =  object.getString("inputObject");
								ContentInfo contentInfo = new ContentInfo();
								// inputObject is read as a string and handed to
								// ContentInfo.fromJson.
								contentInfo.fromJson(val);
								playHistoryItem.content = contentInfo;
							}
							result.records.add(playHistoryItem);
						}catch (Exception e){
						}
					}
				}
			}
			return result;
		}catch (Exception e){
		}
		// Reached when the NG branch lacks error fields or the OK branch lacks a record array.
		return null;
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
		PlayHistoryResult result = null;
		try {
			// A body that is not valid JSON throws here, and the exception is swallowed, so the
			// method returns null.
			JSONObject json = new JSONObject(body);
			result = parseRecords(json);
		}catch (Exception e){
		}
		return result;
	}
}
