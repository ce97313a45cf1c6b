/*
 * Fetches one ad description over HTTPS on a background thread and reports it to an
 * AdFetchCallback. doInBackground calls doFetch, which calls requestAdInfo to build the query URL,
 * read the JSON body and store the ad URL and open target in fields; doFetch counts only HTTP 200
 * as success. onPostExecute passes that flag to deliverResult, which reads the stored fields on
 * the main thread, and a cancelled task reports through onCancelled instead.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AdFetchTask extends AsyncTask<String, Integer, Boolean> {

	/**
	 * Result codes passed as the first argument of AdFetchCallback.onAdResult.
	 */
	public static final int AD_FETCH_RESULT_SUCCESS = 1;
	public static final int AD_FETCH_RESULT_FAILURE = 2;
	public static final int AD_FETCH_RESULT_CANCELLED = 3;

	private String adUrl = null;
	private String adOpenTarget = null;
	private Context context;
	private final int retryLimit = 1000;
	private int lastResponseCode = -1;
	private AdFetchCallback callback = null;
	private ClientInfo deviceInfo;

	public AdFetchTask(Context context, AdFetchCallback cb) {
		this.context = context;
		deviceInfo = new ClientInfo(this.context);
		callback = cb;		
	}

	/**
	 * Returns the HTTP status only after the body has been parsed into adUrl and adOpenTarget;
	 * every failure returns lastResponseCode, which stays -1. The URL starts with the
	 * getDeviceUuid value, e.g. area "13" with codes 5, 12 and 2 gives
	 * ...nad/ad6s?area=13&model=5.12.2.
	 */
	private int requestAdInfo(String... params){
		int result = lastResponseCode;
		final String adApiPath = "nad/ad6s?area=";
		String adApi = ((ForDigaApplication) context).getDeviceUuid();
		adApi += adApiPath;
		adApi += params[0];
		adApi += "&model=";
		adApi += deviceInfo.getVersionCode();
		adApi += ".";
		adApi += deviceInfo.getBuildCode();
		adApi += ".";
		adApi += deviceInfo.getPlatformCode();
		
		URL url = null;
		try {
			url = new URL(adApi);
		} catch (MalformedURLException mfurlex) {
			mfurlex.printStackTrace();
		}			
		

		InputStream is = null;
		HttpsURLConnection conn = null;
		try {
			if(!isCancelled()){				
				// The cast requires an https URL.
				conn = (HttpsURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(1000);
				conn.setDoInput(true);
				
                SSLContext sslcontext;
                try {
                    sslcontext = SSLContext.getInstance("TLS");
               
                    try {
                        // Null arguments select the default key managers, trust managers and
                        // random source; a failure here returns before any connection is made.
                        sslcontext.init(null, null, null);

                        conn.setSSLSocketFactory(sslcontext.getSocketFactory());
                    } catch (KeyManagementException e) {
                       e.printStackTrace();
                       return result;//Do not continue to connect
                    }
                } catch (NoSuchAlgorithmException e) {
                   e.printStackTrace();
                   return result;//Do not continue to connect
                }
			
				int responseCode = conn.getResponseCode();
				
				if(responseCode != -1){
					is = conn.getInputStream();				
					if (is != null) {
						int bytesRead = 0;
						byte[] buffer = new byte[512];
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						while((bytesRead = is.read(buffer)) != -1){
							bos.write(buffer, 0, bytesRead);
						}				
						String jsonData = new String(bos.toByteArray());
						bos.close();
						try {
							JSONObject jOb = new JSONObject(jsonData);
							// Expects {"ad6s":{"top":{"url":...},"open":...}}; a missing key
							// throws JSONException and the method returns -1.
							jOb = jOb.getJSONObject("ad6s");
							adUrl = jOb.getJSONObject("top").getString("url");
							adOpenTarget = jOb.getString("open");
							return responseCode;
						} catch (JSONException jex) {
							jex.printStackTrace();
							return result;
						}
					}
				}
			}			
		} catch (IOException ioex) {
			ioex.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}
	
	protected Boolean doFetch(String... params){
		int responseCode = requestAdInfo(params);
		// Only 200 is success; -1 and every other status give false.
		boolean result = (responseCode == HttpURLConnection.HTTP_OK) ? true : false;	
		return result;
	}
	
	public void cancelFetch(){
		// Interrupts a running fetch; AsyncTask then calls onCancelled instead of onPostExecute.
		this.cancel(true);
	}
	
	protected void deliverResult(Boolean result){
		super.onPostExecute(result);
		// The else pairs with the inner if, so a null callback gets nothing, and a false result
		// sends FAILURE with a null URL and target.
		if(callback != null)
			if(result)
				callback.onAdResult(AD_FETCH_RESULT_SUCCESS, adUrl, adOpenTarget);
			else
				callback.onAdResult(AD_FETCH_RESULT_FAILURE, null, null);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return doFetch(params);
	}
	
	@Override
	protected void onCancelled(){		
		if(callback != null)
			callback.onAdResult(AD_FETCH_RESULT_CANCELLED, null, null);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {				
		deliverResult(result);
	}
	
	public interface AdFetchCallback {
		public void onAdResult(int resultCode, String url, String openTarget);
	};
	
}
