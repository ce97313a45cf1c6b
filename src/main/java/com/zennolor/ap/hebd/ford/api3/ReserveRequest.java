/*
 * Posts a reservation request to reserve.do and reads back the status and transaction id. The
 * constructor assembles the form from the device credentials, the ktn session fields, the title
 * and time window, the recording options and the takeout settings; AsyncRequestTask sends it.
 * buildResult runs parseJson over the body, which fills the private fields declared after the
 * constructor. It then copies those fields into a ReserveResult, or returns null when parsing
 * fails.
 */
package com.zennolor.ap.hebd.ford.api3;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReserveRequest extends AsyncRequestTask {
    private static final String TAG = "j";
    private final String path = "dd/api/2017-05-11/reserve.do";
    private final String url;

    public ReserveRequest(
        Context context,
        String titleId,
        int recMedia,
        long startTime,
        long endTime,
        String title,
        String recMode,
        int cycle,
        String cycleDetail,
        String myLabelId,
        int takeout,
        int method,
        int quality,
        int easyTrans,
        String diskId,
        String deviceId16,
        Callback callback,
        Object tag)
    {
        super(context, callback, tag);
        // Java allows these fields to be declared further down the class; they are reset here
        // before any response is parsed.
        this.status = null;
        this.tranId = null;
        this.errorCode = null;
        this.errorMessage = null;
        String basicCredentials = AppPreferences.decryptBase64Aes( AppPreferences.getEncDeviceId() );
        this.url = (ForDigaApplication.getInstance().getBuildId() + "dd/api/2017-05-11/reserve.do");
        String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();
        // These session fields match ProgramDetailRequest's: ktnua joins a fixed prefix with the
        // cached ClientInfo key, and the other four come from AppPreferences and the application
        // instance.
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

        super.addFormField("titleid", titleId);
        super.addFormField("recmedia", String.valueOf(recMedia));
        // Both times go through formatIsoTimestamp and then formatDateTimeCompact, the same
        // conversion the other requests use for startdt and enddt.
        super.addFormField("startdt", AppUtils.formatDateTimeCompact(AppUtils.formatIsoTimestamp(startTime)));
        super.addFormField("enddt", AppUtils.formatDateTimeCompact(AppUtils.formatIsoTimestamp(endTime)));
        super.addFormField("title", title);
        super.addFormField("recmode", recMode);
        super.addFormField("cycle", String.valueOf(cycle));
        // Unlike ReserveEditRequest, cycle 0 omits cycledetail entirely instead of sending it
        // empty.
        if (cycle != 0) {
            super.addFormField("cycledetail", String.valueOf(cycleDetail));
        }
        // mylabelid is optional and is left out of the form when null.
        if (myLabelId != null) {
            super.addFormField("mylabelid", myLabelId);
        }
        super.addFormField("takeout", String.valueOf(takeout));
        if (takeout != 0) { // transfer settings only apply when takeout is requested
            super.addFormField("method", String.valueOf(method));
            super.addFormField("quality", String.valueOf(quality));
            super.addFormField("easytrans", String.valueOf(easyTrans));
        }
        super.addFormField("diskid", diskId);
        super.addFormField("deviceid16", deviceId16);

    }

    /**
     * This holder is returned to the caller: tranId comes from a non-NG reply and the two error
     * fields only from an NG reply; all four stay null when the reply lacks status.
     */
    public class ReserveResult extends AsyncRequestTask.TaskResult {
        public String tranId;
        public String errorCode;
        public String errorMessage;
        public String status;
      public ReserveResult() { super(); }
    }

  private String tranId;
  private String errorCode;
  private String errorMessage;
  private String status;

    /**
     * Returns false when the body is not JSON or the branch's key is missing, e.g. an OK reply
     * without tranId. Fields assigned before the failure, such as status, keep their values on the
     * request object.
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
                }
                else
                {
                    this.tranId = json.getString("tranId");
                }
            }
        }
        catch (Exception e)
        {

            return false;
        }
      return true;
    }
  @Override
  protected AsyncRequestTask.TaskResult buildResult(ArrayList<KeyValue> params, String response)
  {
      ReserveResult result = new ReserveResult();
      // A failed parse yields null, so the base class receives no ReserveResult at all.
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
