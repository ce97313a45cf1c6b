/*
 * Holds one content directory reply: result XML, the counts of entries returned and matched, a
 * thumbnail URL, an update id, and an error message. The counts and id start at 0 and the strings
 * at null; every field but the error message has a setter, so that one stays null.
 */
package com.zennolor.ap.hebd.ford.jni;

/**
 *  DMPコンテントディレクトリレスポンスクラス
 *
 */
public class DmpContentsResponse {
    // 詳細なエラーメッセージ
    private String mErrorMsg = null;
    // dispatch戻り値
    private String mResult = null;
    // 数え上げした総数
    private int mNumberReturned = 0;
    // 検索した総数
    private int mTotalMatches = 0;
    // サムネイルURL
    private String mThumbnailUrl = null;
    // コンテント更新のID
    private int mUpdateID = 0;

    /*
     * エラー時に返ってきた詳細なエラーメッセージを取得します
     *
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    public int getNumberReturned() {
        return mNumberReturned;
    }

    public String getResult() {
        return mResult;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public int getTotalMatches() {
        return mTotalMatches;
    }

    public int getUpdateID() {
        return mUpdateID;
    }

    public void setNumberReturned(int numberReturned) {
        mNumberReturned = numberReturned;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    public void setTotalMatches(int totalMatches) {
        mTotalMatches = totalMatches;
    }

    public void setUpdateID(int updateID) {
        mUpdateID = updateID;
    }
}
