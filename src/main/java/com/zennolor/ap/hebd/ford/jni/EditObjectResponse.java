/*
 * Holds the result code, result text, error description and error message of an edit-object call;
 * the fields have no Java setters and are only read through getters.
 */
package com.zennolor.ap.hebd.ford.jni;

public class EditObjectResponse {
	@SuppressWarnings("unused")
	private int resultCode;
	@SuppressWarnings("unused")
	private String result;
	@SuppressWarnings("unused")
	private String errorDescription;
	@SuppressWarnings("unused")
	private String errMsg;
	
	public String getErrorDescription() {
		return errorDescription;
	}
	
	public String getErrorMsg() {
		return errMsg;
	}

	public String getResult() {
		return result;
	}

	public int getResultCode() {
		return resultCode;
	}
}
