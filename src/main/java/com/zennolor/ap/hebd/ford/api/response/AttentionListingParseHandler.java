/*
 * Turns a JSON response body into a list of program records with status and error details, and
 * hands the parsing itself to ProgramParser.parseRecords. buildResult copies the parser's status,
 * error fields and record list onto an AttentionListingParseResult. Any exception from building
 * the JSONObject or from parsing yields code 2, status "NG", empty error strings and an empty
 * list. The constructor passes null for all three base-class arguments.
 */
package com.zennolor.ap.hebd.ford.api.response;

import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.data.settings.SettingsData;

import java.util.ArrayList;

import org.json.JSONObject;

public class AttentionListingParseHandler extends AsyncRequestTask {
    public static String defaultCount = "";
    public static String defaultDeviceId = "";
    private final static String TAG = "a";

    /**
     * Result returned by buildResult. itemCount always equals items.size() on both the success and
     * the failure path.
     */
    public class AttentionListingParseResult extends TaskResult {
        // ステータス（OK/NG）
        public String status;
        // WSエラー番号
        public String errorCode;
        // WSエラーメッセージ
        public String errorMessage;
        // 件数
        public int itemCount = 0;
        // 注目番組一覧結果
        public ArrayList<SettingsData> items = new ArrayList<SettingsData>();

        public AttentionListingParseResult() {
            super();
        }
    }

    protected AttentionListingParseHandler() {
        super(null, null, null);
    }

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body) {
        final AttentionListingParseResult result = new AttentionListingParseResult();

        try {
            JSONObject json = new JSONObject(body);
            ProgramParser parser = new ProgramParser();
            ProgramParser.RecordResult recordResult = parser.parseRecords(json);
            // Code 1 only means the body was parsed. The web-service outcome is carried separately
            // in status, which may still be "NG".
            result.code = 1;
            result.status = recordResult.status;
            result.errorCode = recordResult.errorCode;
            result.errorMessage = recordResult.errorMsg;
            result.itemCount = recordResult.records.size();
            result.items = recordResult.records;
        }
        catch (Exception e) {
            result.code = 2;
            result.status = "NG";
            result.errorCode = "";
            result.errorMessage = "";
            result.itemCount = 0;
            result.items = new ArrayList<SettingsData>();
        }

        return result;
    }
}
