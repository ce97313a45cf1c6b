/*
 * Requests the category listing with the common authentication header and form fields, and parses
 * the reply itself instead of delegating to a parser. For status "OK" it reads the optional
 * sections "digi", "bs", "cs" and "4K" in that fixed order. Each group object becomes an
 * ItemGroup, and each category inside it becomes an ItemGroup.Item. All groups are appended to one
 * flat list, so the list's order reflects that section order. For status "NG" only the error
 * fields are read. Any exception replaces the whole result with code 2, "NG", empty error strings
 * and no groups.
 */
package com.zennolor.ap.hebd.ford.api.response;

import android.content.Context;
import android.util.Base64;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api.ClientInfo;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.data.settings.ItemGroup;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * CategoryListingRequest を実現するクラス.
 */
public class CategoryListingRequest extends AsyncRequestTask {
    private final static String TAG = "c";
    private final String endpointPath = "dd/api/2017-05-11/categorylisting.do";
    private final String url;

    /**
     * errorCode and errorMessage have no initializer, so they stay null unless the NG or exception
     * path sets them.
     */
    public class CategoryListingResult extends TaskResult {
        // ステータス（OK/NG）
        public String status;

        // WSエラー番号
        public String errorCode;

        // WSエラーメッセージ
        public String errorMessage;

        // カテゴリグループの一覧
        public ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();

        public CategoryListingResult() {

        }
    }

