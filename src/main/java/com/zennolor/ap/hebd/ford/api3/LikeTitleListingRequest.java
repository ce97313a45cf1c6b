/*
 * Builds an authenticated form request that lists liked titles for a title, device and request id,
 * and turns the reply into a LikeTitleListingResponse. The constructor sets URL, timeout, headers
 * and form fields on AsyncRequestTask, and buildResult hands the raw body to
 * LikeTitleListingParser and copies its fields across.
 */
package com.zennolor.ap.hebd.ford.api3;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.model2.MediaItem;
import com.zennolor.ap.hebd.ford.ui.utility.ObjectCopier;

import java.util.ArrayList;

import org.json.JSONObject;

public class LikeTitleListingRequest extends AsyncRequestTask {

    private static final String TAG = "c";

    /**
     * count and items start at zero and an empty list, so a response never carries a null list;
     * the string fields stay null until buildResult sets them.
     */
    public class LikeTitleListingResponse extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public int count;
        public ArrayList<MediaItem> items;

        public LikeTitleListingResponse() {
            super();
            this.count = 0;
            this.items = new ArrayList<MediaItem>();
        }
    }

    private final String path = "dd/api/2017-05-11/liketitlelisting.do";
    private final String url;

    /**
     * titleParam, deviceid16Param and requestIdParam are sent unchanged as the title, deviceid16
     * and requestid fields, after the shared credential fields.
     */
    public LikeTitleListingRequest(Context context, String titleParam, String deviceid16Param, String requestIdParam, Callback callback, Object result) {
        super(context, callback, result);

        // Decrypted so its plain bytes can be Base64-encoded into the Basic Authorization header
        // below.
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
        super.addHeader("Authorization", "Basic " +
                Base64.encodeToString(encDeviceId.getBytes(), Base64.NO_WRAP));

        super.addFormField("devicetype", ObjectCopier.getAppSecret());
        super.addFormField("devicepass", ObjectCopier.getSigningKey());
        super.addFormField("onetimekey", onetimekeyParam);
        super.addFormField("ktnua", ktnuaParam);
        super.addFormField("ktnuid", ktnuidParam);
        super.addFormField("ktnvcode", ktnvcodeParam);
        super.addFormField("ktnkey", ktnkeyParam);
        super.addFormField("ktnterm", ktntermParam);
        super.addFormField("title", titleParam);
        super.addFormField("deviceid16", deviceid16Param);
        super.addFormField("requestid", requestIdParam);
        // v carries the format version from ObjectCopier; the cast detail request does not send
        // it.
        super.addFormField("v", ObjectCopier.getFormatVersion());
    }

    /**
     * code 1 means the body parsed as a JSON object, whatever its status. code 2 means it did not,
     * and that fallback uses a fresh empty list so callers can still iterate items.
     */
    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> responseParams, String responseBody) {
        LikeTitleListingResponse response = new LikeTitleListingResponse();

        try {
            LikeTitleListingParser parser = new LikeTitleListingParser();
            LikeTitleListingParser.LikeTitleListingResult result = parser.parse(new JSONObject(responseBody));

            response.code = 1;
            response.status = result.status;
            response.errorCode = result.errorCode;
            response.errorMessage = result.errorMessage;
            response.count = result.count;
            // The parser's list is handed over as is, and count may exceed its size when the
            // parser stopped at a malformed record.
            response.items = result.items;
        } catch (Exception e) {
            response.code = 2;
            response.status = "NG";
            response.errorCode = "";
            response.errorMessage = "";
            response.count = 0;
            response.items = new ArrayList<MediaItem>();
        }

        return response;
    }
}
