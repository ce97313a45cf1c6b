package com.zennolor.ap.hebd.ford.ui.utility;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Background Handler, which runs posted tasks on its own handler thread.
 */
public class BackgroundHandler {
    private HandlerThread thread = null;
    private Handler handler = null;

    /**
     * The thread is started before getLooper(), which waits until the thread's looper is ready.
     */
    public BackgroundHandler(String name) {
        this.thread = new HandlerThread(name);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    /**
     * Drops all queued runnables and messages, then queues marker message 1. hasPending reports
     * that marker and removePending clears it.
     */
    public void flushPending() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler.sendEmptyMessage(1);
        }
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0); // no delay
    }

    /**
     * The delay is in milliseconds.
     */
    public void postDelayed(Runnable runnable, int delay) {
        if (this.handler != null) {
            this.handler.postDelayed(runnable, delay);
        }
    }

    /**
     * Drops what is still queued and stops the thread; posts after this are ignored.
     */
    public void quit() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        this.thread.quit();
    }

    public boolean hasPending() {
        return this.handler.hasMessages(1);
    }

    public void removePending() {
        this.handler.removeMessages(1);
    }

    public void stop() {
        quit();
    }
}
