/*
 * Turns a cast-detail JSON reply into a CastDetailResult. The status string decides whether the
 * CastMember fields or the error code and message are read, and any exception while reading is
 * caught so the result comes back marked NG.
 */
package com.zennolor.ap.hebd.ford.api3;

import com.zennolor.ap.hebd.ford.model2.CastMember;

import org.json.JSONObject;

public class CastDetailParser {

    /**
     * Defaults describe a failed parse, so any field the parser never reaches keeps NG, an empty
     * string or null.
     */
    public class CastDetailResult {
        public String status;
        public String errorCode;
        public String errorMessage;
        public CastMember detail;

        public CastDetailResult() {
            this.status = "NG";
            this.errorCode = "";
            this.errorMessage = "";
            this.detail = null;
        }
    }

    public CastDetailResult parse(JSONObject responseBody) {
        CastDetailResult result = new CastDetailResult();

        try {
            result.status = responseBody.getString("status");

            // Only OK creates the detail. NG fills the error fields and leaves detail null, and
            // any other status string is returned unchanged with nothing else read.
            if ( result.status.equals("OK")) {
                result.detail = new CastMember();

                if ( responseBody.has("id") ) {
                    result.detail.id = responseBody.getString("id");
                }
                if ( responseBody.has("name") ) {
                    result.detail.name = responseBody.getString("name");
                }
                if ( responseBody.has("birthyear") ) {
                    result.detail.birthYear = responseBody.getString("birthyear");
                }
                if ( responseBody.has("birthday") ) {
                    result.detail.birthday = responseBody.getString("birthday");
                }
                if ( responseBody.has("birthplace") ) {
                    result.detail.birthplace = responseBody.getString("birthplace");
                }
                if ( responseBody.has("description") ) {
                    result.detail.description = responseBody.getString("description");
                }
                if ( responseBody.has("image") ) {
                    result.detail.image = responseBody.getString("image");
                }
            } else if ( result.status.equals("NG")) {
                result.errorCode = responseBody.getString("error_code");
                result.errorMessage = responseBody.getString("error_msg");
            }
        } catch (Exception e) {
            result.status = "NG";
        }

        return result;
    }
}
