/*
 * Reads a push-registration reply from a JSONObject into status and error fields. The result
 * starts as "NG" with empty error strings, so a reply without "status" stays "NG". Only an "NG"
 * reply reads error_code and error_msg. Any exception, including a null json, sets status back to
 * "NG".
 */
package com.zennolor.ap.hebd.ford.pushnotice;

import org.json.JSONObject;

/*
    プッシュ登録の解析処理
 */
public class PushNoticeParser {

    final String errorCodeKey = "error_code";
    final String errorMessageKey = "error_msg";

    public class PushNoticeParseResult {
        // ステータス（OK/NG）
        public String status;
        // WSエラー番号
        public String errorCode;
        // WSエラーメッセージ
        public String errorMessage;

        /**
         * These defaults are what a caller receives when the reply has no status key.
         */
        public PushNoticeParseResult() {
            this.status = "NG";
            this.errorCode = "";
            this.errorMessage = "";
        }
    }

    public PushNoticeParser() {

    }

    public PushNoticeParseResult parse(JSONObject json) {
        PushNoticeParseResult result = new PushNoticeParseResult();

        try {
            if(json.has("status")) {
                result.status = json.getString("status");

                if(result.status.equals("NG")) {
                    result.errorCode = json.getString(errorCodeKey);
                    result.errorMessage = json.getString(errorMessageKey);

                }
                else if(result.status.equals("OK")) {
                    // OK の場合は追加の処理なし
                }
            }
        }
        catch (Exception ex) {
            // Error fields already read before the exception are kept, for example errorCode when
            // only error_msg is missing.
            result.status = "NG";
        }

        return result;
    }
}
