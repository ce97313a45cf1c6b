/*
 * Sends a request to the program status endpoint that carries no query arguments, only the shared
 * device and account credentials, and returns the reply as a JSONObject. The constructor reads
 * those credentials, sets the URL, a timeout of 30000 and the headers, and adds the credential
 * form fields. buildResult, the AsyncRequestTask override, parses the response body.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProgramStatusRequest extends AsyncRequestTask {

    public class ProgramStatusResult extends TaskResult {
        public JSONObject json;
    }

    private final String path = "dd/api/2015-09-30/pgmstatus.do";
    private final String url;


    private static final String TAG ="am";

    public ProgramStatusRequest(Context ctx, Callback cb,Object obj)
    {
        super(ctx, cb,obj);

        // The decrypted device id is used only to form the Basic Authorization header.
        String authKey= AppPreferences.getEncDeviceId();
        authKey= AppPreferences.decryptBase64Aes(authKey);

        // The relative path is appended directly to the build id.
        url = ForDigaApplication.getInstance().getBuildId() + path;
        String devicemodel = ForDigaApplication.getInstance().getDeviceModel();

        ClientInfo info=new ClientInfo(ctx);
        String uid = AppPreferences.getKtnUserId();
        String vcode=AppPreferences.getKtnSeedVcode();
        String key=ForDigaApplication.getInstance().getCachedToken();
        String term=AppPreferences.getKtnSeedExpire();

        super.setUrl(url);
        // This timeout is three times the 10000 used by the two listing requests.
        super.setTimeout(30000);

        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", devicemodel);

        super.addFormField("ktnua", "Katana/" + info.getCachedKey());
        super.addFormField("ktnuid", uid);
        super.addFormField("ktnvcode", vcode);
        super.addFormField("ktnkey", key);
        super.addFormField("ktnterm", term);
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> values, String result) {

        ProgramStatusResult r = new ProgramStatusResult();

        try {
            // Invalid or null bodies leave json null; callers must test for it before reading.
            r.json = new JSONObject(result);
        } catch (Exception e) {
            r.json = null;
        }

        return r;
    }
}
