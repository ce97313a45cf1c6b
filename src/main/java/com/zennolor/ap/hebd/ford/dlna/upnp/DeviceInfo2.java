/*
 * Holds a device's connection state together with an SSDP type and a location string, and reports
 * that state through the ConnectionState accessors it overrides.
 */
package com.zennolor.ap.hebd.ford.dlna.upnp;

import com.zennolor.ap.hebd.ford.dlna.ConnectionState;

public class DeviceInfo2 extends ConnectionState {
	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}
	/**
	 * Starts at 0. getState and setState read and write this field.
	 */
	private int state = 0;
	private int timeout = 0;
	private int ssdpType = 0;
	private String alias = null;
	private String location = null;
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getLocation() {
		return this.location;
	}

	public void setSsdpType(int ssdpType) {
		this.ssdpType = ssdpType;
	}

	public int getSsdpType() {
		return this.ssdpType;
	}
}
