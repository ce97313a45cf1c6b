/*
 * Requests recording job status, parses the JSON reply into RecordingJob entries on a worker
 * thread, then reports to the callback through a Handler. fetchRecords stores the callback before
 * the request, because apiListener and the handler both read it. The Handler takes no Looper
 * argument, so it delivers on the thread that constructed the loader, which therefore needs a
 * Looper.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingStatusLoader {
	private RequestManager api;
	private Context context;
	
	/**
	 * Starts at 1 and becomes 0 only when an "OK" reply parses completely.
	 */
	private int status = 1;
	private String errorCode = null;
	private String errorMessage = null;
	
	private ArrayList<RecordingJob> records = new ArrayList<RecordingJob>();
	
	private RecordingCallback callback;
	
	class RecordingJob {
		String tranId;
		String job;
		String progress;
		String result;
	}
	
	interface RecordingCallback {
		void onRecordsLoaded(int status, String errCode, String errMsg, ArrayList<RecordingJob> records);
	}
	
	public RecordingStatusLoader(Context c) {
		context = c;
		api = RequestManager.getInstance();
	}
	
	private RequestManager.RecordingStatusListener apiListener = new RequestManager.RecordingStatusListener() {
		
		@Override
		public void onResponse(int ret, final JSONObject jsonObj) {
			switch (ret) {
			// Code 3 reports 2 and any code other than 1 or 3 reports 1, both without data; only
			// code 1 parses.
			case 3:
				callback.onRecordsLoaded(2, null, null, null);
				break;
			case 1:
				// parse recording status
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						parseRecords(jsonObj);
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			default:
				callback.onRecordsLoaded(1, null, null, null);
				break;
			}
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			callback.onRecordsLoaded(status, errorCode, errorMessage, records); 
		}
	};
	
	public AsyncRequestTask fetchRecords(final RecordingCallback callback) {
		this.callback = callback;
		return api.requestRecordingStatus(apiListener);
	}
	
	private void parseRecords(JSONObject jsonObj) {
		try {
			// get status
			if (!jsonObj.has("status"))
				return;
			String stat = jsonObj.getString("status");
			
			if (stat.equals("OK")) {
				
				if (jsonObj.has("record")) {
					JSONArray records = jsonObj.getJSONArray("record");
					
					for (int i = 0; i < records.length(); i++) {
						JSONObject record = records.getJSONObject(i);
						
						RecordingJob job = new RecordingJob();
						// tranId and job are required; a record missing either throws, ends the
						// loop and leaves status at 1 with the records added so far.
						job.tranId = record.getString("tranId");
						job.job = record.getString("job");
						
						// progress is read only for job "090" and stays null otherwise; result is
						// optional.
						if (job.job.equals("090"))
							job.progress = record.getString("progress");
						
						if (record.has("result"))
							job.result = record.getString("result");
						
						this.records.add(job);
					}
				}
				
				// An "OK" reply without a record array still counts as success with no new
				// records.
				status = 0;
			} else if (stat.equals("NG")) {
				
				errorCode = jsonObj.getString("error_code");
				errorMessage = jsonObj.getString("error_msg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
