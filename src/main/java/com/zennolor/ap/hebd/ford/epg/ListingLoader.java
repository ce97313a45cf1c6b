/*
 * Requests a listing, parses the JSON reply on a worker thread and hands the results to a
 * ListingCallback on the UI thread. The results are per-channel program lists sorted by start
 * time, a channel list and a sorted set of time keys. fetchListing resets the result fields,
 * stores the callback and sends the request. apiListener then either reports at once or runs
 * parseListing and posts the callback. Each fetch swaps in new lists, and a parse writes into
 * whatever lists the fields hold when it runs.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;

import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the listing on a worker thread and reports on the UI thread. channelPrograms, channels,
 * timeKeys, status and errorCode are reset by each fetch, so every result stands on its own.
 */
public class ListingLoader {
	
	/**
	 * result is 0 after a successful parse, 1 when parsing did not succeed or the response code is
	 * neither 1 nor 3, and 2 for response code 3; only the parsing path passes non-null lists.
	 */
	public interface ListingCallback {
		void onListingLoaded(int result, String errCode, String date, ArrayList<ArrayList<Program>> channelPrograms, ArrayList<EpgInfo> channels, String datetime, String areaCode, TreeSet<TimeKey> timeKeysDate);
	}
	
	/**
	 * Compares the 14-character start strings; because every start string has the same fixed
	 * width, string order matches time order.
	 */
	private class StartTimeComparator implements Comparator {
		public int compareStartTime(Program first, Program second) {
			return first.getStartTime().compareTo(second.getStartTime());
		}
		
		@Override
		public int compare(Object o1, Object o2) {
			return compareStartTime((Program) o1, (Program) o2);
		}
	}

	private RequestManager api;
	private Activity activity;
	/**
	 * 1 until parseListing reaches the end of an "OK" reply, then 0.
	 */
	private int status = 1;
	private String date;
	private String errorCode = null;
	private String errorMessage = null;
	
	private ArrayList<ArrayList<Program>> channelPrograms = new ArrayList<ArrayList<Program>>();
	/**
	 * Stays index-aligned with channelPrograms: both get an entry in the same step for each
	 * channel that parses.
	 */
	ArrayList<EpgInfo> channels = new ArrayList<EpgInfo>();
	
	/**
	 * Every distinct start and end time seen in the listing, in ascending numeric order; equal
	 * timestamps compare as duplicates, so each time is kept once.
	 */
	TreeSet<TimeKey> timeKeys = new TreeSet<TimeKey>();
	
	private ListingCallback callback;
	private String dateTime;
	private String areaCode;
	
	public ListingLoader(Activity mainActivity) {
		activity = mainActivity;
		api = RequestManager.getInstance();
	}
	
