/*
 * Fetches the service listing and turns the JSON reply into a ServiceListingResult of AlbumLink
 * entries plus a datetime. The constructor sets the URL, two credential form fields, a timeout of
 * 30000 and a Basic Authorization header. buildResult creates a new result in a field, and
 * parseJson writes into that field, so buildResult must run before parseJson. Any parse failure
 * makes buildResult return null.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.AlbumLink;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceListingRequest extends AsyncRequestTask
{
  private static final String TAG = "ak";

  private final String statusNg = "NG";
  /**
   * Shared between buildResult and parseJson; if parseJson is called before buildResult has set
   * it, the null dereference is caught and the parse returns false.
   */
  private ServiceListingResult result;
  private final String urlPath = "dd/api/2019-10-10/servicelisting.do";
  private final String fullUrl;

  final String keyStatus = "status";
  final String keyErrorCode = "error_code";
  final String keyErrorMsg = "error_msg";
  final String keyRecord = "record";
  final String keyDatetime = "datetime";
  final String keyAppId = "appid";
  final String keyLaunch = "launch";
  final String keyAppUrl = "appurl";
  final String keyAppName = "appname";
  final String keyStartDt = "startdt";
  final String keyEndDt = "enddt";
  final String keyHelpUrl = "helpurl";

  public class ServiceListingResult extends AsyncRequestTask.TaskResult
  {
    public String status;
    public String errorCode;
    public String errorMsg;
    public ArrayList<AlbumLink> albumLinks = new ArrayList<>();
    public String datetime;
  }

  public ServiceListingRequest(final Context context, Callback callback, Object tag)
  {
    super(context, callback, tag);
    String deviceId16 = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());

    fullUrl = ForDigaApplication.getInstance().getBuildId() + urlPath;
    super.setUrl(fullUrl);
    super.addFormField("devicetype", AppUtils.getAppSecret());
    super.addFormField("devicepass", AppUtils.getSigningKey());
    super.setTimeout(30000);
    super.addHeader("Content-type", "application/x-www-form-urlencoded");
    super.addHeader("Authorization", "Basic " + Base64.encodeToString(deviceId16.getBytes(), Base64.NO_WRAP));
  }

  @Override
  protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
    // A new result on each call, so a repeated parse does not append to earlier links.
    result = new ServiceListingResult();
    boolean parseJ = parseJson(body);
    if (parseJ ==false) return null;
    return result;
  }

  public boolean parseJson(String json) {

    JSONObject mainObj =null;
    try {
      mainObj = new JSONObject(json);
      result.status = mainObj.getString(keyStatus);

      // With "NG", only the two error fields are read, and both are required.
      if ( statusNg.equals(result.status)) {
        result.errorCode = mainObj.getString(keyErrorCode);
        result.errorMsg = mainObj.getString(keyErrorMsg);
      } else {

        // Links are collected in a temporary list first, so albumLinks is filled only when every
        // record parses.
        ArrayList<AlbumLink> tempAlbLink = new ArrayList<>();
        JSONArray albmLinkArray = mainObj.getJSONArray(keyRecord);
        for (int i = 0; i < albmLinkArray.length(); i++) {
          JSONObject obj = albmLinkArray.getJSONObject(i);
          final AlbumLink albumLink = new AlbumLink();

          // All seven keys are required; one missing key in any record fails the whole parse.
          albumLink.id = obj.getString(keyAppId);
          albumLink.type = obj.getString(keyLaunch);
          albumLink.urlTemplate = obj.getString(keyAppUrl);
          albumLink.label = obj.getString(keyAppName);
          albumLink.minValue = obj.getString(keyStartDt);
          albumLink.maxValue = obj.getString(keyEndDt);
          albumLink.extra = obj.getString(keyHelpUrl);
          tempAlbLink.add(albumLink);
        }
        result.albumLinks.addAll(tempAlbLink);

        // datetime is required and read after the records, so a missing datetime still fails the
        // parse even though albumLinks is already filled.
        result.datetime = mainObj.getString(keyDatetime);
      }
    } catch (Exception e) {
      // Any exception, including invalid JSON, becomes false, and buildResult then returns null.
      return false;
    }
    return true;
  }
}
