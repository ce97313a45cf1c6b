/*
 * Converts a disclaimer listing response into a DisclaimerResult, mapping each object in the
 * disclaimer array to a NameValuePair. The status value chooses between copying the error fields
 * and reading the list. Every failure is reported as status NG instead of being thrown.
 */
package com.zennolor.ap.hebd.ford.api4;

import com.zennolor.ap.hebd.ford.model.NameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisclaimerParser {
    final String errorCodeKey;
    final String errorMsgKey;

    final String disclaimerKey;
    final String dscIdKey;
    final String titleKey;
    final String urlKey;

    /**
     * The defaults stand for a response without status: NG with empty strings and no entries.
     */
    public class DisclaimerResult {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public ArrayList<NameValuePair> disclaimers = new ArrayList<>();
    }

    public DisclaimerParser() {
        this.errorCodeKey = "error_code";
        this.errorMsgKey = "error_msg";

        this.disclaimerKey = "disclaimer";
        this.dscIdKey = "dscid";
        this.titleKey = "title";
        this.urlKey = "url";
    }

    public DisclaimerResult parse(JSONObject response) {
        DisclaimerResult result = new DisclaimerResult();
        try {
            if(response.has("status")) {
                result.status = response.getString("status");
                if(result.status.equals("NG")) {
                    // If either error key is missing, getString throws and the outer catch keeps
                    // status NG.
                    result.errorCode = response.getString(this.errorCodeKey);
                    result.errorMsg = response.getString(this.errorMsgKey);
                    return result;
                } else if(result.status.equals("OK")) {
                    // The label lets one bad entry end reading of the list while entries already
                    // added stay. For example, [object, 7, object] gives NG with one disclaimer.
                    loop:
                    if(response.has(this.disclaimerKey)) {
                        JSONArray array = response.getJSONArray(this.disclaimerKey);
                        for(int i=0; i < array.length(); i++) {
                            try {
                                JSONObject obj = array.getJSONObject(i);
                                NameValuePair data = new NameValuePair();

                                // Keys are optional. The ID goes to name, the title to value and
                                // the URL to type, and an absent key leaves that field untouched.
                                if(obj.has(this.dscIdKey)) {
                                    data.name = obj.getString(this.dscIdKey);
                                }
                                if(obj.has(this.titleKey)) {
                                    data.value = obj.getString(this.titleKey);
                                }
                                if(obj.has(this.urlKey)) {
                                    data.type = obj.getString(this.urlKey);
                                }
                                // An entry is added only after its reads succeed, so a failing
                                // entry never appears half-filled in the list.
                                result.disclaimers.add(data);
                            } catch(Exception ex) {
                                result.status = "NG";
                                break loop;
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            result.status = "NG";
        }

        return result;
    }
}
