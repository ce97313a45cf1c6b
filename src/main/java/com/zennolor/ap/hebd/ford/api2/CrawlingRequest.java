/*
 * Sends a form-encoded setcrawling request for the given deviceId and hands the whole JSON reply
 * back to the caller without interpreting any key. The constructor sets the URL, a 10000 timeout,
 * a Basic Authorization header built from the decrypted stored device id, and the form fields.
 * buildResult only parses the text into a JSONObject.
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

public class CrawlingRequest extends AsyncRequestTask{

    public class CrawlingResult extends TaskResult {
        public JSONObject json;
    }

    private final String url, path;
    private static final String TAG = "bu";

    public CrawlingRequest(Context context, String deviceId, Callback callback, Object extra){
        super(context, callback, extra);

        path = "dd/api/2015-09-30/setcrawling.do";
        String authKey = AppPreferences.getEncDeviceId();
        authKey = AppPreferences.decryptBase64Aes(authKey);
        url = ForDigaApplication.getInstance().getBuildId()+path;
        String oneTimeKey = ForDigaApplication.getInstance().getDeviceModel();
        super.setUrl(url);
        super.setTimeout(10000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        String encodedString = Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP);
        super.addHeader("Authorization", "Basic " + encodedString );
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", oneTimeKey);

        // This field is named deviceId, unlike the deviceid16 key sent by the other requests.
        super.addFormField("deviceId", deviceId);
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> dataList, String response) {
        CrawlingResult result = new CrawlingResult();
        JSONObject json = null;
        try{
            // Reply text that is not a JSON object leaves result.json null instead of failing, so
            // callers must check for null before reading keys.
            json = new JSONObject(response);
            result.json = json;
        }
        catch (Exception e){
            result.json = null;
        }
        return result;
    }


}