	/**
	 * Only response code 1 carries a body to parse; parsing runs off the calling thread and just
	 * the callback is posted back with runOnUiThread, while the other branches call the callback
	 * on whatever thread delivers the response.
	 */
	private RequestManager.ListingListener apiListener = new RequestManager.ListingListener() {
		
		@Override
		public void onResponse(int ret, final JSONObject jsonObj) {
			switch (ret) {
			case 3:
				callback.onListingLoaded(2, null, date, null, null, null, null, null);
				break;
			case 1:
				// parse program listing
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						parseListing(jsonObj);
						
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// invoke callback
								callback.onListingLoaded(status, errorCode, date, channelPrograms, channels, dateTime, areaCode, timeKeys);
								
							}
						});
					};
				}).start();
				break;
			default:
				callback.onListingLoaded(1, errorCode, date, null, null, null, null, null);
				break;
			}
		}
	};
	
	/**
	 * A missing status key, or a missing listing, datetime, area code or bcs entry, ends the parse
	 * through the outer catch with status still 1; "NG" fills the error fields and also leaves
	 * status at 1.
	 */
	private void parseListing(JSONObject jsonObj) {
		
		try {
			// get status
			if (!jsonObj.has("status"))
				return;
			String stat = jsonObj.getString("status");
			
			if (stat.equals("OK")) {
				
				String listingJSON = jsonObj.getString("listing");
				
				if (listingJSON == null) {
					status = 0;
					return;
				}
				
				// The listing arrives as a JSON string nested in the reply, so it is parsed a
				// second time.
				JSONObject listingObj = new JSONObject(listingJSON);
				
				dateTime = listingObj.getString("datetime");
				areaCode = listingObj.getString("area code");
				JSONArray bcsArr = listingObj.getJSONArray("bcs");
				
				// raw program arrays of each channel
				ArrayList<JSONArray> channelArrays = new ArrayList<JSONArray>();
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				// One Calendar serves every program; setTime before each add means no earlier
				// program's value carries over.
				final Calendar calendar = Calendar.getInstance();
				
				// get all programs + channel information
				for (int ch = 0; ch < bcsArr.length(); ch++) {
					JSONObject chObj;
					String gcn;
					String networkId;
					String tsId;
					String serviceId;
					String channel;
					String name;
					
					// A channel missing any of these six fields is skipped whole, so it appears in
					// neither channels nor channelPrograms.
					try {
						chObj = bcsArr.getJSONObject(ch);
						gcn = chObj.getString("gcn");
						networkId = chObj.getString("networkid");
						tsId = chObj.getString("tsid");
						serviceId = chObj.getString("serviceid");
						channel = chObj.getString("channel");
						name = chObj.getString("name");
					} catch (Exception e) {
						continue;
					}
					
					JSONArray progArr;
					// A channel without a program array still gets an entry, with an empty program
					// list.
					try {
						progArr = chObj.getJSONArray("program");
					} catch (Exception e) {
						progArr = new JSONArray();
					}
					
					ArrayList<Program> currentChannelPrograms = new ArrayList<Program>();
					
					// get individual program
					for (int pr = 0; pr < progArr.length(); pr++ ) {
						
						String title;
						String startTime;
						String duration;
						
						// A program missing title, start time, duration, event id or genre is
						// dropped without affecting the rest of its channel.
						try {
							title = progArr.getJSONObject(pr).getString("title");
							startTime = progArr.getJSONObject(pr).getString("starttime");
							duration = progArr.getJSONObject(pr).getString("duration");
						} catch (Exception e) {
							continue;
						}
						
						String eventId;
						String genre;
						
						try {
							eventId = (progArr.getJSONObject(pr)).getString("eventid");
							genre = progArr.getJSONObject(pr).getString("genre");
						} catch (Exception e) {
							continue;
						}
						
						int year, month, day, hour, minute, second;
						
						try {
							// The start must hold at least 14 digits laid out as yyyyMMddHHmmss;
							// anything shorter or non-numeric throws and the program is dropped.
							year = Integer.valueOf(startTime.substring(0, 4));
							month = Integer.valueOf(startTime.substring(4, 6));
							day = Integer.valueOf(startTime.substring(6, 8));
							hour = Integer.valueOf(startTime.substring(8, 10));
							minute = Integer.valueOf(startTime.substring(10, 12));
							second = Integer.valueOf(startTime.substring(12, 14));
						} catch (Exception e) {
							continue;
						}
						
						// add this program to list
						String endTime;
						boolean endUnknown = false;
						
						// unknown duration: the end time equals the start time
						try {
							// A start ending 235930 with duration 60 yields an end ending 000030
							// on the next day, the calendar carrying the rollover.
							if (duration.equals("-1")) {
								endTime = startTime;
								endUnknown = true;
							} else {
								calendar.setTime(formatter.parse(startTime));
								calendar.add(Calendar.SECOND, Integer.valueOf(duration));
								endTime = formatter.format(calendar.getTime());
							}
						} catch (Exception e) {
							continue;
						}
						
						try {
							timeKeys.add(new TimeKey(endTime, false));
						} catch (Exception e) {
							continue;
						}
						
						// Compares the yyyyMMdd prefixes of the unrounded start and the end; in
						// the example above they differ, so crossesDay is true.
						boolean crossesDay = !startTime.substring(0, 8).equals(endTime.substring(0, 8));
						
						// Seconds are zeroed in the stored start, so ...235930 becomes ...235900,
						// while the end was already computed from the unrounded start.
						String start = startTime;
						if (second != 0) 
							start = startTime.substring(0, 12) + "00";
						
						timeKeys.add(new TimeKey(start, false));
						
						// add program
						Program program = new Program();
						program.setTitle(title);
						program.setStartTime(start);
						program.setEndTime(endTime);
						program.setDuration(duration);
						program.setEventId(eventId);
						program.setChannelGcn(gcn);
						program.setNetworkId(networkId);
						program.setTsId(tsId);
						program.setServiceId(serviceId);
						program.setChannel(channel);
						program.setCrossesDay(crossesDay);
						program.setEndUnknown(endUnknown);
						
						// Only the first character of the genre is kept; an empty genre becomes
						// null.
						if (genre != null && !genre.equals(""))
							program.setGenre(genre.substring(0, 1));
						else
							program.setGenre(null);
						
						program.setTimeParts(year, month, day, hour, minute);
						
						// previous points to the program added just before in reply order; the
						// sort below reorders the list but does not update these links.
						try {
							if (currentChannelPrograms.size() > 0)
								program.setPrevious(currentChannelPrograms.get(currentChannelPrograms.size() - 1));
						
							currentChannelPrograms.add(program);
						} catch (Exception e) {
							continue;
						}
					}
					
					// Collections.sort is stable, so programs with equal start times keep reply
					// order.
					Collections.sort(currentChannelPrograms, new StartTimeComparator());
					
					String imageUrl = null;
					try {
						imageUrl = chObj.getString("imageurl");
					} catch (Exception e) {
						imageUrl = null;
					}
					EpgInfo channelObj = new EpgInfo();
					channelObj.setName(name);
					channelObj.setChannel(channel);
					channelObj.setLogoUrl(imageUrl);
					channelObj.setServiceId(serviceId);
					channels.add(channelObj);
					channelPrograms.add(currentChannelPrograms);
					channelArrays.add(progArr);
				}

				// Reached even when no channel parsed, so success can come with empty lists.
				status = 0;
			} else if (stat.equals("NG")) {
				
				errorCode = jsonObj.getString("error_code");
				errorMessage = jsonObj.getString("error_msg");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets status, errorCode and the three collections and stores the callback before sending
	 * the request, because apiListener reads these fields when the reply arrives.
	 */
	public AsyncRequestTask fetchListing(String date, String area, String option, boolean full, final ListingCallback callback) {
		this.date = date;
		this.callback = callback;
		status = 1;
		errorCode = null;
		channelPrograms = new ArrayList<ArrayList<Program>>();
		channels = new ArrayList<EpgInfo>();
		timeKeys = new TreeSet<TimeKey>();
		
		return api.requestListing(apiListener, date, area, option, full);
	}
}
