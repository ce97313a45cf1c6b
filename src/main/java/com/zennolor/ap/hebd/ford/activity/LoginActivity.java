/*
 * Runs the sign-in screen. It fills the ID and password fields from stored preferences, and when
 * either is missing or empty it first covers the form with a selection fragment. Tapping login
 * checks the fields, asks before wiping local data when the ID differs from the stored one, checks
 * the network and then calls requestLogin; the replies come back through onListLoaded,
 * onSecondaryError and onOperationError, which save credentials and move on to pairing,
 * initialization or a registration fragment. Three overlay fragments share one container, and
 * whether each field is null tells which overlay is showing; the selection and registration
 * overlays cancel polling while shown and resume it when removed.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.dlna.DlnaSyncScheduler;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.ExternalLinkWebViewClient;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        LoginSelectFragment.LoginSelectListener, BaseFragment.Listener, DimoraRegistrationFragment.RegistrationListener {
    private final static String TAG = LoginActivity.class.getSimpleName();
    /**
     * Used as the context for the dialog builder and the pairing intent.
     */
    private Activity activity = this;

    private EditText loginIdInput;
    private EditText passwordInput;
    private ImageView returnBackButton;
    private ImageView selectInfoButton;
    private TextView loginIdLabel;
    private RelativeLayout titleBarLayout;
    private LoadingDialog progressDialog = null;
    private DownloadTaskManager downloadManager = null;

    /**
     * Filled with the home-paired history entries just before deletePairings; onOperationError
     * removes each of them from DeviceHistory but never clears the list.
     */
    private ArrayList<DeviceSettings> accountsToLogout = new ArrayList<DeviceSettings>();

    private LoginSelectFragment dimoraFragment = null;
    private EulaFragment eulaFragment = null;
    /**
     * Set only in onCreate, when no saved credentials exist; after that, back from the bare form
     * reopens the selection fragment instead of leaving, and the first schedulePoll is skipped.
     */
    private boolean dimoraMode = false;

    private LinearLayout loginLayout;

    // Forget password link
    private String forgetPasswordUrl = "https://members.example/member/id_req/?siteId=F3";
    private String memberUpUrl = "https://recorder.example/dc/rvs/DESC/html/memup.htm";

    private boolean hasSavedCredentials = false;

    /**
     * Seeded from preferences in onCreate and overwritten from the fields on each login tap; the
     * retry in onOperationError and saveCredentials in onListLoaded both reuse these values.
     */
    private String loginId = null, password = null;

    /**
     * Stays null unless the activity was started for a result; the two callerIs checks compare it
     * with full class names.
     */
    private String callingClassName = null;


    /**
     * Non-null exactly while the registration overlay is attached, which is how the back key knows
     * to treat back as a disagree.
     */
    private DimoraRegistrationFragment memberRegistFragment = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Only ACTION_DOWN of back is intercepted, and the overlays are checked in a fixed order:
        // registration (handled as a disagree), then the EULA, then reopening the selection
        // fragment in dimora mode; every other case falls through to the default dispatch.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            if (memberRegistFragment != null) {
                onDisagree();
                return true;
            }

            if (eulaFragment != null) {
                hideSelectInfoFragment();
                return true;
            }

            if (dimoraMode && (dimoraFragment == null)) {
                hideKeyboard();

                showDimoraFragment();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * Swaps the header buttons back to the form layout, removes the fragment and runs the
     * transaction at once, so that the null field and resumed polling match what is on screen.
     */
    private void hideDimoraFragment() {
        if (dimoraFragment == null) {
            return;
        }


        selectInfoButton.setVisibility(View.GONE);
        returnBackButton.setVisibility(View.VISIBLE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.remove(dimoraFragment);
        ft.commit();

        fm.executePendingTransactions();

        dimoraFragment = null;
        resumePolling();
    }


    @Override
    public void onLoginRequested() {
        hideDimoraFragment();
    }

    /**
     * The FROMLOGIN argument tells the EULA fragment it was opened from here; unlike the other
     * overlays this one leaves polling untouched.
     */
    private void showSelectInfoFragment() {
        selectInfoButton.setVisibility(View.GONE);

        eulaFragment = new EulaFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("FROMLOGIN", true);
        eulaFragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.dimora_member_regist_screen_container, eulaFragment);
        ft.commit();
        fm.executePendingTransactions();
    }

    private void hideSelectInfoFragment() {
        if (eulaFragment == null) {
            return;
        }

        selectInfoButton.setVisibility(View.VISIBLE);


        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.remove(eulaFragment);
        ft.commit();

        fm.executePendingTransactions();

        eulaFragment = null;
    }

    @Override
    public void onDisagree() {
        hideMemberRegist();

        ((View) titleBarLayout.getParent()).setVisibility(View.VISIBLE);

        AppPreferences.clearOneTimeKey();
        ForDigaApplication.getInstance().setDeviceModel(null);
        AppPreferences.setLoginType(true);
    }


    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(loginIdInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Builds a transparent WebView with scripting, zoom, DOM storage and file access turned off,
     * and loads the string with a null base URL; ExternalLinkWebViewClient handles link taps.
     */
    private WebView createHtmlView(final Context context, final String htmlSource) {
        WebView webView = new WebView(context);
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setAllowFileAccess(false);

        // Remove the legacy search box bridge from the page
        webView.removeJavascriptInterface("searchBoxJavaBridge_");

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Render in software
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new ExternalLinkWebViewClient(this));

        // Load html data
        webView.loadDataWithBaseURL(null, htmlSource, "text/html", "UTF-8", null);

        return webView;
    }

    /**
     * Always sets RESULT_OK; the caller learns success or cancel only from the boolean
     * "login_complete" extra. Used only when the caller is the pairing screen.
     */
    private void finishWithResult(Boolean complete) {
        Intent intent = new Intent();
        intent.putExtra("login_complete", complete);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The text is rendered as HTML, so newlines become <BR> first; for example "a\nb" shows as two
     * lines. The dialog cannot be cancelled, a null title skips its button, and a null action
     * makes the button only dismiss; actions are posted with runOnUiThread.
     */
    private void showHtmlDialog(String possibleHTML, String title, String buttonTitle1, final Runnable buttonAction1, String buttonTitle2,
            final Runnable buttonAction2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String finalMessage = possibleHTML.replace("\n", "<BR>");
        WebView msg = createHtmlView(this, finalMessage);
        msg.setVisibility(View.VISIBLE);
        layout.addView(msg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        builder.setView(layout);
        builder.setCancelable(false);

        if (buttonTitle1 != null) {
            builder.setPositiveButton(buttonTitle1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (buttonAction1 != null) {
                        LoginActivity.this.runOnUiThread(buttonAction1);
                    }
                }
            });
        }

        if (buttonTitle2 != null) {
            builder.setNegativeButton(buttonTitle2, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    if (buttonAction2 != null) {
                        LoginActivity.this.runOnUiThread(buttonAction2);
                    }
                }
            });
        }

        builder.setTitle(title);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Centres the title by looking up the framework's "alertTitle" view after show(), since
        // the view exists only once the dialog is shown.
        TextView textView = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
        textView.setGravity(Gravity.CENTER);

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // Styling is applied only when both buttons exist, so one-button alerts such as showAlert
        // keep the default look.
        if (negativeButton != null && positiveButton != null) {
            negativeButton.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.default_text_color));
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            positiveButton.setTypeface(null, Typeface.BOLD);
        }

    }

    /**
     * One OK button with no action and no title.
     */
    private void showAlert(String str) {
        showHtmlDialog(str, null, getString(R.string.ok), null, null, null);
    }

    private boolean callerIsPairing() {
        return (callingClassName != null && callingClassName.equals(PairingActivity.class.getName()));
    }

    private boolean callerIsInitialize() {
        return callingClassName != null && callingClassName.equals(InitializeActivity.class.getName());
    }


    /**
     * Hides the whole title bar through its parent, adds the registration fragment without forcing
     * the transaction to run at once, and stops polling while it is shown.
     */
    private void showMemberRegist() {
        progressDialog.dismiss();

        ((View) titleBarLayout.getParent()).setVisibility(View.GONE);

        memberRegistFragment = new DimoraRegistrationFragment();
        memberRegistFragment.setListener(this);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.dimora_member_regist_screen_container, memberRegistFragment);
        ft.commit();

        cancelPoll();
    }


    /**
     * Counterpart of showMemberRegist; returns early when no registration overlay is showing, so
     * calling it twice is harmless.
     */
    private void hideMemberRegist() {
        if (memberRegistFragment == null) {
            return;
        }


        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.remove(memberRegistFragment);
        ft.commit();

        memberRegistFragment = null;
        resumePolling();
    }


    /**
     * Registers this activity as the fragment's listener before adding it, so onLoginRequested can
     * reach back here; the transaction runs at once and polling is cancelled.
     */
    private void showDimoraFragment() {
        selectInfoButton.setVisibility(View.VISIBLE);

        dimoraFragment = new LoginSelectFragment();

        dimoraFragment.onActionSelected(this);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.dimora_member_regist_screen_container, dimoraFragment);
        transaction.commit();
        fm.executePendingTransactions();

        cancelPoll();
    }

    @Override
    public void onOperationError(int operationCode, String title, String message) {
        int i=0;

        for (i=0; i<accountsToLogout.size(); ++i) {
            DeviceHistory.removeDevice(accountsToLogout.get(i));
        }

        requestLogin(loginId, password, null);
    }

    @Override
    protected void onSecondaryError(int operationCode, String title, String message) {
        progressDialog.dismiss();

        if (operationCode == 1) {
            if (DeviceHistory.getSelectedDevice() == null || !AppPreferences.isWelcomeDiga()) {
                startPairingActivity();
            }
            else {
                startInitializeActivity();
            }
        }
        else {
            showAlert(getString(R.string.error_message_connect_err));
        }
    }

    @Override
    protected void onListLoaded(int operationCode, String title, String message, String sessionId, Integer neededServer, ArrayList<MachineInfo> noticeList,
            String registrationId, ArrayList<String> deviceIds) {
        // Code 1 is the success path; anything else dismisses the progress dialog and shows an
        // error.
        if (operationCode == 1) {

            // a new username
            String lastLoginId = AppPreferences.getCpUsername();
            // Runs before saveCredentials below overwrites the stored ID, so a change of account
            // is still detected and downloads are reset. A first login, with no stored ID, resets
            // nothing.
            if ( lastLoginId!=null && !loginId.equals(lastLoginId)) {
                downloadManager.resetDownloads();
            }

            ForDigaApplication app = (ForDigaApplication) getApplication();
            app.setRegistrationId(registrationId);

            DlnaSyncScheduler.getInstance().setPendingItems(noticeList);

            AppPreferences.saveCredentials(loginId, password);

            // remember log-in type
            AppPreferences.setLoginType(false);

            // Credentials and login type are already saved at this point, so the registration
            // overlay opens with the new account in place.
            if (!app.isRegistered()) {

                showMemberRegist();

                return;
            }

            if (callerIsPairing()) {
                finishWithResult(true);
            } else {
                startPairingActivity();
            }
        }
        else {
            progressDialog.dismiss();

            // The server message is shown only when both title and message are non-null; otherwise
            // a generic connection error is shown.
            if (title != null && message != null) {
                showAlert(message);
            } else {
                showAlert(getString(R.string.error_message_connect_err));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.login_button:
            loginId = ((EditText) findViewById(R.id.edittext_login_id)).getEditableText().toString();
            password = ((EditText) findViewById(R.id.edittext_password)).getEditableText().toString();

            // Either field empty stops the login with an alert; nothing is sent.
            if (loginId.equals("") || password.equals("")) {
                showAlert(getString(R.string.error_message_no_edit_login));
                return;
            }

            // If different account, first clear all local data.
            if (AppPreferences.getCpUsername() != null && !loginId.equals(AppPreferences.getCpUsername())) {
                String message = getResources().getString(R.string.different_account_message);

                final Runnable yesAction = new Runnable() {
                    @Override
                    public void run() {
                        // Once every download is cancelled, the home-paired devices are logged
                        // out; a null or empty history skips that and logs in directly.
                        downloadManager.cancelAllAndRun(false, new Runnable() {
                            @Override
                            public void run() {

                                // log out all home-paired devices
                                ArrayList<DeviceSettings> list = DeviceHistory.getHistoryList();
                                if (list == null) {
                                    requestLogin(loginId, password, null);
                                    return;
                                }

                                if (list.size() == 0) {
                                    requestLogin(loginId, password, null);
                                    return;
                                }

                                ArrayList<String> deviceIds = new ArrayList<String>();
                                accountsToLogout.clear();

                                // Only home-pairing entries are queued, and each one adds both its
                                // settings (for onOperationError) and its remote device ID (for
                                // deletePairings).
                                for (int i = 0; i < list.size(); ++i) {
                                    DeviceSettings item = list.get(i);

                                    if (item.isHomePairing() ) {
                                        accountsToLogout.add(list.get(i));
                                        deviceIds.add(list.get(i).dlnaDevice.getRemoteDeviceId());
                                    }
                                }

                                // Local session, trial and member data are cleared after the
                                // logout request is sent, and the progress dialog stays up until a
                                // callback dismisses it.
                                deletePairings(deviceIds, "LOGOUT");

                                TransactionMonitor.getInstance().reset();
                                AppPreferences.clearLoginSession();
                                AppPreferences.clearTrialUser();
                                AppPreferences.clearMemberInfo();// clear login member ID
                                progressDialog.show();
                            }
                        });

                    }
                };

                showHtmlDialog(message, getString(R.string.confirm), getString(R.string.
                        continew), yesAction, getString(R.string.cancel), null);

                // The different-account path never reaches the network check or the normal
                // requestLogin below.
                return;
            }

            // check the network connection
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A missing encrypted device ID is treated like no network; pressing OK only
            // re-attaches the listener.
            if (ni == null || !ni.isConnected() || AppPreferences.getEncDeviceId() == null) {
                String iNetworkProblemText = getResources().getString(R.string.error_message_mobile_network_err);

                Runnable yesAction = new Runnable() {
                    @Override
                    public void run() {
                        attachListener((BaseActivity.CompletionCallback) null);
                    }
                };

                showHtmlDialog(iNetworkProblemText, null, getString(R.string.ok), yesAction, null, null);
                return;
            }

            String deviceId = null;
            DeviceSettings selectedDevice;

            // A device ID is sent only when the login type flag is true and a device is selected;
            // the assignment inside the condition runs only if the flag test passes.
            if (AppPreferences.isLoginType() && (selectedDevice = DeviceHistory.getSelectedDevice()) != null) {
                deviceId = selectedDevice.dlnaDevice.getRemoteDeviceId();
            }

            requestLogin(loginId, password, deviceId);
            progressDialog.show();

            break;
        case R.id.forget_button:
            Intent viewIntent = AppUtils.createViewIntent(forgetPasswordUrl);
            startActivity(viewIntent);
            break;
        case R.id.login_return_back:
            // Same order as the back key, minus the registration check, since that overlay hides
            // the title bar holding this button.
            if (eulaFragment != null) {
                hideSelectInfoFragment();
                return;
            }

            if (dimoraMode && (dimoraFragment == null)) {
                hideKeyboard();

                showDimoraFragment();
                return;
            }

            if (callerIsPairing()) {
                finishWithResult(false);
            }
            else {
                finish();
            }
            break;
        case R.id.login_select_info:
            showSelectInfoFragment();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Android requires the custom title feature before setContentView, and setFeatureInt after
        // it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_loginbar);

        downloadManager = DownloadTaskManager.getInstance();

        loginId = AppPreferences.getCpUsername();
        password = AppPreferences.getCpPassword();
        // Check if user has saved credentials
        if ((loginId != null && password != null && !"".equals(loginId) && !"".equals(password))) {
            hasSavedCredentials = true;
        } else {
            hasSavedCredentials = false;
        }

        loginIdLabel = (TextView) findViewById(R.id.login_panasonic_id);
        loginIdLabel.setText(R.string.login_id);

        loginIdInput = (EditText) findViewById(R.id.edittext_login_id);
        loginIdInput.setText(loginId);

        passwordInput = (EditText) findViewById(R.id.edittext_password);
        passwordInput.setText(password);

        ((TextView) findViewById(R.id.login_button)).setOnClickListener(this);
        ((TextView) findViewById(R.id.forget_button)).setOnClickListener(this);

        returnBackButton = (ImageView) findViewById(R.id.login_return_back);
        returnBackButton.setOnClickListener(this);
        returnBackButton.setOnTouchListener(this);

        selectInfoButton = (ImageView) findViewById(R.id.login_select_info);
        selectInfoButton.setOnClickListener(this);

        titleBarLayout = (RelativeLayout) findViewById(R.id.login_activity_titlebar);
        loginLayout = (LinearLayout) findViewById(R.id.login_linearlayout);

        progressDialog = new LoadingDialog(this);

        if (ForDigaApplication.getInstance().isTablet()) {
            // only for pad
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // getCallingActivity is non-null only for startActivityForResult launches, so plain
        // launches leave callingClassName null.
        if (getCallingActivity() != null) {
            callingClassName = getCallingActivity().getClassName();
        }

        // Without saved credentials the selection fragment covers the form; with them, when called
        // from initialization, the back button is hidden so the form is the only way forward.
        if (!hasSavedCredentials) {
            dimoraMode = true;
            showDimoraFragment();
        } else if (callerIsInitialize()) {
            returnBackButton.setVisibility(View.GONE);
        }

        // showDimoraFragment already cancelled polling, so the first schedulePoll runs only when
        // the form is shown directly.
        startPolling(this.getClass().getSimpleName());
        setKeepAlive(false);

        if (!dimoraMode) {
            schedulePoll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPolling();
    }

    @Override
    public void onStart() {
        super.onStart();

        attachListener((BaseActivity.CompletionCallback) null);
    }

    @Override
    public void onStop() {
        // The progress dialog is dismissed before super.onStop, and polling is cancelled after it.
        detachConnection();

        progressDialog.dismiss();

        super.onStop();

        cancelPoll();
    }

   @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.login_return_back) {
            // dim the back button while it is pressed
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                returnBackButton.setAlpha(0.09803922f);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                returnBackButton.setAlpha(1.0f);
            }
        }
        return false;
    }

    /**
     * BaseFragment.Listener callbacks are ignored here, since this screen manages its own
     * overlays.
     */
    @Override
    public void showFragment(Fragment f) {
    }

    @Override
    public Fragment getCurrentFragment() {
        return null;
    }

    /**
     * Turns off the exit animation for every finish, including those inside startPairingActivity
     * and finishWithResult.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        if (callerIsPairing()) {
            finishWithResult(false);
        }
        else {
            finish();
        }
    }

    @Override
    public void setElementVisible(BaseFragment.ViewElement element, boolean visible) {
    }

    @Override
    public void setElementHidden(BaseFragment.ViewElement element, boolean hidden) {
    }

    @Override
    public void setTitle(String name) {
    }

    /**
     * Dismisses the progress dialog and finishes so the login screen is not left on the back stack
     * behind pairing.
     */
    void startPairingActivity() {
        progressDialog.dismiss();

        Intent intent = new Intent(activity, PairingActivity.class);
        startActivity(intent);
        finish();
    }

    void startInitializeActivity() {
        progressDialog.dismiss();

        Intent intent = new Intent(this, InitializeActivity.class);
        startActivity(intent);

        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onStartService() {
        if(callerIsPairing())
            finishWithResult(true);
        else
            startPairingActivity();
    }
}
