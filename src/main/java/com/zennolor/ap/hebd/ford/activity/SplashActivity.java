/*
 * Shows the splash movie and, when the movie fragment reports it has finished, starts exactly one
 * next activity chosen from stored preferences and application state, then finishes itself. The
 * navigated flag is set when DTCP initialisation fails or the DTCP manager shuts down, and from
 * then on every start method returns without navigating. isSplashAllowed walks the same ordered
 * checks as onSplashFinished and returns true only for the two outcomes that lead to
 * InitializeActivity. The DTCP listeners are registered in onStart and removed in onStop, and
 * showUpdateDialog shows a loading dialog that closes after a delay.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dtcp.DtcpManager;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.dokodemodiga.R;

/**
 * SplashActivity
 */

public class SplashActivity extends BaseActivity implements SplashMovieFragment.Listener {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Null whenever no loading dialog is showing; showUpdateDialog, dismissDialogTask and onStop
     * all keep it that way.
     */
    private LoadingDialog dialog;
    /**
     * Once true, the start methods, onSplashFinished and isSplashAllowed all stop navigation.
     */
    private boolean navigated = false;

    /**
     * Only onFailure acts; a successful init result needs nothing here.
     */
    private DtcpManager.InitCallback updateCallback = new DtcpManager.InitCallback() {
        @Override
        public void onResult(boolean valid, String cached) {
            // NOP
        }

        @Override
        public void onFailure() {
            navigated = true;
            notifyUnsupported();
        }
    };

    private DtcpManager.ShutdownListener readyCallback = new DtcpManager.ShutdownListener() {
        @Override
        public void onShutdown() {
            navigated = true;
            notifyUnsupported();
        }
    };

    /**
     * 5 * 1000 = 5000 ms between showing the loading dialog and dismissing it.
     */
    private int splashDelayMs = 5 *1000;
    private Handler handler = new Handler();
    /**
     * Runs on the main thread through handler. It expects dialog to be non-null, which holds
     * because every path that clears dialog first removes this pending task.
     */
    private Runnable dismissDialogTask = () -> {
        dialog.dismiss();
        dialog = null;
    };

