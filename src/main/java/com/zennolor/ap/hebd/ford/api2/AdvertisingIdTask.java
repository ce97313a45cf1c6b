/*
 * Reads the Google Play advertising ID off the main thread and hands it to an
 * AdvertisingIdCallback on the main thread through onPostExecute.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdTask extends AsyncTask<Void, Integer, String> {
	private Context context = null;	
	/**
	 * Delivered instead of the real ID when the user has limited ad tracking.
	 */
	private String fallbackAdId = "00000000-0000-0000-0000-000000000000";
	private AdvertisingIdCallback callback = null;
	
	public AdvertisingIdTask(Context context, AdvertisingIdCallback callback){
		this.context = context;
		this.callback = callback;
	}
	
	/**
	 * Gives the real ID, the fallback when tracking is limited, or null when Play services are
	 * missing, need repair or the lookup fails with IOException; other exceptions are not caught
	 * here.
	 */
	protected String fetchAdvertisingId(Void... params){
		String adId = null;
		try {
			AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if(!idInfo.isLimitAdTrackingEnabled()){
				adId = idInfo.getId();
			} else {
				adId = fallbackAdId;
			}
		} catch (IOException e) {
			// no advertising id available, null is delivered
		} catch (GooglePlayServicesRepairableException grseex) {
			// no advertising id available, null is delivered
		} catch (GooglePlayServicesNotAvailableException gpsnaex) {
			// no advertising id available, null is delivered
		}
		return adId;
	}
	
	protected void deliverAdvertisingId(String adId){
		// A null callback drops the result.
		if(callback != null)
			callback.onAdvertisingId(adId);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return fetchAdvertisingId(params);
	}

	@Override
	protected void onPostExecute(String result) {
		deliverAdvertisingId(result);
	}


	public interface AdvertisingIdCallback {
		public void onAdvertisingId(String adId);
	}

}
