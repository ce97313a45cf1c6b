/*
 * Shows a splash screen when the app is opened from a push notification, from a dokodemodiga URI
 * or normally, and then sends the user to the next screen. onCreate reads the push extras and the
 * URI. When first-run or EULA conditions apply, it drops them. If ActivityTracker reports a main
 * activity, it forwards the data there or simply finishes. The splash fragment then calls back
 * through isSplashAllowed, onSplashFinished, handleStatus and onHideRequested to choose the next
 * screen. DtcpManager is attached in onStart and detached in onStop, and its failure or shutdown
 * callbacks set finished, which makes the navigation helpers return early.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dtcp.DtcpManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.ReverseNumericComparator;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class SplashFromPushActivity extends BaseActivity implements SplashMovieFragment.Listener {

    private static final String TAG = "SplashFromPushActivity";
    private String mUrl;
    /**
     * Filled in onSplashFinished with the history entries whose pairings are deleted after an app
     * update.
     */
    private ArrayList<DeviceSettings> mSearchResults;
    /**
     * Value of the "sctr" extra. When it is non-null, the launch counts as a push launch, and the
     * navigation helpers forward the push bundle rather than the URI bundle.
     */
    private String mPushSctr;
    private String albumId;
    private String nickname;
    private String id;
    private String helpUrl, diskName;
    /**
     * Set by either DtcpManager callback. Once it is true, each guarded navigation helper returns
     * without starting anything, and isSplashAllowed returns false.
     */
    private boolean finished = false;
    private boolean appUpdated = false;
    private boolean needsSetup = false;
    private LoadingDialog loadingDialog;
    /**
     * Parts of a dokodemodiga URI. params is set only for "pgmsearch" with a non-null path, or for
     * "pgmdetail", and it is read from the "params" extra rather than from the URI.
     */
    private String authority, params, path;

    /**
     * Only a failure matters here: it marks the activity finished before notifyUnsupported, so
     * that later splash callbacks cannot navigate. A normal result is ignored.
     */
    private DtcpManager.InitCallback connectionListener
            = new DtcpManager.InitCallback() {

        @Override
        public void onFailure() {
            finished = true;
            notifyUnsupported();
        }

        @Override
        public void onResult(boolean success, String description) {
        }

    };

    /**
     * A DTCP shutdown is handled the same way as an init failure.
     */
    private DtcpManager.ShutdownListener readyListener =
            new DtcpManager.ShutdownListener() {
                @Override
                public void onShutdown() {
                    finished = true;
                    notifyUnsupported();
                }
            };

    /**
     * Delay before the loading dialog is dismissed automatically: 5000 ms, or 5 seconds after
     * showLoadingDialog.
     */
    private int splashDurationMs = 5000;
    private Handler handler = new Handler();
    /**
     * Nulls the field after dismissing, so that onStop and showLoadingDialog do not dismiss the
     * same dialog again.
     */
    private Runnable dismissDialogTask = () -> {
        loadingDialog.dismiss();
        loadingDialog = null;
    };

    /**
     * CLEAR_TASK together with NEW_TASK leaves EULAActivity as the only activity in its task. The
     * fade-out set after finish replaces the zero transition set by the finish override.
     */
    private void goToEula() {
        if (finished) {
            return;
        }
        final Intent intent = new Intent(this, EULAActivity.class);
        intent.putExtra("APPVERSION_UP", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    /**
     * Keeps authority only when the welcome screen was shown, no EULA update is pending, a device
     * is selected, and that device is both home-paired and usable. In every other case it is
     * nulled, so the URI is treated like a plain launch.
     */
    private void clearInvalidAuthority() {
        // 初回起動シーケンスは無条件にMOJTopActivity
        if (!AppPreferences.isWelcomeDigaShown()) {
            authority = null;
            return;
        }

        // 利用規約の更新はあらゆる場合に最優先で対応
        if (ForDigaApplication.getInstance().isEulaUpdateNeeded()) {
            authority = null;
            return;
        }

        DeviceSettings settings = DeviceHistory.getSelectedDevice();
        if (settings == null) {
            authority = null;
            return;
        }

        // ホームペアリング以外または使用不能の場合はdokodemodigaスキーマは未対応
        if (settings.isHomePairing() && settings.isUsable()) {
            return;
        }

        authority = null;
    }

    private void startDismissTimer() {
        // Removing the pending task first keeps only one dismissal queued. A second call restarts
        // the full 5-second window instead of adding another one.
        handler.removeCallbacks(dismissDialogTask);
        handler.postDelayed(dismissDialogTask, splashDurationMs);
    }

    /**
     * The splash fragment reports an initialization mode, and it is passed on unchanged to
     * InitializeActivity.
     */
    @Override
    public void handleStatus(int mode) {
        goToInitialize(mode);
    }

    /**
     * Push data wins over URI data, and with neither, the intent carries no extras. Only this path
     * adds "initialize_result".
     */
    private void goToInitialize(int mode) {
        if (finished) return;
        final Intent intent = new Intent(this, InitializeActivity.class);
        if (mPushSctr != null) {
            Bundle b = new Bundle();
            b.putString("sctr", mPushSctr);
            b.putString("id", id);
            b.putString("albumid", albumId);
            b.putString("nickname", nickname);
            b.putString("diskname", diskName);
            b.putString("helpurl", helpUrl);
            b.putInt("initialize_result", mode);
            intent.putExtras(b);
        } else if (params != null) {
            Bundle b = new Bundle();
            b.putString("authority", authority);
            b.putString("path", path);
            b.putString("params", params);
            intent.putExtras(b);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Same extras as goToInitialize, but without an initialize_result.
     */
    private void goToInitializeWithExtras() {
        if (finished) {
            return;
        }
        final Intent intent = new Intent(this, InitializeActivity.class);
        if (mPushSctr != null) {
            Bundle b = new Bundle();
            b.putString("sctr", mPushSctr);
            b.putString("id", id);
            b.putString("albumid", albumId);
            b.putString("nickname", nickname);
            b.putString("diskname", diskName);
            b.putString("helpurl", helpUrl);
            intent.putExtras(b);
        } else if (params != null) {
            Bundle b = new Bundle();
            b.putString("authority", authority);
            b.putString("path", path);
            b.putString("params", params);
            intent.putExtras(b);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Forwards only push data to the running main flow. finish runs before startActivity here,
     * unlike the initialize paths.
     */
    private void goToMainWithSctr() {
        if (finished) return;
        final Intent intent = new Intent(this, MainActivity.class);
        if (mPushSctr != null) {
            Bundle b = new Bundle();
            b.putString("sctr", mPushSctr);
            b.putString("id", id);
            b.putString("albumid", albumId);
            b.putString("nickname", nickname);
            b.putString("diskname", diskName);
            b.putString("helpurl", helpUrl);
            intent.putExtras(b);
        }
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

	/**
	 * Forwards only URI data. It is reached from onCreate only when params is non-null.
	 */
	private void goToMainWithParams() {
        if (finished) return;

		final Intent intent = new Intent(this, MainActivity.class);
		if (params != null) {
			Bundle b = new Bundle();
			b.putString("authority", authority);
			b.putString("path", path);
			b.putString("params", params);
			intent.putExtras(b);
		}
		finish();
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

    /**
     * Opens InformationActivity with the push or URI bundle, chosen the same way as in
     * goToInitialize. Unlike the other helpers, it does not check finished.
     */
    public void getCurrentFragment() {
        final Intent intent = new Intent(this, InformationActivity.class);
        if (mPushSctr != null) {
            Bundle b = new Bundle();
            b.putString("sctr", mPushSctr);
            b.putString("id", id);
            b.putString("albumid", albumId);
            b.putString("nickname", nickname);
            b.putString("diskname", diskName);
            b.putString("helpurl", helpUrl);
            intent.putExtras(b);
        } else if (params != null) {
            Bundle b = new Bundle();
            b.putString("authority", authority);
            b.putString("path", path);
            b.putString("params", params);
            intent.putExtras(b);
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Clears the task the same way as goToEula, without the update extra.
     */
    private void goToTop() {
        if (finished) {
            return;
        }
        final Intent intent = new Intent(this, MOJTopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(0, R.anim.activity_fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Tablets keep whatever orientation they have; phones are forced to portrait.
		if (ForDigaApplication.getInstance().isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_movie);

        // set uuid
        if (AppPreferences.getUuid() == null) {
            String uuid = UUID.randomUUID().toString();
            AppPreferences.setUuid(uuid);
        }

        // reset noticeLatestShownDate
        AppPreferences.setNoticeLatestShownDate(AppUtils.getNowIsoTimestamp());

        final Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mUrl = intent.getStringExtra("url");

        mPushSctr = intent.getStringExtra("sctr");
        id = intent.getStringExtra("id");
        albumId = intent.getStringExtra("albumid");
        nickname = intent.getStringExtra("nickname");
        diskName = intent.getStringExtra("diskname");
        helpUrl = intent.getStringExtra("helpurl");

        String scheme = intent.getScheme();
        // A push launch loses its sctr when first-run or EULA screens must come first. The
        // analytics call then receives null in those cases.
        if (mPushSctr != null) {
            // 初回起動シーケンスを優先
            if (!AppPreferences.isWelcomeDigaShown()) {
                mPushSctr = null;
            }

            // 利用規約の更新を最優先で対応
            if (ForDigaApplication.getInstance().isEulaUpdateNeeded()) {
                mPushSctr = null;
            }

            AnalyticsTracker.getInstance().trackPushFromService(mPushSctr);
            // An already running main activity takes the push. The notification with id 1 is
            // cleared, and the splash is skipped.
            if (ActivityTracker.getInstance().hasMainActivity()) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(1);

                goToMainWithSctr();
                return;
            }
        } else if (scheme != null && "dokodemodiga".equals(scheme)) {
			authority = intent.getData() != null ? intent.getData().getAuthority() : null;

            clearInvalidAuthority();

			// Example: "pgmsearch" with a null path leaves params null. The code then skips the
			// main-activity shortcut and continues to the splash, even if a main activity exists.
			if (authority != null) {
				if ("pgmsearch".equals(authority)) {
					path = intent.getData().getPath();
					if (path != null) {
						params = intent.getStringExtra("params");
					}
				} else if ("pgmdetail".equals(authority)) {
					params = intent.getStringExtra("params");
				}

				if (params != null && ActivityTracker.getInstance().hasMainActivity()) {
					goToMainWithParams();
					return;
				}
			} else {
                // A URI rejected by clearInvalidAuthority only closes this activity when the app
                // is already running.
                if (ActivityTracker.getInstance().hasMainActivity()) {
                    finish();
                    return;
                }
            }
        } else {
            if (ActivityTracker.getInstance().hasMainActivity()) {
                finish();
                return;
            }
        }

        // Reached only when the splash will actually be shown. It clears the same notification id
        // 1, then closes every other tracked activity.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(1);

        ActivityTracker.getInstance().finishAllExceptSplash();

        // Immersive sticky mode hides both bars. When the user swipes, they appear only for a
        // moment.
        final int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shutdown listener is registered before attaching, and both are undone in onStop, so
        // a stopped activity gets no DTCP callbacks.
        DtcpManager.getInstance().addShutdownListener(readyListener);
        DtcpManager.getInstance().attachContext(this, connectionListener, 2);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the timed dismissal so it cannot run after the activity stops, then dismisses
        // any visible dialog at once.
        handler.removeCallbacks(dismissDialogTask);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        DtcpManager.getInstance().removeShutdownListener(readyListener);
        DtcpManager.getInstance().detachContext(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The same flags are applied again each time the window regains focus, because other
        // windows taking focus can bring the bars back.
        if (hasFocus) {
            final int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    @Override
    public void onSplashFinished() {
        if (finished) {
            return;
        }
        appUpdated = ForDigaApplication.getInstance().isAppUpdateNeeded();
        if (appUpdated) {
            ArrayList<DeviceSettings> historyList = DeviceHistory.getHistoryList();
            int numHistory = historyList.size();
            // Only history beyond 15 entries is pruned. Example: with 18 entries, the list is
            // sorted by ReverseNumericComparator, indices 15 to 17 are collected, and their three
            // IP addresses go to deletePairings.
            if (numHistory > 15) {
                Collections.sort(historyList, new ReverseNumericComparator());
                mSearchResults = new ArrayList<DeviceSettings>();
                ArrayList<String> ipAddrs = new ArrayList<String>();
                for (int i = 15; i < historyList.size(); ++i) {
                    mSearchResults.add(historyList.get(i));
                    ipAddrs.add(historyList.get(i).dlnaDevice.getIpAddress());
                }
                deletePairings(ipAddrs, null);
            }
            // After an update, the survey flag and the play-success count start again from zero.
            AppPreferences.setSatisfactionSurveyDialog(false);
            AppPreferences.setPlaySuccessCount(0);

            final ForDigaApplication application = (ForDigaApplication)getApplication();
            application.onAppUpdated();

            AppPreferences.savePackageVersionCode();
        }

        // Runs whether or not an update happened, before the first-boot and EULA checks read
        // preferences.
        final ForDigaApplication application = (ForDigaApplication)getApplication();
        application.syncStoredValues();

        if (AppPreferences.isFirstBoot()) {
            goToTop();
            return;
        }

        needsSetup = ForDigaApplication.getInstance().isEulaUpdateNeeded();
        if (needsSetup) {
            goToEula();
            return;
        }

        goToInitializeWithExtras();
    }

    @Override
    public boolean isSplashAllowed() {
        // 既にfinish()を呼んでいるので後段の処理は行わなくて良い
        if (finished) {
            return false;
        }

        // プッシュ通知以外からの起動では文字列の表示を行わない
        if (mPushSctr == null) {
            return false;
        }

        // アプリ更新直後は文字列の表示を行わない
        appUpdated = ForDigaApplication.getInstance().isAppUpdateNeeded();
        if (appUpdated) {
            return false;
        }

        final ForDigaApplication application = (ForDigaApplication)getApplication();
        application.syncStoredValues();

        // 初回起動時は文字列の表示を行わない
        if (AppPreferences.isFirstBoot()) {
            return false;
        }

        // 利用規約更新表示前は文字列の表示を行わない
        needsSetup = ForDigaApplication.getInstance().isEulaUpdateNeeded();
        return !needsSetup;
    }

    @Override
    public void onHideRequested() {
        getCurrentFragment();
    }

    public void showLoadingDialog() {
        // Any visible dialog is replaced, so at most one is shown, and the timer is restarted for
        // the new one.
        if (loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        startDismissTimer();
    }
}
