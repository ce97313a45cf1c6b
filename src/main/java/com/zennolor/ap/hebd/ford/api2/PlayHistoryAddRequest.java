/*
 * Sends one play-history entry (type, request id, title and a 16-character-named device id) to the
 * server as an authenticated form POST and reports the JSON status it returns. The constructor
 * assembles the URL, timeout, form fields and headers. Then buildResult runs parseResponse, which
 * stores status and error details in instance fields, and copies those fields into a
 * PlayHistoryAddResult. An unparsable reply gives a null result.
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

public class PlayHistoryAddRequest extends AsyncRequestTask {
	
	private static final String TAG= "b";
	
	private final String path = "dd/api/2016-10-05/playhistoryadd.do";
	private final String url;
	
	
	private String status = null;
	private String errorCode = null;
	private String errorMsg = null;
	
	public PlayHistoryAddRequest(Context context, String type, String requestid,String title, 
			String deviceid16, Callback completionCallback, Object callbackArgs) {
		super(context, completionCallback, callbackArgs);

		String encriptedDeviceId = AppPreferences.getEncDeviceId();
		String decriptedDeciveId = AppPreferences
				.decryptBase64Aes(encriptedDeviceId);

		String baseuri = ForDigaApplication.getInstance().getBuildId();
		
		url=baseuri + path;
		
		// Unlike the other requests in this package, which send the application's device model,
		// onetimekey here comes from a stored preference.
		String deviceModel = AppPreferences.getOneTimeKey();
		
		super.setUrl(url);
		super.setTimeout(30000);
		
		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", deviceModel);

		super.addFormField("type", type);
		super.addFormField("requestid", requestid);
		super.addFormField("title", title);
		super.addFormField("deviceid16", deviceid16);
		
		
		super.addHeader("Content-type", "application/x-www-form-urlencoded");

		// The Base64 is of the decrypted device id, not the stored encrypted form; NO_WRAP
		// prevents a line break inside the header.
		super.addHeader("Authorization",
				"Basic "
						+ Base64.encodeToString(decriptedDeciveId.getBytes(),
								Base64.NO_WRAP));
	}

	public class PlayHistoryAddResult extends TaskResult {
		public String status;
		public String errorCode;
		public String errorMsg;
	}

	
	/**
	 * For a non-"NG" reply only status is read, and errorCode and errorMsg stay as they were. For
	 * "NG", both error keys must exist, or the method returns false even though status has already
	 * been set.
	 */
	public boolean parseResponse(String data) {
		boolean retValue = false;
		
		/*
		 * data example
		 * {"status": "OK"}
		 * {"status": "NG", "error_code": ..., "error_msg": ...}
		 */
		try {
			JSONObject obj = new JSONObject(data);
			status=obj.getString("status");
			if(status.equals("NG")){
				this.errorCode = obj.getString("error_code");
				this.errorMsg = obj.getString("error_msg");
			}
			retValue = true;
		} catch (Exception e) {
		}
		return retValue;
	}
	
	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> header_values,
			String responseBody) {
		PlayHistoryAddResult result = null;
		// This local shadows the status field, which is why the copies below use the this. prefix.
		boolean status = parseResponse(responseBody);
		if (status) {
			result = new PlayHistoryAddResult();
			result.status=this.status;
			result.errorCode=this.errorCode;
			result.errorMsg=this.errorMsg;
		}
		return result;
	}
	
}
