/*
 * Turns an already parsed summary reply, as a JSONObject, into a SummaryResult whose items are
 * ProgramInfo records. No network work happens here. The result starts as "NG" with empty error
 * strings and no item list, and parseSummary overwrites these only as far as the reply allows. Any
 * exception during parsing returns status "NG" with whatever was filled so far.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.util.Log;

import com.zennolor.ap.hebd.ford.model.ProgramInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryResponseParser {

	/**
	 * The constructor's defaults are what a caller sees when "status" is missing or parsing stops
	 * early.
	 */
	public class SummaryResult {
		public String status;
		public String errorCode;
		public String errorMsg;
		public ArrayList<ProgramInfo> items;
		public int matomeSize;

		public SummaryResult() {
			status = "NG";
			errorCode = "";
			errorMsg = "";
			items = null;
		}
	}

	/**
	 * JSON key names; those from "title" on are read inside each "summary" element.
	 */
	final String errorCode = "error_code";
	final String errorMsg = "error_msg";
	final String matomeSize = "matomesize";
	final String summary = "summary";
	final String title = "title";
	final String id = "id";
	final String count = "count";
	final String serviceName = "servicename";
	final String serviceType = "servicetype";
	final String serviceNumber = "servicenumber";
	final String startTime = "starttime";
	final String duration = "duration";
	final String recView = "recview";
	final String deviceId16 = "deviceid16";
	final String diskId = "diskid";
	final String diskType = "disktype";
	final String sumStartTime = "sum_starttime";
	final String sumDuration = "sum_duration";
	final String sumNetworkId = "sum_networkid";
	final String sumTsid = "sum_tsid";
	final String sumServiceId = "sum_serviceid";
	final String sumActors = "sum_actors";
	final String sumGenre = "sum_genre";
	final String sumContentId = "sum_contentid";
	final String sumEncryption = "sum_encryption";
	final String sumPhysicalCh = "sum_physicalch";
	final String sumTitle = "sum_title";

	public SummaryResponseParser() {
	}

	// ココからParseの処理

	public SummaryResult parseSummary(JSONObject jsonObject) {

		// The outcome depends on the reply. No "status" returns the defaults. NG returns the error
		// fields. OK without "summary" returns status "OK" with items still null. Otherwise every
		// element is parsed.
		SummaryResult sum = new SummaryResult();

		try {

			if (jsonObject.has("status")) {
				sum.status = jsonObject.getString("status");
				if (sum.status.equals("NG")) {
					// ここでエラーが終わる
					sum.errorCode = jsonObject.getString(errorCode);
					sum.errorMsg = jsonObject.getString(errorMsg);
					return sum;
				}

				if (!(sum.status.equals("OK") && jsonObject.has(summary))) {
					// OK以外、またはsummaryが無い場合は終了
					return sum;
				}

				// Once "summary" is present, "matomesize" is required, and a missing value sends
				// control to the catch.
				sum.matomeSize = jsonObject.getInt(matomeSize);

				sum.items = new ArrayList<ProgramInfo>();

				// 各サマリ項目で繰り返し
				JSONArray array = jsonObject.getJSONArray(summary);
				for (int i = 0; i < array.length(); i++) {
					JSONObject summaryjson = array.getJSONObject(i);

					ProgramInfo pr = new ProgramInfo();

					pr.title = summaryjson.getString(this.title);
					pr.id = summaryjson.getString(id);
					pr.contentCount = summaryjson.getInt(count);
					pr.serviceName = summaryjson
							.getString(serviceName);
					pr.serviceType = summaryjson.getString(serviceType);
					pr.serviceNumber = summaryjson.getString(serviceNumber);

					 // 開始時刻の文字列を変換
					 String dateTime =
					 AppUtils.formatIcalTimestamp(summaryjson.getString(startTime));

					 // 変換した日時を数値に変換
					 long startTimeMs = AppUtils.parseTimestampMillis(dateTime);
					 pr.startTimeMs = startTimeMs;

					pr.duration = summaryjson.getInt(duration);

					// recviewが1ならtrue
					pr.viewed = summaryjson.getInt(recView) == 1;

					pr.deviceId16 = summaryjson.getString(deviceId16);
					pr.diskId = summaryjson.getString(diskId);
					// disktype arrives as an integer and is kept as its text, e.g. 2 becomes "2".
					pr.diskType = String.valueOf(summaryjson.getInt(diskType));

					 // サマリ開始時刻の文字列を変換
					 String dateTime2 =
					 AppUtils.formatIcalTimestamp(summaryjson.getString(sumStartTime));

					 // 変換した日時を数値に変換
					 long sumStartTimeMs = AppUtils.parseTimestampMillis(dateTime2);
					 pr.sumStartTimeMs = sumStartTimeMs;

					pr.sumDuration = summaryjson.getInt(sumDuration);

					// 16進数がくるので対処
					try {
						// Parsed as base 16 after trimming, e.g. " 1a " gives 26; a missing key,
						// blank or non-hex text gives -1 instead of failing the parse.
						pr.sumNetworkId = Integer.parseInt(summaryjson.getString(sumNetworkId).trim(),
								16);
					} catch (Exception e) {
						pr.sumNetworkId = -1;
					}

					// 16進数がくるので対処
					try {
						pr.sumTsId = Integer.parseInt(summaryjson.getString(sumTsid).trim(), 16);
					} catch (Exception e) {
						pr.sumTsId = -1;
					}

					// 16進数がくるので対処
					try {
						pr.sumServiceId = Integer.parseInt(summaryjson.getString(sumServiceId).trim(), 16);
					} catch (Exception e) {
						pr.sumServiceId = -1;
					}

					// sum_actors and sum_contentid are optional and become null when absent;
					// sum_genre, sum_encryption, sum_physicalch and sum_title are required.
					if (summaryjson.has(sumActors))
						pr.sumActors = summaryjson.getString(sumActors);
					else
						pr.sumActors = null;

					pr.sumGenre = summaryjson.getString(sumGenre);
					if(summaryjson.has(sumContentId))
						pr.sumContentId = summaryjson.getString(sumContentId);
					else
						pr.sumContentId = null;
					
					// Only the exact lower-case "on" counts as encrypted; "ON" or "off" gives
					// false.
					pr.sumEncrypted = summaryjson.getString(sumEncryption)
							.equals("on");
					pr.sumPhysicalCh = summaryjson.getString(sumPhysicalCh);
					pr.sumTitle = summaryjson.getString(sumTitle);

					// アイテムをリストに登録
					sum.items.add(pr);
				}
			}
		} catch (Exception e) {
			// Items added before the failure stay in the list. For example, an error in the third
			// element leaves two items with status "NG".
			Log.e(getClass().getSimpleName(), e.getMessage());
			sum.status = "NG";
			return sum;
		}

		return sum;
	}

}
