/*
 * Runs one background connectivity check at a time through a single shared instance. start stores
 * the caller's Handler and replaces any running P2pCheckThread. The worker reports to
 * messageHandler, which records success and forwards a copy of each non-cancelled result to the
 * caller. stop cancels the worker and blocks until it ends.
 */
package com.zennolor.ap.hebd.ford.p2pchk.check;

import android.os.Handler;
import android.os.Message;

import com.zennolor.app.hebd.ford.ForDigaApplication;

public class P2pCheckManager {
    private static P2pCheckManager INSTANCE = new P2pCheckManager();
    private long expireTime = 0;
    private boolean connected = false;
    private boolean running = false;
    private Handler listener = null;
    private P2pCheckThread thread = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds INSTANCE, which is the
     * thread that first loads this class, so that thread must have a Looper.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    connected = true;
                    // A success stays valid for 3*60*60*1000 = 10,800,000 ms, three hours from
                    // now.
                    expireTime = System.currentTimeMillis() + (3 * 60 * 60 * 1000);
                    break;
                case 3:
                    // a cancelled check is not reported to the listener
                    return;
                default:
                    break;
            }

            running = false;

            if (listener != null) {
                // The incoming message is recycled once handleMessage returns, so its content is
                // copied into a fresh Message before it is forwarded.
                Message m = Message.obtain();
                m.copyFrom(msg);
                listener.sendMessage(m);
            }
        }
    };

    private P2pCheckManager() {
    }

    public static P2pCheckManager getInstance() {
        return INSTANCE;
    }

    private void restartThread() {
        if (thread != null) {
            stopThread();
        }

        thread = new P2pCheckThread(ForDigaApplication.getInstance(), messageHandler);
        thread.start();
        running = true;
    }

    /**
     * Cancels the worker and waits for its run to finish, so the caller blocks until then; an
     * interrupt during the wait is ignored.
     */
    private void stopThread() {
        if (thread == null) {
            return;
        }

        thread.cancel();
        try {
            thread.join();
        } catch (InterruptedException e) {

        }

        thread = null;
        running = false;
    }

    public void start(Handler handler) {
        listener = handler;
        restartThread();
    }

    public void stop() {
        stopThread();
    }
}
