/*
 * Posts the device credentials to the status endpoint and hands back the reply body without
 * parsing it. The constructor sets the URL, timeout, Authorization header and form fields.
 * buildResult ignores the headers and always returns a StatusResult, so any interpretation of the
 * body is left to the callback.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

public class StatusRequest extends AsyncRequestTask {
	private final String path = "dd/api/2017-05-11/getstatus.do";
	private final String url;
	public StatusRequest(Context context, Callback completionCallback,
			Object callbackArgs) {
		super(context, completionCallback, callbackArgs);

		String encriptedDeviceId = AppPreferences.getEncDeviceId();
		String decriptedDeciveId = AppPreferences
				.decryptBase64Aes(encriptedDeviceId);

		String baseuri = ForDigaApplication.getInstance().getBuildId();
		url=baseuri + path;

		String deviceModel = ForDigaApplication.getInstance().getDeviceModel();

		super.setUrl(url);

		super.setTimeout(1000 * 30);
		super.addHeader("Content-type", "application/x-www-form-urlencoded");
		// The credential sent is the decrypted device id, Base64-encoded without line wrapping.
		super.addHeader("Authorization","Basic "+ Base64.encodeToString(decriptedDeciveId.getBytes(), Base64.NO_WRAP));

		super.addFormField("devicetype", AppUtils.getAppSecret());
		super.addFormField("devicepass", AppUtils.getSigningKey());
		super.addFormField("onetimekey", deviceModel);
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> header_values,String responseBody) {

		// Even an empty or error body is wrapped, so the callback never receives null from this
		// method.
		StatusResult result = new StatusResult();
		result.body = responseBody;
		return result;

	}

	public class StatusResult extends TaskResult {
		public String body;
	}
	
}
