/*
 * Keeps one process-wide DTCP session and brings it to an initialized or dummy state for the
 * contexts attached to it. attachContext records a context and runs initialize on a new thread
 * under a shared lock, so attempts run one at a time. initialize does one of three things: it
 * answers at once from a finished state, waits on a running attempt, or starts doInit. doInit
 * picks the dummy path, a profile or status request through RequestManager, or a network check
 * through DlnaManager. The volatile state field is shared between those threads and the
 * main-thread request callbacks, and every callback to the caller is posted to the main looper.
 */
package com.zennolor.ap.hebd.ford.dtcp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;

public class DtcpManager {
    private static final String TAG = "a";
    /**
     * Held by each attach thread around initialize, so a second attach blocks until the first
     * returns; a thread polling an INITIALIZING state keeps holding it while it sleeps.
     */
    private static final Object LOCK = new Object();
    /**
     * Created when the class loads, so the constructor's getInstance calls run at that time too.
     */
    private static DtcpManager INSTANCE = new DtcpManager();
    private LinkedList<DtcpManager.ShutdownListener> shutdownListeners = null;
    /**
     * Attached contexts, each at most once; the session is reset when detachContext empties this
     * list.
     */
    private LinkedList<Context> contexts = null;
    private final int unavailableCode = -24;
    private ForDigaApplication app = null;
    private RequestManager streamController = null;
    private DlnaManager dlnaClient = null;
    /**
     * Volatile because attach threads, the offline check thread and main-thread request callbacks
     * write it, and the 100 ms polling loop in initialize reads it.
     */
    private volatile DtcpManager.InitState state;

    private DtcpManager() {
        this.state = DtcpManager.InitState.NOT_INITIALIZED;
        this.shutdownListeners = new LinkedList();
        this.contexts = new LinkedList();
        this.app = ForDigaApplication.getInstance();
        this.streamController = RequestManager.getInstance();
        this.dlnaClient = DlnaManager.getInstance();
    }

