/*
 * Posts changes for the reservation named by requestId to reserveedit.do and reads back the status
 * and transaction id. The constructor builds the whole form; the AsyncRequestTask base sends it.
 * buildResult passes the body to parseJson, which fills the instance fields, and then copies them
 * into a ReserveEditResult.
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

public class ReserveEditRequest
  extends AsyncRequestTask
{
  private static final String TAG = "k";
  private final String path = "dd/api/2017-05-11/reserveedit.do";
  private final String url;
  /**
   * These fields are set only by parseJson, and buildResult copies them out after a successful
   * parse.
   */
  private String errorCode;
  private String errorMessage;
  private String status;
  private String tranId;
  
  public class ReserveEditResult
    extends AsyncRequestTask.TaskResult
  {
    public String errorCode;
    public String errorMessage;
    public String status;
    public String tranId;
    
    public ReserveEditResult()
    {
      super();
    }
  }
  
  public ReserveEditRequest(Context context, String requestId, String recMode, int cycle, String cycleDetail, int takeout, int method, int quality, int easyTrans, String diskId, String deviceId16, Callback callback, Object tag)
  {
    super(context, callback, tag);
    this.status = null;
    this.tranId = null;
    this.errorCode = null;
    this.errorMessage = null;
    String basicCredentials = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
    this.url = (ForDigaApplication.getInstance().getBuildId() + "dd/api/2017-05-11/reserveedit.do");
    String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();
    super.setUrl(this.url);
    super.setTimeout(30000);
    super.addHeader("Content-type", "application/x-www-form-urlencoded");
    super.addHeader("Authorization", "Basic " + Base64.encodeToString(basicCredentials.getBytes(), 2));
    super.addFormField("devicetype", AppUtils.getAppSecret());
    super.addFormField("devicepass", AppUtils.getSigningKey());
    super.addFormField("onetimekey", oneTimeKey);
    super.addFormField("requestid", requestId);
    super.addFormField("recmode", recMode);
    super.addFormField("cycle", String.valueOf(cycle));
    Object cycleDetailValue;

    // With cycle 0, cycledetail is still sent, but as an empty string whatever cycleDetail holds;
    // any other cycle sends cycleDetail converted to a string by the concatenation.
    if (cycle == 0) {
        cycleDetailValue = "";
    }else{
      String detail = "" + cycleDetail;
      cycleDetailValue = detail;
    }
    super.addFormField("cycledetail", (String)cycleDetailValue);
    super.addFormField("takeout", String.valueOf(takeout));

      // Any nonzero takeout sends method, quality and easytrans, and 0 leaves out all three,
      // unlike DubbingReserveRequest, which always sends easytrans.
      if (takeout != 0) {
          super.addFormField("method", String.valueOf(method));
          super.addFormField("quality", String.valueOf(quality));
          super.addFormField("easytrans", String.valueOf(easyTrans));
      }

      super.addFormField("diskid", diskId);
      super.addFormField("deviceid16", deviceId16);
  }
  
  /**
   * Returns false only for a body that is not JSON or for a missing key the branch reads:
   * error_code and error_msg on NG, tranId otherwise. A reply without status still returns true
   * with all fields null.
   */
  private boolean parseJson(String response) {
      try {
          JSONObject json = new JSONObject(response);
          if (json.has("status")) {
              this.status = json.getString("status");
              if (this.status.equals("NG")) {
                  this.errorCode = json.getString("error_code");
                  this.errorMessage = json.getString("error_msg");
              } else {
                  this.tranId = json.getString("tranId");
              }
          }
      } catch (Exception e) {
          return false;
      }
      return true;
  }

  @Override
  protected AsyncRequestTask.TaskResult buildResult(ArrayList<KeyValue> params, String response)
  {
    ReserveEditResult result = new ReserveEditResult();
    // A failed parse gives the base class null instead of a ReserveEditResult.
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
