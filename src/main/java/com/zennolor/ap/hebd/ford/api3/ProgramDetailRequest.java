/*
 * Sends one form-encoded POST for the detail of a single program and turns the reply into a
 * ProgramDetailResult. The constructor builds the request from stored credentials, the ktn session
 * fields, the channel ids as hex, the time window and up to three optional ids; AsyncRequestTask
 * sends it. buildResult only parses the body as JSON and delegates all field reading to
 * ProgramDetailParser. This class adds the outcome code and the fallback values used when the body
 * is not JSON.
 */
package com.zennolor.ap.hebd.ford.api3;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProgramDetailRequest extends AsyncRequestTask
{
  private static final String TAG = "f";
  private final String path = "dd/api/2017-05-11/getpgmdetail.do";
  private final String url;
  
  public class ProgramDetailResult
    extends AsyncRequestTask.TaskResult
  {
    public String errorCode;
    public String errorMessage;
    /**
     * The default is an empty list, but buildResult overwrites it with the parser's list, which is
     * null for an OK reply without unitinfo.
     */
    public ChannelInfo program = null;
    public ArrayList<UnitInfo> units = new ArrayList();
    public String status;
    
    public ProgramDetailResult()
    {
      super();
    }
  }
  
  public ProgramDetailRequest(Context context, int networkId, int transportStreamId, int serviceId, long startTime, long endTime, String requestId, String eventId, String deviceId16, Callback callback, Object tag)
  {
    super(context, callback, tag);
    String basicCredentials = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
    this.url = (ForDigaApplication.getInstance().getBuildId() + "dd/api/2017-05-11/getpgmdetail.do");
    String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();
    // The ktnua value joins a fixed prefix with the cached ClientInfo key. ktnuid, ktnvcode,
    // ktnkey and ktnterm come from AppPreferences and the application instance.
    String userAgent = "Katana/" + new ClientInfo(context).getCachedKey();
    String ktnUserId = AppPreferences.getKtnUserId();
    String ktnVcode = AppPreferences.getKtnSeedVcode();
    String ktnKey = ForDigaApplication.getInstance().getCachedToken();
    String ktnTerm = AppPreferences.getKtnSeedExpire();
    super.setUrl(this.url);
    super.setTimeout(30000);
    super.addHeader("Content-type", "application/x-www-form-urlencoded");
    super.addHeader("Authorization", "Basic " + Base64.encodeToString(basicCredentials.getBytes(), 2));
    super.addFormField("devicetype", AppUtils.getAppSecret());
    super.addFormField("devicepass", AppUtils.getSigningKey());
    super.addFormField("onetimekey", oneTimeKey);
    super.addFormField("ktnua", userAgent);
    super.addFormField("ktnuid", ktnUserId);
    super.addFormField("ktnvcode", ktnVcode);
    super.addFormField("ktnkey", ktnKey);
    super.addFormField("ktnterm", ktnTerm);
    String networkIdHex;
    // %04X prints a negative int in 32-bit two's-complement form, e.g. -1 as FFFFFFFF, so negative
    // ids are sent as 0000 instead, while 10 becomes 000A.
    if (networkId >= 0) {
      networkIdHex = String.format("%04X", Integer.valueOf(networkId));
    } else {
      networkIdHex = "0000";
    }
    super.addFormField("networkid", networkIdHex);
    String transportStreamIdHex;
    if (transportStreamId >= 0) {
      transportStreamIdHex = String.format("%04X", Integer.valueOf(transportStreamId));
    } else {
      transportStreamIdHex = "0000";
    }
    super.addFormField("tsid", transportStreamIdHex);
    String serviceIdHex;
    if (serviceId >= 0) {
      serviceIdHex = String.format("%04X", Integer.valueOf(serviceId));
    } else {
      serviceIdHex = "0000";
    }
    super.addFormField("serviceid", serviceIdHex);
    super.addFormField("startdt", AppUtils.formatDateTimeCompact(AppUtils.formatIsoTimestamp(startTime)));
    super.addFormField("enddt", AppUtils.formatDateTimeCompact(AppUtils.formatIsoTimestamp(endTime)));
    // Each of the three optional ids is left out of the form when null rather than sent empty.
    if (deviceId16 != null) {
      super.addFormField("deviceid16", deviceId16);
    }
    if (requestId != null) {
      super.addFormField("requestid", requestId);
    }
    if (eventId != null) {
      super.addFormField("eventid", eventId);
    }
  }
  
  @Override
  protected AsyncRequestTask.TaskResult buildResult(ArrayList<KeyValue> params, String response)
  {
    ProgramDetailResult result = new ProgramDetailResult();
    try
    {
      JSONObject json = new JSONObject(response);
      ProgramDetailParser parser = new ProgramDetailParser();
      ProgramDetailParser.ProgramDetailParseResult parseResult = parser.parse(json);
      // code 1 means only that the body was valid JSON; status may still be NG. The parser never
      // throws, so only building the JSONObject can reach the catch.
      result.code = 1;
      result.status = parseResult.status;
      result.errorCode = parseResult.errorCode;
      result.errorMessage = parseResult.errorMessage;
      result.program = parseResult.program;
      result.units = parseResult.units;
      return result;
    }
    catch (Exception e)
    {
      // code 2 marks a body that could not be read as JSON. The fields get NG, empty strings and a
      // fresh empty list, so units is non-null on this path.
      result.code = 2;
      result.status = "NG";
      result.errorCode = "";
      result.errorMessage = "";
      result.program = null;
      result.units = new ArrayList();
    }
    return result;
  }
}
