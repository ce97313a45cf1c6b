/*
 * Builds an authenticated form POST to the server's time-check endpoint and turns its JSON reply
 * into a CheckTimeResult. The constructor fixes the URL, timeout, form fields and headers before
 * the task runs. Later, buildResult calls parseResponse, which fills the instance fields status,
 * errorCode, errorMsg and datetime, and then copies those fields into the result. A reply that is
 * not JSON, or that lacks a key its branch needs, yields a null result instead of an error result.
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

public class CheckTimeRequest extends AsyncRequestTask {
	private static final String TAG= "av";
	private final String path = "dd/api/2018-12-16/chktime.do";
	private final String url;
	
	public CheckTimeRequest(Context context, Callback completionCallback,
			Object callbackArgs) {
		super(context, completionCallback, callbackArgs);

		String encriptedDeviceId = AppPreferences.getEncDeviceId();
		String decriptedDeciveId = AppPreferences
				.decryptBase64Aes(encriptedDeviceId);

		String baseuri = ForDigaApplication.getInstance().getBuildId();
		String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

		// path has no leading slash, so the prefix returned by getBuildId must end with one for
		// the URL to be well formed.
		url=baseuri + path;
		
		super.setUrl(url);
		// 5000 is a sixth of the 30000 the other requests in this package use, so this check gives
		// up sooner.
		super.setTimeout(5000);
		
		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", deviceModel);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");

		// The Basic value is the Base64 of the decrypted device id's bytes in the default charset;
		// NO_WRAP keeps it on one line with no trailing newline, as a header value needs.
		super.addHeader("Authorization",
				"Basic "
						+ Base64.encodeToString(decriptedDeciveId.getBytes(),
								Base64.NO_WRAP));
	}

	private String status = null;
	private String errorCode = null;
	private String errorMsg = null;
	private String datetime = null;

	final String keyStatus="status";
	final String keyErrorCode="error_code";
	final String keyErrorMsg="error_msg";
	final String keyDatetime="datetime";
	final String statusNg="NG";
	
	/**
	 * Returns true only when every key its branch needs is present: "status", plus "error_code"
	 * and "error_msg" for "NG", or "datetime" otherwise. Any exception is swallowed and false
	 * returned, and fields set before the failure keep their values.
	 */
	private boolean parseResponse(String data) {
		boolean retValue = false;
		/*
		 * {"status":"OK","datetime":...} or
		 * {"status":"NG","error_code":...,"error_msg":...}
		 */
		try {
			JSONObject obj = new JSONObject(data);
			status=obj.getString(keyStatus);
			// Any status other than "NG", not only "OK", takes the datetime branch.
			if ( statusNg.equals(status) ) {
				errorCode=obj.getString(keyErrorCode);
				errorMsg=obj.getString(keyErrorMsg);
			} else {
				datetime=obj.getString(keyDatetime);
			}
			retValue = true;
		} catch (Exception e) {
		}
		return retValue;
	}

	public class CheckTimeResult extends TaskResult {
		public String status;
		public String errorCode;
		public String errorMsg;
		public String datetime;
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> header_values,
			String responseBody) {
		TaskResult retResult = null;
		// A failed parse returns null rather than a result carrying an error status, so the
		// callback must handle null.
		if ( parseResponse(responseBody) ) {
			CheckTimeResult result = new CheckTimeResult();
			result.status=status;
			result.errorCode=errorCode;
			result.errorMsg=errorMsg;
			result.datetime=datetime;
			retResult = result;
		} 
		return retResult;
	}
}
