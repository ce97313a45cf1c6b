/*
 * Tracks which activities are alive and whether any of them is visible, through one instance built
 * eagerly that hooks into the application's lifecycle callbacks. Start and stop callbacks move a
 * shared counter, and only its step from 0 to 1 and from 1 to 0 reaches registered listeners, as 1
 * (foreground) or 2 (background). Create and destroy callbacks keep a list of live activities in
 * creation order. The query and finish methods scan that list from the newest end.
 */
package com.zennolor.app.hebd.ford;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zennolor.ap.hebd.ford.activity.MainActivity;
import com.zennolor.ap.hebd.ford.activity.PairingActivity;
import com.zennolor.ap.hebd.ford.activity.SplashFromPushActivity;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

public class ActivityTracker {

    private static final String TAG = "a";
    /**
     * Built when the class is first loaded, so the application returned by
     * ForDigaApplication.getInstance() must already exist then; the constructor registers the
     * callbacks once for the whole process.
     */
    private static ActivityTracker INSTANCE = new ActivityTracker();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /*package */int foregroundCount = 0;
    private LinkedList<ForegroundListener> listeners = null;
    /**
     * Live activities in creation order; an entry leaves only in onActivityDestroyed, so a
     * finishing activity is still listed.
     */
    private ArrayList<Activity> activities = new ArrayList<>();

    private ActivityTracker() {
        ForDigaApplication.getInstance().registerActivityLifecycleCallbacks
                (new LifecycleCallbacks());
        listeners = new LinkedList<>();
    }

    public interface ForegroundListener {
        // state: 1 = foreground, 2 = background
        void onForegroundChanged(int state);
    }

    public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Every created activity is recorded, and creating a MainActivity also clears the
            // ScreenOnCounter.
            activities.add(activity);
            if (activity instanceof MainActivity) {
                ScreenOnCounter.getInstance().clear();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Counts started activities minus stopped ones. Moving between screens starts the new
            // activity before the old one stops, so the count goes 1, 2, 1 and no background event
            // fires in between.
            foregroundCount++;
            Logger.log(TAG, "Count = " + foregroundCount);
            // Only the step from 0 to 1 notifies, so listeners hear each entry into the foreground
            // once.
            if (foregroundCount == 1) {
                Logger.log(TAG, "Go ForeGround");
                for (ForegroundListener listener : listeners) {
                    listener.onForegroundChanged(1);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            foregroundCount--;
            Logger.log(TAG, "Count = " + foregroundCount);
            // Only the return to 0 notifies, when the last started activity stops.
            if (foregroundCount == 0) {
                Logger.log(TAG, "Go BackGround");
                for (ForegroundListener listener : listeners) {
                    listener.onForegroundChanged(2);
                }
            }
        }
    }

    /****************************************************
     * Method for Listener class
     ****************************************************/
    /**
     * アプリがフォアグランド・バックグランドになったときに通知する他クラスを登録する
     * （登録時に現在の状態を通知する）
     *
     * @param listener 他クラス
     */
    public void addListener(ForegroundListener listener) {
        if (listeners == null) {
            return;
        }
        if (listener == null) {
            return;
        }
        // Null and duplicate listeners are ignored, so one listener is never called twice for the
        // same change.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // A new listener gets the current state at once, e.g. 2 when it is registered while no
        // activity is started.
        listener.onForegroundChanged(
                isInForeground()
                        ? 1
                        : 2);
    }

    /**
     * 通知先の他クラスを解除する
     *
     * @param listener 他クラス
     */
    public void removeListener(ForegroundListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    /**
     * @return true : フォアグランド, false : バックグランド
     */
    public boolean isInForeground() {
        return foregroundCount > 0;
    }

    /**
     * Main Activity is exists or not
     *
     * @return true : Main Activity has been executing, false : Main Activity has not been executing
     */
    public boolean hasMainActivity() {
        // True as soon as any MainActivity is still in the list, even one that has been told to
        // finish.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i) instanceof MainActivity) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPairingActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i) instanceof PairingActivity) {
                return true;
            }
        }
        return false;
    }

    public void finishMainActivity() {
        // Finishes only the newest MainActivity; its entry stays in the list until
        // onActivityDestroyed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity instanceof MainActivity) {
                activity.finish();
                break;
            }
        }
    }

    public Activity getMainActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity instanceof MainActivity) {
                return activity;
            }
        }
        // Null when no MainActivity is alive.
        return null;
    }

    public void finishAllExceptSplash() {
        // Walks backward, and finish() does not remove entries right away, so indices stay valid
        // during the loop; SplashFromPushActivity instances keep running.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!(activities.get(i) instanceof SplashFromPushActivity)) {
                activities.get(i).finish();
            }
        }
    }
}
