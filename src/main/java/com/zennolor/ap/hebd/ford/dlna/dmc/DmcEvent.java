/*
 * Carries one callback from the native DMC layer: a callback type, exposed through the
 * ConnectionState state methods, plus a state-variable name, value and count.
 * DmcCmdManager.handleEvent reads the name and value only when that state equals 1.
 */
package com.zennolor.ap.hebd.ford.dlna.dmc;

import com.zennolor.ap.hebd.ford.dlna.ConnectionState;

public class DmcEvent extends ConnectionState {

    /** Callback type */
    private int type = 0;

    /** State variable name */
    private String name = null;

    private int count = 0;

    private int index = 0;

    /** State variable value */
    private String value = null;

    @Override
    public int getState() {
        return type;
    }

    @Override
    public void setState(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
