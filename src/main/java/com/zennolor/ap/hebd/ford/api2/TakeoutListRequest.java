/*
 * Asynchronous counterpart that pages through the recorder's ttl_takeout_list.cgi and parses each
 * CSV row into a RecordedItem, keeping every row that parses. The constructor builds the form with
 * paging and an optional cTTLID. When the task finishes, buildResult reads the X-MEI-RESULT header
 * and the body. Unlike TakeoutListClient, count keeps the server's figure, and errors are reported
 * in errorMessage.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;

import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.RecordedItem;
import com.zennolor.ap.hebd.ford.ui.utility.CsvRow;

import java.util.ArrayList;

public class TakeoutListRequest extends AsyncRequestTask {
	private static final String TAG= "ax";

	/**
	 * Only ever assigned false, in the constructor, so column 21 never changes an item's type here
	 * and every parsed row is added.
	 */
	private boolean filterEnabled = false;
		
	public TakeoutListRequest(Context context, Callback completionCallback,
			String ttlId, int index, int count, String serverUrl, String serverPort, Object callbackArgs) {
		super(context, completionCallback, callbackArgs);
		
		String url="http://"+serverUrl+":"+serverPort+"/cgi-bin/ttl_takeout_list.cgi";

		super.setUrl(url);
		super.setTimeout(30000);
				
		super.setUserAgent("MEI-LAN-REMOTE-CALL");

		super.addFormField("SID", "100");
		
		super.addFormField("cSTARTINDEX", String.valueOf(index));
		super.addFormField("cCOUNT", String.valueOf(count));

		// Without a ttlId, cTTLID is omitted and no row filtering happens on either side of this
		// class.
		if (ttlId != null) {
			super.addFormField("cTTLID", ttlId);
		}

		filterEnabled = false;
	}

	
	/**
	 * items has no access modifier, so only code in this package can read the parsed rows.
	 */
	public class TakeoutListResult extends TaskResult {
		public String status;
		public String errorCode;
		public String errorMessage;
		public int count = 0;
		public int totalCount = 0;
		ArrayList<RecordedItem> items = new ArrayList<RecordedItem>();
	}

	@Override
	protected TaskResult buildResult(ArrayList<KeyValue> header_values,String responseBody) {
		TakeoutListResult result = new TakeoutListResult();
		// Starts as "NG", so a missing X-MEI-RESULT header or a thrown exception both report
		// failure.
		result.status = "NG";
		try {
			for (int i=0; i<header_values.size(); i++) {
				if (header_values.get(i).getKey().equals("X-MEI-RESULT")) {
					if (header_values.get(i).getValue().equals("OK")) {
						result.status = "OK";
						String[] lines = responseBody.split("\r\n");
						String[] fields = lines[0].split(",");
						// count keeps this header value even when rows are skipped below, so it
						// can exceed items.size().
						result.count = Integer.valueOf(fields[0]);
						result.totalCount = Integer.valueOf(fields[1]);
						// Each row needs at least 25 columns (up to index 24) and a numeric column
						// 17; otherwise the inner catch drops just that row.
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
								// The downloaded-contents list reads the row under these names: its media type, content
								// id (its first characters, then the takeout id), start, length, take-out quality number,
								// disk and take-out file's status.
								item.mediaType = fields[3];
								item.contentIdPrefix = fields[5];
								item.contentIdSuffix = fields[6];
								item.startDate = fields[7];
								item.startTime = fields[8];
								item.durationHms = fields[10];
								item.channelNumber = fields[22];
								item.diskId = fields[23];
								item.statusCode = fields[24];
								try {
									item.sortOrder = Integer.valueOf(fields[20]);
								} catch (Exception e) {
									item.sortOrder = -1;
								}
								try {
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
								result.items.add(item);
							} catch (Exception e) {
							}
						}
					} else {
						// The error body's first line is "code,message". Quotes around the message
						// are stripped, and a comma inside the message is kept.
						String tmp[]=responseBody.split("\r\n")[0].split(",", 2);
						// For example, E03,"disk, full" gives errorCode "E03" and errorMessage
						// "disk, full". A line with no comma throws here, leaving both fields null
						// and status "NG".
						String message = tmp[1];
						if (message.startsWith("\""))
							message = message.substring(1);
						if (message.endsWith("\""))
							message = message.substring(0, message.length()-1);
						result.errorCode = tmp[0];
						result.errorMessage = message;
					}
				}
			}
		} catch (Exception e) {
			result.status = "NG";
		}
		return result;
	}
}