    public static DtcpManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs on an attach thread while LOCK is held. Bit 2 of flags asks for the dummy path. A
     * finished state answers with no new work, while NOT_INITIALIZED falls through to a fresh
     * doInit, and so does a dummy state when bit 2 is clear.
     */
    private void initialize(final int flags, final DtcpManager.InitCallback callback) {
        if (this.state == DtcpManager.InitState.INITIALIZED) {

            this.postToMainThread(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.onResult(true, (String) null);
                    }

                }
            });
            return;
        } else if (this.state == DtcpManager.InitState.DUMMY_INITIALIZED) {

            // With bit 2 clear a full session is wanted, so reset cancels pending requests and
            // sets NOT_INITIALIZED, which lets control reach doInit below.
            if ((flags & 2) != 2) {
                this.reset();

            } else {

                this.postToMainThread(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onResult(true, (String) null);
                        }

                    }
                });
                return;
            }
        }

        // A null callback returns at once. Otherwise the state is polled every 100 ms, and the
        // answer is posted to the main thread, as every other answer is, once it becomes
        // INITIALIZED or DUMMY_INITIALIZED. If it falls back to NOT_INITIALIZED, a fresh initialization runs.
        if (this.state == DtcpManager.InitState.INITIALIZING) {
            if (callback == null) {
                return;
            }

            // Wait until the running initialization has finished
            while (true) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }

                if (this.state == DtcpManager.InitState.INITIALIZED
                        || this.state == DtcpManager.InitState.DUMMY_INITIALIZED) {
                    // A waiter that asked for the dummy path accepts either finished state. One
                    // that did not gets false when the running attempt ended in the dummy state:
                    // flags 0 with DUMMY_INITIALIZED gives onResult(false, null), while flags 2
                    // gives true.
                    final boolean success = this.state == DtcpManager.InitState.INITIALIZED || (flags & 2) == 2;
                    this.postToMainThread(new Runnable() {
                        public void run() {
                            callback.onResult(success, (String) null);
                        }
                    });
                    return;
                }

                if (this.state != DtcpManager.InitState.INITIALIZING) {
                    break;
                }
            }
        }

        // Set before doInit so later attach threads see INITIALIZING and wait instead of starting
        // a second attempt; every route through doInit and its callbacks moves the state on again.
        this.state = DtcpManager.InitState.INITIALIZING;
        this.doInit(flags, callback);

    }

    /**
     * Reaches DUMMY_INITIALIZED unless the renderer state is -24. In that case onFailure is
     * posted and the state returns to NOT_INITIALIZED.
     */
    private void prepareDummy(final DtcpManager.InitCallback callback) {
        if (this.dlnaClient.getDmrRendererState() == -24) {
            this.state = DtcpManager.InitState.NOT_INITIALIZED;

            this.postToMainThread(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.onFailure();
                    }

                }
            });
        } else {

            this.state = DtcpManager.InitState.DUMMY_INITIALIZED;
            this.notifyResult(true, null, callback);
        }

    }

    private void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);

    }

    /**
     * A failure still moves the state to DUMMY_INITIALIZED and is reported as onResult(false,
     * message). The exception is a renderer state of -24, which posts onFailure instead and returns
     * the state to NOT_INITIALIZED.
     */
    private void notifyResult(boolean success, String message, final DtcpManager.InitCallback callback) {

        if (!success) {
            if (this.dlnaClient.getDmrRendererState() == -24) {
                this.state = DtcpManager.InitState.NOT_INITIALIZED;

                this.postToMainThread(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
                return;
            }

            this.state = DtcpManager.InitState.DUMMY_INITIALIZED;
        }

        this.postToMainThread(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onResult(success, message);
                }

            }
        });
    }

    /**
     * Re-entered from the request callbacks on status 1, so a retry re-evaluates every condition
     * below from the top rather than resuming.
     */
    private void doInit(final int flags, final DtcpManager.InitCallback callback) {
        String country;
        String startupUrl;

        if ((flags & 2) == 2) {
            this.prepareDummy(callback);

        } else {

            // Without a stored encrypted device id, the profile request is started from a
            // main-thread runnable and its status decides the next step.
            if (AppPreferences.getEncDeviceId() == null) {
                this.postToMainThread(new Runnable() {
                    public void run() {

                        DtcpManager.this.streamController.startProfileTask(new RequestManager.StatusListener() {

                            public void onStatus(int status) {
                                if (status == 1) {
                                    // Status 1 repeats the whole decision. Status 2 reports
                                    // failure. Any other status gives no callback and returns the
                                    // state to NOT_INITIALIZED.
                                    DtcpManager.this.doInit(flags, callback);
                                } else if (status == 2) {
                                    DtcpManager.this.notifyResult(false, (String) null, callback);
                                } else {
                                    DtcpManager.this.state = DtcpManager.InitState.NOT_INITIALIZED;
                                }

                            }
                        });
                    }
                });
            } else if (this.streamController.isOfflineMode()) {
                // Both values come from the application object; when either is null the status
                // request below runs instead, and its status 1 answer re-enters doInit to check
                // again.
                country = this.app.getCountry();
                startupUrl = this.app.getStartupUrl();

                if (country != null && startupUrl != null) {
                    (new Thread(new Runnable() {
                        // Runs on its own thread without LOCK; attach threads that are waiting
                        // learn the outcome only through state.
                        public void run() {

                            // A network type of -24 posts onFailure and returns the state to
                            // NOT_INITIALIZED.
                            if (DtcpManager.this.dlnaClient.getNetworkType() == -24) {
                                DtcpManager.this.state = DtcpManager.InitState.NOT_INITIALIZED;

                                DtcpManager.this.postToMainThread(new Runnable() {
                                    public void run() {
                                        if (callback != null) {
                                            callback.onFailure();
                                        }
                                    }
                                });
                            } else {

                                // Set before notifyResult, which leaves the state alone on
                                // success, so waiters polling in initialize see INITIALIZED.
                                DtcpManager.this.state = DtcpManager.InitState.INITIALIZED;
                                DtcpManager.this.notifyResult(true, (String) null, callback);
                            }

                        }
                    })).start();
                } else {

                    this.postToMainThread(new Runnable() {
                        public void run() {

                            DtcpManager.this.streamController.startStatusTask(new RequestManager.MessageStatusListener() {

                                public void onStatus(int status, String message) {
                                    if (status == 1) {
                                        DtcpManager.this.doInit(flags, callback);
                                    } else if (status == 2) {

                                        DtcpManager.this.notifyResult(false, message, callback);
                                    } else {
                                        DtcpManager.this.state = DtcpManager.InitState.NOT_INITIALIZED;
                                    }

                                }
                            });
                        }
                    });
                }
            } else {
                // Outside offline mode the dummy path runs even with bit 2 clear; this caller gets
                // onResult(true), but waiters without bit 2 read the resulting DUMMY_INITIALIZED
                // as false, and their next attach resets it.
                this.prepareDummy(callback);
            }
        }
    }

    /**
     * Cancels the profile and status requests that doInit may have started.
     */
    private void releaseResources() {
        this.streamController.cancelProfileRequest();
        this.streamController.cancelStatusTask();

    }

    private void reset() {
        this.releaseResources();
        this.dlnaClient.getDmrVolumeLevel();

        this.state = DtcpManager.InitState.NOT_INITIALIZED;

    }

    /**
     * Null and unknown contexts have no effect. Removing the last one resets even while an attempt
     * is INITIALIZING, and a thread polling in initialize then breaks out and starts a fresh
     * doInit.
     */
    public void detachContext(Context context) {
        if (context == null) {
            return;
        }

        if (!this.contexts.contains(context)) {
            return;
        }

        this.contexts.remove(context);
        if (this.contexts.size() == 0) {
            Logger.logWithContext(this.app.getApplicationContext(), TAG, "terminateDtcp");
            this.reset();
        }
    }

    /**
     * Returns at once, and the result arrives later on the main thread. The context is recorded
     * even if initialization fails, so each attach needs a matching detachContext before the reset
     * happens.
     */
    public void attachContext(final Context context, final DtcpManager.InitCallback callback, final int flags) {
        if (context == null) {
            return;
        }

        if (!this.contexts.contains(context)) {

            this.contexts.add(context);
        }

        (new Thread(new Runnable() {
            public void run() {

                synchronized (LOCK) {

                    DtcpManager.this.initialize(flags, callback);
                }
            }
        })).start();
    }

    /**
     * Null and already registered listeners are ignored, so each listener is called once per
     * notifyShutdownListeners.
     */
    public void addShutdownListener(DtcpManager.ShutdownListener listener) {
        if (listener == null) {
            return;
        }

        if (this.shutdownListeners.contains(listener)) {
            return;
        }

        this.shutdownListeners.add(listener);
    }

    /**
     * Listeners are called on the main thread in registration order, whether or not any context is
     * attached.
     */
    public void notifyShutdownListeners() {
        this.postToMainThread(new Runnable() {
            public void run() {

                Iterator iterator = DtcpManager.this.shutdownListeners.iterator();

                while (iterator.hasNext()) {

                    ShutdownListener listener = (ShutdownListener) iterator.next();
                    listener.onShutdown();
                }
            }
        });
    }

    public void removeShutdownListener(DtcpManager.ShutdownListener listener) {

        this.shutdownListeners.remove(listener);

    }

    public boolean isInitializing() {
        return this.state == DtcpManager.InitState.INITIALIZING;
    }

    public interface ShutdownListener {
        void onShutdown();
    }

    /**
     * onFailure is posted only when the renderer state or network type reads -24. Every other
     * outcome arrives as onResult, except request statuses other than 1 or 2, which give no
     * callback.
     */
    public interface InitCallback {
        void onFailure();

        void onResult(boolean success, String message);
    }

    /** The InitCallback of a caller that attaches and waits for the result. */
    public interface AttachCallback extends InitCallback {
    }

    /**
     * DUMMY_INITIALIZED results from the dummy path and from a failed full attempt; both it and
     * INITIALIZED end the waiting loop in initialize.
     */
    private enum InitState {
        NOT_INITIALIZED,
        INITIALIZING,
        DUMMY_INITIALIZED,
        INITIALIZED
    }
}
