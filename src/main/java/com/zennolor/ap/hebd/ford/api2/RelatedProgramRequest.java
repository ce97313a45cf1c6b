/*
 * Builds a form-encoded request for the programmes related to one article and turns the JSON reply
 * into ProgramItem records. The constructor fixes the URL, the timeout, a Basic Authorization
 * header built from the decrypted device id, and every form field. buildResult then runs
 * parseRecords on the response text. parseRecords fills the instance fields status, error code,
 * error message and records, and buildResult copies them into a RelatedProgramResult. A JSON parse
 * failure makes buildResult return null instead of a result.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.ProgramItem;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedProgramRequest extends AsyncRequestTask {

	private static final String TAG = "as";
	private final String path = "dd/api/2016-10-05/relatedpgmlisting.do";
	private final String url;
	private String status = null;
	private String responseErrorCode = null;
	private String responseErrorMsg = null;
	private ArrayList<ProgramItem> records = new ArrayList<ProgramItem>();

	/**
	 * Each constant's value is sent as the "type" form field: ALL sends an empty string, RECORD
	 * sends "0" and FUTURE sends "1".
	 */
	public enum RelatedListType {
		ALL(""), 
		RECORD("0"),
		FUTURE("1");
		
		private final String value;
		
		private RelatedListType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}

	/**
	 * Filled by buildResult from the task's own fields, so its records field ends up pointing at
	 * the task's list.
	 */
	public class RelatedProgramResult extends TaskResult {
		public String status;
		public String errorCode;
		public String errorMsg;

		public ArrayList<ProgramItem> records = new ArrayList<ProgramItem>();
	}

	/**
	 * JSON key names read from the reply; the ones after recordKey are looked up inside each
	 * element of the "record" array.
	 */
	final String errorCodeKey = "error_code";
	final String errorMsgKey = "error_msg";
	final String recordKey = "record";

	final String requestIdKey = "requestid";
	final String deviceId16Key = "deviceid16";
	final String pairLimitFlgKey = "pairlimitflg";
	final String eventIdKey = "eventid";
	final String networkIdKey = "networkid";
	final String tsIdKey = "tsid";
	final String serviceIdKey = "serviceid";
	final String titleKey = "title";
	final String serviceNameKey = "servicename";
	final String startTimeKey = "starttime";
	final String endTimeKey = "endtime";
	final String durationKey = "duration";
	final String resumePointKey = "resumepoint";
	final String reserveFlagKey = "reserveflag";
	final String recFlagKey = "recflag";
	final String inputObjectKey = "inputObject";

	/**
	 * Only articleId, type and deviceId16 vary per call; every other field and header value is
	 * read from stored preferences or the application instance while the object is built.
	 */
	public RelatedProgramRequest(Context context, String articleId,
			RelatedListType type, String deviceId16, Callback callback,
			Object data) {

		super(context, callback, data);

		String encDeviceId = AppPreferences.getEncDeviceId();
		String baseKey = AppPreferences.decryptBase64Aes(encDeviceId);
		// The fixed path is appended directly to the build id, with no separator added.
		url = ForDigaApplication.getInstance().getBuildId() + path;
		String deviceModel = ForDigaApplication.getInstance().getDeviceModel();
		String seed = new ClientInfo(context).getCachedKey();
		String userAgent = "Katana/" + seed;
		String ktnuid = AppPreferences.getKtnUserId();
		String ktnvcode = AppPreferences.getKtnSeedVcode();
		String token = ForDigaApplication.getInstance().getCachedToken();
		String term = AppPreferences.getKtnSeedExpire();

		super.setUrl(url);

		// 1000 * 30 gives 30000, the value handed to the base class.
		super.setTimeout(1000 * 30);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		// The decrypted device id becomes the Basic credential; NO_WRAP keeps the Base64 text free
		// of line breaks, which a header value cannot hold.
		super.addHeader("Authorization", "Basic "
				+ new String(Base64.encodeToString(baseKey.getBytes(),
						Base64.NO_WRAP)));

		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", deviceModel);
		super.addFormField("articleid", articleId);
		super.addFormField("type", type.getValue());
		super.addFormField("deviceid16", deviceId16);
		super.addFormField("ktnua", userAgent);
		super.addFormField("ktnuid", ktnuid);
		super.addFormField("ktnvcode", ktnvcode);
		super.addFormField("ktnkey", token);
		super.addFormField("ktnterm", term);
		super.addFormField("v", AppUtils.getFormatVersion());
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> headers,
			String response) {

		RelatedProgramResult result = new RelatedProgramResult();

		// parseRecords appends to this task's own records list, and result.records is set to that
		// same list.
		boolean isSuccess = parseRecords(response);

		// サーバー側のエラー
		if (!isSuccess) {
			return null;
		}

		result.status = status;
		result.errorCode = responseErrorCode;
		result.errorMsg = responseErrorMsg;
		result.records = records;

		return result;
	}

	/**
	 * Returns false only when a JSONException is thrown. An OK reply with an empty "record" array
	 * returns true with no records added.
	 */
	public boolean parseRecords(String response) {

		try {
			JSONObject jsonObject = new JSONObject(response);

			// A reply without "status" throws here and so returns false.
			status = jsonObject.getString("status");

			// An NG response without a "record" array still gives a result carrying the error
			// fields.
			if (status.equals("NG")) {
				responseErrorCode = jsonObject.getString(errorCodeKey);
				responseErrorMsg = jsonObject.getString(errorMsgKey);
				if (!jsonObject.has(recordKey)) {
					return true;
				}
			}

			// For any status other than NG, and for an NG reply that carries "record", the array
			// is required; a missing array ends the parse with false.
			JSONArray array = jsonObject.getJSONArray(recordKey);
			for (int i = 0; i < array.length(); ++i) {
				JSONObject record = array.getJSONObject(i);

				ProgramItem item = new ProgramItem();

				// Keys read with getString and no has() check are required, so one missing key in
				// any element fails the whole parse, including the elements already added.
				item.requestId = record.getString(requestIdKey);

				if (record.has(deviceId16Key)) {

					// pairlimitflg is only read when deviceid16 is present, and then it is
					// required.
					item.deviceId16 = record.getString(deviceId16Key);
					item.pairLimitFlg = record.getString(pairLimitFlgKey);

				}

				if (record.has(eventIdKey)) {

					item.eventId = record.getString(eventIdKey);

				}

				item.networkId = record.getString(networkIdKey);
				item.tsId = record.getString(tsIdKey);
				item.serviceId = record.getString(serviceIdKey);
				item.title = record.getString(titleKey);
				item.serviceName = record.getString(serviceNameKey);

				item.startTime = record.getString(startTimeKey);
				// Reshapes a 14-digit stamp, e.g. "20170511203000" becomes "20170511T203000+0900".
				// A shorter value throws StringIndexOutOfBoundsException, which the JSONException
				// catch does not take, so it leaves the method.
				item.startTime = item.startTime.substring(0, 8) + "T"
						+ item.startTime.substring(8, 14) + "+0900";

				item.endTime = record.getString(endTimeKey);
				item.endTime = item.endTime.substring(0, 8) + "T"
						+ item.endTime.substring(8, 14) + "+0900";

				item.duration = record.getString(durationKey);

				if (record.has(resumePointKey)) {
					item.resumePoint = record.getString(resumePointKey);
				}

				if (record.has(reserveFlagKey)) {
					item.reserveFlag = record.getString(reserveFlagKey);
				}

				if (record.has(recFlagKey)) {
					item.recFlag = record.getString(recFlagKey);
				}

				if (record.has(inputObjectKey)) {
					String temp = record.getString(inputObjectKey);

					ContentInfo contentInfo = new ContentInfo();
					// The inputObject value is read as a string and parsed by ContentInfo.
					contentInfo.fromJson(temp);

					item.contentInfo = contentInfo;
				}
				// The related-programme screens read the same values under these names.
				item.content = item.contentInfo;
				item.recordId = item.requestId;
				// futureId and pairingState copy fields that were only set when their optional
				// keys were present.
				item.futureId = item.eventId;
				item.reserveId = item.reserveFlag;
				item.pairingState = item.pairLimitFlg;

				records.add(item);
			}

		} catch (JSONException e) {
			// The trace is printed and false tells buildResult to return null.
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
