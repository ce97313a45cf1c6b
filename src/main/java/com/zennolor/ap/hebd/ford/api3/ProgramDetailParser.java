/*
 * Turns a program-detail JSON reply into one ProgramDetailParseResult, holding a ChannelInfo for
 * the program and a UnitInfo for each entry of unitinfo. parse reads status first: OK fills the
 * program, its cast list and the units; NG copies error_code and error_msg; any other status
 * returns with nothing else filled. Keys guarded by has() are optional, while the unguarded ones
 * are required, and a missing or malformed one throws, which the outer catch reports as status NG.
 * The class has no fields, so one instance can parse any number of replies; ProgramDetailRequest
 * creates one per response.
 */
package com.zennolor.ap.hebd.ford.api3;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramDetailParser
{
  /**
   * Starts as NG with empty error strings and null program and units, so a reply that never
   * reaches the OK branch still carries these defaults.
   */
  public class ProgramDetailParseResult
  {
    public String errorCode;
    public String errorMessage;
    public ChannelInfo program = null;
    public String status;
    public ArrayList<UnitInfo> units = null;
    
    public ProgramDetailParseResult()
    {
      this.status = "NG";
      this.errorCode = "";
      this.errorMessage = "";
    }
  }
  
  /**
   * Never throws: every exception inside is caught, so callers test status rather than catching.
   */
  public ProgramDetailParseResult parse(JSONObject json)
  {
    ProgramDetailParseResult result = new ProgramDetailParseResult();
    try
    {
      // A reply without status throws here, and the catch reports it as NG with empty error
      // fields.
      result.status = json.getString("status");
      if (result.status.equals("OK"))
      {
        // program is optional; without it program stays null while units can still be filled.
        if (json.has("program"))
        {
          result.program = new ChannelInfo();
          JSONObject programJson = json.getJSONObject("program");
          if (programJson.has("eventid")) {
            result.program.channelId = programJson.getString("eventid");
          }
          if (programJson.has("titleid")) {
            result.program.channelName = programJson.getString("titleid");
          }
          if (programJson.has("requestid")) {
            result.program.logoUrl = programJson.getString("requestid");
          }
          // title, starttime, endtime and the ids, chtype, dispch, bcsname and watchflg below are
          // read without a has() check. A program missing any of them aborts the whole parse
          // before the units are read and returns NG with program null.
          result.program.description = programJson.getString("title");
          // The server's time text is first reshaped by formatIcalTimestamp and then turned into a
          // long by parseTimestampMillis.
          result.program.startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(programJson.getString("starttime")));
          result.program.endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(programJson.getString("endtime")));
          if (programJson.has("description")) {
            result.program.title = programJson.getString("description");
          }
          if (programJson.has("genre")) {
            result.program.subtitle = programJson.getString("genre");
          }
          // The three ids arrive as hex text; trim drops surrounding whitespace before radix-16
          // parsing, so " 7FE0" becomes 32736. Non-hex text throws NumberFormatException and ends
          // in NG.
          result.program.tsId = Integer.parseInt(programJson.getString("networkid").trim(), 16);
          result.program.networkId = Integer.parseInt(programJson.getString("tsid").trim(), 16);
          result.program.serviceId = Integer.parseInt(programJson.getString("serviceid").trim(), 16);
          result.program.category = programJson.getString("chtype");
          result.program.rating = programJson.getString("dispch");
          result.program.synopsis = programJson.getString("bcsname");
          // watchflg is required and must convert to an int; a missing or non-numeric value aborts
          // the parse.
          result.program.duration = programJson.getInt("watchflg");
          if (programJson.has("scenenum")) {
            result.program.segmentCount = programJson.getInt("scenenum");
          }
          if (programJson.has("bcsimg")) {
            result.program.imageUrl = programJson.getString("bcsimg");
          }
          if (programJson.has("pgmimage")) {
            result.program.contentUrl = programJson.getString("pgmimage");
          }
          // castlist is optional; when present, each entry becomes one Segment in list order, with
          // id, name and imageurl each optional.
          if (programJson.has("castlist"))
          {
            result.program.segments = new ArrayList();
            JSONArray castArray = programJson.getJSONArray("castlist");
            for (int j = 0; j < castArray.length(); j++)
            {
              JSONObject castJson = castArray.getJSONObject(j);
              ChannelInfo.Segment segment = new ChannelInfo.Segment();
              if (castJson.has("id")) {
                segment.index = castJson.getInt("id");
              }
              if (castJson.has("name")) {
                segment.label = castJson.getString("name");
              }
              if (castJson.has("imageurl")) {
                segment.value = castJson.getString("imageurl");
              }
              result.program.segments.add(segment);
            }
          }
        }
        // units is created only here, so an OK reply without unitinfo leaves units null rather
        // than empty.
        if (json.has("unitinfo"))
        {
          result.units = new ArrayList();
          JSONArray unitArray = json.getJSONArray("unitinfo");
          for (int i = 0; i < unitArray.length(); i++)
          {
            // getJSONObject throws if an entry is not a JSON object, which ends the parse as NG.
            JSONObject unitJson = unitArray.getJSONObject(i);
            UnitInfo unit = new UnitInfo();
            if (unitJson.has("reserveflag")) {
              unit.reserveFlag = unitJson.getString("reserveflag");
            }
            if (unitJson.has("recflag")) {
              unit.recFlag = unitJson.getString("recflag");
            }
            if (unitJson.has("watchlaterflg")) {
              // Only the number 1 counts as true; 0, 2 or any other number gives false, and a
              // non-numeric value throws and ends the parse as NG.
              unit.watchLaterFlag = (1 == unitJson.getInt("watchlaterflg"));
            }
            if (unitJson.has("watchlaterid")) {
              unit.watchLaterId = unitJson.getString("watchlaterid");
            }
            if (unitJson.has("deviceid16")) {
              unit.deviceId16 = unitJson.getString("deviceid16");
              // The detail screen finds its recorder's unit by serialNumber: the id it sent as deviceid16.
              unit.serialNumber = unit.deviceId16;
            }
            // Every key inside rsv is optional. A numeric key that is present but not an int
            // aborts the parse, except the four takeout-related keys, which fall back to 0.
            if (unitJson.has("rsv"))
            {
              unit.reserve = new UnitInfo.ReserveInfo();
              JSONObject reserveJson = unitJson.getJSONObject("rsv");
              if (reserveJson.has("requesteid")) {
                unit.reserve.requestId = reserveJson.getString("requesteid");
              }
              if (reserveJson.has("rsvtitle")) {
                unit.reserve.title = reserveJson.getString("rsvtitle");
              }
              if (reserveJson.has("rsvstartdt")) {
                unit.reserve.startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(reserveJson.getString("rsvstartdt")));
              }
              if (reserveJson.has("rsvenddt")) {
                unit.reserve.endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(reserveJson.getString("rsvenddt")));
              }
              if (reserveJson.has("rsvonoffflg")) {
                // rsvonoffflg and timesetrsv use the same rule as watchlaterflg: only 1 is true.
                unit.reserve.onOff = (1 == reserveJson.getInt("rsvonoffflg"));
              }
              if (reserveJson.has("rsvdivision")) {
                unit.reserve.division = reserveJson.getInt("rsvdivision");
              }
              if (reserveJson.has("rsvdiskid")) {
                unit.reserve.diskId = reserveJson.getString("rsvdiskid");
              }
              if (reserveJson.has("recmode")) {
                unit.reserve.recMode = reserveJson.getString("recmode");
              }
              if (reserveJson.has("reccycle")) {
                unit.reserve.recCycle = reserveJson.getString("reccycle");
              }
              if (reserveJson.has("rsvtype")) {
                unit.reserve.rsvType = reserveJson.getString("rsvtype");
              }
              if (reserveJson.has("timesetrsv")) {
                unit.reserve.timeSet = (1 == reserveJson.getInt("timesetrsv"));
              }
              if (reserveJson.has("watchrsv")) {
                unit.reserve.watchRsv = reserveJson.getInt("watchrsv");
              }
              if (reserveJson.has("rsvtakeout"))
              {
                try
                {
                  // A non-numeric rsvtakeout becomes 0 instead of failing the parse, and that 0
                  // then skips the transfer settings below.
                  unit.reserve.takeout = reserveJson.getInt("rsvtakeout");
                }
                catch (Exception e)
                {
                  unit.reserve.takeout = 0;
                }
              }
              // transfer settings are only read for takeout reservations
              if (unit.reserve.takeout != 0)
              {
                // Each transfer setting falls back to 0 on a bad value, independently of the
                // others, so one malformed key does not lose the rest.
                if (reserveJson.has("rsvquality"))
                {
                  try
                  {
                    unit.reserve.quality = reserveJson.getInt("rsvquality");
                  }
                  catch (Exception e)
                  {
                    unit.reserve.quality = 0;
                  }
                }
                if (reserveJson.has("rsvmovemothod"))
                {
                  try
                  {
                    unit.reserve.moveMethod = reserveJson.getInt("rsvmovemothod");
                  }
                  catch (Exception e)
                  {
                    unit.reserve.moveMethod = 0;
                  }
                }
                if (reserveJson.has("rsvtranssetting"))
                {
                  try
                  {
                    unit.reserve.transSetting = reserveJson.getInt("rsvtranssetting");
                  }
                  catch (Exception e)
                  {
                    unit.reserve.transSetting = 0;
                  }
                }
              }
            }
            // rec and chrec follow the rsv pattern but read their numbers with plain getInt, so a
            // non-numeric takeout, quality or duration there aborts the whole parse as NG. Unlike
            // in rsv, their transfer settings are read whatever takeout holds.
            if (unitJson.has("rec"))
            {
              unit.record = new UnitInfo.RecordInfo();
              JSONObject recordJson = unitJson.getJSONObject("rec");
              if (recordJson.has("rectitleid")) {
                unit.record.titleId = recordJson.getString("rectitleid");
              }
              if (recordJson.has("recrequestid")) {
                unit.record.requestId = recordJson.getString("recrequestid");
              }
              if (recordJson.has("rectitle")) {
                unit.record.title = recordJson.getString("rectitle");
              }
              if (recordJson.has("diskid")) {
                unit.record.diskId = recordJson.getString("diskid");
              }
              if (recordJson.has("contentid")) {
                unit.record.contentId = recordJson.getString("contentid");
              }
              if (recordJson.has("duration")) {
                unit.record.duration = recordJson.getInt("duration");
              }
              if (recordJson.has("recstartdt")) {
                unit.record.startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(recordJson.getString("recstartdt")));
              }
              if (recordJson.has("recenddt")) {
                unit.record.endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(recordJson.getString("recenddt")));
              }
              if (recordJson.has("rectakeout")) {
                unit.record.takeout = recordJson.getInt("rectakeout");
              }
              if (recordJson.has("recquality")) {
                unit.record.quality = recordJson.getInt("recquality");
              }
              if (recordJson.has("recmovemethod")) {
                unit.record.moveMethod = recordJson.getInt("recmovemethod");
              }
              if (recordJson.has("rectranssetting")) {
                unit.record.transSetting = recordJson.getInt("rectranssetting");
              }
            }
            if (unitJson.has("chrec"))
            {
              unit.channelRecord = new UnitInfo.ChannelRecordInfo();
              JSONObject channelRecordJson = unitJson.getJSONObject("chrec");
              if (channelRecordJson.has("chtitleid")) {
                unit.channelRecord.titleId = channelRecordJson.getString("chtitleid");
              }
              if (channelRecordJson.has("chtitle")) {
                unit.channelRecord.title = channelRecordJson.getString("chtitle");
              }
              if (channelRecordJson.has("chduration")) {
                unit.channelRecord.duration = channelRecordJson.getInt("chduration");
              }
              if (channelRecordJson.has("chstartdt")) {
                unit.channelRecord.startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(channelRecordJson.getString("chstartdt")));
              }
              if (channelRecordJson.has("chenddt")) {
                unit.channelRecord.endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(channelRecordJson.getString("chenddt")));
              }
              if (channelRecordJson.has("chrectakeout")) {
                unit.channelRecord.takeout = channelRecordJson.getInt("chrectakeout");
              }
              if (channelRecordJson.has("chrecquality")) {
                unit.channelRecord.quality = channelRecordJson.getInt("chrecquality");
              }
              if (channelRecordJson.has("chrecmovemethod")) {
                unit.channelRecord.moveMethod = channelRecordJson.getInt("chrecmovemethod");
              }
              if (channelRecordJson.has("chrectranssetting")) {
                unit.channelRecord.transSetting = channelRecordJson.getInt("chrectranssetting");
              }
            }
            if (unitJson.has("tranId")) {
              unit.tranId = unitJson.getString("tranId");
            }
            // The value is read as a string and decoding is left to ContentInfo.fromJson.
            if (unitJson.has("inputObject"))
            {
              String inputObject = unitJson.getString("inputObject");
              ContentInfo contentInfo = new ContentInfo();
              contentInfo.fromJson(inputObject);
              unit.contentInfo = contentInfo;
            }
            // The detail screens read the recorded title, the channel recording, the reservation
            // and the playback parameters under these names, the recording flag ("TR…", "CR…") as
            // recordId and unitId and the recorder as deviceId.
            unit.program = unit.record;
            // These lines are plain reference assignments, not copies, so each alias is the very
            // object (or null) held by its source, and a change made through one name shows
            // through the other.
            unit.mhProgram = unit.channelRecord;
            unit.reservationInfo = unit.reserve;
            unit.content = unit.contentInfo;
            unit.recordId = unit.recFlag;
            unit.unitId = unit.recFlag;
            unit.deviceId = unit.deviceId16;
            // Units are added one at a time, so if a later unit throws, the catch leaves the units
            // already added in place while status becomes NG.
            result.units.add(unit);
          }
        }
      }
      else if (result.status.equals("NG"))
      {
        // Both keys are required on NG; if either is missing, the catch still returns NG, but with
        // empty error strings.
        result.errorCode = json.getString("error_code");
        result.errorMessage = json.getString("error_msg");
        result.program = null;
        return result;
      }
    }
    catch (Exception e)
    {
      // program is cleared but units and the error fields are not, so an NG result from here may
      // still hold the units parsed before the failure.
      result.status = "NG";
      result.program = null;
    }
    return result;
  }
}
