/*
 * Builds a server-information request and turns its XML reply into an InfoDestResult. The
 * constructor sets the URL, two query parameters, a 10-second timeout and a Basic Authorization
 * header made from the decrypted stored device id. buildResult, the AsyncRequestTask hook, runs
 * parseXml over the reply text and then copies the five values it found. parseXml writes into
 * instance fields instead of returning them, so it has to run before those fields are read.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * サーバー情報取得APIリクエスト用
 */
public class InfoDestRequest extends AsyncRequestTask {
	private static final String TAG = InfoDestRequest.class.getSimpleName();
	
	private String infoDestPath = "dd/api/2014-06-09/pad/infodest.do";
	
	private String m_url;
	
	/**
	 * Set only by parseXml when the matching tag appears; on a reused instance, a value from an
	 * earlier parse stays when a later reply lacks that tag.
	 */
	private String status = null;
	private String errorCode = null;
	private String errorMsg = null;
	private String key = null;
	private String idu = null;


	public InfoDestRequest(final Context context, final Callback callback, final Object extra) 
	{
		super(context, callback, extra);

		String password = AppPreferences.getEncDeviceId();		
		// The decrypted id is the whole credential. Its bytes are Base64-encoded with NO_WRAP so
		// the header value has no line breaks, and no user-name part is added.
		password = AppPreferences.decryptBase64Aes(password);

		// The path is appended directly, so any slash between the two parts has to come from the
		// prefix.
		m_url = ForDigaApplication.getInstance().getAppName() + infoDestPath;
		super.setUrl(m_url);
		super.addQueryParam("devicetype", AppUtils.getAppSecret());
		super.addQueryParam("devicepass", AppUtils.getSigningKey());
		
		super.setTimeout(10000);
		super.addHeader("Authorization", "Basic "+Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
	}
	

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> data, String text) 
	{
		InfoDestResult result = new InfoDestResult();
		parseXml(text);
		result.status = status;
		result.errorCode = errorCode;
		result.errorMsg = errorMsg;
		result.key = key;
		result.idu = idu;
		return result;
	}
	
	public class InfoDestResult extends TaskResult
	{
		public String status;
		public String errorCode;
		public String errorMsg;
		public String key;
		public String idu;
	}
	
	public void parseXml(String data)
	{
		// 取得したデータのxmlパースを行う
		XmlPullParser parser = Xml.newPullParser();
		try 
		{
			// If the input can't be set, the fields keep whatever they held and buildResult copies
			// those values.
			parser.setInput(new StringReader(data));
		} 
		catch(XmlPullParserException e) 
		{
			Logger.logWarning(TAG, "Parse Error:"+data);
			return;
		}

		try 
		{
	        int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if (eventType == XmlPullParser.START_TAG) 
				{
					String name = parser.getName();
					// Tag names match ignoring case and at any depth. nextText reads the element's
					// text and leaves the parser on its END_TAG, which next() then steps past.
					if( name.equalsIgnoreCase("status") )
					{
						status = parser.nextText();
					}
					else if( name.equalsIgnoreCase("error_code") )
					{
						errorCode = parser.nextText();
					}
					else if( name.equalsIgnoreCase("error_msg") )
					{
						errorMsg = parser.nextText();
					}
					else if( name.equalsIgnoreCase("key") )
					{
						key = parser.nextText();
					}
					else if( name.equalsIgnoreCase("idu") )
					{
						idu = parser.nextText();
					}
				}
				eventType = parser.next();
			}
		} 
		catch (XmlPullParserException e) 
		{
			// Values read before the error are kept, and the rest stay as they were.
			Logger.logWarning(TAG, "XmlPullParserException text is empty?"+e);
		} 
		catch (IOException e) 
		{
			Logger.logWarning(TAG, "IOException");
		}
	}
}
