/*
 * Runs device initialization through DeviceConnector when its view is created and turns the
 * callback's result code into a final code for the host activity. Some codes are passed straight
 * through. Others first show a message dialog or a server-error dialog, and the dialog's button
 * handler decides the final code. If the connector is already marked ready, the code 10 is
 * reported at once and initialization is skipped. Each dialog also starts a timer that sends one
 * analytics screen event. The host must implement InitializeListener, or attaching throws.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AccessRestrictDialog;
import com.zennolor.ap.hebd.ford.ui.utility.DeviceConnector;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class InitializeFragment extends Fragment implements AccessRestrictDialog.AccessRestrictListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Set during attach to the host activity; every final result goes through it.
     */
    InitializeFragment.InitializeListener listener;
    private ProgressBar progressBar;
    private TextView messageView;

    /**
     * Shared state: the init callback writes it, a dialog button may overwrite it, and then it is
     * reported. After CONNECT_ERROR or LOGIN_ERROR it stays at -1 or 2.
     */
    private int resultCode;
    private DeviceConnector deviceConnector = null;
    private ForDigaApplication app = null;
    /**
     * Used as the dialogs' target fragment, so their button and dismiss callbacks come back to
     * this fragment.
     */
    private Fragment self = this;

    /**
     * Dialog tags; onDialogButton compares against them to learn which dialog was answered.
     */
    private static String OFFLINE = "offline";
    private static String CONNECT_ERROR = "connect_error";
    private static String NO_DEVICE = "no_device";
    private static String LOGIN_ERROR = "login_error";
    private static String MAINTENANCE = "maintenance";

    public DeviceConnector.InitCallback connectListener = new DeviceConnector.InitCallback() {

        @Override
        public void onInitFinished(int result, String errorMsg, String errorCode) {
            // The callback can arrive after the fragment left its activity; returning here skips
            // reporting and dialogs for a fragment no longer attached.
            if (isDetached()) return;
            if (getActivity() == null) return;
            resultCode = result;

            Bundle args = null;
            switch (resultCode) {
                case 0:
                case 1:
                case 3:
                case 5:
                case 6:
                    // return to parent activity
                    listener.onInitializeResult(resultCode);
                    break;

                case -1:
                    // The app is paused only when a device is already selected; the message falls
                    // back to the mobile network error text when none is given.
                    if (DeviceHistory.getSelectedDevice() != null) {
                        app.pause();
                    }

                    args  = new Bundle();
                    args.putSerializable(MessageDialogFragment.titleKey, null);
                    args.putSerializable(MessageDialogFragment.messageKey,
                            (errorMsg != null ? errorMsg : getString(R.string.error_message_mobile_network_err)));
                    args.putInt(MessageDialogFragment.typeKey, 1);
                    showErrorDialog(args, CONNECT_ERROR);
                    break;

                case 2:
                    args  = new Bundle();
                    args.putSerializable(MessageDialogFragment.titleKey, null);
                    args.putSerializable(MessageDialogFragment.messageKey, errorMsg);
                    args.putInt(MessageDialogFragment.typeKey, 1);
                    showErrorDialog(args, LOGIN_ERROR);
                    break;

                case 7:
                    args  = new Bundle();
                    args.putSerializable(MessageDialogFragment.titleKey, null);
                    args.putSerializable(MessageDialogFragment.messageKey, errorMsg);
                    args.putInt(MessageDialogFragment.typeKey, 1);
                    showErrorDialog(args, MAINTENANCE);
                    break;

                case 9:
                    args  = new Bundle();
                    args.putSerializable(MessageDialogFragment.titleKey, null);
                    args.putSerializable(MessageDialogFragment.messageKey, errorMsg);
                    args.putInt(MessageDialogFragment.typeKey, 1);
                    showErrorDialog(args, NO_DEVICE);
                    break;

                case 8:
                    args  = new Bundle();
                    args.putSerializable(MessageDialogFragment.titleKey, null);
                    args.putSerializable(MessageDialogFragment.messageKey, errorMsg);
                    args.putInt(MessageDialogFragment.typeKey, 1);
                    showErrorDialog(args, OFFLINE);
                    break;


                // Codes 11, 12 and 13 all open the server-error dialog with the message and error
                // code; only 12 marks the server as overloaded.
                case 11:
                    args = new Bundle();
                    args.putBoolean("IS_SERVER_OVERLOADED", false);
                    args.putString("ERROR_MSG", errorMsg);
                    args.putString("ERROR_CODE", errorCode);
                    showServerErrorDialog(args);
                    break;

                case 12:
                    args = new Bundle();
                    args.putBoolean("IS_SERVER_OVERLOADED", true);
                    args.putString("ERROR_MSG", errorMsg);
                    args.putString("ERROR_CODE", errorCode);
                    showServerErrorDialog(args);
                    break;

                case 13:
                    args = new Bundle();
                    args.putBoolean("IS_SERVER_OVERLOADED", false);
                    args.putString("ERROR_MSG", errorMsg);
                    args.putString("ERROR_CODE", errorCode);
                    showServerErrorDialog(args);
                    break;
            }
        }
    };

    private AccessRestrictDialog serverErrorDialog = null;

    private void showServerErrorDialog(Bundle args) {
        // Only one server-error dialog is kept at a time; the field is cleared by
        // onDialogDismissed and onStop. The timer is restarted even when a dialog is already open.
        if (serverErrorDialog == null) {
            serverErrorDialog = AccessRestrictDialog.newInstance(args);
            serverErrorDialog.setTargetFragment(self, 0);
            serverErrorDialog.show(getFragmentManager(), null);
        }
        startTimer();
    }

    private void showErrorDialog(Bundle args, String tag) {
        MessageDialogFragment f = new MessageDialogFragment();
        f.setTargetFragment(self, 0);
        f.setArguments(args);
        f.show(getFragmentManager(), tag);
        startTimer();

        // The message was stored with putSerializable, but it is a String, so getString reads it.
        // Analytics gets a label only when a message exists; for code -1 there always is one.
        String msg = args.getString(MessageDialogFragment.messageKey, null);
        if (msg != null) {
            AnalyticsTracker.getInstance().sendEventWithLabel(getString(R.string.ga_launch_error), getString(R.string.error), msg);
        }
    }

    @Override
    public void onUseOfflineMode() {
        // Choosing offline mode pauses the app and reports 8, which the host routes to the main
        // screen.
        app.pause();
        resultCode = 8;
        listener.onInitializeResult(resultCode);
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
        // Only the positive button reports a result; neutral and negative just dismiss. Mapping:
        // OFFLINE gives 8, NO_DEVICE gives 3, CONNECT_ERROR and LOGIN_ERROR keep the code the
        // callback set.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
            progressBar.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);

            if (tag.equals(OFFLINE)) {
                resultCode = 8;

            } else if (tag.equals(CONNECT_ERROR)) {

            } else if (tag.equals(NO_DEVICE)) {
                resultCode = 3;

            } else if (tag.equals(LOGIN_ERROR)) {

            } else if (tag.equals(MAINTENANCE)) {
                // Maintenance with a selected device pauses and reports 8. Without one, the first
                // usable device in history is selected and 3 is reported; for example, with
                // history [unusable, usable, usable], index 1 is chosen. If none is usable,
                // nothing is selected and 3 is still reported.
                if (DeviceHistory.getSelectedDevice() != null) {
                    app.pause();
                    resultCode = 8;
                } else {
                    ArrayList<DeviceSettings> devices = DeviceHistory.getHistoryList();
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).isUsable()) {
                            DeviceHistory.selectDevice(devices.get(i));
                            break;
                        }
                    }
                    resultCode = 3;
                }
            }

            listener.onInitializeResult(resultCode);

        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            dialog.dismiss();

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }

    @Override
    public void onSeeInformation() {
        if (listener != null) {
            listener.onInformationRequested();
        }
    }

    @Override
    public void onRelogin() {
        // execute initializing again.
        deviceConnector.initialize(getActivity(), connectListener);
    }

    @Override
    public void onDialogDismissed() {
        serverErrorDialog = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Timer
    private Timer pollTimer = null;
    private TimerTask pollTask = null;
    /**
     * Never reset here, so at most one launch screen event is sent per fragment instance.
     */
    private boolean analyticsSent = false;

    public void startTimer() {
        // Stopping first leaves only one task. Because a cancelled Timer cannot be reused, a new
        // daemon Timer is made each time; it runs first after 2000 ms and then every 2000 ms.
        stopTimer();
        pollTimer = new Timer(true);
        pollTask = new LaunchAnalyticsTask();
        pollTimer.schedule(pollTask, 2000, 2000);
    }

    public void stopTimer() {
        // Cancels the timer and drops the task but keeps the Timer reference; releaseTimer also
        // clears it.
        if ((pollTimer != null) && (pollTask != null)) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTask = null;
        }
    }

    public void releaseTimer() {
        if (pollTimer != null) {
            stopTimer();
            pollTimer = null;
        }
    }

    /**
     * Runs on the timer's thread; the flag makes only its first run send the event.
     */
    public class LaunchAnalyticsTask extends TimerTask {
        @Override
        public void run() {
            if (!analyticsSent) {
                AnalyticsTracker.getInstance().sendModeScreen(InitializeFragment.class.getSimpleName(), false, false);
                analyticsSent = true;
            }
        }
    }

    public interface InitializeListener {
        void onInitializeResult(int result);
        void onInformationRequested();
    }

    @SuppressWarnings("deprecation")
    @TargetApi(23)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From API 23 on, attaching is handled in onAttach(Context), so the listener check is done
        // only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // drop to execute this method.
            // because "onAttach(Context)" is invoked instead of this method.
            return;
        }

        if (activity instanceof InitializeFragment.InitializeListener) {
            listener = (InitializeFragment.InitializeListener) activity;
        } else {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InitializeFragment.InitializeListener) {
            listener = (InitializeFragment.InitializeListener) context;
        } else {
            throw new UnsupportedOperationException("Listener is not Implementation.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_initialize, null);
        app = ForDigaApplication.getInstance();

        progressBar = (ProgressBar) root.findViewById(R.id.init_loading);
        messageView = (TextView) root.findViewById(R.id.init_message);

        deviceConnector = DeviceConnector.getInstance();
        // A connector already marked ready reports 10, which the host routes to main, and the flag
        // is cleared so the next creation runs a full initialization.
        if (deviceConnector.getReady()) {
            resultCode = 10;
            listener.onInitializeResult(resultCode);
            deviceConnector.setReady(false);
            return root;
        }

        deviceConnector.initialize(getActivity(), connectListener);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the timer when the fragment leaves its host, so no analytics task keeps running
        // after detach.
        releaseTimer();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the analytics timer and closes any server-error dialog; dismissAllowingStateLoss
        // is used because state may already be saved by the time onStop runs.
        stopTimer();

        if (serverErrorDialog != null) {
            serverErrorDialog.dismissAllowingStateLoss();
            serverErrorDialog = null;
        }
    }
}
