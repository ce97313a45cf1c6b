package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.dokodemodiga.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for fragments whose host activity implements Listener. It also runs a polling scheme on a
 * daemon Timer that keeps at most one request outstanding, and keeps a bit set of action
 * notifications.
 */
public abstract class BaseFragment extends Fragment {

    /** Callback interface implemented by the host activity */
    public interface Listener {

        void showFragment(Fragment fragment);

        void setElementVisible(ViewElement element, boolean isVisible);
        
        void setElementHidden(ViewElement element, boolean isVisible);

        /** Other names the fragments use for setElementVisible */
        default void setViewVisible(ViewElement element, boolean isVisible) { setElementVisible(element, isVisible); }
        default void setViewVisibility(ViewElement element, boolean isVisible) { setElementVisible(element, isVisible); }
        default void setElementVisibility(ViewElement element, boolean isVisible) { setElementVisible(element, isVisible); }
        default void setElementVisibleAnimated(ViewElement element, boolean isVisible) { setElementVisible(element, isVisible); }
        default void setElementEnabled(ViewElement element, boolean isEnabled) { setElementVisible(element, isEnabled); }

        /** Set Title */
        void setTitle(String text);

        /** Get current Fragment */
        Fragment getCurrentFragment();
    }
    
    /** View element type */
    public enum ViewElement {
        VIEW_MAIN_HEADER_LAYOUT,
        VIEW_MAIN_FOOTER_LAYOUT,
        VIEW_MAIN_BACKKEY_ELEMENT,
        VIEW_MAIN_DEVICESELECT_ELEMENT,
        VIEW_MAIN_TITLE_ELEMENT,
        VIEW_MAIN_SEARCH_ELEMENT,
        VIEW_MAIN_CRAWLING_ELEMENT,
        VIEW_MAIN_CAST_ELEMENT,
        VIEW_MAIN_SUBMENU_ELEMENT,
        VIEW_MAIN_TOOLBAR_LAYOUT,
        VIEW_MUSIC_PLAYER, 
        VIEW_DELETE_TOOLBAR_LAYOUT,
        VIEW_MUSIC_RENDERER_PLAYER
    }

    /** Action types */
    public enum ActionType {
        ACTION_TYPE_DOWNLOAD,
        ACTION_TYPE_DOWNLOAD_ALL,
        ACTION_TYPE_SEND,
        ACTION_TYPE_DELETE,
        ACTION_TYPE_SNS_SHARE,
        ACTION_TYPE_MESSAGE,
        ACTION_TYPE_PRINT,
        ACTION_TYPE_SUBMENU
    }

    /** Display register notification object */
    private FordNotifier.Registration actionHandle = null;

    /** Flags indicating which notifications to be handled */
    private int actionFlags = 0;

    /**
     * The tracker singleton is fetched once, when the fragment is constructed.
     */
    private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();

    /** Polling state (0: none, 1: polling) */
    private int state = 0;

    /** Flag indicating whether or not request has been sent yet */
    private boolean sent = false;

    /** Flag indicating whether or not the polling state is active*/
    private boolean active = false;

    /** Target of polling */
    private String targetId = null;

    /** Polling timer object */
    private Timer pollTimer = null;

    /** Polling timer tasks, includes secondary polling */
    private TimerTask pollTask = null;

    /** Listener object to a fragment by main */
    Listener listener;

    /** Flag indicating if refresh is forced */
    private boolean forceRefresh = false;

    /** Flag indicating if display of messages is silent*/
    private boolean silentMode = false;

    /** Mode indicating which fragment polling is assigned to*/
    private boolean secondaryMode = false;

    /** Flag indicating if there is an update pending */
    private boolean pendingUpdate = false;


    /**
     * Polling task inner class
     */
    public class PollTask extends TimerTask {
        /**
         * Controls state of polling and sends request
         */
        @Override
        public void run() {
            // This runs on the Timer thread, not the UI thread. It fires every 2 s but sends only
            // while no request is marked sent. sent stays true until setSent(false) or a restart,
            // so later ticks do nothing.
            if (isPollingPending()) {
                // secondaryMode picks sendUnsupportedScreen over sendModeScreen. Both get the same
                // target, refresh and silent flags.
                if (secondaryMode) {
                    // Secondary Polling Runnable
                    analyticsTracker.sendUnsupportedScreen(targetId, forceRefresh, silentMode);
                } else {
                    // Main Polling Runnable
                    analyticsTracker.sendModeScreen(targetId, forceRefresh, silentMode);

                }
                sent = true;
            }
        }
    }