    /**
     * Takes no request-specific parameters; only the shared authentication and device fields are
     * sent.
     */
    public CategoryListingRequest(Context context, Callback callback, Object object) {
        super(context, callback, object);

        String auth = AppPreferences.getEncDeviceId();
        String decauth = AppPreferences.decryptBase64Aes(auth);

        url = ForDigaApplication.getInstance().getBuildId() + endpointPath;

        String onetimekey = ForDigaApplication.getInstance().getDeviceModel();

        String ktnua = "Katana/" + new ClientInfo(context).getCachedKey();
        String ktnuid = AppPreferences.getKtnUserId();
        String ktnvcode = AppPreferences.getKtnSeedVcode();
        String ktnkey = ForDigaApplication.getInstance().getCachedToken();
        String ktnterm = AppPreferences.getKtnSeedExpire();

        super.setUrl(url);
        super.setTimeout(30000);
        super.addHeader("Content-type", "application/x-www-form-urlencoded");
        // decauth must be non-null here; the decrypted value is Base64-encoded without line
        // wrapping for the header.
        super.addHeader("Authorization", "Basic " + Base64.encodeToString(decauth.getBytes(), Base64.NO_WRAP));
        super.addFormField("devicetype", AppUtils.getAppSecret());
        super.addFormField("devicepass", AppUtils.getSigningKey());
        super.addFormField("onetimekey", onetimekey);
        super.addFormField("ktnua", ktnua);
        super.addFormField("ktnuid", ktnuid);
        super.addFormField("ktnvcode", ktnvcode);
        super.addFormField("ktnkey", ktnkey);
        super.addFormField("ktnterm", ktnterm);
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        final CategoryListingResult result = new CategoryListingResult();

        try {
            JSONObject json = new JSONObject(body);

            // getString throws when "status" is absent, which sends control to the catch block and
            // yields code 2.
            result.status = json.getString("status");

            if (result.status.equals("OK")) {
                JSONArray grouparray;
                JSONArray categoryarray;
                JSONObject group;
                JSONObject category;
                ItemGroup ig;
                ItemGroup.Item item;

                // Each section key is optional and skipped when missing. Once a section is
                // present, its "group" array and every field read below are required. A missing
                // field throws, and the catch block then discards all groups gathered so far.
                if(json.has("digi")) {
                    JSONObject info = json.getJSONObject("digi");
                    grouparray = info.getJSONArray("group");

                    for(int i = 0; i < grouparray.length(); i++) {
                        ig = new ItemGroup();
                        group = grouparray.getJSONObject(i);
                        // The group id is stored in title and the display name in summary;
                        // categories map categoryid to key and categoryname to value.
                        ig.title = group.getString("groupid");
                        ig.summary = group.getString("groupname");

                        categoryarray = group.getJSONArray("category");

                        // Example: a group whose category array holds two objects yields one
                        // ItemGroup with two items, in array order.
                        for(int j = 0; j < categoryarray.length(); j++) {
                            category = categoryarray.getJSONObject(j);
                            item = new ItemGroup.Item();
                            item.key = category.getString("categoryid");
                            item.value = category.getString("categoryname");
                            ig.items.add(item);
                        }
                        // The group is appended only after all of its categories parse, so a
                        // partially read group is never added before a failure.
                        result.groups.add(ig);
                    }
                }

                // The "bs" section has the same structure as "digi", and its groups are appended
                // after those.
                if(json.has("bs")) {
                    JSONObject info = json.getJSONObject("bs");
                    grouparray = info.getJSONArray("group");

                    for(int i = 0; i < grouparray.length(); i++) {
                        ig = new ItemGroup();
                        group = grouparray.getJSONObject(i);
                        ig.title = group.getString("groupid");
                        ig.summary = group.getString("groupname");

                        categoryarray = group.getJSONArray("category");

                        for(int j = 0; j < categoryarray.length(); j++) {
                            category = categoryarray.getJSONObject(j);
                            item = new ItemGroup.Item();
                            item.key = category.getString("categoryid");
                            item.value = category.getString("categoryname");
                            ig.items.add(item);
                        }
                        result.groups.add(ig);
                    }
                }

                // The "cs" groups follow the digi and bs groups in the flat list.
                if(json.has("cs")) {
                    JSONObject info = json.getJSONObject("cs");
                    grouparray = info.getJSONArray("group");

                    for(int i = 0; i < grouparray.length(); i++) {
                        ig = new ItemGroup();
                        group = grouparray.getJSONObject(i);
                        ig.title = group.getString("groupid");
                        ig.summary = group.getString("groupname");

                        categoryarray = group.getJSONArray("category");

                        for(int j = 0; j < categoryarray.length(); j++) {
                            category = categoryarray.getJSONObject(j);
                            item = new ItemGroup.Item();
                            item.key = category.getString("categoryid");
                            item.value = category.getString("categoryname");
                            ig.items.add(item);
                        }
                        result.groups.add(ig);
                    }
                }

                // Key lookup is case-sensitive, so only the exact key "4K" is read.
                if(json.has("4K")) {
                    JSONObject info = json.getJSONObject("4K");
                    grouparray = info.getJSONArray("group");

                    for(int i = 0; i < grouparray.length(); i++) {
                        ig = new ItemGroup();
                        group = grouparray.getJSONObject(i);
                        ig.title = group.getString("groupid");
                        ig.summary = group.getString("groupname");

                        categoryarray = group.getJSONArray("category");

                        for(int j = 0; j < categoryarray.length(); j++) {
                            category = categoryarray.getJSONObject(j);
                            item = new ItemGroup.Item();
                            item.key = category.getString("categoryid");
                            item.value = category.getString("categoryname");
                            ig.items.add(item);
                        }
                        result.groups.add(ig);
                    }
                }


                // Code 1 is set only on the OK path.
                result.code = 1;
            }
            else if (result.status.equals("NG")) {
                // Both keys are required; if either is missing, the catch block overwrites status
                // and errors with the failure defaults.
                result.errorCode = json.getString("error_code");
                result.errorMessage = json.getString("error_msg");
            }
        }
        catch (Exception e) {
            // Replacing groups drops any groups parsed before the exception, so callers never see
            // a partial list.
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMessage = "";
            result.groups = new ArrayList<ItemGroup>();
        }

        return result;
    }
}
