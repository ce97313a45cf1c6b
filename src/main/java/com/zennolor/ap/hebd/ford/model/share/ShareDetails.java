/*
 * Serializable holder of share metadata with public fields set directly; the constructor creates
 * both lists empty so they start non-null, while every string field starts null.
 */
package com.zennolor.ap.hebd.ford.model.share;

import java.io.Serializable;
import java.util.ArrayList;

public class ShareDetails implements Serializable {
    public String author;
    public String link;
    public String channelName;
    public String composer;
    public String date;
    public ArrayList<ShareParameter> parameters;
    public ArrayList<String> tags;

    public String album;
    public String artist;
    public String comment;
    public String coverUrl;
    public String genre;
    public String title;

    /**
     * Key and value pair for parameters, stored exactly as passed, null included.
     */
    public static class ShareParameter implements Serializable {
        public String key;
        public String value;

        public ShareParameter(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public ShareDetails() {
        parameters = new ArrayList<>();
        tags = new ArrayList<>();
    }
}
