/*
 * Watches for an external display or HDMI connection and reports the state to a single listener.
 * The singleton builds one of two inner monitors in createMonitor: a MediaRouter-based one on API
 * 17 and later, or a broadcast-only one before that. startMonitoring and stopMonitoring forward to
 * whichever monitor exists. Each monitor listens for the HDMI_PLUGGED broadcast and polls its
 * state once a second through a Handler. It notifies the listener on every poll while connected
 * and once when the state drops to disconnected.
 */
package com.zennolor.app.hebd.ford;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

public class HdmiMonitor
{
    public static HdmiMonitor INSTANCE = new HdmiMonitor();
    private LegacyHdmiMonitor legacyMonitor = null;
    private RouterHdmiMonitor routerMonitor = null;
    /**
     * Read by both monitors' updateState; while it is false, both report disconnected.
     */
    private boolean enabled = true;
    private HdmiListener listener = null;

    public static HdmiMonitor getInstance()
    {
        return INSTANCE;
    }

    public interface HdmiListener
    {
        void onHdmiStateChanged(boolean state);
    }

    private HdmiMonitor()
    {
    }

    public void setListener(HdmiListener listener)
    {
        this.listener = listener;
    }

    /**
     * Used before API 17, where the HDMI_PLUGGED broadcast is the only source of state and polling
     * just re-evaluates it.
     */
    private class LegacyHdmiMonitor
    {
        private int pollIntervalMs = 1000;
        private boolean paused = true;
        private boolean hdmiPlugged = false;
        private Handler handler = null;
        private HdmiStateReceiver receiver = null;
        boolean lastState = false;
        private class HdmiStateReceiver extends BroadcastReceiver
        {
            private String hdmiAction = "android.intent.action.HDMI_PLUGGED";

            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals(hdmiAction))
                {
                    // The broadcast's boolean "state" extra decides the flag, and a missing extra
                    // counts as unplugged.
                    if (intent.getBooleanExtra("state", false))
                    {
                        hdmiPlugged = true;
                    }
                    else
                    {
                        hdmiPlugged = false;
                    }
                }
            }
        }
        private void notifyListener(boolean hdmiPlugged)
        {
            if (listener != null)
            {
                listener.onHdmiStateChanged(hdmiPlugged);
            }
        }

        /**
         * Notifies when the state is connected, on every call, or when it differs from the last
         * reported state, and returns whether it notified. For example, plugged then unplugged
         * gives true on each poll, then a single false, then no further calls.
         */
        private boolean updateState()
        {
            boolean state = true;

            if (enabled && hdmiPlugged)
            {
                state = true;
            }
            else
            {
                state = false;
            }

            if (state || state != lastState)
            {
                notifyListener(state);
                lastState = state;
                return true;
            }
            return false;
        }


        /**
         * The Handler binds to the looper of the thread that calls start, so that thread must have
         * one; polling runs there.
         */
        private void startPolling()
        {
            handler = new Handler()
            {
                @Override
                public void handleMessage(Message message)
                {
                    // The loop ends through this flag; stopPolling also removes any pending
                    // delayed message so it is not rescheduled.
                    if (paused == false)
                    {
                        updateState();
                        sendEmptyMessageDelayed(1, pollIntervalMs);
                    }
                }
            };

            // paused is cleared before the first message, so handleMessage runs and reschedules
            // itself every pollIntervalMs.
            paused = false;
            handler.sendEmptyMessage(1);
        }



        private void stopPolling()
        {
            paused = true;
            if (handler != null)
            {
                handler.removeMessages(1);
            }
            handler = null;
        }

        /**
         * Always returns true. Pair each start with a stop, because the fields keep only the
         * latest handler and receiver.
         */
        public boolean start()
        {
            startPolling();
            receiver = new HdmiStateReceiver();
            if (receiver == null)
            {
                return true;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            ForDigaApplication.getInstance().registerReceiver(receiver, filter);
            return true;
        }

        public boolean stop()
        {
            stopPolling();
            if (receiver != null)
            {
                ForDigaApplication.getInstance().unregisterReceiver(receiver);
                receiver = null;
            }
            // Resetting the flag makes a later start begin as unplugged until a broadcast says
            // otherwise.
            hdmiPlugged = false;
            return true;
        }
    }
    /**
     * Used from API 17 on. A route with a presentation display counts as connected, with the
     * HDMI_PLUGGED broadcast as a fallback, and route callbacks trigger immediate checks between
     * polls.
     */
    private class RouterHdmiMonitor
    {
        private MediaRouter router = null;
        private int pollIntervalMs = 1000;
        private boolean paused = true;
        private boolean hdmiPlugged = false;
        private Handler handler = null;
        private HdmiStateReceiver receiver = null;
        private boolean lastState = false;

        private final MediaRouter.SimpleCallback routeCallback = new MediaRouter.SimpleCallback()
        {

            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info)
            {
                updateState();
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info)
            {
                updateState();
            }

            @Override
            public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info)
            {
                // Only selections whose type includes the live audio or live video bits trigger a
                // check.
                if ((type & MediaRouter.ROUTE_TYPE_LIVE_AUDIO) != 0)
                    updateState();
                else if ((type & MediaRouter.ROUTE_TYPE_LIVE_VIDEO) != 0)
                    updateState();
            }
        };

        private class HdmiStateReceiver extends BroadcastReceiver
        {
            private String hdmiAction = "android.intent.action.HDMI_PLUGGED";

            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals(hdmiAction))
                {
                    if (intent.getBooleanExtra("state", false))
                    {
                        hdmiPlugged = true;
                    }
                    else
                    {
                        hdmiPlugged = false;
                    }
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public RouterHdmiMonitor()
        {
            // The router is fetched only on API 17 or later; without it, start does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                router = (MediaRouter) ForDigaApplication.getInstance().getSystemService(Context.MEDIA_ROUTER_SERVICE);
            }
        }

        private void notifyListener(boolean hdmiPlugged)
        {
            if (listener != null)
            {
                listener.onHdmiStateChanged(hdmiPlugged);
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private boolean updateState()
        {
            boolean state = true;

            // With monitoring enabled, the route list decides. The first route with a presentation
            // display sets connected and ends the loop. A route without one still counts as
            // connected if the broadcast flag is set. With zero routes the state stays
            // disconnected, whatever the flag says.
            if (enabled == true)
            {
                if (router != null)
                {
                    int routeCount = router.getRouteCount();
                    state = false;
                    for (int index = 0; index < routeCount; index++)
                    {
                        MediaRouter.RouteInfo routeInfo = router.getRouteAt(index);
                        if (routeInfo != null && isDisplayAbsent(routeInfo.getPresentationDisplay()) == false)
                        {
                            state = true;
                            break;
                        }
                        else
                        {
                            // no presentation display on this route: fall back to the HDMI_PLUGGED broadcast state
                            if (hdmiPlugged)
                            {
                                state = true;
                            }
                        }
                    }
                }
            }
            else
            {
                state = false;
            }

            // This uses the same notify rule as the legacy monitor: every check while connected
            // notifies, and a disconnect notifies only once.
            if (state || state != lastState)
            {
                notifyListener(state);
                lastState = state;
                return true;
            }
            return false;
        }


        private void startPolling()
        {
            handler = new Handler()
            {
                @Override
                public void handleMessage(Message message)
                {
                    if (paused == false)
                    {
                        updateState();
                        sendEmptyMessageDelayed(1, pollIntervalMs);
                    }
                }
            };

            paused = false;
            handler.sendEmptyMessage(1);
        }



        private void stopPolling()
        {
            paused = true;
            if (handler != null)
            {
                handler.removeMessages(1);
            }
            handler = null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public boolean start()
        {
            // Without a router the method returns true without registering callbacks, polling or
            // the receiver.
            if (router == null)
            {
                return true;
            }

            // The same callback is registered for live video and live audio routes, and the single
            // removeCallback in stop detaches it.
            router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
            router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, routeCallback);

            startPolling();

            receiver = new HdmiStateReceiver();
            if (receiver == null)
            {
                return true;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            ForDigaApplication.getInstance().registerReceiver(receiver, filter);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public boolean isDisplayAbsent(Display display)
        {
            return display == null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public boolean stop()
        {
            // Each step checks for null, so stop also works after a start that returned early
            // without a router.
            if (router != null)
            {
                router.removeCallback(routeCallback);
            }
            stopPolling();

            if (receiver != null)
            {
                ForDigaApplication.getInstance().unregisterReceiver(receiver);
                receiver = null;
            }
            hdmiPlugged = false;
            return true;
        }
    }

    /**
     * Must run before startMonitoring; until it does, start and stop both return false. Calling it
     * again replaces the monitor without stopping the old one.
     */
    public void createMonitor()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            routerMonitor = new RouterHdmiMonitor();
        }
        else
        {
            legacyMonitor = new LegacyHdmiMonitor();
        }
    }
    public boolean startMonitoring()
    {
        if (routerMonitor != null)
        {
            return routerMonitor.start();
        }
        else if (legacyMonitor != null)
        {
            return legacyMonitor.start();
        }
        return false;
    }

    /**
     * Returns false when createMonitor was never called; otherwise it forwards to the monitor's
     * stop, which always returns true.
     */
    public boolean stopMonitoring()
    {
        if (routerMonitor != null)
        {
            return routerMonitor.stop();
        }
        else if (legacyMonitor != null)
        {
            return legacyMonitor.stop();
        }
        return false;
    }

}
