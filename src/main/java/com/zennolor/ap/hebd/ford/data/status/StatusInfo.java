/*
 * Plain serializable record of one status entry, holding public fields that callers read and write
 * directly, with flags starting false and both counters at zero.
 */
package com.zennolor.ap.hebd.ford.data.status;

import com.zennolor.ap.hebd.ford.model.Session;

import java.io.Serializable;

/**
 * A single serializable status entry.
 */
public class StatusInfo implements Serializable {

	public boolean connected;
	
	/**
	 * Session details of this entry.
	 */
	public Session details;
	
	public String name;
	
	public int level;
	
	public String message;
	
	public boolean visible = false;
	
	public boolean active = false;
	
	public int count = 0;
	
	public int priority = 0;
	
	public boolean locked = false;
	public boolean hidden = false;
}
