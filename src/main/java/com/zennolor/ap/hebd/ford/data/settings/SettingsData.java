package com.zennolor.ap.hebd.ford.data.settings;

import com.zennolor.ap.hebd.ford.model.Session;

import java.io.Serializable;

/**
 * A single serializable settings entry.
 */
public class SettingsData implements Serializable {
	
	public boolean enabled = false;
	
	public boolean secure = false;
	
	/**
	 * Session details of this entry.
	 */
	public Session settings = new Session();
	
	/**
	 * These fields have no initializer, so strings start null and ints at zero.
	 */
	public String token;
	public String username;
	public String address;
	public int timeout;
	public int retryCount;
	public int interval;
	public int port;
}
