/*
 * Holds the outcome of a CreateObject call: an error code, UPnP error description, error message
 * and the result XML that the import URL lookups parse. Only the result has a setter, so the other
 * fields keep their defaults of 0 and null.
 */
package com.zennolor.ap.hebd.ford.jni;

public class CreateObjectResponse {
    // エラーコード
    private int    mErrorCode = 0;
    // 詳細なエラーメッセージ(UPnPエラー)
    private String mErrorDescription = null;
    // 詳細なエラーメッセージ
    private String mErrorMsg = null;
    // dispatch戻り値
    private String mResult = null;

    /*
     * エラー時にサーバーから返ってきたエラーコードを取得します
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /*
     * エラー時に返ってきた詳細なエラーメッセージを取得します
     *
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }
}
