/*
 * Shows the end-user license agreement and routes the user onward when they accept or decline. The
 * agree button stays disabled and grey until the scroll view reports that it reached the bottom.
 * Accepting saves the EULA version and the first-boot flag. After an app version upgrade with more
 * than 15 devices in history, it calls requestLogin, and the result callbacks delete the pairings
 * of the extra devices and remove them from history before proceedAfterAgreement picks the next
 * screen. Declining opens MOJTopActivity, and a network error shows a dialog that leads to
 * LoginActivity.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.EULAScrollView;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.ReverseNumericComparator;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Collections;

public class EULAActivity extends BaseActivity
        implements View.OnClickListener, BaseFragment.Listener {

    /**
     * Created in onCreate and shown on agree; proceedAfterAgreement and the secondary error path
     * dismiss it.
     */
    private LoadingDialog loadingDialog = null;
    private TextView agreeButton = null;
    private TextView disagreeButton = null;
    private TextView titleView = null;
    private EULAActivity.NetworkErrorDialogFragment networkErrorDialog = null;
    private View versionUpView;
    private FrameLayout eulaContainer;
    /**
     * Read from the APPVERSION_UP extra; true switches onCreate to the version-up layout, hides
     * the decline button and makes back simply finish.
     */
    private boolean fromVersionUp = false;
    private EULAScrollView scrollView = null;
    /**
     * Filled only when the user agrees in version-up mode with more than 15 history devices; the
     * callbacks below remove these entries from DeviceHistory.
     */
    private ArrayList<DeviceSettings> extraDevices;
    /**
     * Holds the device ids of extraDevices in the same order, for deletePairings.
     */
    private ArrayList<String> extraDeviceNames;

    /**
     * Expects loadingDialog from onCreate. Records the package version code, then routes: P2P
     * check unless skipped, otherwise Initialize for a welcome device, else Pairing.
     */
    private void proceedAfterAgreement() {
        loadingDialog.dismiss();
        AppPreferences.savePackageVersionCode();
        if (!AppPreferences.isP2pCheckSkip()) {
            launchP2PCheckActivity();
        } else {
            if (AppPreferences.isWelcomeDiga()) {
                launchInitializeActivity();
            } else {
                launchPairingActivity();
            }
        }
    }

    private void launchInitializeActivity() {
        Intent intent = new Intent(this, InitializeActivity.class);
        startActivity(intent);
        finish();
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void launchMOJTopActivity() {
        Intent intent = new Intent(this, MOJTopActivity.class);
        startActivity(intent);
        finish();
    }

    private void launchP2PCheckActivity() {
        Intent intent = new Intent(this, P2PCheckActivity.class);
        startActivity(intent);
        finish();
    }

    private void launchPairingActivity() {
        AppPreferences.setLoginType(true);
        Intent intent = new Intent(this, PairingActivity.class);
        // The extra calling_activity_type is sent as 2 for PairingActivity to read.
        intent.putExtra("calling_activity_type", 2);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onOperationError(int reqId, String nodeId, String errorData) {
        // An operation error still removes the extra devices from local history and proceeds, so a
        // failed operation does not stop the user from moving on.
        for (int i = 0; i < extraDevices.size(); i++) {
            DeviceHistory.removeDevice(extraDevices.get(i));
        }
        proceedAfterAgreement();
    }

    @Override
    protected void onListLoaded(int reqId,
                                String objectId,
                                String responseUrl,
                                String updateId,
                                Integer updateCount,
                                ArrayList<MachineInfo> list,
                                String totalRecords, ArrayList<String> dlnaDeviceIds) {
        // Request id 1 leads to deleting the pairings named in extraDeviceNames; a list-loaded
        // callback with any other id removes the same devices from local history and proceeds.
        if (reqId == 1) {
            deletePairings(extraDeviceNames,null);
        }else {
            for (int i = 0; i < extraDevices.size(); i++) {
                DeviceHistory.removeDevice(extraDevices.get(i));
            }
            proceedAfterAgreement();
        }
    }

    @Override
    protected void onSecondaryError(int reqId, String objectId, String errorData) {
        // With request id 1 the user proceeds with history untouched; any other id dismisses the
        // spinner and shows the network error dialog instead of proceeding.
        if (reqId == 1) {
            proceedAfterAgreement();
        }  else {
            loadingDialog.dismiss();
            // show network related error message dialog
            FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
            ftrans.add(networkErrorDialog, null);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its instance state, at the cost of the dialog not being restored.
            ftrans.commitAllowingStateLoss();
        }
    }

    @Override
    public Fragment getCurrentFragment() {
        // The BaseFragment.Listener methods below do nothing here; only this lookup of the
        // full-screen container returns a result.
        return getSupportFragmentManager().findFragmentById(R.id.layout_fullscreen);
    }

    @Override
    public void showFragment(Fragment fragment) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setElementVisible(BaseFragment.ViewElement element, boolean visible) {
    }

    @Override
    public void setElementHidden(BaseFragment.ViewElement element, boolean hidden) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ForDigaApplication.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_eula);

        Intent intent = getIntent();
        fromVersionUp = intent.getBooleanExtra("APPVERSION_UP", false);

        ImageView backView = (ImageView) findViewById(R.id.eula_return_back);

        agreeButton = (TextView) findViewById(R.id.eula_agree);
        // Disabled and greyed until onReachedBottom runs, so the user must scroll through the
        // whole agreement before accepting.
        agreeButton.setEnabled(false);
        agreeButton.setTextColor(ContextCompat.getColor(this, R.color.setting_text_rdonly));
        agreeButton.setOnClickListener(this);

        disagreeButton = (TextView) findViewById(R.id.eula_disagree);
        disagreeButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.eula_title);

        scrollView = (EULAScrollView) findViewById(R.id.eula_scroll);
        // This listener only enables the button; nothing here disables it again after scrolling
        // back up.
        scrollView.setScrollToBottomListener(new EULAScrollView.ScrollToBottomListener() {

            @Override
            public void onReachedBottom(EULAScrollView scrollView) {
                agreeButton.setEnabled(true);
                agreeButton.setTextColor(ContextCompat.getColor(scrollView.getContext(), R.color.default_text_color));
            }
        });

        // Both dialogs are built up front because onClick and the network callbacks use them
        // without null checks.
        loadingDialog = new LoadingDialog(this);

        networkErrorDialog = new EULAActivity.NetworkErrorDialogFragment();

        // In version-up mode the notification layout is laid over the EULA inside its container,
        // and its next button removes it again through the eula_next case in onClick.
        if (fromVersionUp) {
            eulaContainer = (FrameLayout) findViewById(R.id.eula_activity);
            versionUpView = getLayoutInflater().inflate(R.layout.version_up_notification, null);
            eulaContainer.addView(versionUpView);
            TextView eulaNextButton = (TextView) findViewById(R.id.eula_next);
            eulaNextButton.setOnClickListener(this);

            backView.setVisibility(View.GONE);
            disagreeButton.setVisibility(View.GONE);

        } else {
            // The back image is hidden in both branches; outside version-up the decline button
            // stays visible and agree is set visible.
            backView.setVisibility(View.GONE);
            agreeButton.setVisibility(View.VISIBLE);
        }

        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // detachConnection runs before super.onPause.
        detachConnection();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Outside version-up, back leads to MOJTopActivity just as declining does; in version-up
        // mode it only closes this screen.
        if (!fromVersionUp)
            startActivity(new Intent(this, MOJTopActivity.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.eula_agree:
                loadingDialog.show();
                ForDigaApplication.getInstance().saveEulaVersion();
                AppPreferences.setFirstBootDone();
                if (fromVersionUp) {
                    // more than 15 devices in the history: collect the ones after the first 15
                    ArrayList<DeviceSettings> historyDevices = DeviceHistory.getHistoryList();
                    // Example: with 18 history devices the list is sorted in reverse numeric order
                    // and indices 15, 16 and 17 become the three extra devices; with 15 or fewer,
                    // or no list at all, the flow proceeds at once.
                    if (historyDevices != null && historyDevices.size() > 15) {
                        Collections.sort(historyDevices, new ReverseNumericComparator());
                        this.extraDevices = new ArrayList<DeviceSettings>();
                        extraDeviceNames = new ArrayList<String>();
                        for (int i = 15; i < historyDevices.size(); i++) {
                            extraDevices.add(historyDevices.get(i));
                            extraDeviceNames.add(historyDevices.get(i).dlnaDevice.getDeviceId());
                        }
                        // The loading dialog stays shown here; proceedAfterAgreement or the
                        // secondary error path above dismisses it.
                        requestLogin(AppPreferences.getCpUsername(),AppPreferences.getCpPassword(), null);
                    } else {
                        proceedAfterAgreement();
                    }
                } else {
                    proceedAfterAgreement();
                }
                break;
            case R.id.eula_disagree:
                launchMOJTopActivity();
                break;
            case R.id.eula_next:
                // Removes only the version-up overlay; the EULA beneath it and the disabled agree
                // button remain.
                eulaContainer.removeView(versionUpView);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returns after onPause has called detachConnection.
        attachSecondaryListener(null);
    }

    /**
     * Dialog to show network related errors
     */
    public static class NetworkErrorDialogFragment extends DialogFragment {
        /**
         * Builds an alert with a centred 18dip title padded by dialog_setting_padding and a single
         * OK button; the fragment instance is created once in onCreate and reused for every
         * network error.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            TextView titleTextView = new TextView(getActivity());
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleTextView.setGravity(Gravity.CENTER);
            int paddingSize = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
            titleTextView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
            titleTextView.setText(getResources().getString(R.string.error_message_mobile_network_err));
            builder.setCustomTitle(titleTextView);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            FragmentActivity activity = getActivity();
                            // launchLoginActivity is private to EULAActivity but reachable from
                            // this nested class; the instanceof check skips it when the dialog is
                            // detached or hosted by another activity.
                            if ((activity != null) && (activity instanceof EULAActivity)) {
                                EULAActivity eulaActivity = (EULAActivity) activity;
                                eulaActivity.launchLoginActivity();
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
}
