/*
 * Sets up a request to the logcap endpoint and turns its JSON reply into a LogCaptureResponse. The
 * constructor does all of the setup through the AsyncRequestTask setters: the URL, the timeout,
 * the headers and the form fields, including the deviceid16 argument. Later the base class passes
 * the reply body to buildResult, which hands it to parseJson. In the response, code 1 means the
 * JSON was read and code 2 means it was not, while status carries the server's own result.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class LogCaptureRequest extends AsyncRequestTask
{
  private static final String TAG = "aa";

  // KEYS AND PATHS
  private final String path = "dd/api/2017-05-11/logcap.do";
  private final String statusKey = "status";
  private final String errorCodeKey = "error_code";
  private final String errorMsgKey = "error_msg";
  private final String deviceIdKey = "deviceid16";
  private final String devlogFuncKey = "devlog_func";
  private final String devlogKey = "devlog";
  private final String agreementKey = "agreement";

  // INSTANCE VARS
  private final String url;

  public LogCaptureRequest(Context context, String deviceId16, Callback callback, Object cookie)
  {
    super(context, callback, cookie);

    // The value from getEncDeviceId goes through decryptBase64Aes and is used only for the
    // Authorization header. The deviceid16 form field takes the constructor argument instead.
    String deviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
    // The URL is the getBuildId() value with path appended directly, with no separator added
    // between them.
    url = ForDigaApplication.getInstance().getBuildId() + path;

    super.setUrl(url);
    super.setTimeout(30000);
    super.addHeader("Content-type", "application/x-www-form-urlencoded");
    // The Basic credential is the Base64 of the device id bytes, encoded with NO_WRAP so that no
    // line break ends up inside the header value.
    super.addHeader("Authorization", "Basic " + Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP));
    super.addFormField("devicetype", AppUtils.getAppSecret());
    super.addFormField("devicepass", AppUtils.getSigningKey());
    super.addFormField(deviceIdKey, deviceId16);
  }

  @Override
  protected TaskResult buildResult(ArrayList<KeyValue> headers, String payload)
  {
    return parseJson(payload);
  }

  private LogCaptureResponse parseJson(String text)
  {
    LogCaptureResponse logCaptureResponse = new LogCaptureResponse();

    try
    {
      JSONObject json = new JSONObject(text);

      // getString throws when status is absent, and the catch then yields code 2.
      logCaptureResponse.status = json.getString(statusKey);

      // If status is not "OK", then inner function has failed
      if (logCaptureResponse.status.equals("OK"))
      {
        // Response DevLog enablement
        if (json.has(deviceIdKey))
          logCaptureResponse.deviceId16 = json.getString(deviceIdKey);
        else
          logCaptureResponse.deviceId16 = null;


        // A devlog_func of {devlog:1, agreement:1} gives devlogEnabled and agreed both true. With
        // devlog:0, both stay false and agreement is never read.
        if (json.has(devlogFuncKey))
        {
          JSONObject logFuncSubTree = json.getJSONObject(devlogFuncKey);

          if (logFuncSubTree.has(devlogKey))
          {
            boolean enabled = logFuncSubTree.getInt(devlogKey) == 1;
            boolean agreed = false;

            logCaptureResponse.devlogEnabled = enabled;

            // agreement is read only when devlog is 1. If it is missing in that case, getInt
            // throws and the whole response becomes code 2.
            if (enabled)
              agreed = logFuncSubTree.getInt(agreementKey) == 1;

            logCaptureResponse.agreed = agreed;
          }
          else
            logCaptureResponse.devlogEnabled = false;
        }
        else
          logCaptureResponse.devlogEnabled = false;
      }
      else
      {
        // A status other than OK must come with both error fields, or parsing ends with code 2.
        logCaptureResponse.errorCode = json.getString(errorCodeKey);
        logCaptureResponse.errorMsg = json.getString(errorMsgKey);
      }

      // Code 1 only means the reply was parsed, so callers still need to check status.
      logCaptureResponse.code = 1;
    }
    catch(Exception e)
    {
      // encountered exception
      logCaptureResponse.code = 2;
    }

    return logCaptureResponse;
  }

  /**
   * Non-static inner class, so each instance is tied to the request that built it. devlogEnabled
   * and agreed stay false unless the OK branch sets them.
   */
  public class LogCaptureResponse extends TaskResult
  {
    public String status;      // "OK"|"NG" - whether request was successful or not
    public String deviceId16;
    public String errorCode;   // the error code          - only available if status==NG
    public String errorMsg;    // the error message       - only available if status==NG
    public boolean devlogEnabled; // also agreed means this is true
    public boolean agreed;
  }
}
