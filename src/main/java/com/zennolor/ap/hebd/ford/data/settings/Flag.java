package com.zennolor.ap.hebd.ford.data.settings;

/**
 * Holds a single boolean state.
 */
public class Flag {

	/**
	 * Current state of the flag.
	 */
	public boolean enabled = false;
	
	/**
	 * Sets up the initial state, either true or false.
	 * @param value the initial value of this field.
	 */
	public Flag(boolean value) {
		// Overwrites the field's false default, so the initializer never shows once constructed.
		enabled = value;
	}
}
