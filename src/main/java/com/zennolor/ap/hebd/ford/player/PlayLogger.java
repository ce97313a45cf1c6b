/*
 * Collects timestamped play actions for one piece of content and sends them together when flushed;
 * both recording and sending happen only while RequestManager reports offline mode.
 */
package com.zennolor.ap.hebd.ford.player;

import android.content.Context;

import com.zennolor.ap.hebd.ford.api2.PlayLogEntry;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class PlayLogger {
    private static final String TAG = "m";
    private ArrayList<PlayLogEntry>	entries			= new ArrayList<PlayLogEntry>();
    private Context context = null;
    private JsonParams resource = null;
    private ContentInfo content = null;

    public PlayLogger(Context context, JsonParams resource, ContentInfo content) {
        this.context = context;
        this.resource = resource;
        this.content = content;
    }
    
	void logAction(int status, int position) {
		if (RequestManager.getInstance().isOfflineMode()) {
			// The timestamp is the current GMT time moved forward nine hours and then formatted by
			// AppUtils.
			Calendar result = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			result.add(Calendar.HOUR_OF_DAY, 9);
			String timestamp = AppUtils.toDateTimeString(result);
			Logger.log(TAG, "PLAYLOG action "+status+" "+((int)(position/1000))+" "+timestamp);
			// Positions arrive in milliseconds and are stored as whole seconds; for example,
			// 125700 becomes 125.
			PlayLogEntry entry = new PlayLogEntry(status, ((int)(position/1000)), timestamp);
			entries.add(entry);
		}
	}
	
	void flush(RequestManager.PlayLogCallback callback) {
		if (RequestManager.getInstance().isOfflineMode()) {
			// Every entry collected so far goes out in one request and the list is not cleared
			// here; PlayLogQueue drops the whole logger once the callback reports status 1.
			RequestManager.getInstance().sendPlayLog(entries, content, resource, callback);
		}
	}
	
}
