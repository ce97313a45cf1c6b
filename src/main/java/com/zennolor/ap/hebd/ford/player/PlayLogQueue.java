/*
 * Keeps one process-wide queue of finished play loggers and uploads them one at a time, oldest
 * first. Callers add a logger with enqueue and then call sendNext, which posts a handler message
 * only when no upload is running. Each message flushes the head logger. A result status of 1
 * removes that logger and posts the next message, while any other status clears the sending flag
 * and leaves the head queued for a later sendNext. The list and the flag are shared between
 * callers and the callback and are guarded by lock.
 */
package com.zennolor.ap.hebd.ford.player;

import android.os.Handler;
import android.os.Message;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;

import java.util.ArrayList;

import org.json.JSONObject;

public class PlayLogQueue {
    private static PlayLogQueue			instance			= new PlayLogQueue();
    private ArrayList<PlayLogger>	loggers			= new ArrayList<PlayLogger>();
    /**
     * Set from the moment sendNext posts a message until the queue drains or an upload fails, so a
     * second sendNext cannot start a parallel upload chain.
     */
    private boolean					sending			= false;
    private Object					lock			= new Object();
    /**
     * Built without an explicit looper, so messages run on the looper of the thread that first
     * initializes this class.
     */
    private Handler					handler			= new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (loggers.size() > 0) {
                loggers.get(0).flush(new RequestManager.PlayLogCallback() {
                    @Override
                    public void onResult(int status, JSONObject result) {
                        if (status == 1) {
                            synchronized (lock) {
                                loggers.remove(0);
                                if (loggers.size() != 0) {
                                    handler.sendEmptyMessage(0);
                                } else {
                                    sending = false;
                                }
                            }
                        } else {
                            sending = false;
                        }
                    }
                });
            }
        }
    };
    
    private PlayLogQueue() {
    }
    
    public static PlayLogQueue getInstance() {
        return instance;
    }
    
    public PlayLogger createLogger(JsonParams resource, ContentInfo content) {
        return new PlayLogger(ForDigaApplication.getInstance(), resource, content);
    }
    
    public void enqueue(PlayLogger logger) {
        synchronized (lock) {
            loggers.add(logger);
        }
    }
    
    public void sendNext() {
        synchronized (lock) {
            if (!sending && loggers.size() > 0) {
                handler.sendEmptyMessage(0);
                sending = true;
            }
        }
    }
    
}
