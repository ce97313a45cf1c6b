/*
 * Groups MediaItem objects under a key given at construction, with a display name, a date and a
 * hidden flag. Items are kept in the order they were added.
 */
package com.zennolor.ap.hebd.ford.media;

import java.util.ArrayList;
import java.util.Date;

public class MediaFolder {

    public MediaFolder(String view) {
        this.key = view;
    }

    public int getCount() {
        return items.size();
    }

    public void addItem(MediaItem item) {
        items.add(item);
    }

    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();

    String key;
    String name;
    Date date;

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns the live list, so changes a caller makes to it also change this folder and its
     * count.
     */
    public ArrayList<MediaItem> getItems() { return items; }

    private boolean hidden = false;

    public boolean isHidden() { return hidden; }

    public String getName() { return name; }
}
