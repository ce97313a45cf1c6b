/*
 * Builds a form-encoded request for a device's reservation list, sorted by date ascending, and
 * turns the JSON reply into ReservationItem records. The constructor fixes the URL, the timeout, a
 * Basic Authorization header built from the decrypted device id, and the form fields, including
 * paging by count and index. buildResult runs parseReservations, which fills the instance fields
 * status, error code, error message, the total size and the item list, and then copies them into a
 * ReserveListResult. A JSON parse failure makes buildResult return null instead of a result.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.ReservationItem;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveListRequest extends AsyncRequestTask {

	/**
	 * Sent as the "count" value when the caller passes 0.
	 */
	private static String emptyString = "";
	private final String path = "dd/api/2017-05-11/reservelisting.do";
	private final String url;
	private String status = null;
	private String errorCode = null;
	private String errorMsg = null;
	/**
	 * Taken from "rsvsize"; stays 0 when that value is absent or not a number.
	 */
	private int size = 0;
	private ArrayList<ReservationItem> items = new ArrayList<ReservationItem>();

	public class ReserveListResult extends TaskResult {
		public String status;
		public String errorCode;
		public String errorMsg;
		public int size;

		public ArrayList<ReservationItem> items = new ArrayList<ReservationItem>();
	}

	final String errorCodeKey = "error_code";
	final String errorMsgKey = "error_msg";
	final String sizeKey = "rsvsize";
	final String recordKey = "record";
	final String reserveFlagKey = "reserveflag";
	final String requestIdKey = "requestid";
	final String eventIdKey = "eventid";
	final String rsvStartDtKey = "rsvstartdt";
	final String rsvEndDtKey = "rsvenddt";
	final String rsvTitleKey = "rsvtitle";
	final String pgStartDtKey = "pgstartdt";
	final String pgEndDtKey = "pgenddt";
	final String pgTitleKey = "pgtitle";
	final String networkIdKey = "networkid";
	final String tsIdKey = "tsid";
	final String serviceIdKey = "serviceid";
	final String bcsNameKey = "bcsname";
	final String dispChKey = "dispch";
	final String recModeKey = "recmode";
	final String recTimeSecKey = "rectimesec";
	final String recCycleKey = "reccycle";
	final String onOffFlgKey = "onoffflg";
	final String divisionKey = "division";
	final String diskIdKey = "diskid";
	final String deviceId16Key = "deviceid16";
	final String rsvTypeKey = "rsvtype";
	final String timeSetRsvKey = "timesetrsv";
	final String tranIdKey = "tranId";

	/**
	 * count 0 is sent as an empty "count" field, while index is always sent as its decimal text.
	 */
	public ReserveListRequest(Context context, String deviceId16, int count,
			int index, Callback callback, Object data) {

		super(context, callback, data);

		String encDeviceId = AppPreferences.getEncDeviceId();
		String baseKey = AppPreferences.decryptBase64Aes(encDeviceId);
		url = ForDigaApplication.getInstance().getBuildId() + path;
		String deviceModel = ForDigaApplication.getInstance().getDeviceModel();
		String seed = new ClientInfo(context).getCachedKey();
		String userAgent = "Katana/" + seed;
		String ktnuid = AppPreferences.getKtnUserId();
		String ktnvcode = AppPreferences.getKtnSeedVcode();
		String token = ForDigaApplication.getInstance().getCachedToken();
		String term = AppPreferences.getKtnSeedExpire();

		super.setUrl(url);

		super.setTimeout(1000 * 30);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		// NO_WRAP keeps the Base64 credential on one line, as a header value requires.
		super.addHeader("Authorization", "Basic " + new String(
			Base64.encodeToString(baseKey.getBytes(), Base64.NO_WRAP)));

		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", deviceModel);
		super.addFormField("deviceid16", deviceId16);
		// Sort key and order are fixed; callers cannot change them.
		super.addFormField("sorttype", "date");
		super.addFormField("sortorder", "asc");
		// For example, count 20 sends "20", and count 0 sends "".
		super.addFormField("count",
			(count == 0) ? emptyString : String.valueOf(count));
		super.addFormField("index", String.valueOf(index));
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

		ReserveListResult result = new ReserveListResult();

		// parseReservations appends to this task's own items list, and result.items is set to that
		// same list.
		boolean isSuccess = parseReservations(response);

		// サーバー側のエラー
		if (!isSuccess) {
			return null;
		}

		result.status = status;
		result.errorCode = errorCode;
		result.errorMsg = errorMsg;
		result.size = size;
		result.items = items;

		return result;
	}

	/**
	 * Returns false only when a JSONException is thrown; an NG reply still needs "error_code" and
	 * "error_msg", or it fails here.
	 */
	public boolean parseReservations(String response) {

		try {
			JSONObject jsonObject = new JSONObject(response);

			status = jsonObject.getString("status");

			// The error fields are read for NG. An NG response without a "record" array still
			// gives a result carrying them.
			if (status.equals("NG")) {
				errorCode = jsonObject.getString(errorCodeKey);
				errorMsg = jsonObject.getString(errorMsgKey);
				if (!jsonObject.has(recordKey)) {
					return true;
				}
			}

			try {
				// The broad catch also takes the JSONException from a missing "rsvsize", so that
				// key is optional: "12" gives 12, while "" or an absent key gives 0.
				size = Integer.valueOf(jsonObject.getString(sizeKey));
			} catch (Exception ex) {
				size = 0;
			}

			// An absent "record" array fails the whole parse for any status but NG.
			JSONArray array = jsonObject.getJSONArray(recordKey);
			for (int i = 0; i < array.length(); ++i) {
				JSONObject record = array.getJSONObject(i);

				ReservationItem item = new ReservationItem();

				// reserveflag, eventid, rsvtype and tranId are the only optional element keys;
				// every other key read below is required, and one missing key fails the whole
				// parse.
				if (record.has(reserveFlagKey)) {
					item.reserveFlag = record.getString(reserveFlagKey);
				}

				item.requestId = record.getString(requestIdKey);

				if (record.has(eventIdKey)) {
					item.eventId = record.getString(eventIdKey);
				}

				item.rsvStartDt = record.getString(rsvStartDtKey);
				// Reshapes a 14-digit stamp, e.g. "20170511203000" becomes "20170511T203000+0900".
				// A shorter value throws StringIndexOutOfBoundsException, which the JSONException
				// catch does not take, so it propagates out of the method.
				item.rsvStartDt = item.rsvStartDt.substring(0, 8) + "T"
					+ item.rsvStartDt.substring(8, 14) + "+0900";

				item.rsvEndDt = record.getString(rsvEndDtKey);
				item.rsvEndDt = item.rsvEndDt.substring(0, 8) + "T"
					+ item.rsvEndDt.substring(8, 14) + "+0900";

				item.rsvTitle = record.getString(rsvTitleKey);
				item.pgStartDt = record.getString(pgStartDtKey);
				item.pgStartDt = item.pgStartDt.substring(0, 8) + "T"
					+ item.pgStartDt.substring(8, 14) + "+0900";

				item.pgEndDt = record.getString(pgEndDtKey);
				item.pgEndDt = item.pgEndDt.substring(0, 8) + "T"
					+ item.pgEndDt.substring(8, 14) + "+0900";

				item.pgTitle = record.getString(pgTitleKey);
				item.networkId = record.getString(networkIdKey);
				item.tsId = record.getString(tsIdKey);
				item.serviceId = record.getString(serviceIdKey);
				item.bcsName = record.getString(bcsNameKey);
				item.dispCh = record.getString(dispChKey);
				item.recMode = record.getString(recModeKey);
				item.recTimeSec = record.getString(recTimeSecKey);
				item.recCycle = record.getString(recCycleKey);
				item.onOffFlg = record.getString(onOffFlgKey);
				item.division = record.getString(divisionKey);
				item.diskId = record.getString(diskIdKey);
				// Unlike the related-programme parser, deviceid16 is required in every reservation
				// element.
				item.deviceId16 = record.getString(deviceId16Key);

				if (record.has(rsvTypeKey)) {
					item.rsvType = record.getString(rsvTypeKey);
				}

				item.timeSetRsv = record.getString(timeSetRsvKey);

				if (record.has(tranIdKey)) {
					// This key is camel-cased, unlike the other lower-case keys.
					item.transactionId = record.getString(tranIdKey);
				}
				// The reservation list reads the same values under these names.
				item.title = item.rsvTitle;
				// startTime and endTime take the already reformatted reservation stamps, not the
				// programme stamps.
				item.startTime = item.rsvStartDt;
				item.endTime = item.rsvEndDt;
				item.channelName = item.bcsName;
				item.destination = item.division;
				item.reserveId = item.requestId;
				// status copies reserveFlag, so it is only filled from the reply when
				// "reserveflag" was present.
				item.status = item.reserveFlag;
				item.recTime = item.recTimeSec;
				item.hiddenFlag = item.onOffFlg;

				items.add(item);
			}

		} catch (JSONException e) {
			// The trace is printed and false tells buildResult to return null.
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
