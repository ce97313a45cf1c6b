/*
 * Builds a form-encoded request to the program listing endpoint and turns the reply body into a
 * JSON object. The constructor does all the setup. It reads credentials from AppPreferences and
 * the application singleton, sets the URL, a timeout of 10000 and two headers, then adds the form
 * fields. buildResult, which overrides the AsyncRequestTask hook, receives the response body and
 * wraps it in a ProgramListingResult.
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

public class ProgramListingRequest extends AsyncRequestTask {

    /**
     * Carries the parsed reply; json is null whenever the body could not be parsed as a JSON
     * object.
     */
    public class ProgramListingResult extends TaskResult {
        public JSONObject json;
    }

    private final String path = "dd/api/2015-09-30/pgmlisting.do";
    private final String url;


    // args
    private String dateValue = null;
    private String deviceIdValue = null;
    private String typeValue = null;
    private String subchValue = null;

    private static final String TAG ="al";

    public ProgramListingRequest(Context ctx, String date, String deviceid16, String type, boolean subch, Callback cb,Object obj)
    {
        super(ctx, cb,obj);

        // The stored device id is decrypted here and then used as the credential in the Basic
        // Authorization header.
        String authKey= AppPreferences.getEncDeviceId();
        authKey= AppPreferences.decryptBase64Aes(authKey);

        // The endpoint is the build id string with the relative path appended directly, so no
        // separator is added between them.
        url = ForDigaApplication.getInstance().getBuildId() + path;
        String devicemodel = ForDigaApplication.getInstance().getDeviceModel();

        ClientInfo info=new ClientInfo(ctx);
        String uid = AppPreferences.getKtnUserId();
        String vcode=AppPreferences.getKtnSeedVcode();
        String key=ForDigaApplication.getInstance().getCachedToken();
        String term=AppPreferences.getKtnSeedExpire();

        // The boolean is sent as text: true becomes "1" and false becomes "0".
        String sub = "0";
        if (subch)
        {
            sub = "1";
        }


        super.setUrl(url);
        super.setTimeout(10000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // The decrypted key's bytes, in the platform default charset, are Base64 encoded; NO_WRAP
        // keeps the header value on one line.
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", devicemodel);
        super.addFormField("type", type);

        // date and deviceid16 are left out of the form when null, while subch is always sent.
        if (date != null)
            super.addFormField("date", date);

        super.addFormField("subch", sub);

        if (deviceid16 != null)
            super.addFormField("deviceid16", deviceid16);

        super.addFormField("ktnua", "Katana/" + info.getCachedKey());
        super.addFormField("ktnuid", uid);
        super.addFormField("ktnvcode", vcode);
        super.addFormField("ktnkey", key);
        super.addFormField("ktnterm", term);

    }


    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> values, String result) {

        ProgramListingResult r = new ProgramListingResult();

        try {
            // Any failure, including a null or non-JSON body, leaves json null instead of
            // throwing, so callers must check it.
            r.json = new JSONObject(result);
        }catch (Exception e)
        {
            r.json = null;
        }

        return r;
    }
}
