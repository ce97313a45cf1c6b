/*
 * Turns a JSON reply into a ParseResult whose records are SettingsData objects, one per element of
 * the record array. parse reads status first: OK runs the record loop, NG copies error_code and
 * error_msg, and any other status comes back with no records. Optional keys fall back to defaults
 * such as -1, false, null or empty text. A missing required key or a bad number throws; the catch
 * at the end then turns status into NG. Because records are appended one by one, a failure keeps
 * every record built before it.
 */
package com.zennolor.ap.hebd.ford.api.response;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record list response parser. Converts server JSON into a ParseResult holding a list of SettingsData.
 */
public class RecordListParser
{
	public static String EMPTY_STRING = "";
	public static String CODE_0 = "0";
	public static String CODE_1 = "1";
	public static String CODE_2 = "2";
	public static String CODE_3 = "3";
	public static String CODE_4 = "4";
	public static String CODE_5 = "5";
	public static String CODE_6 = "6";
	public static String CODE_7 = "7";
	public static String CODE_8 = "8";
	public static String CODE_9 = "9";
	public static String CODE_A = "A";
	public static String CODE_B = "B";
	public static String DEFAULT_EMPTY = "";
		
	
	/**
	 * Fields start at failure defaults, so a reply that fails before status is read still reports
	 * NG with empty errors and no records.
	 */
	public class ParseResult {
		public String status   = "NG";
		public String errorCode = "";
		public String errorMessage = "";
		public ArrayList<SettingsData> records = new ArrayList<SettingsData>();
		public String recommendType = "";
	}

	public RecordListParser()
	{

	}

	public ParseResult parse(JSONObject jsonObject)
	{
		ParseResult result = new ParseResult();
		SettingsData rec = null;
		JSONArray jsonArray = null;
		JSONObject record = null;
		try 
		{
			// A missing status key throws here and lands in the catch, which gives status NG.
			result.status = jsonObject.getString("status");
			if (result.status.equals("OK")) 
			{
				if(jsonObject.has("recommendtype"))
				{
					// recommendtype goes through getInt, e.g. 2 is stored as "2"; a value getInt
					// cannot convert aborts the whole parse.
					result.recommendType = String.valueOf(jsonObject.getInt("recommendtype"));
				}
				// Under OK a missing record array aborts the parse with no records.
				jsonArray = jsonObject.getJSONArray("record");
				for (int i = 0; i < jsonArray.length(); i++) 
				{
					record = jsonArray.getJSONObject(i);
					rec = new SettingsData();
					if (record.has("contentid"))
					{
						rec.settings.token = record.getString("contentid");
					}
					// requestid and deviceid16 default to empty strings rather than null when
					// absent.
					String deviceId = "";
					if (record.has("requestid")) 
					{
						deviceId = record.getString("requestid");
					}
					rec.settings.deviceId = deviceId;
					String deviceId16 = "";
					if (record.has("deviceid16")) 
					{
						deviceId16 = record.getString("deviceid16");
					}
					rec.settings.id = deviceId16;
					if (record.has("devicename")) 
					{
						rec.settings.device = record.getString("devicename");
					}
					else
					{
						rec.settings.device = null;
					}
					// devicename is read again unconditionally; a missing key fails the parse
					rec.settings.device = record.getString("devicename");
					// diskid and disktype are required; if either is absent, the loop and the
					// parse both end.
					rec.settings.url = record.getString("diskid");
					rec.settings.title = record.getString("disktype");
					try
					{
						// pairlimitflg defaults to true when it is missing; otherwise only the
						// text 1 gives true, e.g. 0 gives false.
						rec.settings.active = record.getString("pairlimitflg").equals("1");
					}
					catch(Exception e)
					{
						rec.settings.active = true;
					}
					
					if (record.has("eventid")) 
					{
						rec.settings.user = record.getString("eventid");
					}
					else
					{
						rec.settings.user = null;
					}
					try
					{
						// networkid, tsid and serviceid are read as hexadecimal after trimming,
						// e.g. "7FE0" gives 32736 and " 0400 " gives 1024; missing or non-hex
						// values give -1.
						rec.settings.width = Integer.parseInt(record.getString("networkid").trim(), 16);
					}
					catch(Exception e)
					{
						rec.settings.width = -1;
					}
					try
					{
						rec.settings.height = Integer.parseInt(record.getString("tsid").trim(), 16);
					}
					catch(Exception e)
					{
						rec.settings.height = -1;
					}
					try
					{
						rec.settings.bitrate = Integer.parseInt(record.getString("serviceid").trim(), 16);
					}
					catch(Exception e)
					{
						rec.settings.bitrate = -1;
					}
					rec.settings.codec = record.getString("title");
					rec.settings.format = record.getString("servicename");

					// starttime and endtime go through formatIcalTimestamp and then
					// parseTimestampMillis, in that order; both keys are required.
					rec.settings.startMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(record.getString("starttime")));
					rec.settings.endMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(record.getString("endtime")));
					rec.settings.position = record.getInt("duration");
					// resumepoint must be decimal integer text; anything else throws
					// NumberFormatException and fails the parse.
					rec.settings.priority = Integer.parseInt(record.getString("resumepoint"));

					try
					{
						// recview and playflag default to false when missing, unlike pairlimitflg
						// above.
						rec.settings.paused = record.getString("recview").equals("1");
					}
					catch(Exception e)
					{
						rec.settings.paused = false;
					}
					try
					{
						rec.settings.muted = record.getString("playflag").equals("1");
					}
					catch(Exception e)
					{
						rec.settings.muted = false;
					}
					// encryption is required; only the exact text on sets autoplay, so ON or off
					// both give false.
					if (record.getString("encryption").equals("on")) 
					{
						rec.settings.autoplay = true;
					} 
					else
					{
						rec.settings.autoplay = false;						
					}

					try
					{
						// rank and recommendrevel fall back to -1 when absent or when getInt
						// cannot convert them.
						rec.port = record.getInt("rank");
					}
					catch(Exception e)
					{
						rec.port = -1;
					}
					rec.address = record.getString("description");
					
					try
					{
						rec.retryCount = record.getInt("recommendrevel");
					}
					catch(Exception e)
					{
						rec.retryCount = -1;
					}
					// playcnt and reservecnt are set only when present; otherwise they keep
					// whatever SettingsData starts with.
					if (record.has("playcnt")) 
					{
						rec.timeout = record.getInt("playcnt");
					}
					
					if (record.has("reservecnt")) 
					{
						rec.interval = record.getInt("reservecnt");
					}
					// genre is required and goes to the record's own token, which is separate from
					// settings.token set from contentid.
					rec.token = record.getString("genre");


					// inputObject is read as a string and parsed by ContentInfo.fromJson; records
					// without it leave contentInfo unset.
					if (record.has("inputObject"))
					{
						String content = record.getString("inputObject");
						ContentInfo contentInfo = new ContentInfo();
						contentInfo.fromJson(content);
						rec.settings.contentInfo = contentInfo;
					}
					result.records.add(rec);
				}
			} 
			else if (result.status.equals("NG")) 
			{
				// Under NG both error keys are required; if error_msg is missing, errorCode stays
				// set, errorMessage stays empty and status remains NG.
				result.errorCode = jsonObject.getString("error_code");
				result.errorMessage = jsonObject.getString("error_msg");
			}
		} 
		catch (Exception e) 
		{
			// Only status is reset here; records added before the failure and any recommendType
			// stay in the result.
			result.status = "NG";
		}
		return result;
	}
}
