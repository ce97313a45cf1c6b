/*
 * Sends a guide request through the shared RequestManager and reports the outcome to a Callback as
 * a status code. A successful response (result code 1) is parsed on a new background thread. A
 * Handler message then delivers onResult with the parsed state, error fields and transaction id.
 * Result code 3 reports status 2 and any other code reports status 1, both with null details.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgRequester {

	private RequestManager apiClient;
    private Context context;
    private Callback callback;
    /**
     * Status 0 means OK and 1 means NG. These fields belong to the instance, so a later request on
     * the same object starts from the values the previous one left.
     */
    private int      state = 1;
    private String   errorCode = null;
    private String   errorMessage = null;
    private String   transactionId = null;

	public EpgRequester(Context context) {
		this.context = context;
		apiClient = RequestManager.getInstance();
	}

    public AsyncRequestTask request(String url, Callback callback) {
        this.callback = callback;
		return apiClient.request(url, responseListener);
	}

    private RequestManager.ResponseListener responseListener = new RequestManager.ResponseListener() {
        @Override
        public void onResponse(int resultCode, final JSONObject json) {
            switch (resultCode) {
                case 1: {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            parseResponse(json);
                            handler.sendEmptyMessage(0);
                        }
                    }).start();
                    return;
                }
                case 3:
                    callback.onResult(2, null, null, null);
                    return;
                default:
                    callback.onResult(1, null, null, null);
                    return;
            }
        }
    };

    /**
     * パース結果のハンドラ
     */
    private Handler handler = new Handler() {
        // The Handler is built with the no-argument constructor, so it posts to the looper of the
        // thread that created this requester. onResult therefore runs there rather than on the
        // parsing thread.
        @Override
        public void handleMessage(Message msg) {
            callback.onResult(state, errorCode, errorMessage, transactionId);
        }
    };

    /**
     * レスポンスのJSONを解析して結果を保持する
     * @param responseJson JSONオブジェクト
     */
    private void parseResponse(JSONObject responseJson) {
        String statusCode = null;
        try {
            if (responseJson.has("status")) {
                statusCode = responseJson.getString("status");
                // A status other than OK or NG, a missing status, or a JSONException leaves the
                // fields as they were.
                if (statusCode.equals("OK")) {
                    transactionId = responseJson.getString("tranId");
                    state = 0;
                } else if (statusCode.equals("NG")) {
                    state = 1;
                    transactionId = null;
                    errorCode = responseJson.getString("error_code");
                    errorMessage = responseJson.getString("error_msg");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * リクエスト後のコールバック
     */
    interface Callback {
        void onResult(int status, String errCode, String errMessage, String transactionId);
    }
}
