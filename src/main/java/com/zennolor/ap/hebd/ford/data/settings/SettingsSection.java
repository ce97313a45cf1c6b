package com.zennolor.ap.hebd.ford.data.settings;

import java.util.ArrayList;

/**
 * A titled section holding a list of settings entries.
 */
public class SettingsSection {

	/**
	 * This is a title of this section.
	 */
	public String title;
	
	/**
	 * This is a description of this section.
	 */
	public String summary;
	
	/**
	 * This is a list of given entries in this section.
	 */
	public ArrayList<SettingsData> entries = new ArrayList<SettingsData>();
}
