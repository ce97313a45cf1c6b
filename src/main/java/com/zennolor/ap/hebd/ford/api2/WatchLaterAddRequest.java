/*
 * Adds an item to the watch-later list through an authenticated form POST, and returns the reply
 * as raw JSON. One constructor describes a broadcast event by its times and hex channel ids, with
 * type 2. The other refers to an existing item by a caller-given type, request id and resume
 * point. Both build the same credentials, headers and session fields.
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

public class WatchLaterAddRequest extends AsyncRequestTask {

    private static final String TAG = "c";

    private final String urlPath = "dd/api/2016-10-05/watchlateradd.do";
    private final String url;

    /**
     * Type is fixed to 2 here. Start and end times pass through formatIsoTimestamp and then
     * formatDateTimeCompact.
     */
    public WatchLaterAddRequest(final Context context,
                                final String title, final String eventId,
                                final long startTime,
                                final long endTime, final int networkId, final int tsId,
                                final int serviceId, final String dmsDeviceId16,
                                final Callback c, final Object callbackArg) {
        super(context, c, callbackArg);

        final String encKey = AppPreferences.getEncDeviceId();
        final String authKey = AppPreferences.decryptBase64Aes(encKey);
        this.url = ForDigaApplication.getInstance().getBuildId() + urlPath;

        final String devicetype = ForDigaApplication.getInstance().getDeviceModel();
        // The user agent is a fixed prefix followed by the key cached by ClientInfo.
        final String userAgent = "Katana/" +
                new ClientInfo(context).getCachedKey();
        final String ktnuid = AppPreferences.getKtnUserId();
        final String vcode = AppPreferences.getKtnSeedVcode();
        final String key = ForDigaApplication.getInstance().getCachedToken();
        final String term = AppPreferences.getKtnSeedExpire();

        super.setUrl(this.url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // The Basic credentials are the decrypted device id, turned into bytes with the platform
        // default charset and Base64-encoded without line breaks.
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", devicetype);
        super.addFormField("ktnua", userAgent);
        super.addFormField("ktnuid", ktnuid);
        super.addFormField("ktnvcode", vcode);
        super.addFormField("ktnkey", key);
        super.addFormField("ktnterm", term);
        super.addFormField("type", "2");
        super.addFormField("title", title);
        super.addFormField("eventId", eventId);
        super.addFormField("starttime", AppUtils.formatDateTimeCompact(AppUtils.formatIsoTimestamp(startTime)));
        super.addFormField("endtime", AppUtils.formatDateTimeCompact(AppUtils.formatIsoTimestamp(endTime)));
        // Ids are sent as uppercase hex padded to four digits, e.g. 255 becomes "00FF". Padding
        // never truncates: 70000 gives "11170" and -1 gives "FFFFFFFF".
        super.addFormField("networkId", String.format("%04X", networkId));
        super.addFormField("tsId", String.format("%04X", tsId));
        super.addFormField("serviceId", String.format("%04X", serviceId));
        super.addFormField("deviceid16", dmsDeviceId16);
    }

    /**
     * Refers to an item by request id. The resume point is sent as a plain decimal string, and no
     * time or channel fields are added.
     */
    public WatchLaterAddRequest(final Context context,
                                final String type, final String requestId,
                                final String title, final int resumePoint,
                                final String dmsDeviceId16,
                                final Callback c, final Object callbackArg) {
        super(context, c, callbackArg);

        final String encKey = AppPreferences.getEncDeviceId();
        final String authKey = AppPreferences.decryptBase64Aes(encKey);
        this.url = ForDigaApplication.getInstance().getBuildId() + urlPath;

        final String devicetype = ForDigaApplication.getInstance().getDeviceModel();
        final String userAgent = "Katana/" + new ClientInfo(context).getCachedKey();
        final String ktnuid = AppPreferences.getKtnUserId();
        final String vcode = AppPreferences.getKtnSeedVcode();
        final String key = ForDigaApplication.getInstance().getCachedToken();
        final String term = AppPreferences.getKtnSeedExpire();

        super.setUrl(this.url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", devicetype);
        super.addFormField("ktnua", userAgent);
        super.addFormField("ktnuid", ktnuid);
        super.addFormField("ktnvcode", vcode);
        super.addFormField("ktnkey", key);
        super.addFormField("ktnterm", term);
        super.addFormField("type", type);
        super.addFormField("requestid", requestId);
        super.addFormField("title", title);
        super.addFormField("resumepoint", String.valueOf(resumePoint));
        super.addFormField("deviceid16", dmsDeviceId16);
    }

    @Override
    protected TaskResult buildResult(final ArrayList<KeyValue> headers, final String text) {

        final WatchLaterAddResponse result = new WatchLaterAddResponse();

        try {
            final JSONObject json = new JSONObject(text);
            result.json = json;
        } catch (Exception e) {
            result.json = null;
        }

        return result;
    }

    public class WatchLaterAddResponse extends AsyncRequestTask.TaskResult {
        public JSONObject json;
    }
}
