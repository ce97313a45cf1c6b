/*
 * Asks the update endpoint for the latest version and download URL, sending only a form
 * content-type header and no form fields, and parses the JSON reply into an UpdateCheckResult.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;

import com.zennolor.app.hebd.ford.ForDigaApplication;

import java.util.ArrayList;

import org.json.JSONObject;

import com.zennolor.ap.hebd.ford.model.KeyValue;

public class UpdateCheckRequest extends AsyncRequestTask {
	private static final String logTag = "o";
	private final String updatePath = "dd/api/2019-10-10/update2.do";
	private final String updateUrl;

	public UpdateCheckRequest(Context context, Callback callback,
			Object clientTag) {
		super(context, callback, clientTag);

		String buildId = ForDigaApplication.getInstance().getBuildId();
		updateUrl = buildId + updatePath;

		super.setUrl(updateUrl);
		super.setTimeout(30000); // 30 second timeout

		super.addHeader("Content-type",
				"application/x-www-form-urlencoded");

		
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
		UpdateCheckResult updateResult = null;
		try {
			updateResult = new UpdateCheckResult();
			JSONObject jsonObject = new JSONObject(body);
			updateResult.version = jsonObject.getString("version");
			updateResult.downloadUrl = jsonObject.getString("url");

		} catch(Exception ex) {
			updateResult = null;
		}
		return updateResult;
	}

	public class UpdateCheckResult extends TaskResult {
		public String reservedA = null;
		public String reservedB = null;
		public String reservedC = null;
		public String version = null;
		public String downloadUrl = null;
	}

}
