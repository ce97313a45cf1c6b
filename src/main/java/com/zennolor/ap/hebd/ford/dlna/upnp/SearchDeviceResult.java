/*
 * Carries one discovered device: its uuid, the URL of its device description document, its IPv4
 * address packed into an int, and an optional parsed description in the public ddd field.
 */
package com.zennolor.ap.hebd.ford.dlna.upnp;

import com.zennolor.ap.hebd.ford.dlna.DeviceDescription;

public class SearchDeviceResult {
	private String mUuid;
	private String mDDDUrl; // device description document

	private int mIpAddress;

	public SearchDeviceResult() {
		mUuid = null;
		mDDDUrl = null;
		mIpAddress = 0;
		ddd = null;
	}

	public DeviceDescription ddd;

	public String getUuid() {
		return mUuid;
	}
	
	public String getDDDUrl() {
		return mDDDUrl;
	}
	
	/**
	 * Returns null when the address is 0. Otherwise the low byte comes first, so 0x0100A8C0 gives
	 * 192.168.0.1.
	 */
	public String getIpAddress() {
		if (mIpAddress == 0) return null;
		return Integer.toString((mIpAddress >>  0) & 0xff) + "." +
				Integer.toString((mIpAddress >>  8) & 0xff) + "." +
				Integer.toString((mIpAddress >> 16) & 0xff) + "." +
				Integer.toString((mIpAddress >> 24) & 0xff);
	}
}
