/*
 * Posts a reservation to the dubbingreserve.do endpoint and reads back its status and transaction
 * id. The constructor builds the whole request: an Authorization header from the stored device id,
 * the fixed device fields, the channel ids as hex, the time window and the takeout options. The
 * AsyncRequestTask base sends it. When the reply arrives, buildResult passes the body to
 * parseJson, which fills the instance fields, and then copies those fields into a fresh
 * DubbingReserveResult.
 */
package com.zennolor.ap.hebd.ford.api3;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class DubbingReserveRequest extends AsyncRequestTask
{
  private static final String TAG = "i";
  private final String path = "dd/api/2017-05-11/dubbingreserve.do";
  /**
   * These four fields are filled by parseJson and read only by buildResult; they stay null until a
   * response is parsed.
   */
  private String status;
  private String tranId;
  private String errorCode;
  private String errorMessage;
  private final String url;
  
  /**
   * This holder is handed back to the caller: tranId is set from any non-NG reply, the two error
   * fields only from an NG reply, and all four stay null when the reply has no status key.
   */
  public class DubbingReserveResult
    extends AsyncRequestTask.TaskResult
  {
    public String errorCode;
    public String errorMessage;
    public String status;
    public String tranId;
    
    public DubbingReserveResult()
    {
      super();
    }
  }
  
  public DubbingReserveRequest(Context context, String title, int networkId, int transportStreamId, int serviceId, long startTime, long endTime, String deviceId16, int drive, int takeout, int method, int quality, int easyTrans, Callback callback, Object tag)
  {
    super(context, callback, tag);
    this.status = null;
    this.tranId = null;
    this.errorCode = null;
    this.errorMessage = null;
    String basicCredentials = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
    this.url = (ForDigaApplication.getInstance().getBuildId() + "dd/api/2017-05-11/dubbingreserve.do");
    String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();
    super.setUrl(this.url);
    super.setTimeout(30000);
    super.addHeader("Content-type", "application/x-www-form-urlencoded");
    // Flag 2 is Base64.NO_WRAP, so the encoded credentials carry no line break that would split
    // the header line.
    super.addHeader("Authorization", "Basic " + Base64.encodeToString(basicCredentials.getBytes(), 2));
    super.addFormField("devicetype", AppUtils.getAppSecret());
    super.addFormField("devicepass", AppUtils.getSigningKey());
    super.addFormField("onetimekey", oneTimeKey);
    super.addFormField("title", title);
    // Each id goes out as at least four upper-case hex digits, so 10 becomes 000A and 32736
    // becomes 7FE0.
    super.addFormField("networkid", String.format("%04X", Integer.valueOf(networkId)));
    super.addFormField("tsid", String.format("%04X", Integer.valueOf(transportStreamId)));
    super.addFormField("serviceid", String.format("%04X", Integer.valueOf(serviceId)));
    super.addFormField("startdt", AppUtils.formatDateTimeCompact(AppUtils.formatIsoTimestamp(startTime)));
    super.addFormField("enddt", AppUtils.formatDateTimeCompact(AppUtils.formatIsoTimestamp(endTime)));
    super.addFormField("deviceid16", deviceId16);
    super.addFormField("drive", String.valueOf(drive));
    super.addFormField("takeout", String.valueOf(takeout));
    // method and quality are sent only when takeout is exactly 1, while easytrans below is sent
    // for every takeout value.
    if(takeout == 1) {
    super.addFormField("method", String.valueOf(method));
    super.addFormField("quality", String.valueOf(quality));
    }

    super.addFormField("easytrans", String.valueOf(easyTrans));
  }
  
  /**
   * Returns false only when the body is not JSON or a key the chosen branch reads is missing, e.g.
   * an NG reply without error_msg or an OK reply without tranId. A reply with no status key still
   * returns true and leaves every field null, and fields set before a failure keep their values.
   */
  private boolean parseJson(String response)
  {
    try
    {
      JSONObject json = new JSONObject(response);
      if (json.has("status"))
      {
        this.status = json.getString("status");
        if (this.status.equals("NG"))
        {
          this.errorCode = json.getString("error_code");
          this.errorMessage = json.getString("error_msg");
        }else{
          this.tranId = json.getString("tranId");
      }
      }
    }catch (Exception e) {
      return false;
    }
    return true;
  }

  @Override
  protected AsyncRequestTask.TaskResult buildResult(ArrayList<KeyValue> params, String response)
  {
    DubbingReserveResult result = new DubbingReserveResult();
    // A failed parse yields null rather than a result object, so the base class receives null for
    // a body it could not read.
    if (!parseJson(response)) {
        return null;
    }
    result.status = this.status;
    result.errorCode = this.errorCode;
    result.errorMessage = this.errorMessage;
    result.tranId = this.tranId;

    return result;
  }
}
