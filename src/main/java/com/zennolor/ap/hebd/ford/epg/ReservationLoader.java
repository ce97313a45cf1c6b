/*
 * Requests the reservation listing for a query, flattens each channel's programs into
 * ReservationItem entries on a worker thread, and reports them through a Handler together with the
 * query. fetchReservations stores the query and callback before sending the request, because the
 * listener and the handler both read them. The Handler takes no Looper argument, so callbacks
 * arrive on the thread that constructed the loader.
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

public class ReservationLoader {
	private RequestManager api;
	private Context context;
	private int status = 1;
	private String errorCode = null;
	private String errorMessage = null;
	
	private ArrayList<ReservationItem> reservations = new ArrayList<ReservationItem>();
	
	private ReservationCallback callback;
	/**
	 * Passed back unchanged in every callback, including the failure ones.
	 */
	private String query;
	
	interface ReservationCallback {
		void onReservationsLoaded(int status, String query, ArrayList<ReservationItem> reservations);
	}
	
	public ReservationLoader(Context c) {
		context = c;
		api = RequestManager.getInstance();
	}
	
	private RequestManager.ReservationListener apiListener = new RequestManager.ReservationListener() {
		
		@Override
		public void onResponse(int ret, final JSONObject jsonObj) {
			switch (ret) {
			case 3:
				// Code 3 reports 2 and any code other than 1 or 3 reports 1, both with a null
				// list.
				callback.onReservationsLoaded(2, query, null);
				break;
			case 1:
				// parse reservation listing
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						parseReservations(jsonObj);
						handler.sendEmptyMessage(0);
					}
				}).start();
				break;
			default:
				callback.onReservationsLoaded(1, query, null);
				break;
			}
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			callback.onReservationsLoaded(status, query, reservations);
		}
	};
	
	public AsyncRequestTask fetchReservations(String query, String sort, String order, final ReservationCallback callback) {
		this.query = query;
		this.callback = callback;
		return api.requestReservations(query, sort, order, apiListener);
	}

	private void parseReservations(JSONObject jsonObj) {
		// Reset on every parse, so a failed reply reports 1 even after an earlier success.
		status = 1;
		try {
			// get status
			if (!jsonObj.has("status"))
				return;
			String stat = jsonObj.getString("status");
			
			if (stat.equals("OK")) {
				
				String listingJSON = jsonObj.getString("listing");
				
				// The listing is a JSON string inside the reply and is parsed again.
				if (listingJSON != null) {
					JSONObject listingObj = new JSONObject(listingJSON);
					
					JSONArray bcsArr = listingObj.getJSONArray("bcs");
					
					for (int ch = 0; ch < bcsArr.length(); ch++ ) {
						
						JSONObject chObj = bcsArr.getJSONObject(ch);
						
						// gcn and the program array are required; a channel missing either throws,
						// stops the whole parse and leaves status 1 with the items added so far.
						String channelGcn = chObj.getString("gcn");
						
						JSONArray progArr = chObj.getJSONArray("program");
						
						// A channel with no programs adds nothing.
						if (progArr.length() == 0)
							continue;
						
						// add an item for each program
						for (int pr = 0; pr < progArr.length(); pr++ ) {
							
							JSONObject prObj = progArr.getJSONObject(pr);
							
							// eventid is required for each program; the other keys are read only
							// when present and otherwise stay null.
							String eventId = prObj.getString("eventid");
							String reserveFlag = null;
							String recFlag = null;
							String tranId = null;
							String title = null;
							String contentkind = null;
							
							if (prObj.has("reserveflag"))
								reserveFlag = prObj.getString("reserveflag");
							
							if (prObj.has("recflag"))
								recFlag = prObj.getString("recflag");
							
							if (prObj.has("tranId"))
								tranId = prObj.getString("tranId");
							
							if (prObj.has("title"))
								title = prObj.getString("title");
							
							if (prObj.has("contentkind"))
								contentkind = prObj.getString("contentkind");
							
							ReservationItem reservation = new ReservationItem();
							reservation.setChannelGcn(channelGcn);
							reservation.setEventId(eventId);
							reservation.setReserveFlag(reserveFlag);
							reservation.setRecFlag(recFlag);
							reservation.setTranId(tranId);
							reservation.setTitle(title);
							reservation.setContentKind(contentkind);
							reservations.add(reservation);
						}
					}
				} 
				
				// Set even when the listing held no channels, so success can come with no new
				// items.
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
