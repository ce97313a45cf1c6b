/*
 * Queries a recorder's ttl_takeout_list.cgi over plain HTTP, waiting on HttpRequest.execute, and
 * parses the CSV reply into RecordedItem lists. fetchTakeoutList pages through entries and can
 * keep only the rows that match a key. searchRecordings asks for one channel recording by network,
 * stream, service and time window, and keeps only rows flagged in column 21. Both methods set the
 * shared fields ttlId and filterEnabled before parsing, and the row loop reads them, so they
 * describe the call in progress. A transport failure, a missing or non-OK result header, or a
 * malformed first line gives status "NG".
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;

import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.RecordedItem;
import com.zennolor.ap.hebd.ford.ui.utility.CsvRow;

import java.util.ArrayList;

public class TakeoutListClient {

	/**
	 * Holds the channelName argument, not the ttlId argument, whenever fetchTakeoutList receives a
	 * ttlId. Null means no row filtering.
	 */
	private String ttlId = null;
	/**
	 * When false, column 21 is ignored and every row gets type 0. Only searchRecordings sets it to
	 * true.
	 */
	private boolean filterEnabled = false;
	
	/**
	 * After parsing, count is replaced with the number of kept items, while totalCount keeps the
	 * server's second header number.
	 */
	public class TakeoutListResponse {
		public HttpRequest.HttpResponse response = null;
		public String status = null;
		public String errorCode = null;
		public String errorMsg = null;
		public int count = 0;
		public int totalCount = 0;
		public ArrayList<RecordedItem> items = new ArrayList<RecordedItem>();
	}

	/**
	 * index and count are sent as cSTARTINDEX and cCOUNT for paging. networkId and tsId are added
	 * as cRECDEVICE and cRECDEVICENAME only when non-null.
	 */
	public TakeoutListResponse fetchTakeoutList(Context context,
			String networkId, String tsId, String ttlId, String channelName, int index, int count,
			String serverUrl, String serverPort) {
		HttpRequest req = new HttpRequest();

		String url="http://"+serverUrl+":"+serverPort+"/cgi-bin/ttl_takeout_list.cgi";
		req.setUrl(url);
		req.setTimeout(30000);
		req.setUserAgent("MEI-LAN-REMOTE-CALL");
		
		req.addFormField("SID", "100");
		
		req.addFormField("cSTARTINDEX", String.valueOf(index));
		req.addFormField("cCOUNT", String.valueOf(count));

		if (networkId != null) {
			req.addFormField("cRECDEVICE", networkId);
		}
		if (tsId !=null ) {
			req.addFormField("cRECDEVICENAME", tsId);
		}

		// Reset first so that a filter left by an earlier call on this instance does not carry
		// over.
		this.ttlId = null;
		if (ttlId != null) {
			req.addFormField("cTTLID", ttlId);
			// Rows are later kept only if column 7 followed by column 8 equals this string. For
			// example, with channelName "AB", columns "A" and "B" match, and so do "AB" and "".
			this.ttlId = channelName;
		}
		
		filterEnabled = false;
	
		HttpRequest.HttpResponse res = req.execute(context);
		ArrayList<KeyValue> header_values = res.headers;
		String responseBody = res.body;
		
		TakeoutListResponse result = new TakeoutListResponse();
		result.response = res;
		result.status="NG";

		// A non-zero transport status returns before any header is read, leaving items empty and
		// the error fields null.
		if (result.response.status != 0)
			return result;
		
		try {
			// Every header named exactly X-MEI-RESULT is handled, so a repeated header would parse
			// the body again and append its rows a second time. With no such header, status stays
			// "NG" and errorCode stays null.
			for (int i=0; i<header_values.size(); i++) {
				if (header_values.get(i).getKey().equals("X-MEI-RESULT")) {
					if (header_values.get(i).getValue().equals("OK")) {
						// Set before parsing, so if the first line's counts are not numbers the
						// outer catch turns it back to "NG".
						result.status = "OK";
						String[] lines = responseBody.split("\r\n");
						// A first line of "3,120" gives count 3 rows in this reply and totalCount
						// 120.
						String[] fields = lines[0].split(",");
						result.count = Integer.valueOf(fields[0]);
						result.totalCount = Integer.valueOf(fields[1]);
						for (int j=0; j < result.count; j++) {
							try {
								CsvRow csvRow = new CsvRow(lines[j+1]);
								fields = csvRow.parseFields();
								RecordedItem item = new RecordedItem();
								item.networkId = fields[0];
								item.title = fields[1];
								item.subtitle = fields[2];
								item.serviceId = fields[4];
								item.startTime = fields[6];
								item.endTime = fields[7];
								item.channelName = fields[8];
								item.genre = fields[9];
								item.duration = fields[10];
								item.recordedAt = fields[11];
								item.size = fields[12];
								item.thumbnail = fields[13];
								item.url = fields[14];
								item.description = fields[15];
								item.status = fields[16];
								item.rating = Integer.valueOf(fields[17]);
								item.category = fields[18];
								item.deviceName = fields[19];
								// The download reads the start (columns 7 and 8, as the ttlId filter
								// joins them) and the copies left under these names.
								item.startDate = fields[7];
								item.startTime = fields[8];
								item.dubbingCount = item.rating;
								// The auto-download reads the content id, length, disk, take-out file's quality
								// number, its status and the take-out method under these names.
								item.contentIdPrefix = fields[5];
								item.contentIdSuffix = fields[6];
								item.durationHms = fields[10];
								item.quality = fields[22];
								item.diskId = fields[23];
								item.createStatus = fields[24];
								item.takeoutMethod = fields[25];
								try {
									// An empty or non-numeric column 20 gives -1 instead of
									// dropping the row.
									item.sortOrder = Integer.valueOf(fields[20]);
								} catch (Exception e) {
									item.sortOrder = -1;
								}
								try {
									// filterEnabled is false on this path, so this always takes
									// the else branch and every row gets type 0.
									if (filterEnabled && fields[21] != null && !fields[21].isEmpty() && !fields[21].equals("0")) {
										if (fields[21].equals("1")) {
											item.type = 1;
											item.title = null;
											item.subtitle = null;
										} else if (fields[21].equals("2")) {
											item.type = 2;
										} else {
											item.type = 0;
										}
									} else {
										item.type = 0;
									}
								} catch (Exception e) {
									item.type = 0;
								}
								// Keeps every row when this.ttlId is null; otherwise keeps only
								// rows whose joined columns 7 and 8 match it.
								if (item.type == 0 &&
										(this.ttlId == null || (item.endTime+item.channelName).equals(this.ttlId))) {									
									result.items.add(item);
								}
							} catch (Exception e) {
							}
						}
						// count now counts kept rows only, so it can be lower than the server's
						// figure.
						result.count = result.items.size();
					} else {
						result.status = "NG";
						// The error line is split at every comma, and the message is the piece
						// between the first and second commas, with one quote stripped from each
						// end. For example, E12,"busy" gives errorCode "E12" and errorMsg "busy".
						String tmp[]=responseBody.split("\r\n")[0].split(",");
						String message = tmp[1];
						if (message.startsWith("\""))
							message = message.substring(1);
						if (message.endsWith("\""))
							message = message.substring(0, message.length()-1);
						result.errorCode = tmp[0];
						result.errorMsg = message;
					}
				}
			}
		} catch (Exception e) {
			// Also reached when the error line has no comma, or when the body or header list is
			// null.
			result.status = "NG";
		}
		return result;
	}
	
	/**
	 * Asks for only the first entry (cSTARTINDEX 0, cCOUNT 1) with cCHREC "1" and the programme's
	 * identifiers and time bounds. Unlike fetchTakeoutList, these fields are added without null
	 * checks.
	 */
	public TakeoutListResponse searchRecordings(Context context, String networkId, String tsId, String serviceId,
			String startTime, String endTime, String serverUrl, String serverPort) {
		HttpRequest req = new HttpRequest();

		String url="http://"+serverUrl+":"+serverPort+"/cgi-bin/ttl_takeout_list.cgi";
		req.setUrl(url);
		req.setTimeout(30000);
		req.setUserAgent("MEI-LAN-REMOTE-CALL");
		
		req.addFormField("SID", "100");
		
		req.addFormField("cSTARTINDEX", "0");
		req.addFormField("cCOUNT", "1");

		req.addFormField("cCHREC", "1");
		req.addFormField("cNETWORKID", networkId);
		req.addFormField("cTSID", tsId);
		req.addFormField("cSERVICEID", serviceId);
		req.addFormField("cSTARTTIME", startTime);
		req.addFormField("cENDTIME", endTime);
		
		// Turns on column-21 classification for this call. this.ttlId is left as the last
		// fetchTakeoutList call set it, but this path never reads it.
		filterEnabled = true;
	
		HttpRequest.HttpResponse res = req.execute(context);
		ArrayList<KeyValue> header_values = res.headers;
		String responseBody = res.body;
		
		TakeoutListResponse result = new TakeoutListResponse();
		result.response = res;
		result.status="NG";

		if (result.response.status != 0)
			return result;
		
		try {
			for (int i=0; i<header_values.size(); i++) {
				if (header_values.get(i).getKey().equals("X-MEI-RESULT")) {
					if (header_values.get(i).getValue().equals("OK")) {
						result.status = "OK";
						String[] lines = responseBody.split("\r\n");
						String[] fields = lines[0].split(",");
						result.count = Integer.valueOf(fields[0]);
						result.totalCount = Integer.valueOf(fields[1]);
						// A row here also needs column 21; a shorter row leaves type 0 and is
						// dropped.
						for (int j=0; j < result.count; j++) {
							try {
								CsvRow csvRow = new CsvRow(lines[j+1]);
								fields = csvRow.parseFields();
								RecordedItem item = new RecordedItem();
								item.networkId = fields[0];
								item.title = fields[1];
								item.subtitle = fields[2];
								item.serviceId = fields[4];
								item.startTime = fields[6];
								item.endTime = fields[7];
								item.channelName = fields[8];
								item.genre = fields[9];
								item.duration = fields[10];
								item.recordedAt = fields[11];
								item.size = fields[12];
								item.thumbnail = fields[13];
								item.url = fields[14];
								item.description = fields[15];
								item.status = fields[16];
								item.rating = Integer.valueOf(fields[17]);
								item.category = fields[18];
								item.deviceName = fields[19];
								// The download reads the start (columns 7 and 8, as the ttlId filter
								// joins them) and the copies left under these names.
								item.startDate = fields[7];
								item.startTime = fields[8];
								item.dubbingCount = item.rating;
								try {
									item.sortOrder = Integer.valueOf(fields[20]);
								} catch (Exception e) {
									item.sortOrder = -1;
								}
								try {
									// Column 21 "1" gives type 1 with title and subtitle cleared,
									// and "2" gives type 2. Any other value, including "0", empty
									// or absent, gives type 0.
									if (filterEnabled && fields[21] != null && !fields[21].isEmpty() && !fields[21].equals("0")) {
										if (fields[21].equals("1")) {
											item.type = 1;
											item.title = null;
											item.subtitle = null;
										} else if (fields[21].equals("2")) {
											item.type = 2;
										} else {
											item.type = 0;
										}
									} else {
										item.type = 0;
									}
								} catch (Exception e) {
									item.type = 0;
								}
								// This is the opposite of fetchTakeoutList: only type 1 or 2 rows
								// are kept, so a reply with only ordinary rows yields "OK" with
								// zero items.
								if (item.type != 0) {									
									result.items.add(item);
								}
							} catch (Exception e) {
							}
						}
						result.count = result.items.size();
					} else {
						result.status = "NG";
						String tmp[]=responseBody.split("\r\n")[0].split(",");
						String message = tmp[1];
						if (message.startsWith("\""))
							message = message.substring(1);
						if (message.endsWith("\""))
							message = message.substring(0, message.length()-1);
						result.errorCode = tmp[0];
						result.errorMsg = message;
					}
				}
			}
		} catch (Exception e) {
			result.status = "NG";
		}
		return result;
	}		
}
