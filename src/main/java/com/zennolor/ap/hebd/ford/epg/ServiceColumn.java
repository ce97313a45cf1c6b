/*
 * Holds the state of one EPG service column: load, focus, visibility and expansion flags, a
 * request handle, the program lists and a current index. The constructor resets every field except
 * the id and column count it is given.
 */
package com.zennolor.ap.hebd.ford.epg;

import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

public class ServiceColumn {
    public boolean loaded;
    public boolean focused;
    public boolean visible;
    public boolean expanded;
    public AsyncRequestTask serviceInfo;
    public ArrayList<ArrayList<Program>> programLists;
    public int columnCount;
    public int currentIndex;
    private int serviceId;

    public ServiceColumn(final int serviceId, final int columnCount) {
        this.serviceId = serviceId;
        this.loaded = false;
        this.focused = false;
        this.visible = false;
        this.expanded = false;
        this.serviceInfo = null;
        // programLists stays null until a caller assigns it.
        this.programLists = null;
        this.columnCount = columnCount;
        this.currentIndex = 0;
    }

    public int getServiceId() {
        return this.serviceId;
    }

    public void setCurrentIndex(int in){
        this.currentIndex = in;
    }
    public String getServiceName() {
        // The name is looked up from the id on every call, not stored.
        return AppUtils.getServiceName(this.serviceId);
    }

    public int getCurrentIndex(){
        return this.currentIndex;
    }
}