    /**
     * Hook for a selected action; does nothing by default
     * @param action action menu user selected
     */
    public void onActionSelected(ActionType action) {
    }

    /**
     * Hook for subclasses; does nothing by default
     */
    public void onResumeFragment() {
    }

    public void notifyAction(int actionNotification, boolean isPremium) {
        // Only a premium notification sets pendingUpdate. A non-premium one never clears it; only
        // setPendingUpdate(false) does.
        analyticsTracker.trackPremiumFlag(actionNotification, isPremium);
        if (isPremium) {
            pendingUpdate = true;
        }
    }

    public void onItemUpdated(Fragment openFragment) {
        // listener is null after onDetach, so this and every other helper that calls listener must
        // only run while the fragment is attached.
        listener.showFragment(openFragment);
    }

    public void hideKeyboard(EditText textField) {
        // Needs an attached activity, since getActivity() returns null otherwise.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textField.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sets the HTML text
     *
     * @param textView text view
     * @param resId stringResource
     */
    public void setHtmlText(TextView textView, int resId) {
        // The resource string is formatted with the anchor head and tail strings as its two
        // arguments. Newlines become <BR> because HTML parsing turns them into spaces.
        Spanned htmlSpanned = AppUtils.fromHtml(
                getString(resId, this.getString(R.string.support_device_homepage_a_tag_head),
                        this.getString(R.string.support_device_homepage_a_tag_tail)
                ).replace("\n", "<BR>")
        );
        // Without LinkMovementMethod the links render but do not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(htmlSpanned);
    }

    /**
     * Sets Polling task
     * @param task Timer task assigned to Polling Object
     */
    public void setPollTask(TimerTask task) {
        // This does not schedule the task; schedulePolling or restartPolling must follow.
        pollTask = task;
    }

    public boolean isDebounceElapsed(long startTime) {
        long DEBOUNCE = 500;  // debounce for 500 milliseconds
        // The check is strictly greater: with startTime 1000 it returns false at 1500 and true
        // from 1501.
        return System.currentTimeMillis() > startTime + DEBOUNCE;
    }

    /**
     * Resumes polling by cancelling previous timer and re-instantiating
     */
    public void resumePolling() {
        // resume polling timer + task
        if (!active)
            return;
        // A cancelled TimerTask cannot be scheduled again, so a new PollTask is built after
        // cancelPolling. sent is cleared so the first tick sends again.
        if (state == 1) {
            cancelPolling();
            pollTask = new PollTask();
            sent = false;
            schedulePolling();
        }
    }

    /**
     * Sets ActionFlag and actionHandle to notify a fragment when an action
     * has occurred.
     *
     * @param actionFlag activity flag
     */
    public void registerAction(int actionFlag) {
        // Zero would add no bits, so nothing is registered.
        if (actionFlag == 0) {
            return;
        }

        // register handler to notify when action has occurred
        actionHandle = new FordNotifier.Registration(actionFlag, new FordNotifier.NotificationListener() {
            @Override
            public void onNotify(int messageId) {
                // Incoming message IDs are ORed into the same bit set, so notifications build up
                // until cleared.
                actionFlags |= messageId;
            }
        });

        // set flag to keep track of which notifications are handled
        actionFlags |= actionFlag;
        // The registration is removed in onDetach through actionHandle.
        FordNotifier.getInstance().addListener(actionHandle);
    }

    public void clearActionFlag(int flag){
        // Clears only the given bits and leaves the rest set.
        actionFlags &= ~flag;
    }

    /**
     * Stops current polling task and starts the given one
     * @param task new polling task
     */
    public void restartPolling(TimerTask task) {
        if (!active)
            return;
        // cancelPolling swaps in a new Timer, because a cancelled Timer throws
        // IllegalStateException on schedule. The given task must not have been scheduled before.
        cancelPolling();
        sent = false;
        pollTask = task;
        schedulePolling();
    }
    /**
     * Set Sent Flag
     * @param isSent Status of completion
     */
    public void setSent(boolean isSent) {
        sent = isSent;
    }

    /**
     * Sets Fragment style when brought to foreground
     * @param title Title of associated Fragment
     */
    public void showTitle(String title) {
        setTitle2(title);
        // hide device select view
        listener.setElementVisible(ViewElement.VIEW_MAIN_DEVICESELECT_ELEMENT, false);
        // show title view
        listener.setElementVisible(ViewElement.VIEW_MAIN_TITLE_ELEMENT, true);
    }

    public void goBack() {
        getFragmentManager().popBackStack();
    }

    /**
     * Sets current Polling state
     * @param newState New Polling state to be set
     */
    public void setState(int newState) {
        state = newState;
    }

    /**
     * Sets Target Id for Polling
     * @param id Id of Device
     */
    public void setTargetId(String id) {
        targetId = id;
    }

    /**
     * Enables/Disables Status of Polling Configuration
     * @param isActive Status of Polling Configuration
     */
    public void setActive(boolean isActive) {
        // While false, schedule, cancel, reset, resume and restart all return at once.
        active = isActive;
    }

    /**
     * Sets Title of Fragment when fragment is in foreground
     * @param title Title assigned to Fragment
     */
    public void setTitle2(String title) {
        listener.setTitle(title);
    }

    /**
     * Makes polling task active
     */
    public void startPolling(String id) {

        // polling is active
        if (isPollingActive())
            return;

        // This prepares the state, timer and task but does not schedule anything; polling starts
        // only with schedulePolling. secondaryMode keeps its old value, since only resetPolling
        // clears it.
        state = 1;
        targetId = id;
        active = true;

        // creates a Timer Object
        createTimer();

        // Creates a new task and timer
        pollTask = new PollTask();
    }

    /**
     * Turns forceRefresh on or off
     * @param flag true to force refresh
     */
    public void setForceRefresh(boolean flag) {
        forceRefresh = flag;
    }

    /**
     * Hook for subclasses to reload what they show; does nothing by default
     */
    public void refresh() {
    }

    /**
     * Hook for subclasses; does nothing by default
     */
    public void onLeave(){

    }

    /**
     * Sets Polling task that is secondary and assigns active state
     * @param id device ID
     */
    public void startSecondaryPolling(String id) {
        // resume polling task
        if (isPollingActive())
            return;

        // assign fragment to be the secondary fragment
        secondaryMode = true;

        // assign secondard polling to active
        state = 1;
        // Same as startPolling except that ticks call sendUnsupportedScreen. Nothing is scheduled here
        // either.
        targetId = id;
        active = true;

        // creates a Timer object
        createTimer();
        pollTask = new PollTask();
    }

    /**
     * Sets Silent Mode status
     * @param silentFlag status of silent flag
     */
    public void setSilentMode(boolean silentFlag) {
        silentMode = silentFlag;
    }

    /**
     * Sets flag indicating whether an update is pending
     *
     * @param flag true if there is a pending update
     */
    public void setPendingUpdate(boolean flag) {
        pendingUpdate = flag;
    }

    /**
     * Check if there is a flag indicating activity menu should be displayed
     *
     * @return true if there is an item to display or false if no items
     */
    public boolean hasActionFlags() {
        return actionFlags != 0;
    }

    /**
     * Check if there is a flag indicating submenu exists
     *
     * @return true if there is an item to display or false if no items
     */
    public boolean hasSubmenuFlag() {
        // Bit 0x80 of actionFlags marks the submenu.
        return (actionFlags & 0x80) == 0x80;
    }

    public void clearActionFlags() {
        actionFlags = 0;
    }

    public void showDeviceSelect() {
        setTitle2("");

        // hide title view
        listener.setElementVisible(ViewElement.VIEW_MAIN_TITLE_ELEMENT, false);
        // show device select view
        listener.setElementVisible(ViewElement.VIEW_MAIN_DEVICESELECT_ELEMENT, true);
    }

    public void showFooter() {
        listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);
    }

