/*
 * Holds a key, its value and an enabled flag as plain public fields.
 */
package com.zennolor.ap.hebd.ford.model;

public class Setting {

    public String key;
    public String value;
    public boolean enabled;

}
