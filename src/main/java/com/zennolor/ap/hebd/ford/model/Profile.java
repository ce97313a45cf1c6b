package com.zennolor.ap.hebd.ford.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Profile implements Serializable, Cloneable {

    // --- Application fields ---

    public String title;
    public String version;
    public String name;
    public String description;
    public String author;
    public ArrayList<String> tags = new ArrayList<String>();
    public ArrayList<String> items = new ArrayList<String>();

    /**
     * Produces a shallow copy of this Profile by delegating to Object.clone().
     *
     * The copy shares references to internal collections such as tags and items; mutations to those collections on either instance affect the other.
     *
     * @return a shallow clone of this Profile, or null if cloning fails
     */
    public Profile copy()
    {
        try {
            return (Profile) super.clone();
        }
        catch (Exception e)
        {

        }
        // Callers of both copy and clone must handle a null result.
        return null;
    }

    /**
     * Returns a shallow clone of this Profile by delegating to a copy() call.
     *
     * @return the result of copy()
     */
    @Override
    public Object clone()
    {
        // clone goes through copy, so overriding copy also changes clone.
        return copy();
    }
}
