/*
 * Sends a scene search with device, title, type and filter conditions to a path built from the
 * application's build id, then parses the JSON reply into ChannelInfo scenes. Most optional
 * conditions turn null into an empty string, so each of those fields is always sent, while
 * deviceid16 and type are sent as given. buildResult returns code 1 both for an error status and
 * for a parsed list, and code 2 with empty fields after any failure.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.ChannelInfo;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneSearchRequest extends AsyncRequestTask {
    private static final String TAG = RecordingListRequest.class.getSimpleName();

    public class SceneSearchResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        /**
         * count is the length of the record array received.
         */
        public int count;
        public ArrayList<ChannelInfo> scenes;

        public SceneSearchResult() {
            super();
            this.scenes = new ArrayList<>();
        }
    }

    private final String searchPath = "dd/api/2017-05-11/scenesearch.do";
    private final String searchUrl;

    public SceneSearchRequest(Context context, int count, String deviceid16, String title, String type,
                              String target, String period, String scenetype, String genre,
                              Callback callback, Object cookie) {
        super(context, callback, cookie);

        // The decrypted device id, which is Base64-encoded with NO_WRAP below for the Basic
        // Authorization header.
        String displayDeviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        this.searchUrl = ForDigaApplication.getInstance().getBuildId() + searchPath;
        String onetimekey = ForDigaApplication.getInstance().getDeviceModel();

        super.setUrl(this.searchUrl);
        super.setTimeout(30 * 1000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(displayDeviceId.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", onetimekey);
        // A count of 0 sends an empty value; any other count is sent as decimal text.
        if (count == 0)
            super.addFormField("count", "");
        else
            super.addFormField("count", String.valueOf(count));
        // deviceid16 is sent as passed, with no null substitution.
        super.addFormField("deviceid16", deviceid16);
        if (title != null)
            super.addFormField("title", title);
        else
            super.addFormField("title", "");
        // type is sent as passed, unlike target, period, scenetype and genre below.
        super.addFormField("type", type);
        if (target != null)
            super.addFormField("target", target);
        else
            super.addFormField("target", "");
        if (period != null)
            super.addFormField("period", period);
        else
            super.addFormField("period", "");
        if (scenetype != null)
            super.addFormField("scenetype", scenetype);
        else
            super.addFormField("scenetype", "");
        if (genre != null)
            super.addFormField("genre", genre);
        else
            super.addFormField("genre", "");
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        SceneSearchResult result = new SceneSearchResult();
        try {
            // Set first, so both an error status and a successful parse return code 1; only the
            // catch sets 2.
            result.code = 1;
            JSONObject jsonObject = new JSONObject(body);
            result.status = jsonObject.getString("status");
            // A non-OK reply needs error_code and error_msg; if either is missing, control goes to
            // the catch.
            if (!result.status.equals("OK")) {
                result.errorCode = jsonObject.getString("error_code");
                result.errorMessage = jsonObject.getString("error_msg");
                return result;
            }
            // An OK reply without a record array gives count 0 and an empty list.
            if(!jsonObject.has("record")){
                result.count = 0;
                result.scenes = new ArrayList<>();
                return result;
            }
            JSONArray recordArray = jsonObject.getJSONArray("record");
            result.count = recordArray.length();
            // A missing or mistyped required field in any record throws, and the catch discards
            // all scenes parsed so far.
            for(int i = 0;i < recordArray.length();i++) {
                JSONObject record = recordArray.getJSONObject(i);
                ChannelInfo scene = new ChannelInfo();

                scene.sceneId = record.getString("sceneid");//Channelinfo item id.
                scene.sceneName = record.getString("scenename");//item scenename.
                // Start and end times pass through formatIcalTimestamp and then
                // parseTimestampMillis to become milliseconds.
                scene.startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(record.getString("scenestarttime")));//item starttime.
                scene.endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(record.getString("sceneendtime")));//item endtime.
                scene.duration = record.getInt("duration");//item duration.
                scene.sceneType = record.getString("scenetype");//item scenetype.
                scene.title = record.getString("title");//item title.
                scene.serviceName = record.getString("servicename");//item servicename.
                scene.deviceId = record.getString("deviceid16");//item deviceid16.
                // pairlimitflg "1" means limited; a missing flag also counts as limited.
                try {
                    // Any value other than "1", such as "0", gives false.
                    scene.pairLimit = record.getString("pairlimitflg").equals("1");
                } catch (Exception e) {
                    scene.pairLimit = true;/** Default pairlimit value. */
                }
                // Without inputObject, contentInfo is not assigned here.
                if (record.has("inputObject")) {
                    scene.contentInfo = new ContentInfo();
                    String scenecontentInfo = record.getString("inputObject");//ContentInfo obj.
                    scene.contentInfo.fromJson(scenecontentInfo);
                }
                result.scenes.add(scene);
            }
        } catch(Exception e) {
            // Resets all fields, so a failed reply reads as code 2, status NG, empty error strings
            // and no scenes.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMessage = "";
            result.count = 0;
            result.scenes = new ArrayList<>();
        }
        return result;
    }

}
