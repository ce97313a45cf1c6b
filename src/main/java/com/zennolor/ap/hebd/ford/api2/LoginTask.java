/*
 * Signs a user in. The constructor prepares a POST to the server value plus "pmc/login" with the
 * username, password and Build.DEVICE name as JSON. buildResult copies five string fields of the
 * reply into a LoginResult.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncRequestTask{
    private String status = null;
    private String errorCode = null;
    private String token = null;
    private String serverUrl = null;
    private String agree = null;
    private static final String TAG = "bi";
    private final String path = "pmc/login";
    private final String loginUrl;

    public LoginTask(Context context, String userId, String password, Callback callback, Object callbackArg) {
        super(context, callback, callbackArg);
        String credential = null;
        credential = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        // This local serverUrl builds the request URL; the field with the same name is filled
        // later from the reply's "url".
        String serverUrl = ForDigaApplication.getInstance().getUserAgent();

        String appName = Build.DEVICE;

        loginUrl = serverUrl + path;
        super.setUrl(loginUrl);

        super.addHeader("Content-Type", "application/json");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP));

        final JSONObject bodySrc = new JSONObject();
        try {
            bodySrc.put("username", userId);
            bodySrc.put("password", password);
            bodySrc.put("appname", appName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.setJsonBody(bodySrc);
        super.setTimeout(10000);

    }

    /**
     * Never returns null, so a body that fails to parse still counts as success and carries
     * whatever fields were read before the failure.
     */
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        final LoginResult result = new LoginResult();
        parseLogin(body);
        result.status = status;
        result.errorCode   = errorCode;
        result.token   = token;
        result.url   = serverUrl;
        result.agree   = agree;
        return result;
    }

    /**
     * Keys are read in order, and the first missing one throws and stops the reading. For example,
     * a reply without "token" leaves token, serverUrl and agree null while status and errorCode
     * are set. getString also turns a non-string value, such as a number, into its text.
     */
    public void parseLogin(String ret) {
        try {
            JSONObject jsonObject = new JSONObject(ret.toString());
            status = jsonObject.getString("status");
            errorCode   = jsonObject.getString("error_code");
            token = jsonObject.getString("token");
            serverUrl = jsonObject.getString("url");
            agree = jsonObject.getString("agree");

        } catch (JSONException e) {
            Logger.logWarning(TAG, "JSONObjectException text is empty?" + e);
        }
    }

    public class LoginResult extends TaskResult {
        public String status;
        public String errorCode;
        public String token;
        public String url;
        public String agree;
    }
}
