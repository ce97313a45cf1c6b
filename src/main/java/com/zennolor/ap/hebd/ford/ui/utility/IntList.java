/*
 * Wraps an ArrayList of boxed integers; add appends, size counts, and getValues returns the
 * backing list itself, not a copy.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import java.util.ArrayList;

public class IntList {
    private ArrayList<Integer> values;

    IntList() {
        this.values = new ArrayList<Integer>();
    }

    int size() {
        return this.values.size();
    }

    void add(int newValue) {
        this.values.add(newValue);
    }

    public ArrayList<Integer> getValues() {
        return this.values;
    }
}
