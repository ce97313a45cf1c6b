/*
 * Wraps one element string, read only through its getter.
 */
package com.zennolor.ap.hebd.ford.jni;

public class FileElement {
	@SuppressWarnings("unused")
	private String mElement;

	public String getElement() {
		return mElement;
	}
}
