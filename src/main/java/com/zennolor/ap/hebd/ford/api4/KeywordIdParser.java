/*
 * Reads a keyword-id reply into a Result: the status, an error pair when the status is "NG", and
 * an optional kwid and lastupdate when it is "OK". Every field starts with a default, so a missing
 * key leaves that default rather than null.
 */
package com.zennolor.ap.hebd.ford.api4;

import org.json.JSONObject;

public class KeywordIdParser {

    public class Result {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public String kwId = "";
        public String lastUpdate = "";
    }

    final String errorCodeKey = "error_code";
    final String errorMsgKey = "error_msg";
    final String kwIdKey = "kwid";
    final String lastUpdateKey = "lastupdate";

    public KeywordIdParser() {
    }

    public Result parse(JSONObject json) {
        Result result = new Result();
        try {
            // With no status key the result keeps its defaults, status "NG". A status that is
            // neither "NG" nor "OK" is kept as given, with every other field left empty.
            if ((json.has("status"))) {
                result.status = json.getString("status");
                // On "NG" both error keys are required. If either is missing, the catch keeps
                // status "NG", and errorCode may already be filled.
                if (result.status.equals("NG")) {

                    result.errorCode = json.getString(errorCodeKey);
                    result.errorMsg = json.getString(errorMsgKey);
                } else if (result.status.equals("OK")) {

                    //
                    // get kwid
                    //
                    if ((json.has(kwIdKey)))
                    {
                        result.kwId = json.getString(kwIdKey);
                    }

                    //
                    // get lastupdate
                    //
                    if ((json.has(lastUpdateKey)))
                    {
                        result.lastUpdate = json.getString(lastUpdateKey);
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure forces "NG" but keeps the fields set before it.
            result.status = "NG";
        }
        return result;
    }

}
