/*
 * Runs the capability listing request synchronously on the calling thread and parses a 200
 * response with RecordParser. It authenticates with the decrypted device ID as a Basic credential
 * and sends two fixed device fields. Anything other than a parsed 200 response yields null.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class CapListingRequest {
	private static final String TAG = RawJsonRequest.class.getSimpleName();

	private final String capListingPath = "dd/api/2017-05-11/caplisting.do";

	final String errorCodeKey = "error_code";
	final String errorMessageKey = "error_msg";
	
	/**
	 * context must be the ForDigaApplication instance; any other Context fails the cast inside the
	 * try and yields null.
	 */
	public RecordParser.ParseResult fetchCapListing(Context context) {
		RecordParser.ParseResult result = null;
		HttpRequest request = new HttpRequest();

		String encDeviceId = AppPreferences.getEncDeviceId();
		String deviceId = AppPreferences.decryptBase64Aes(encDeviceId);
		String buildId = ForDigaApplication.getInstance().getBuildId();
		String capListingUrl = buildId + capListingPath;

		request.setUrl(capListingUrl);
		request.setTimeout(30 * 1000);

		request.addHeader("Content-type", "application/x-www-form-urlencoded");

		String usernamePassword = deviceId;
		// The whole device ID is Base64-encoded as the credential, with no colon-separated
		// password; NO_WRAP keeps the header free of line breaks.
		request.addHeader("Authorization", "Basic " + Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP));

		request.addFormField("devicetype", AppUtils.getAppSecret()); // device type
		request.addFormField("devicepass", AppUtils.getSigningKey()); // device pass

		HttpRequest.HttpResponse response = request.execute(context);

		if(response.responseCode == HttpURLConnection.HTTP_OK) {
			ArrayList<KeyValue> headers = response.headers;
			String jsonString = response.body;

			RecordParser parser = new RecordParser();
			try {	
				JSONObject jsonObject = new JSONObject(jsonString);
				result = parser.parseResponse((ForDigaApplication)context, jsonObject);
			} catch(Exception e) {
				result = null;
			}

		}
		return result;

	}

}
