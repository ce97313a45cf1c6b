/*
 * Turns the JSON root of a matome listing reply into a MatomeParseResult. listMode 0 reads the
 * summary array into ProgramInfo objects, and listMode 1 reads the record array into Session
 * objects. The result starts as NG with null lists, and a list is created only when the status is
 * OK and the key for the requested mode is present. Timestamps pass through
 * AppUtils.formatIcalTimestamp and then parseTimestampMillis, and several id fields are read as
 * hexadecimal text. A failure anywhere marks the result NG, and entries added before the failure
 * stay in the list.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.util.Log;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model.ProgramInfo;
import com.zennolor.ap.hebd.ford.model.Session;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatomeParser
{
	// KEYS
	final String errorCodeKey = "error_code";
	final String errorMsgKey = "error_msg";
	final String matomeSizeKey = "matomesize";
	final String recSizeKey = "recsize";

	final String summaryKey = "summary";
	final String titleKey = "title";
	final String idKey = "id";
	final String countKey = "count";
	final String serviceTypeKey = "servicetype";
	final String serviceNumberKey = "servicenumber";
	final String startTimeKey = "starttime";
	final String durationKey = "duration";
	final String recViewKey = "recview";
	final String deviceIdKey = "deviceid16";
	final String diskIdKey = "diskid";
	final String diskTypeKey = "disktype";
	final String sumStartTimeKey = "sum_starttime";
	final String sumDurationKey = "sum_duration";
	final String sumNetworkIdKey = "sum_networkid";
	final String sumTsidKey = "sum_tsid";
	final String sumServiceIdKey = "sum_serviceid";
	final String sumActorsKey = "sum_actors";
	final String sumGenreKey = "sum_genre";
	final String sumContentIdKey = "sum_contentid";
	final String sumEncryptionKey = "sum_encryption";
	final String sumPhysicalChKey = "sum_physicalch";
	final String sumTitleKey = "sum_title";

	final String recordKey = "record";
	final String pairLimitFlgKey = "pairlimitflg";
	final String contentIdKey = "contentid";
	final String eventIdKey = "eventid";
	final String requestIdKey = "requestid";
	final String networkIdKey = "networkid";
	final String tsidKey = "tsid";
	final String serviceIdKey = "serviceid";
	final String serviceNameKey = "servicename";
	final String endTimeKey = "endtime";
	final String playFlagKey = "playflag";
	final String encryptionKey = "encryption";
	final String inputObjectKey = "inputObject";

	// listMode 0 parses the summary list, 1 parses the records
	public MatomeParseResult parse(JSONObject root, int listMode)
	{
		MatomeParseResult result = new MatomeParseResult();
		try
		{
			// With no status key, the default result comes back: NG, empty error strings and null
			// lists.
			if(!root.has("status"))
				return  result;
			result.status = root.getString("status");
			// An NG reply must carry both error fields. If error_msg is missing, errorCode may
			// already be set when the outer catch logs the error, and status stays NG.
			if(result.status.equals("NG"))
			{
				result.errorCode = root.getString("error_code");
				result.errorMsg = root.getString("error_msg");
				return result;
			}
			else if(!result.status.equals("OK"))
				return result;

			// An OK reply without the array for the requested mode is returned with status OK and
			// null lists. MatomeListingRequest then fails on size() and reports NG.
			if( !((listMode == 1 && root.has(recordKey)) ||
					(listMode == 0 && root.has(summaryKey))) )
				return result;

			if(listMode == 0)
			{
				try
				{
					result.mode = 0;
					// matomesize is stored separately from the number of entries actually in the
					// array.
					result.matomeSize = root.getInt(matomeSizeKey);
					result.summaries = new ArrayList<ProgramInfo>();
					JSONArray summary = root.getJSONArray(summaryKey);
					for(int i=0;i<summary.length();i++)
					{
						JSONObject summa = summary.getJSONObject(i);
						ProgramInfo tpi = new ProgramInfo();

						tpi.title = summa.getString(titleKey);
						tpi.id = summa.getString(idKey);
						tpi.contentCount = summa.getInt(countKey);
						tpi.serviceName = summa.getString(serviceNameKey);
						tpi.serviceType = summa.getString(serviceTypeKey);
						tpi.serviceNumber = summa.getString(serviceNumberKey);
						// starttime text is first reformatted by formatIcalTimestamp and then
						// converted to epoch milliseconds.
						tpi.startTimeMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(summa.getString(startTimeKey)));
						tpi.duration = summa.getInt(durationKey);
						tpi.viewed = summa.getInt(recViewKey) == 1;
						tpi.deviceId16 = summa.getString(deviceIdKey);

						tpi.diskId = summa.getString(diskIdKey);
						// disktype is read as an int and stored as its decimal string, so a value
						// that is not numeric fails the whole parse.
						tpi.diskType = String.valueOf(summa.getInt(diskTypeKey));
						tpi.sumStartTimeMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(summa.getString(sumStartTimeKey)));
						tpi.sumDuration = summa.getInt(sumDurationKey);
						// Hex text is trimmed before parsing. For example, " 7FE1 " becomes 32737,
						// while text that is not valid hex ends the loop with status NG.
						tpi.sumNetworkId = Integer.parseInt(summa.getString(sumNetworkIdKey).trim(), 16);
						tpi.sumTsId = Integer.parseInt(summa.getString(sumTsidKey).trim(), 16);
						tpi.sumServiceId = Integer.parseInt(summa.getString(sumServiceIdKey).trim(), 16);
						// sum_actors and sum_contentid are optional and become null when absent.
						// Every other key is required in each summary entry.
						if(summa.has(sumActorsKey))
							tpi.sumActors = summa.getString(sumActorsKey);
						else
							tpi.sumActors = null;

						tpi.sumGenre = summa.getString(sumGenreKey);
						if(summa.has(sumContentIdKey))
							tpi.sumContentId = summa.getString(sumContentIdKey);
						else
							tpi.sumContentId = null;

						// Only the exact, case-sensitive string "on" marks the entry as encrypted.
						tpi.sumEncrypted = summa.getString(sumEncryptionKey).equals("on");
						tpi.sumPhysicalCh = summa.getString(sumPhysicalChKey);
						tpi.sumTitle = summa.getString(sumTitleKey);

						result.summaries.add(tpi);
					}
				} catch (Exception ex)
				{
					// Any failing entry stops the loop at once. Entries already added stay in
					// summaries, status becomes NG, and the method returns.
					Log.e(this.getClass().getSimpleName(), ex.getMessage());
					result.status = "NG";
					return result;
				}
			}
			else
			{
				try
				{
					result.mode = 1;
					result.recSize = root.getInt(recSizeKey);
					result.records = new ArrayList<Session>();
					JSONArray records = root.getJSONArray(recordKey);
					for(int i=0;i<records.length();i++)
					{
						JSONObject record = records.getJSONObject(i);
						Session    title  = new Session();
						// Each Session member is filled from the JSON key on its own line, not
						// from a key matching the member's name. For example, id comes from
						// deviceid16 and url from diskid.
						title.id = record.getString(deviceIdKey);
						try
						{
							// When pairlimitflg is missing or unreadable, active defaults to true.
							// When it is present, only "1" gives true.
							title.active = record.getString(pairLimitFlgKey).equals("1");
						} catch(Exception ex)
						{
							title.active = true;
						}
						title.url = record.getString(diskIdKey);
						title.title = String.valueOf(record.getInt(diskTypeKey));
						if(record.has(contentIdKey))
							title.token = record.getString(contentIdKey);
						else
							title.token = null;
						if(record.has(eventIdKey))
							title.user = record.getString(eventIdKey);
						else
							title.user = null;
						try
						{
							title.deviceId = record.getString(requestIdKey);
						}catch(Exception ex)
						{
							title.deviceId = null;
						}
						try
						{
							// The three hex id fields fall back to -1 when they are missing or not
							// valid hex. For example, "zz" gives -1, while "10" gives 16.
							title.width = Integer.parseInt(record.getString(networkIdKey).trim(), 16);
						}catch(Exception ex)
						{
							title.width = -1;
						}
						try
						{
							title.height = Integer.parseInt(record.getString(tsidKey).trim(), 16);
						}catch(Exception ex)
						{
							title.height = -1;
						}
						try
						{
							title.bitrate = Integer.parseInt(record.getString(serviceIdKey).trim(), 16);
						}catch(Exception ex)
						{
							title.bitrate = -1;
						}
						// title, servicename, starttime, endtime, duration and encryption are
						// required. A missing one ends the record loop with status NG.
						title.codec = record.getString(titleKey);
						title.format = record.getString(serviceNameKey);
						title.startMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(record.getString(startTimeKey)));
						title.endMs = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(record.getString(endTimeKey)));
						title.position = record.getInt(durationKey);
						try
						{
							// recview and playflag default to false when they are missing or
							// unreadable.
							title.paused = record.getString(recViewKey).equals("1");
						}catch(Exception ex)
						{
							title.paused = false;
						}
						try
						{
							title.muted = record.getString(playFlagKey).equals("1");
						}catch(Exception ex)
						{
							title.muted = false;
						}
						if(record.getString(encryptionKey).equals("on"))
							title.autoplay = true;
						else
							title.autoplay = false;
						// inputObject is read as a string and handed to ContentInfo.fromJson.
						// contentInfo is left unset when the key is absent.
						if(record.has(inputObjectKey))
						{
							String ico= record.getString(inputObjectKey);
							ContentInfo ci = new ContentInfo();
							ci.fromJson(ico);
							title.contentInfo = ci;
						}
						result.records.add(title);
					}
				} catch(Exception ex)
				{
					// There is no early return here, but the effect matches summary mode: status
					// NG, with the records parsed so far kept.
					Log.e(this.getClass().getSimpleName(), ex.getMessage());
					result.status = "NG";
				}
			}
		} catch(Exception ex)
		{
			Log.e(this.getClass().getSimpleName(), ex.getMessage());
			result.status = "NG";
		}
		return result;
	}

	/**
	 * Starts as NG with empty error strings and null lists. mode records which branch built a
	 * list.
	 */
	public class MatomeParseResult
	{
		public String status = "NG";			// "OK"|"NG" - whether request was successful or not
		public String errorCode = "";			// the error code          - only available if status==NG
		public String errorMsg = "";				// the error message       - only available if status==NG
		public int mode = 0;
		public int matomeSize;
		public int recSize;

		public ArrayList<ProgramInfo>      summaries = null;
		public ArrayList<Session>          records = null;
	}
}
