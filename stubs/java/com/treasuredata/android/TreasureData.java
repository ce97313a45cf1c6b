package com.treasuredata.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TreasureData tracker (a tracking service that is not rebuilt here): events
 * added to a table wait in memory until uploadEvents, which drops them and reports success; nothing
 * leaves the phone.
 */
public class TreasureData {
    private static String apiEndpoint;
    private static String encryptionKey;
    private static long sessionTimeoutMillis;

    private final String apiKey;
    private String defaultDatabase;
    private String sessionTable;
    private final List<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();

    private static String sessionId;

    /** The id of the session that startSession(Context) opened, or null when none is open. */
    public static synchronized String getSessionId(Context context) {
        return sessionId;
    }

    public static synchronized void startSession(Context context) {
        sessionId = java.util.UUID.randomUUID().toString();
    }

    public static synchronized void endSession(Context context) {
        sessionId = null;
    }

    public TreasureData(Context context, String apiKey) {
        this.apiKey = apiKey;
    }

    public static void setSessionTimeoutMilli(long millis) {
        sessionTimeoutMillis = millis;
    }

    public static void initializeApiEndpoint(String endpoint) {
        apiEndpoint = endpoint;
    }

    public static void initializeEncryptionKey(String key) {
        encryptionKey = key;
    }

    public void setDefaultDatabase(String database) {
        this.defaultDatabase = database;
    }

    public void startSession(String table) {
        this.sessionTable = table;
    }

    public void enableAutoAppendUniqId() {
    }

    public void enableAutoAppendModelInformation() {
    }

    public void enableAutoAppendAppInformation() {
    }

    public void enableAutoAppendLocaleInformation() {
    }

    public void enableAutoRetryUploading() {
    }

    public void addEvent(String table, Map<String, Object> record) {
        Map<String, Object> event = new HashMap<String, Object>(record);
        event.put("#table", table);
        synchronized (pending) {
            pending.add(event);
        }
    }

    public void uploadEvents(TDCallback callback) {
        synchronized (pending) {
            pending.clear();
        }
        callback.onSuccess();
    }
}
