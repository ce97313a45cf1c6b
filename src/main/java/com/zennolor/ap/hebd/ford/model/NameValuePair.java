package com.zennolor.ap.hebd.ford.model;

/**
 * Holds a name, a type and a value.
 */
public class NameValuePair {

    /** The parameter name / key. May be null until populated. */
    public String name;

    /** The parameter type. May be null until populated. */
    public String type;

    /** The parameter value. May be null until populated. */
    public String value;
}
