/*
 * Holds the content metadata XML and the channel information XML returned for one item, each
 * paired with the error code of a SOAP error response. Both strings start as null and both codes
 * as 0 until the setters fill them.
 */
package com.zennolor.ap.hebd.ford.jni;

/**
 *  DMPコンテントメタ情報クラス
 *
 */
public class ContentMetaData
{
	private String mRecResult = null;           //メタ情報xmlデータ
	private int    mRecErrorCode = 0;           //SOAPエラーレスポンスのエラーコード
	private String mChRecResult = null;         //チャンネル情報xmlデータ
	private int    mChRecErrorCode = 0;         //SOAPエラーレスポンスのエラーコード
	
	public int getChRecErrorCode() {
		return mChRecErrorCode;
	}

	public String getChRecResult() {
		return mChRecResult;
	}

	public int getRecErrorCode() {
		return mRecErrorCode;
	}

	public String getRecResult() {
		return mRecResult;
	}
	public void setChRecErrorCode(int chRecErrorCode) {
		mChRecErrorCode = chRecErrorCode;
	}

	public void setChRecResult(String chRecResult) {
		mChRecResult = chRecResult;
	}

	public void setRecErrorCode(int recErrorCode) {
		mRecErrorCode = recErrorCode;
	}

	public void setRecResult(String recResult) {
		mRecResult = recResult;
	}
}
