/*
 * Stores a numeric status code plus a message, label and counters. The inherited state accessors
 * read and write that code.
 */
package com.zennolor.ap.hebd.ford.dlna.status;

import com.zennolor.ap.hebd.ford.dlna.ConnectionState;

public class DlnaStatus extends ConnectionState {
    private int code = 0;
    private String message = null;
    private int count = 0;
    private int total = 0;
    private String label = null;

    /**
     * Overridden so that getState and setState both use code.
     */
    @Override
    public int getState() {
        return code;
    }

    @Override
    public void setState(int state) {
        code = state;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
