/*
 * Builds a form-encoded search-condition request that carries only the device type, device pass
 * and one-time key fields, and maps the JSON reply into Catalog devices. Each device lists its
 * labels as Catalog.Link entries and its disks as Catalog.Entry entries. Parsing never throws and
 * never returns null: any failure yields a result with resultCode 2 and status "NG". buildResult
 * returns that parsed result directly and ignores the response headers.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchConditionRequest extends AsyncRequestTask {

	private static final String TAG = "au";
	private final String path = "dd/api/2017-05-11/searchcondition.do";
	private final String url;

	public class SearchConditionResult extends TaskResult {

		String status;
		String errorCode;
		String errorMsg;

		ArrayList<Catalog> devices;

		int resultCode; // 1: 成功 2: 失敗
	}

	/**
	 * Unlike the listing requests, no user id, token or term fields are added.
	 */
	public SearchConditionRequest(Context context, Callback callback,
			Object data) {
		super(context, callback, data);

		String encDeviceId = AppPreferences.getEncDeviceId();
		String baseKey = AppPreferences.decryptBase64Aes(encDeviceId);
		url = ForDigaApplication.getInstance().getBuildId() + path;
		String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

		super.setUrl(url);

		super.setTimeout(1000 * 30);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic "
				+ new String(Base64.encodeToString(baseKey.getBytes(),
						Base64.NO_WRAP)));

		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", deviceModel);
	}

	/**
	 * A well-formed reply gets resultCode 1 whether its status is OK or not. Any exception,
	 * including a missing required key, gives resultCode 2 with status "NG" and empty error
	 * strings, and any partly filled device list is kept.
	 */
	private SearchConditionResult parseSearchCondition(String response) {

		SearchConditionResult result = new SearchConditionResult();

		try {
			JSONObject jsonArray = new JSONObject(response);

			result.status = jsonArray.getString("status");

			// Only the exact string "OK" takes this branch. Anything else is read as an error
			// reply, which must carry "error_code" and "error_msg".
			if (result.status.equals("OK")) {

				// devices stays unset for a non-OK reply, so callers must check status before
				// reading it.
				result.devices = new ArrayList<Catalog>();

				JSONArray jsonRecords = jsonArray.getJSONArray("record");
				for (int i = 0; i < jsonRecords.length(); i++) {

					Catalog device = new Catalog();

					device.id = jsonRecords.getJSONObject(i).getString(
						"deviceid16");
					device.title = jsonRecords.getJSONObject(i).getString(
						"devicename");

					// "mylabellist" is optional per device, whereas "hddlist" below is required.
					if (jsonRecords.getJSONObject(i).has("mylabellist")) {

						JSONArray jsonLables = jsonRecords.getJSONObject(i)
							.getJSONArray("mylabellist");

						for (int j = 0; j < jsonLables.length(); j++) {
							// 保持ラベル名称を記録
							Catalog.Link link = new Catalog.Link();
							// label takes the "mylabelid" value and href takes the "mylabelname"
							// value.
							link.label = jsonLables.getJSONObject(j)
								.getString("mylabelid");
							link.href = jsonLables.getJSONObject(j).getString(
								"mylabelname");

							device.links.add(link);
						}
					}

					JSONArray jsonHdds = jsonRecords.getJSONObject(i)
						.getJSONArray("hddlist");

					for (int j = 0; j < jsonHdds.length(); j++) {

						Catalog.Entry entry = new Catalog.Entry();

						entry.id = jsonHdds.getJSONObject(j).getString(
							"diskid");
						entry.title = jsonHdds.getJSONObject(j).getString(
							"diskname");

						if (jsonHdds.getJSONObject(j).has("recordflg")) {
							// recordflg 1 gives true; any other integer, or an absent key, gives
							// false.
							entry.isNew = jsonHdds.getJSONObject(j).getInt(
								"recordflg") == 1 ? true : false;
						} else {
							entry.isNew = false;
						}
						// devicetype and capacity are read as integers into count and rank, so
						// non-numeric text throws and fails the whole parse.
						entry.count = jsonHdds.getJSONObject(j).getInt(
							"devicetype");
						entry.category = jsonHdds.getJSONObject(j).getString(
							"recmode");
						entry.rank = jsonHdds.getJSONObject(j).getInt(
							"capacity");

						// The two 4K keys are optional; when absent, thumbnail and status keep the
						// Entry's initial values.
						if (jsonHdds.getJSONObject(j).has("4krecmode")) {
							entry.thumbnail = jsonHdds.getJSONObject(j)
								.getString("4krecmode");
						}

						if (jsonHdds.getJSONObject(j).has("4kcapacity")) {
							entry.status = jsonHdds.getJSONObject(j).getInt(
								"4kcapacity");
						}

						entry.date = jsonHdds.getJSONObject(j).getString(
							"updatedate");

						device.entries.add(entry);
					}

					result.devices.add(device);
				}
			} else {

				result.errorCode = jsonArray.getString("error_code");
				result.errorMsg = jsonArray.getString("error_msg");
			}

			result.resultCode = 1;
			return result;

		} catch (Exception e) {
			// Every field is overwritten, so callers see a uniform failure regardless of where
			// parsing stopped.
			result.resultCode = 2;
			result.status = "NG";
			result.errorCode = "";
			result.errorMsg = "";
			return result;
		}
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> headers,
			String response) {

		return parseSearchCondition(response);
	}

}
