/*
 * Fetches the watch-later list: fetchWatchLaterList builds an authenticated form POST, waits on
 * HttpRequest.execute, and returns the transport status together with the parsed JSON. The body is
 * not interpreted further, so callers read the JSONObject themselves.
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

public class WatchLaterListClient {
	private static final String TAG = "ba";
	private final String path = "dd/api/2016-10-05/watchlaterlisting.do";
	
	public WatchLaterListClient() {
	}
	
	/**
	 * code is the HttpRequest status, with 0 taken as success. It is replaced by 4 when a status-0
	 * body is not valid JSON. json is non-null only when code ends as 0.
	 */
	public class WatchLaterListResponse {
		public int code;
		public JSONObject json;
	}
	
	public WatchLaterListResponse fetchWatchLaterList(Context context, String deviceid16) {
		HttpRequest req = new HttpRequest();
		
		String encDeviceId = AppPreferences.getEncDeviceId();
		String authKey = AppPreferences.decryptBase64Aes(encDeviceId);
		
		String baseuri = ForDigaApplication.getInstance().getBuildId();
		String deviceModel = ForDigaApplication.getInstance().getDeviceModel();
		
		String url=baseuri + path;
		req.setUrl(url);
		req.setTimeout(30000);
		req.addHeader("Content-type", "application/x-www-form-urlencoded");
		req.addHeader("Authorization","Basic "+ Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
		req.addFormField("devicetype", AppUtils.getAppSecret());
		req.addFormField("devicepass", AppUtils.getSigningKey());
		req.addFormField("onetimekey", deviceModel);
		req.addFormField("deviceid16", deviceid16);
		// The v field carries AppUtils.getFormatVersion, and deviceid16 above is passed through
		// unchanged.
		req.addFormField("v", AppUtils.getFormatVersion());
		
		HttpRequest.HttpResponse res = req.execute(context);
		ArrayList<KeyValue> headerValues = res.headers;
		String responseBody = res.body;
		
		WatchLaterListResponse response = new WatchLaterListResponse();
		response.code = res.status;
		// Only a status-0 reply has its body parsed; any other status returns with json null and
		// code unchanged.
		if (response.code == 0) {
			try {
				response.json = new JSONObject(responseBody);
			} catch (Exception e) {
				response.code=4;
				response.json=null;
			}
		} else {
			response.json=null;
		}
		return response;
	}
}
