/*
 * Builds a request to the application setting endpoint that registers push notification options
 * for a registration id, then parses the XML reply into a result. Each constructor builds the URL
 * from the application name plus a fixed path and adds form fields for its own set of options.
 * Each also adds device query parameters from AppUtils, a 10000 timeout and a Basic Authorization
 * header made from the decrypted device id. When the response arrives, buildResult runs parseXml
 * to fill the public status and error fields, then copies them with the registration id into an
 * AplSettingResult.
 */
package com.zennolor.ap.hebd.ford.setting;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RemoteLoginRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AplSettingRequest extends AsyncRequestTask {

	private static final String TAG2 = RemoteLoginRequest.class.getSimpleName();
	private int          timeout = 10000;

    public String registrationId;

    private String url;
    private String path = "dd/api/2014-09-30/aplsetting.do";

	public String status;
	public String errorCode;
	public String errorMessage;

	/**
	 * Sends only the registration id and the picture push option.
	 */
	public AplSettingRequest(Context context, Callback cb, String registrationId, String pushPict, Object message) {
		super(context, cb, message);
		String uuid = AppPreferences.getEncDeviceId();
		// The stored device id is encrypted, so it is decrypted before being Base64-encoded into
		// the Authorization header.
		uuid = AppPreferences.decryptBase64Aes(uuid);
		url = ForDigaApplication.getInstance().getAppName() + path;
		this.registrationId = registrationId;
		super.setUrl(url);
		super.addFormField("registrationid", registrationId);
		super.addFormField("pushpict", pushPict);
		super.addQueryParam("devicetype", AppUtils.getAppSecret());
        super.addQueryParam("devicepass", AppUtils.getSigningKey());
		super.setTimeout(timeout);
        super.addHeader("Authorization", "Basic " +
                Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP));
	}

	public AplSettingRequest(Context context, Callback cb, String registrationId, String pushrecommend, String pushhdd, String pushpairinglimit, String pushfuturerecommend, String pushpict, String pushbkup, Object message) {
		super(context, cb, message);
		String uuid = AppPreferences.getEncDeviceId();
		uuid = AppPreferences.decryptBase64Aes(uuid);
		url = ForDigaApplication.getInstance().getAppName() + path;
		String onetimekey = ForDigaApplication.getInstance().getDeviceModel();
		this.registrationId = registrationId;
		super.setUrl(url);
		super.addFormField("onetimekey", onetimekey);
		super.addFormField("registrationid", registrationId);
		super.addFormField("pushrecommend", pushrecommend);
		// The pushhdd field is always sent as the off flag, while the caller's value goes in
		// pushhdd_v2.
		super.addFormField("pushhdd", AppPreferences.FLAG_OFF);
		super.addFormField("pushhdd_v2", pushhdd);
		super.addFormField("pushpairinglimit", pushpairinglimit);
		super.addFormField("pushfuturerecommend", pushfuturerecommend);
		super.addFormField("pushpict", pushpict);
		super.addFormField("pushbkup", pushbkup);
		super.addQueryParam("devicetype", AppUtils.getAppSecret());
        super.addQueryParam("devicepass", AppUtils.getSigningKey());
		super.setTimeout(timeout);
        super.addHeader("Authorization", "Basic " +
                Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP));
	}

    public AplSettingRequest(Context context, Callback cb, String registrationId, 
    		boolean pushrmpairing, Object message) {
		super(context, cb, message);
		String uuid = AppPreferences.getEncDeviceId();
		uuid = AppPreferences.decryptBase64Aes(uuid);
		url = ForDigaApplication.getInstance().getAppName() + path;
		String onetimekey = ForDigaApplication.getInstance().getDeviceModel();
		this.registrationId = registrationId;
		super.setUrl(url);
		super.addFormField("registrationid", registrationId);
		// The boolean is sent as "1" or "0".
		super.addFormField("pushrmpairing", (pushrmpairing ? "1" : "0"));
		super.addQueryParam("devicetype", AppUtils.getAppSecret());
        super.addQueryParam("devicepass", AppUtils.getSigningKey());
		super.setTimeout(timeout);
        super.addHeader("Authorization", "Basic " +
                Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP));
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> headerList,
			String responseBody) {
		AplSettingResult result = new AplSettingResult();

		// Parsing writes the instance fields that are then copied, so a field reflects this
		// response only if its tag was present.
		parseXml(responseBody);

		result.status = status;
		result.errorCode = errorCode;
		result.errorMessage = errorMessage;
		result.registrationId = registrationId;

		return result;
	}

	public class AplSettingResult extends TaskResult {

		public String status;
		public String errorCode;
		public String errorMessage;
		public String registrationId;

	}

	/**
	 * Walks every start tag at any depth and matches names case-insensitively. A later status,
	 * error_code or error_msg element overwrites an earlier one, and other tags are ignored.
	 */
	public void parseXml(String xml) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
		} catch (XmlPullParserException e) {
			Logger.logWarning(TAG2, "Parse Error:" + xml);
			return;
		}

		try {
			String name;
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				if (eventType != XmlPullParser.START_TAG) {
					continue;
				}
				name = parser.getName();
				if (name.equalsIgnoreCase("status")) {
					status = parser.nextText();
				} else if (name.equalsIgnoreCase("error_code")) {
					errorCode = parser.nextText();
				} else if (name.equalsIgnoreCase("error_msg")) {
					errorMessage = parser.nextText();
				}
			}

		} catch (XmlPullParserException e) {
			// A parse or read error is logged and ends the walk, keeping whatever fields were
			// already set.
			Logger.logWarning(TAG2, "XmlPullParserException text is empty?" + e);
		} catch (IOException e) {
			Logger.logWarning(TAG2, "IOException");
		}

	}

}
