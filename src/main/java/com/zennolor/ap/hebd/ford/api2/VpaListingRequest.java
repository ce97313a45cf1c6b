/*
 * Requests the VPA listing with the device credentials and converts the JSON reply into a
 * VpaListingResult through ResponseParser. The constructor sets the URL, timeout, Authorization
 * header and form fields. Then buildResult parses the body and copies the parser's status, error
 * fields and Setting records. On any exception it returns an "NG" result with its fields filled
 * in, never null.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.Setting;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class VpaListingRequest extends AsyncRequestTask {
	private static final String TAG="az";
	private final String path = "dd/api/2018-10-10/vpalisting.do";
	private final String url;
	
	public VpaListingRequest(Context context, Callback completionCallback, Object callbackArgs) {
		super(context, completionCallback, callbackArgs);

		String encDeviceId = AppPreferences.getEncDeviceId();
		// authKey is the decrypted device id. It is sent only Base64-encoded inside the
		// Authorization header.
		String authKey = AppPreferences.decryptBase64Aes(encDeviceId);

		String baseuri = ForDigaApplication.getInstance().getBuildId();
		String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

		url = baseuri + path;

		super.setUrl(url);

		super.setTimeout(1000 * 30);
		super.addHeader("Authorization", "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));

		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", deviceModel);
	}


	public class VpaListingResult extends TaskResult {
		public String status;
		public String errorCode;
		public String errorMsg;
		public ArrayList<Setting> items;
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> header_values,String responseBody) {
		// A new parser is made on each call, so no parser state is shared between replies.
		ResponseParser parser = new ResponseParser();
		VpaListingResult result = new VpaListingResult();
		
		try {
			// parse result
			JSONObject json = new JSONObject(responseBody);
			ResponseParser.ParsedResult parsed_result = parser.parseResponse(json);
			
			// map data
			result.status = parsed_result.status;
			result.errorCode = parsed_result.errorCode;
			result.errorMsg = parsed_result.errorMessage;
			// items refers to the parser's own list object, because this line assigns it rather
			// than copying it.
			result.items = parsed_result.records;
			
			return result;
		} catch (Exception e) {
			result.status = "NG";
			result.errorCode = "";
			result.errorMsg = "";
			result.items = new ArrayList<Setting>();
			return result;
		}

	}
}
