/*
 * Builds an authenticated form request for one cast member's detail and turns the reply into a
 * CastDetailResponse. The constructor gathers the decrypted device id, stored credentials, the
 * build id and the cached token, then sets URL, timeout, headers and form fields on
 * AsyncRequestTask. buildResult later hands the body to CastDetailParser and copies its fields
 * across.
 */
package com.zennolor.ap.hebd.ford.api3;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model2.CastMember;
import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;

import java.util.ArrayList;

import org.json.JSONObject;

public class CastDetailRequest extends AsyncRequestTask {

    private static final String TAG = "a";

    /**
     * detail starts as an empty CastMember, but buildResult replaces it with the parser's value,
     * which is null whenever the reply's status is not OK.
     */
    public class CastDetailResponse extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public CastMember detail;

        public CastDetailResponse() {
            super();
            this.detail = new CastMember();
        }
    }

    /**
     * Appended to the application's build id to form the full request URL.
     */
    private final String path = "dd/api/2017-05-11/castdetail.do";
    private final String url;

    public CastDetailRequest(Context context, String idParam, Callback callback, Object result) {
        super(context, callback, result);
        // The stored device id is encrypted; it is decrypted here because its plain bytes become
        // the Basic Authorization credential.
        String encDeviceId = AppPreferences.getEncDeviceId();
        encDeviceId = AppPreferences.decryptBase64Aes(encDeviceId);
        this.url = ForDigaApplication.getInstance().getBuildId()+this.path;
        String onetimekeyParam = ForDigaApplication.getInstance().getDeviceModel();
        String ktnuaParam = "Katana/"+(new ClientInfo(context)).getCachedKey();
        String ktnuidParam = AppPreferences.getKtnUserId();
        String ktnvcodeParam = AppPreferences.getKtnSeedVcode();
        String ktnkeyParam = ForDigaApplication.getInstance().getCachedToken();
        String ktntermParam = AppPreferences.getKtnSeedExpire();

        super.setUrl(this.url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // NO_WRAP keeps the Base64 text free of line breaks, as a single header value needs.
        super.addHeader("Authorization", "Basic " +
                Base64.encodeToString(encDeviceId.getBytes(), android.util.Base64.NO_WRAP));

        super.addFormField("devicetype", ObjectCopier.getAppSecret());
        super.addFormField("devicepass", ObjectCopier.getSigningKey());
        super.addFormField("onetimekey", onetimekeyParam);
        super.addFormField("ktnua", ktnuaParam);
        super.addFormField("ktnuid", ktnuidParam);
        super.addFormField("ktnvcode", ktnvcodeParam);
        super.addFormField("ktnkey", ktnkeyParam);
        super.addFormField("ktnterm", ktntermParam);
        // idParam selects the cast member; the fields before it are the same credential set that
        // LikeTitleListingRequest and OnAirListingRequest send.
        super.addFormField("id", idParam);
    }

    /**
     * code becomes 2 only when the body is not valid JSON object text, because
     * CastDetailParser.parse catches its own exceptions; a reply with status NG still yields code
     * 1 with status NG.
     */
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> responseParams, String responseBody) {
        CastDetailResponse response = new CastDetailResponse();

        try {
            CastDetailParser parser = new CastDetailParser();
            CastDetailParser.CastDetailResult result = parser.parse(new JSONObject(responseBody));

            response.code = 1;
            response.status = result.status;
            response.errorCode = result.errorCode;
            response.errorMessage = result.errorMessage;
            response.detail = result.detail;
        } catch (Exception e) {
            response.code = 2;
            response.status = "NG";
            response.errorCode = "";
            response.errorMessage = "";
            response.detail = null;
        }

        return response;
    }

}
