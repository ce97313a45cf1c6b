/*
 * Reads only a response's status, plus the error code and message when the status is NG, and
 * reports any failure as NG.
 */
package com.zennolor.ap.hebd.ford.api4;

import org.json.JSONObject;

public class StatusParser {
    final String errorCodeKey;
    final String errorMsgKey;

    public class StatusResult {
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
    }
    public StatusParser() {
        this.errorCodeKey = "error_code";
        this.errorMsgKey = "error_msg";
    }

    /**
     * A missing status leaves NG with empty strings. An NG reply lacking error_code or error_msg
     * throws to the catch, which keeps NG. OK or any other status text is returned exactly as
     * sent.
     */
    public StatusResult parse(JSONObject json) {
        StatusResult result = new StatusResult();

        try {
            if(json.has("status")) {
                result.status = json.getString("status");
                if(result.status.equals("NG")) {
                    result.errorCode = json.getString(this.errorCodeKey);
                    result.errorMsg = json.getString(this.errorMsgKey);
                } else if(result.status.equals("OK")) {
                    // an OK response carries nothing beyond the status
                }
            }

        } catch (Exception ex) {
            result.status = "NG";
        }

        return result;
    }
}
