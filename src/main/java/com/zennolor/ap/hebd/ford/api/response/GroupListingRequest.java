/*
 * Sets up an authenticated form-encoded request for the group listing endpoint and turns its JSON
 * reply into a list of ItemGroup entries. The constructor gathers credentials from AppPreferences,
 * the application instance and ClientInfo, and registers URL, headers and form fields on
 * AsyncRequestTask. The base task later calls buildResult with the response body.
 * GroupListingResult carries the outcome: code 1 for a parsed OK reply and code 2 for any parse
 * failure.
 */
package com.zennolor.ap.hebd.ford.api.response;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.data.settings.ItemGroup;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupListingRequest extends AsyncRequestTask {
    private static final String TAG = CategoryListingRequest.class.getSimpleName();
    private final String url;
    private final String path = "dd/api/2018-10-10/grouplisting.do";

    /**
     * Result handed back through the base task; groups starts empty, so callers can iterate it
     * even when the reply is NG or malformed.
     */
    public class GroupListingResult extends TaskResult {
        public String status;
        public String errorCode;
        public String errorMsg;
        public ArrayList<ItemGroup> groups = new ArrayList<>();
    }

    public GroupListingRequest(Context context, Callback callback, Object tag) {
        super(context, callback, tag);

        // The stored device id is decrypted only for the Authorization header. If decryption
        // yields null, the getBytes call below throws and construction fails.
        String deviceId = AppPreferences.decryptBase64Aes(AppPreferences.getEncDeviceId());
        // No separator is inserted, so the value from getBuildId must already end where the path
        // can follow directly.
        url = ForDigaApplication.getInstance().getBuildId() + path;
        String deviceModel = ForDigaApplication.getInstance().getDeviceModel();
        // ClientInfo's cached key follows the fixed Katana/ prefix and is sent as the ktnua form
        // field, not as an HTTP header.
        String userAgent = "Katana/" + new ClientInfo(context).getCachedKey();
        String userId = AppPreferences.getKtnUserId();
        String seedKey = AppPreferences.getKtnSeedVcode();
        String cipherKey = ForDigaApplication.getInstance().getCachedToken();
        String expiration = AppPreferences.getKtnSeedExpire();


        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // NO_WRAP keeps the Base64 text free of line breaks, so the header stays on one line.
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", deviceModel);
        super.addFormField("ktnua", userAgent);
        super.addFormField("ktnuid", userId);
        super.addFormField("ktnvcode", seedKey);
        super.addFormField("ktnkey", cipherKey);
        super.addFormField("ktnterm", expiration);
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> responseHeaders, String responseBody) {
        GroupListingResult result = new GroupListingResult();
        try {
            JSONObject json = new JSONObject(responseBody);
            result.status = json.getString("status");

            // Only OK fills groups and reaches code 1. NG and any other status return early
            // without setting code here.
            if (result.status.equals("OK")) {
                // A missing group array throws and lands in the catch below, which discards
                // everything and reports code 2.
                JSONArray groupArray = json.getJSONArray("group");

                for (int i = 0; i < groupArray.length(); ++i) {
                    ItemGroup group = new ItemGroup();
                    JSONObject groupObject = groupArray.getJSONObject(i);
                    // groupid is stored in title and groupname in summary. Either key missing
                    // gives an empty string instead of failing the whole reply.
                    try {
                        group.title = groupObject.getString("groupid");
                    } catch(Exception exception) {
                        group.title = "";
                    }

                    try {
                        group.summary = groupObject.getString("groupname");
                    } catch(Exception exception) {
                        group.summary = "";
                    }

                    result.groups.add(group);
                }
            } else if (result.status.equals("NG")) {
                // If either error key is absent, getString throws and the catch replaces these
                // fields with empty strings and code 2.
                result.errorCode = json.getString("error_code");
                result.errorMsg = json.getString("error_msg");
                return result;
            } else {
                return result;
            }

            result.code = 1;
        } catch (Exception exception) {
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMsg = "";
            result.groups = new ArrayList<>();
        }

        return result;
    }
}
