/*
 * Holds an integer result code and result string, read only through getters.
 */
package com.zennolor.ap.hebd.ford.jni;

public class GeneralInfoResponse {
	@SuppressWarnings("unused")
	private int resultCode;
	@SuppressWarnings("unused")
	private String result;

	public String getResult() {
		return result;
	}

	public int getResultCode() {
		return resultCode;
	}
}
