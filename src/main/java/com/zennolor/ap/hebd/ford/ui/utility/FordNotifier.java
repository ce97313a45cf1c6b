package com.zennolor.ap.hebd.ford.ui.utility;

import java.util.ArrayList;

/**
 * @file   FordNotifier.java
 * @brief  Notifier when events occurs and dispatches them out so that registered listeners receive it.
 */
public class FordNotifier {
    /**
     * Created eagerly. Every instance, including ones made with the public constructor, starts its
     * own handler thread.
     */
    private static FordNotifier instance = new FordNotifier();
    private BackgroundHandler handler = new BackgroundHandler("FordNotification");

    /**
     * a class representing the actual callback
     */
    public interface NotificationListener
    {
        public void onNotify(int notifyCode);
    }

    /**
     * The class representing the registration of the listener for notification
     * with the specified flags under consideration for using filtered mechanism.
     */
    public static class Registration
    {
        /**
         * Bit mask matched against notify codes. A listener is called when any bit overlaps.
         */
        int flags = 0;
        NotificationListener callback = null;

        /**
         *
         * @param flags the flags under consideration for using filtered mechanism.
         * @param callback the callback interface
         */
        public Registration(int flags, NotificationListener callback)
        {
            this.flags = flags;
            this.callback = callback;
        }
    }
    /**
     * Creates the notifier with an empty listener list
     */
    public FordNotifier()
    {
        listeners = new ArrayList<Registration>();
    }

    /**
     *
     * @return The singleton instance of the notifier object
     */
    public static FordNotifier getInstance()
    {
        return instance;
    }

    /**
     * The set of listeners
     */
    public ArrayList<Registration> listeners;

    /**
     * Dispatches the provided notify code to those listeners whose flags matched
     * @param notifyCode the code to match with flags
     */
    private void dispatch(int notifyCode)
    {
        // Runs on the handler thread while holding the list lock, so onNotify is never called on
        // the main thread. The loop walks a copy of the list, so listeners added or removed from
        // inside onNotify take effect from the next dispatch.
        synchronized (listeners) {
            for (Registration item : new ArrayList<Registration>(listeners)) {
                // For example, flags 0x6 match code 0x2 but not code 0x1.
                if (item.callback != null && (item.flags & notifyCode) != 0) {
                    item.callback.onNotify(notifyCode);
                }
            }
        }
    }

    /**
     * Code used for posting the notification based on handler mechanism in running background
     * rather than main thread
     * @param notifyCode the code to dispatch
     */
    public void postNotification(final int notifyCode)
    {
        // Each call dispatches separately, 100 ms later. Repeated codes are not merged.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dispatch(notifyCode);
            }
        }, 100); // Delay posting the notification by 100 msecs.
    }

    /**
     * Adds any filtered listener at the beginning of the list
     * @param listener the listener being registered (if not added already)
     */
    public void addFirstListener(Registration listener)
    {
        // Registration does not override equals, so duplicates are found by identity. Two
        // Registration objects wrapping one callback are both kept.
        if(listeners.contains(listener)) {
            return; // already added
        }
        synchronized (listeners) {
            listeners.add(0, listener);
        }
    }

    /**
     * Adds any filtered listener at the end of the list
     * @param listener the listener being registered (if not added already)
     */
    public void addListener(Registration listener)
    {
        if(listeners.contains(listener)) {
            return; // already added
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes any filtered listener from the list
     * @param listener the listener being deregistered (if not already).
     */
    public void removeListener(Registration listener)
    {
        if(!listeners.contains(listener)) {
            return; // already removed
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void notifyChange(int notifyCode) {
        postNotification(notifyCode);
    }

    public void post(int notifyCode) {
        postNotification(notifyCode);
    }
}
