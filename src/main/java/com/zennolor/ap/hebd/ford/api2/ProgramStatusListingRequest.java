/*
 * Builds a form-encoded request to the program status listing endpoint and wraps the reply body in
 * a JSONObject. The constructor gathers credentials from AppPreferences and the application
 * singleton. It then sets the URL, a timeout of 10000, the headers and the form fields, in the
 * same pattern as the program listing request but without subch. buildResult, the AsyncRequestTask
 * override, turns the response body into a ProgramStatusListingResult.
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

public class ProgramStatusListingRequest extends AsyncRequestTask {

    public class ProgramStatusListingResult extends TaskResult {
        public JSONObject json ;
    }

    private final String path = "dd/api/2015-09-30/pgmstatuslisting.do";
    private final String url;

    // args
    private String dateValue = null;
    private String typeValue = null;
    private String deviceIdValue= null;
    private String unusedValue= null;


    private static final String TAG ="an";

    public ProgramStatusListingRequest(Context ctx, String date, String type,String deviceid16, Callback cb,Object obj)
    {
        super(ctx, cb,obj);

        // The decrypted device id becomes the Basic Authorization credential below.
        String authKey= AppPreferences.getEncDeviceId();
        authKey= AppPreferences.decryptBase64Aes(authKey);

        // Build id and relative path are concatenated with no separator in between.
        url = ForDigaApplication.getInstance().getBuildId() + path;
        String devicemodel = ForDigaApplication.getInstance().getDeviceModel();

        ClientInfo info=new ClientInfo(ctx);
        String uid = AppPreferences.getKtnUserId();
        String vcode=AppPreferences.getKtnSeedVcode();
        String key=ForDigaApplication.getInstance().getCachedToken();
        String term=AppPreferences.getKtnSeedExpire();


        super.setUrl(url);
        super.setTimeout(10000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // NO_WRAP keeps the Base64 credential on a single header line.
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", devicemodel);
        super.addFormField("type", type);
        // Unlike the listing request, date is always added here, even when null; how a null value
        // is sent depends on addFormField.
        super.addFormField("date", date);

        // deviceid16 is the only argument left out of the form when it is null.
        if(deviceid16!=null)
            super.addFormField("deviceid16",deviceid16);

        super.addFormField("ktnua", "Katana/" + info.getCachedKey());
        super.addFormField("ktnuid", uid);
        super.addFormField("ktnvcode", vcode);
        super.addFormField("ktnkey", key);
        super.addFormField("ktnterm", term);


    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> values, String result) {

        ProgramStatusListingResult r = new ProgramStatusListingResult();

        try {
            // A parse failure of any kind, including a null body, yields json == null rather than
            // an exception.
            r.json = new JSONObject(result);
        }catch (Exception e)
        {
            r.json = null;
        }

        return r;
    }
}
