/*
 * Asynchronous form of WatchLaterListClient: it uses the same endpoint, headers and form fields,
 * and delivers the reply through the task callback. buildResult ignores the headers and only
 * parses the body into a JSONObject, leaving status checks to the caller.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class WatchLaterListRequest extends AsyncRequestTask {
	private static final String TAG = "bb";
	private final String path = "dd/api/2016-10-05/watchlaterlisting.do";
	private final String url;

	public WatchLaterListRequest(Context context, String deviceId16, Callback completionCallback, Object callbackArgs) {
		super(context, completionCallback, callbackArgs);

		String encriptedDeviceId = AppPreferences.getEncDeviceId();
		// The device id is decrypted here, in the constructor, so the Authorization value is fixed
		// before the task runs.
		String decriptedDeciveId = AppPreferences.decryptBase64Aes(encriptedDeviceId);

		String baseuri = ForDigaApplication.getInstance().getBuildId();
		String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

		url = baseuri + path;

		super.setUrl(url);
		super.setTimeout(30000);

		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(decriptedDeciveId.getBytes(), Base64.NO_WRAP));

		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", deviceModel);
		super.addFormField("deviceid16", deviceId16);
		super.addFormField("v", AppUtils.getFormatVersion());
	}

	/**
	 * The result object is always non-null. json is null when the body is not valid JSON.
	 */
	public class WatchLaterListResult extends TaskResult {
		public JSONObject json;
	}
	

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> header_values,String responseBody) {
		WatchLaterListResult result = new WatchLaterListResult();
		try {
			result.json = new JSONObject(responseBody);
		} catch (Exception e) {
			// No status or error code is set on failure, so a null json is the only sign of a bad
			// body.
			result.json=null;
		}
		return result;
	}
}
