package com.zennolor.ap.hebd.ford.data.status;

import com.zennolor.ap.hebd.ford.model.ProgramInfo;

import java.util.ArrayList;

/**
 * A group of status entries together with the program they belong to.
 */
public class StatusGroup {

	/**
	 * This is the program this group belongs to.
	 */
	public ProgramInfo owner;

	/**
	 * The entries of this group.
	 */
	public ArrayList<StatusInfo> entries = new ArrayList<StatusInfo>();
	
    /**
     * Starts at zero; nothing in this class checks it against the size of entries.
     */
    public int position = 0;
    
    /**
     * This is a flag that marks a group as currently expanded.
     */
    public boolean expanded = false;
}
