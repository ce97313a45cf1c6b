/*
 * Decides where the app goes after initialization, based on the integer result from
 * InitializeFragment's callback or from an "initialize_result" extra on the launch intent.
 * Depending on the code it opens the main screen, pairing, login, registration, app update or
 * information screen, finishing itself each time, or shows an unsupported-device dialog that ends
 * the process. onCreate copies launch extras into fields, and startMain packs them into one of
 * three bundle shapes for MainActivity. A separate loading dialog dismisses itself after a fixed
 * timeout.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class InitializeActivity extends FragmentActivity implements InitializeFragment.InitializeListener {
    private static final String TAG = "InitializeActivity";

    private DeviceSessionManager deviceManager = null;

    /**
     * Holds this activity for use inside anonymous handlers and runnables, where "this" would name
     * the inner object.
     */
    private Activity activity = this;
    /**
     * A non-null value here makes startMain send the full six-key bundle, whatever the other
     * fields hold.
     */
    private String sctr = null;
    private String userId = null;
    private String photoDestination = null;
    private String albumId = null;
    private String nickname = null;
    private String diskName = null;
    private String helpUrl = null;

    // for scheme activation
    private String authority = null;
    /**
     * Read together with authority; they are only forwarded when sctr is null and authority is
     * set.
     */
    private String path = null;
    private String params = null;


    private AlertDialog.Builder unsupportedDialogBuilder = null;
    /**
     * The null check on the builder makes the dialog appear once per activity even if several
     * messages arrive. The process then exits when OK is pressed or after 3000 ms, whichever comes
     * first.
     */
    private Handler unsupportedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (unsupportedDialogBuilder == null) {
                unsupportedDialogBuilder = new AlertDialog.Builder(activity);
                unsupportedDialogBuilder.setMessage(R.string.error_message_unsupported_device);

                unsupportedDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exitHandler.sendEmptyMessage(1);
                    }
                });
                unsupportedDialogBuilder.show();

                // analytics event send
                AnalyticsTracker.getInstance().sendEvent(getString(R.string.ga_category_debugger_detection), getString(R.string.ga_action_detection));
                exitHandler.sendEmptyMessageDelayed(1, 3000); // 3 second
            }
        }
    };

    private Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Finishes, then kills the whole process, so any exit message still queued never runs.
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };


    /**
     * interface method for callback
     */
    @Override
    public void onInitializeResult(int result) {
        // Routing table: 0 goes to main if a device history exists, else to pairing type 1; -1, 8
        // and 10 go to main; 3 shows the remote-only alert while the app is paused, else pairing
        // type 2. Any code without a case is ignored and leaves this screen up.
        switch (result) {
            case 0:
                if (hasDeviceList()) {
                    startMain(0, false);
                } else {
                    startPairing(1);
                }
                break;
            case -1:
            case 8:
            case 10:
                startMain(0, false);
                break;

            case 1:
                // error: unsupported device
                unsupportedHandler.sendEmptyMessage(1);
                break;
            case 3:
                if (ForDigaApplication.getInstance().isPaused()) {
                    // show alert for remote only
                    showRemoteOnlyAlert();
                } else {
                    startPairing(2);
                }
                break;

            case 2:
                // open login screen
                openLogin();
                break;

            case 5:
                openRegistration();

                break;

            case 6:
                // app updating
                openAppUpdate();
                break;
        }
    }

    @Override
    public void onInformationRequested() {
        openInformation();
    }

    public void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Finishing right after startActivityForResult means this activity never receives the
        // login result.
        startActivityForResult(intent, 1001);
        finish();
        overridePendingTransition(0,0); // disable animation
    }

    @Override
    public void finish() {
        // Every finish path, including startMain and the exit handler, goes through here, so none
        // of them animate.
        super.finish();
        overridePendingTransition(0,0); // disable animation
    }

    public void openRegistration() {
        startActivity(new Intent(this, DimoraRegistActivity.class));
        finish();
    }

    public void openAppUpdate() {
        // open the update screen after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, AppUpdateActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }

    public void openInformation() {
        Intent intent = new Intent(this, InformationActivity.class);
        // All launch extras are forwarded unchanged to the information screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }

    private void startMain(int flags, boolean addToBackStack) {
        // Finishes itself and any MainActivity the tracker knows of before starting a fresh one,
        // so only the new main screen remains.
        this.finish();
        if (ActivityTracker.getInstance().hasMainActivity()) {
            ActivityTracker.getInstance().finishMainActivity();
        }

        Intent intent = new Intent(this, MainActivity.class);
        Bundle extras = null;
        // Three bundle shapes: with sctr, all six keys are put even when some values are null;
        // with authority only, the three scheme keys; otherwise only the non-null ones of four
        // keys, which can leave the bundle empty.
        if (sctr != null) {
            extras = new Bundle();
            extras.putString("sctr", sctr);
            extras.putString("id", userId);
            extras.putString("albumid", albumId);
            extras.putString("nickname", nickname);
            extras.putString("diskname", diskName);
            extras.putString("helpurl", helpUrl);

        } else if (authority != null) {
            extras = new Bundle();
            extras.putString("authority", authority);
            extras.putString("path", path);
            extras.putString("params", params);

        } else {
            extras = new Bundle();
            if (photoDestination != null) {
                extras.putString("photoDestination", photoDestination);
            }
            if (userId != null) {
                extras.putString("id", userId);
            }
            if (albumId != null) {
                extras.putString("albumid", albumId);
            }
            if (nickname != null) {
                extras.putString("nickname", nickname);
            }
        }

        intent.putExtras(extras);
        // Every caller shown passes 0, which clears any intent flags.
        intent.setFlags(flags);
        startActivity(intent);
        overridePendingTransition(0,0); // disable animation
    }

    private void startPairing(int type) {
        Intent intent = new Intent(this, PairingActivity.class);
        // Tells the pairing screen which path led here: 1 from result 0 with no device history, 2
        // from result 3.
        intent.putExtra("calling_activity_type", type);
        startActivity(intent);
        finish();
    }

    private boolean hasDeviceList() {
        boolean has = false;
        ArrayList<DeviceSettings> list = DeviceHistory.getHistoryList();
        // True only when the session manager exists and the history list is non-null and
        // non-empty; a null list counts as no devices.
        if (deviceManager != null && list != null && list.size() != 0) has = true;
        return has;
    }

    private void showRemoteOnlyAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so OK is the only way out, and it always leads to pairing type 2.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.offline_mode_alert_remote_only));
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPairing(2);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }


    ////////////////////////////////////////////////////////////////////////////
    // loading view control

    private LoadingDialog loadingDialog;
    /**
     * Upper bound in milliseconds on how long a loading dialog stays up.
     */
    private int timeoutMillis = 5000;
    private Handler timeoutHandler = new Handler();
    private Runnable dismissRunnable = () -> {
        loadingDialog.dismiss();
        loadingDialog = null;
    };

    private void scheduleTimeout() {
        // Removing before posting keeps at most one pending dismissal, so each showLoading
        // restarts the full 5000 ms window.
        timeoutHandler.removeCallbacks(dismissRunnable);
        timeoutHandler.postDelayed(dismissRunnable, timeoutMillis);
    }

    public void showLoading() {
        // Dismisses any dialog still open first, so at most one loading dialog is shown.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        scheduleTimeout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets keep the orientation they start in; phones are forced to portrait.
        if (ForDigaApplication.getInstance().isTablet()) {
            // tablet: lock current orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            // smartphone portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        deviceManager = DeviceSessionManager.getInstance();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Unlike the other keys, sctr, authority, path and params are assigned even when
            // absent, leaving them null.
            sctr = extras.getString("sctr");
            String id = extras.getString("id");
            if (id != null) {
                userId = id;
            }

            String pd = extras.getString("photoDestination");
            if (pd != null) {
                photoDestination = pd;
            }

            String ai = extras.getString("albumid");
            if (ai != null) {
                albumId = ai;
            }

            String nn = extras.getString("nickname");
            if (nn != null) {
                nickname = nn;
            }

            String diskname = extras.getString("diskname");
            if (diskname != null) {
                diskName = diskname;
            }

            String hu = extras.getString("helpurl");
            if (hu != null) {
                helpUrl = hu;
            }

            authority = extras.getString("authority");
            path = extras.getString("path");
            params = extras.getString("params");

            // -99 marks a missing result. For example, an intent with initialize_result 2 goes
            // straight to openLogin and returns before the layout is set.
            int code = extras.getInt("initialize_result", -99);
            if (code != -99) {
                onInitializeResult(code);
                return;
            }
        }

        setContentView(R.layout.activity_initialize);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending timeout and dismisses the dialog, so no loading dialog outlives the
        // visible activity.
        timeoutHandler.removeCallbacks(dismissRunnable);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
