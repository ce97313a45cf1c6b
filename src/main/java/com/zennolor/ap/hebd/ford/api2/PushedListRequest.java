/*
 * Fetches the pushed-item list and turns the JSON reply into a PushedListResult holding
 * VersionInfo records. The constructor sets the URL, two credential form fields, a timeout of
 * 30000 and a Basic Authorization header. buildResult calls parseJson, which fills the private
 * status, error and records fields, and it builds a result only if parsing succeeded. An "NG"
 * reply counts as success and carries only error fields, while any other status needs a record
 * array.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model.VersionInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushedListRequest extends AsyncRequestTask
{
  private static final String TAG = "ag";

  private static final String statusNg = "NG";

  private String status = null;
  private String errorCode = null;
  private String errorMsg = null;
  /**
   * Created per instance and appended to by parseJson; the result receives this same list object.
   */
  private ArrayList<VersionInfo> records = new ArrayList<>();

  final String keyStatus = "status";
  final String keyErrorCode = "error_code";
  final String keyErrorMsg = "error_msg";
  final String keyRecord = "record";
  final String keyDate = "date";
  final String keyAlert = "alert";
  final String keySctr = "sctr";
  final String keyId = "id";
  final String keyAlbumId = "albumid";
  final String keyNickname = "nickname";
  final String keyDiskName = "diskname";
  final String keyHelpUrl = "helpurl";

  private final String urlPath = "dd/api/2018-10-10/getpushedlist.do";
  private final String fullUrl;
  public class PushedListResult extends AsyncRequestTask.TaskResult
  {
    public String status;
    public String errorCode;
    public String errorMsg;
    public ArrayList<VersionInfo> records;
  }

  public PushedListRequest(final Context context, Callback callback, Object tag)
  {
    super(context, callback, tag);
    String deviceId16 = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());

    // The value from getBuildId and urlPath are joined without adding a separator.
    fullUrl = ForDigaApplication.getInstance().getBuildId() + urlPath;

    super.setUrl(fullUrl);

    super.addFormField("devicetype", AppUtils.getAppSecret());
    super.addFormField("devicepass", AppUtils.getSigningKey());

    super.setTimeout(30000);
    super.addHeader("Content-type", "application/x-www-form-urlencoded");
    super.addHeader("Authorization", "Basic "+ Base64.encodeToString(deviceId16.getBytes(), Base64.NO_WRAP));
  }

  @Override
  protected TaskResult buildResult(ArrayList<KeyValue> headers, String body)
  {
    TaskResult result = null;
    // parseJson has to run first because it sets the fields copied below; on failure the method
    // returns null.
    if (parseJson(body))
    {
      PushedListResult pushedListResult = new PushedListResult();

      pushedListResult.status = this.status;
      pushedListResult.errorCode = this.errorCode;
      pushedListResult.errorMsg = this.errorMsg;
      pushedListResult.records = this.records;

      result = pushedListResult;
    }
    return result;
  }

  public boolean parseJson(String json)
  {
    boolean success = false;
    try
    {
      JSONObject obj = new JSONObject(json);
      status = obj.getString(keyStatus);

      // Comparing from the constant keeps the check null-safe, although getString has already
      // thrown on a missing status.
      if (statusNg.equals(status))
      {
        errorCode = obj.getString(keyErrorCode);
        errorMsg = obj.getString(keyErrorMsg);
        // An error reply still counts as a successful parse, so the caller receives the error code
        // and message.
        success = true;
      }
      else
      {
        JSONArray array = obj.getJSONArray(keyRecord);

        for (int i=0; i<array.length(); ++i)
        {
          VersionInfo info = new VersionInfo();

          JSONObject item = array.getJSONObject(i);
          // date, alert and sctr are required; the date is passed through
          // AppUtils.formatIcalTimestamp before it is stored in latestVersion.
          info.latestVersion = AppUtils.formatIcalTimestamp(item.getString(keyDate));
          info.packageName = item.getString(keyAlert);
          info.title = item.getString(keySctr);

          // These five keys are optional, and each is copied into a VersionInfo field only when
          // present.
          if (item.has(keyAlbumId)) info.updateUrl = item.getString(keyAlbumId);
          if (item.has(keyId)) info.message = item.getString(keyId);
          if (item.has(keyNickname)) info.signature = item.getString(keyNickname);
          if (item.has(keyDiskName)) info.buildDate = item.getString(keyDiskName);
          if (item.has(keyHelpUrl)) info.checksum = item.getString(keyHelpUrl);

          records.add(info);
        }

        success = true;
      }
    }
    catch (Exception e)
    {
      // Any failure returns false; records added before the failure remain in the list, but
      // buildResult returns null.
      e.printStackTrace();
    }
    return success;
  }
}