    private void startEulaActivity(){
        if (navigated) {
            return;
        }

        Intent intent = new Intent(SplashActivity.this, EULAActivity.class);
        // Flags the EULA screen as being shown after an app version update.
        intent.putExtra("APPVERSION_UP", true);
        startActivity(intent);
        finish();
        // Each start method follows the same pattern: check navigated, start the target, finish,
        // then play no enter animation and a fade-out exit.
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    private void startP2PCheckActivity(){
        if (navigated) {
            return;
        }

        startActivity(new Intent(SplashActivity.this, P2PCheckActivity.class));
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    private void scheduleDialogDismiss() {
        handler.postDelayed(dismissDialogTask, splashDelayMs);
    }

    private void startMainActivity(int flags, boolean reset) {
        if (navigated) {
            return;
        }

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // setFlags replaces any flags on the intent with the given value.
        intent.setFlags(flags);
        startActivity(intent);
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    private void startInitializeActivity(int initializeResult) {
        if (navigated) {
            return;
        }

        Intent intent = new Intent(SplashActivity.this, InitializeActivity.class);
        Bundle args = new Bundle();
        // Hands the status result to InitializeActivity under the key "initialize_result".
        args.putInt("initialize_result", initializeResult);
        intent.putExtras(args);
        startActivity(intent);
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    private void startInitializeActivity() {
        if (navigated) {
            return;
        }

        startActivity(new Intent(SplashActivity.this, InitializeActivity.class));
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    private void startMOJTopActivity() {
        if (navigated) {
            return;
        }

        startActivity(new Intent(SplashActivity.this, MOJTopActivity.class));
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    private void startLoginActivity() {
        if (navigated) {
            return;
        }

        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    private void startPairingActivity() {
        if (navigated) {
            return;
        }

        Intent intent = new Intent(SplashActivity.this, PairingActivity.class);
        // Type 2 makes PairingActivity show its induction fragment unless induction was already
        // completed.
        intent.putExtra("calling_activity_type", 2);
        startActivity(intent);
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    /******      Overrides   ******/

    @Override
    public void handleStatus(int result) {
        // Any status result goes straight to InitializeActivity, unless navigation is already
        // blocked.
        startInitializeActivity(result);
    }

    public void startInformationActivity(){
        if (navigated) {
            return;
        }

        startActivity(new Intent(SplashActivity.this, InformationActivity.class));
        // Unlike the other start methods, this one keeps the default transition.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ForDigaApplication.getInstance().isTablet()) {
            // Tablets keep whatever orientation they start in, and phones are fixed to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_movie);
        // Hides the status and navigation bars; sticky immersive lets a swipe reveal them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onStart() {
        super.onStart();
        DtcpManager.getInstance().addShutdownListener(readyCallback);
        // updateCallback receives the outcome of attaching this activity to the DTCP manager.
        DtcpManager.getInstance().attachContext(this, updateCallback, 2);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending dismiss before closing the dialog, so the task never runs against a
        // null dialog.
        handler.removeCallbacks(dismissDialogTask);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        DtcpManager.getInstance().removeShutdownListener(readyCallback);
        DtcpManager.getInstance().detachContext(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Re-applies the onCreate flags each time the window regains focus.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onSplashFinished() {
        if (navigated) {
            return;
        }

        // After an app update the P2P check is marked skipped, the survey flag and play count are
        // reset, and the version code is saved. The method then falls through to the later checks.
        if(ForDigaApplication.getInstance().isAppUpdateNeeded()) {
            if (AppPreferences.isP2pCheckSkip() == false) {
                AppPreferences.setP2pCheckSkip(true);
            }

            AppPreferences.setSatisfactionSurveyDialog(false);
            AppPreferences.setPlaySuccessCount(0);
            ((ForDigaApplication)this.getApplication()).resetUpdateState();
            AppPreferences.savePackageVersionCode();
        }

        // Mode 1 shows the no-space message and any other nonzero mode shows the I/O error
        // message. The dialog cannot be cancelled, so OK, which kills the process, is the only way
        // out.
        if(ForDigaApplication.getInstance().getMode() != 0) {
            CharSequence errorMessage = null;
            if(((ForDigaApplication)this.getApplication()).getMode() == 1){
                errorMessage = getResources().getText(R.string.error_migration_nospace);
            }else{
                errorMessage = getResources().getText(R.string.error_migration_ioerror);
            }
            new AlertDialog.Builder(this)
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            })
                    .show();
            return;
        }

        // Stored values are synced before the preference checks below read them.
        ForDigaApplication.getInstance().syncStoredValues();

        if(AppPreferences.isFirstBoot()){
            // 初回起動シーケンス
            startMOJTopActivity();
            return;
        }

        // The checks run in order and the first match wins. Example: not first boot, no EULA
        // update, P2P check skipped, welcome not shown and no one-time key leads to
        // PairingActivity.
        if(((ForDigaApplication)this.getApplication()).isEulaUpdateNeeded()) {
            startEulaActivity();
            return;
        }

        if (AppPreferences.isP2pCheckSkip() == false) {
            startP2PCheckActivity();
            return;
        }

        if(!AppPreferences.isWelcomeDigaShown()) {
            if(AppPreferences.getOneTimeKey() != null) {
                startInitializeActivity();
            }else{
                startPairingActivity();
            }
            return;
        }

        if(ForDigaApplication.getInstance().isFirstVersionCheck()) {
            startLoginActivity();
            return;
        }

        if(MediaPlayerManager.getInstance().isActive() == false) {
            startInitializeActivity();
        } else {
            // NEW_TASK with CLEAR_TASK clears the existing task so MainActivity becomes its root.
            startMainActivity(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK,false);
        }
    }

    @Override
    public boolean isSplashAllowed() {
        if(navigated) {
            return false;
        }

        // Here a pending update blocks the splash, while onSplashFinished handles the update and
        // continues.
        if(ForDigaApplication.getInstance().isAppUpdateNeeded()) {
            return false;
        }

        if(ForDigaApplication.getInstance().getMode() != 0) {
            return false;
        }

        ForDigaApplication.getInstance().syncStoredValues();

        if(AppPreferences.isFirstBoot()){
            return false;
        }

        if(((ForDigaApplication)this.getApplication()).isEulaUpdateNeeded()) {
            return false;
        }

        if (AppPreferences.isP2pCheckSkip() == false) {
            return false;
        }

        if(!AppPreferences.isWelcomeDigaShown()) {
            if(AppPreferences.getOneTimeKey() != null) {
                return true;
            }else{
                return false;
            }
        }
        if(ForDigaApplication.getInstance().isFirstVersionCheck()) {
            return false;
        }

        if(MediaPlayerManager.getInstance().isActive() == false) {
            return true;
        }

        return false;
    }

    @Override
    public void onHideRequested() {
        startInformationActivity();
    }

    public void showUpdateDialog() {
        // Cancels any pending dismiss and closes the previous dialog before showing a new one, so
        // at most one dialog exists and the timer always targets the current one.
        handler.removeCallbacks(dismissDialogTask);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new LoadingDialog(this);
        dialog.show();
        scheduleDialogDismiss();
    }
}
