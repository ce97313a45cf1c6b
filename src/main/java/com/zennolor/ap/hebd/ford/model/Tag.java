package com.zennolor.ap.hebd.ford.model;

/**
 * Holds a name, a value and an order.
 *
 * All fields are public; the strings default to null and order defaults to -1.
 */
public class Tag {

    /**
     * The name; null until set, like value.
     */
    public String name = null;

    /** The string value. Null until set. */
    public String value = null;

    /** The order of this entry. */
    public int order = -1;
}