    public void hideFooter() {
        listener.setElementVisible(ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
    }

    public void showBackKey() {
        listener.setElementVisible(ViewElement.VIEW_MAIN_BACKKEY_ELEMENT, true);
    }

    public void hideBackKey() {
        listener.setElementVisible(ViewElement.VIEW_MAIN_BACKKEY_ELEMENT, false);
    }

    /** Header title of a sub page; same as setTitle2 */
    public void setHeaderTitle(String title) {
        setTitle2(title);
    }

    /** A sub page shows the back key in the header and hides the main footer */
    public void enableSubPageHeader() {
        showBackKey();
    }

    public void disableSubPageHeader() {
        hideBackKey();
    }

    public void enableSubPageFooter() {
        hideFooter();
    }

    public void disableSubPageFooter() {
        showFooter();
    }

    /**
     * The screen view is reported by the polling task with the screen name as its target:
     * setScreenName prepares it, the view-ready hooks schedule it, stop cancels it and detach
     * resets it so the next screen can start again.
     */
    public void setScreenName(String name) {
        startPolling(name);
    }

    public void onViewSetupFinished() {
        schedulePolling();
    }

    /** Each start, also after a stop cancelled the task, schedules a fresh one (resumePolling). */
    public void onScreenStarted() {
        resumePolling();
    }

    public void onFragmentStopped() {
        cancelPolling();
    }

    public void onScreenStopped() {
        cancelPolling();
    }

    public void onFragmentDetached() {
        resetPolling();
    }

    public void onScreenDetached() {
        resetPolling();
    }

    public Fragment getCurrentFragment() {
        return listener.getCurrentFragment();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On API 23 and later the Context overload below does the same check and assignment, so
        // this one returns early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        // A host that is not a Listener fails here at attach time rather than on the first
        // listener call.
        if (!(activity instanceof Listener)) {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
        listener = (Listener) activity;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof Listener)) {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
        listener = (Listener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregistering stops the notifier from holding on to this fragment after detach.
        if (actionHandle != null) {
            FordNotifier.getInstance().removeListener(actionHandle);
            actionHandle = null;
        }

        listener = null;
    }

    /**
     * Returns flag indicating secondary polling mode
     *
     * @return true if secondary mode
     */
    public boolean isSecondaryMode(){
        return secondaryMode;
    }

    /**
     * creates a daemon Timer object for polling
     */
    public void createTimer() {
        // The timer runs on a daemon thread, so it does not keep the process alive.
        pollTimer = new Timer(true);
    }

    /**
     * Check if polling is active
     *
     * @return true if polling is active or false if polling is not active
     */
    public boolean isPollingActive() {
        // All three must hold. resetPolling clears them together, which lets startPolling accept a
        // new target.
        return (active && state != 0 && targetId != null);
    }

    /**
     * Check if polling request is pending
     *
     * @return true if polling request is pending or false if request has already been sent
     */
    public boolean isPollingPending() {
        // Ignores active and state; this is the only check PollTask makes before sending.
        return (targetId != null && !sent);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super is skipped while the fragment has no FragmentManager.
        if (getFragmentManager() == null) {
            return;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Start polling timer and task
     */
    public void schedulePolling() {
        if (!active)
            return;
        if (state == 1 && pollTimer != null && !sent){
            // The first tick comes after 2000 ms, then one every 2000 ms. Nothing is scheduled
            // while a request is marked sent.
            pollTimer.schedule(pollTask, 2000, 2000);
        }
    }

    /**
     * Stop polling timer and task
     */
    public void cancelPolling() {
        if (!active)
            return;
        // Timer.cancel drops every task and refuses new ones, so a new Timer is created for the
        // next schedule. If pollTask is null the old timer is left untouched.
        if (pollTimer != null && pollTask != null) {
            // cancel the timer
            pollTimer.cancel();
            pollTimer.purge();

            // start new polling timer, so that canceled task can be deleted from memory
            createTimer();

            pollTask = null;
        }
    }

    /**
     * Resets all polling variables so that it can be used for future task
     */
    public void resetPolling() {
        if (!active)
            return;
        // Only acts while active and holding a timer. forceRefresh and pendingUpdate keep their
        // values.
        if (pollTimer != null){
            // polling timer/task
            state = 0;
            active = false;
            targetId = null;
            sent = false;
            secondaryMode = false;
            silentMode = false;
            pollTimer.cancel();
            pollTimer = null;
            pollTask = null;
        }
    }

    /**
     * Returns flag indicating whether an update is pending
     *
     * @return true if there is an update pending or false if there are no upadtes pending
     */
    public boolean hasPendingUpdate() {
        return pendingUpdate;
    }


}
