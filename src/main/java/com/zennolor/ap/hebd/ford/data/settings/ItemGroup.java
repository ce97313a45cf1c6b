package com.zennolor.ap.hebd.ford.data.settings;

import java.util.ArrayList;

/**
 * A titled group of key/value items.
 */
public class ItemGroup {

	/**
	 * Represents a header of this group.
	 */
	public String title;

	/**
	 * Represents a description of this group.
	 */
	public String summary;
	
	/**
	 * A single entry with a key and a value.
	 */
	public static class Item {
		/**
		 * Both fields start null, and nothing in this class fills them.
		 */
		public String key;
		public String value;
	}
	
	/**
	 * Items of this group.
	 */
	public ArrayList<Item> items = new ArrayList<Item>();
}
