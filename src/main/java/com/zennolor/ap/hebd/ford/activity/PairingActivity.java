/*
 * Runs the pairing screens: on launch it shows either an induction fragment or the device
 * registration list, then stacks detail and registration fragments on top as the user acts. A
 * repeating daemon timer runs a blocking DLNA search on its own thread and passes each result list
 * through a Handler to the device-select fragment. A second timer calls loadSubscription every 30
 * s while a remote pairing is pending, and pairing or unregister requests stop it. Request results
 * arriving through base-class callbacks go to deviceSelectFragment or registrationFragment, so the
 * matching fragment must already be shown when they arrive.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PairingActivity
 */

public class PairingActivity extends BaseActivity implements ListenableFragment.PageListener, PairingDeviceDetailFragment.DetailListener,PairingDeviceRegistFragment.PairingCallback,PairingFragment.PairingListener,BaseFragment.Listener {

    private static final String TAG = PairingActivity.class.getSimpleName();
    /**
     * Written on the calling thread and read from the search timer's thread, hence volatile. A
     * Handler built without a Looper argument binds to the looper of the thread that constructs
     * it, so handleMessage runs there.
     */
    private volatile Handler handler = null;
    private PairingDeviceRegistFragment deviceSelectFragment;
    private PairingFragment registrationFragment;
    private int callingActivityType;
    /**
     * Both timers are created as daemon timers (new Timer(true)), so their threads do not keep the
     * process alive.
     */
    private volatile Timer searchTimer = null;
    private volatile Timer timeoutTimer = null;

    /**
     * Runs on the search timer's thread, not the UI thread, so the blocking search() call does not
     * stall the screen.
     */
    private class DeviceSearchTask extends TimerTask{
        public void run() {
            Logger.log(TAG, "DeviceSelectTimerTask run");
            // This empty list is replaced by whatever search() returns, and that result is what
            // gets posted.
            ArrayList<SearchDeviceResult> deviceList = new ArrayList<>();
            Logger.log(TAG, "DeviceSelectTimerTask searchDevice start");
            deviceList = getDlnaManager().search();
            Logger.log(TAG, "DeviceSelectTimerTask searchDevice end");
            // stopDeviceSearch sets handler to null, so a run that finishes after a stop posts
            // nothing.
            Handler h = handler;
            if(h != null) {
                Message msg = Message.obtain();
                msg.obj = deviceList;
                h.sendMessage(msg);
            }
        }
    }


    /**
     * Runs on the timeout timer's thread, so loadSubscription is called off the UI thread here.
     */
    private class ReloadTimerTask extends TimerTask{
        public void run(){
            loadSubscription();
        }
    }

    /**
     * Cancels any running search timer before creating a new one, so repeated refreshes never
     * leave two searches polling at once. The handler is also replaced on each call.
     */
    public void startDeviceSearch() {
        if(searchTimer != null) {
            searchTimer.cancel();
            searchTimer.purge();
        }
        searchTimer = new Timer(true);
        DeviceSearchTask task = new DeviceSearchTask();
        // The first search runs at once, then every 7 * 1000 = 7000 ms. Timer.schedule is
        // fixed-delay, so a slow search pushes the later runs back.
        searchTimer.schedule(task, 0, 7 * 1000);

        handler = new Handler(){
            public void handleMessage(Message msg) {
                ArrayList<SearchDeviceResult> deviceList = new ArrayList<>();
                // msg.obj holds the list posted by DeviceSearchTask; the cast is unchecked.
                deviceList = (ArrayList<SearchDeviceResult>) msg.obj;
                // deviceSelectFragment is set by showDeviceSelectFragment and must exist before
                // the first result arrives.
                deviceSelectFragment.onSearchResult(deviceList);
            }
        };
    }

    /**
     * Returns early when a timer exists, so repeated onRemotePairingPending calls do not stack
     * reload timers. The first reload runs at once, then every 30 * 1000 = 30000 ms.
     */
    private void startTimeoutTimer(){
        if(timeoutTimer != null){
            return;
        }
        timeoutTimer = new Timer(true);
        ReloadTimerTask task = new ReloadTimerTask();
        timeoutTimer.schedule(task, 0, 30 * 1000);
    }

    private void stopTimeoutTimer(){
        if(timeoutTimer != null){
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        // Clearing the field is what lets startTimeoutTimer create a fresh timer later.
        timeoutTimer = null;
    }

    private void showInitialFragment() {
        showFragment(new PairingInductionFragment(), false);
    }

    private void showDeviceSelectFragment() {
        // Marks induction as done, so a later launch with calling type 2 goes straight to the
        // device list.
        AppPreferences.setEndInduction(true);
        deviceSelectFragment = new PairingDeviceRegistFragment();
        showFragment(deviceSelectFragment, false);
    }


    /**
     * Uses the back-stack overload, so back returns to the previous fragment.
     */
    private void showRegistrationFragment() {
        registrationFragment = new PairingFragment();
        showFragment(registrationFragment);
    }


    private void startLoginForResult(){
        Intent intent = new Intent(PairingActivity.this, LoginActivity.class);
        // Request code 1001 is the one onActivityResult checks for the login outcome.
        startActivityForResult(intent, 1001);
    }

    private void goToInitializeActivity(){
        startActivity(new Intent(this, InitializeActivity.class));
        finish();
    }

    private void showFragment(ListenableFragment fragment){
        showFragment(fragment, true);
    }
    /**
     * Calls onActionSelected(this) before the transaction so the fragment has its listener before
     * it is attached. It then replaces whatever is in layout_fullscreen.
     * executePendingTransactions runs the commit at once, so getCurrentFragment sees the new
     * fragment right after this returns.
     */
    private void showFragment(ListenableFragment fragment, boolean addToBackStack){
        fragment.onActionSelected(this);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.layout_fullscreen, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
        fm.executePendingTransactions();
    }


    private void showPairingFragment(String referId,String pairingType){
        PairingDeviceDetailFragment fragment = new PairingDeviceDetailFragment();
        Bundle args = new Bundle();
        // These argument keys carry the refer id and pairing type into the detail fragment.
        args.putString("refer_string_tag", referId);
        args.putString("pairing_type_tag", pairingType);
        fragment.setArguments(args);
        showFragment(fragment);
    }


    @Override
    public int getPairingMode() {
        // Taken from the launch extra in onCreate; it defaults to 1, and SplashActivity passes 2.
        return callingActivityType;
    }

    @Override
    public void onRemotePairingPending(){
        startTimeoutTimer();
    }



    @Override
    public void onSettingsChanged(){
        deviceSelectFragment.refreshSelectedDeviceName();
    }

    @Override
    protected void onItemsLoaded(int result, String msg, String sqnc, ArrayList<MachineInfo> registers) {
        // This callback and the two below forward base-class results to deviceSelectFragment,
        // which must already have been created by showDeviceSelectFragment.
        deviceSelectFragment.onNoticeListResult(result, msg, sqnc, registers);
    }

    @Override
    public void onOperationError(int result, String msg, String sqnc){
        deviceSelectFragment.onDeleteResult(result, msg, sqnc);
    }

    @Override
    protected void onCompleteResult(boolean registered,String sqnc,String device,String displayName) {
        deviceSelectFragment.onPairingResult(registered, sqnc, device, displayName);
    }

    @Override
    public void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.layout_fullscreen, fragment);
        ft.addToBackStack(null);
        ft.commit();
        fm.executePendingTransactions();
    }

    @Override
    public void onDeviceSelected(final DeviceSettings settings) {
        // Chains two requests. Example: result 1, status "OK", registrable true and registered
        // false leads to fetchPairingPassword. If that returns valueResult 1, the usage dialog
        // opens with the fetched value. Every other outcome of either request reloads via
        // loadSubscription.
        requestManager.checkDeviceStatus(settings.dlnaDevice.getDeviceId(), new RequestManager.StatusCallback() {
            @Override
            public void onResult(int result, String status, String msg, String sqnc, String device, boolean registrable, boolean registered) {
                // only a registrable, not yet registered device continues to the second request
                if (result == 1 && status.equals("OK") && registrable && !registered) {
                    requestManager.fetchPairingPassword(settings.dlnaDevice.getDeviceId(), new RequestManager.ValueCallback() {
                        @Override
                        public void onResult(int valueResult, String value) {
                            if (valueResult == 1) {
                                deviceSelectFragment.showUsageStateDialog(settings, value);
                                return;
                            }
                            loadSubscription();
                        }
                    });
                    return;
                }
                loadSubscription();
            }
        });
    }


    @Override
    protected void onFcmTokenFetched(String token, boolean fullRegistration) {
        super.onFcmTokenFetched(token, fullRegistration);
        // The base class has already handled the token, and a null token needs nothing more here.
        if(token == null) {
            return;
        }
        // With a stored registration id, only that same token triggers a fetch. With none stored,
        // any token does.
        String regId = AppPreferences.getRegId();
        if(regId != null && !token.equals(regId)) {
            return;
        }
        // On success registerCallback stores the returned xml string as the reg id, which later
        // token comparisons use.
        requestManager.fetchDeviceDetail(token, true, registerCallback);
    }

    /**
     * Failures leave the stored reg id unchanged.
     */
    private RequestManager.DetailCallback registerCallback = new RequestManager.DetailCallback() {
        @Override
        public void onResult(int result, String msg, String sqnc, String xml) {
            if(result == 1) {
                AppPreferences.setRegId(xml);
            }
        }
    };


    @Override
    public void setTitle(String title) {
        // NOP
    }

    @Override
    public void setElementVisible(BaseFragment.ViewElement element, boolean show) {
        // NOP
    }

    @Override
    public void setElementHidden(BaseFragment.ViewElement element, boolean hide) {
        // NOP
    }


    @Override
    public void onResult(String referId, String pairingType){
        // Called from the list fragment; opens the detail fragment for the chosen entry on the
        // back stack.
        showPairingFragment(referId,pairingType);
    }

    @Override
    public void sendChecked(String deviceID, boolean newState){
        // The list reloads whatever the update result is.
        requestManager.updatePairing(deviceID, newState, new RequestManager.ValidateCallback() {
            @Override
            public void onResult(int result, String msg, String sqnc, String device) {
                loadSubscription();
            }
        });
    }

    @Override
    public void sendUnregister(ArrayList<String> names,String sqnc){
        // Periodic reloads stop while the unregister request runs. onRemotePairingPending starts them
        // again.
        stopTimeoutTimer();
        // Passes the action string "UNREGISTER" along with the names.
        deletePairings(names,"UNREGISTER");
    }

    @Override
    public void sendPairingRequest(boolean sendEmail,String ipAddress,String pairingPort,String pairingDtcpPort,String deviceName){
        // Reloads stop for the pairing request too. They resume only through onRemotePairingPending.
        stopTimeoutTimer();
        requestRemote(sendEmail, ipAddress, pairingPort, pairingDtcpPort, deviceName);
    }


    @Override
    public void stopDeviceSearch() {
        if(searchTimer != null) {
            searchTimer.cancel();
            searchTimer.purge();
        }
        stopTimeoutTimer();
        // Drops result messages already queued, so a search that finished before the stop does not
        // reach the fragment.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public boolean isDeviceSearchPending() {
        // True only while startDeviceSearch has never run, because stopDeviceSearch cancels
        // searchTimer but leaves the field set.
        return searchTimer == null;
    }

    @Override
    protected void onSecondaryResult(int result, String msg, String sqnc) {
        // registrationFragment is set only by showRegistrationFragment, which onRetry reaches.
        registrationFragment.onPairingResult(result, msg, sqnc);
    }

    @Override
    public void sendRemoveRequest(String name) {
        deletePairing(name);
    }

    @Override
    public void onCorrectRequested(String name, String displayName) {
        requestRemotePairing(name, displayName);
    }

    @Override
    public void onNumberRegistered(String sqnc) { deviceSelectFragment.addRemoteDevice(sqnc);}

    @Override
    public void onBack() {
        // onBack and onSkip both leave for InitializeActivity and finish this activity; onContinue
        // moves from induction to the device list.
        goToInitializeActivity();
    }
    @Override
    public void onContinue() {
        showDeviceSelectFragment();
    }
    @Override
    public void onSkip() {
        goToInitializeActivity();
    }
    @Override
    public void onRetry() {
        showRegistrationFragment();
    }
    @Override
    public void onClose() {
        // The login result comes back through onActivityResult with request code 1001.
        startLoginForResult();
    }
    @Override
    public void refreshPairingList(){
        startDeviceSearch();
    }

    public void onPairingStarted(){
        loadSubscription();
    }

    @Override
    public Fragment getCurrentFragment(){
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment =  manager.findFragmentById(R.id.layout_fullscreen);
        return fragment;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Only the key release is intercepted. When the top fragment is the registration list with
        // its navigation showing, back acts like skip; every other case takes the default
        // handling.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            Fragment fragment =  getCurrentFragment();
            if(fragment != null && fragment instanceof PairingDeviceRegistFragment && ((PairingDeviceRegistFragment) fragment).isNavigationVisible()){
                onSkip();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 1001:
                // Without result data there is no login_complete flag to read, so nothing changes.
                if(data == null){
                    return;
                }
                boolean status = data.getBooleanExtra("login_complete", false);
                if(status){
                    // Tells the list fragment to resume pairing after a successful login.
                    deviceSelectFragment.setResumePairing(true);
                }
                break;
            default:
                break;
        }
    }

    /******* Overrides ********/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets follow the user's rotation setting, and phones are fixed to portrait.
        if(getResources().getBoolean(R.bool.is_tablet)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        AnalyticsTracker.getInstance().initTracking();
        // Android requires requestWindowFeature before setContentView and throws if it is called
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pairing);
        callingActivityType = getIntent().getIntExtra("calling_activity_type", 1);
        // The induction fragment is shown only when launched with type 2 and induction has not
        // been finished. Neither first fragment goes on the back stack.
        if(callingActivityType == 2&&!AppPreferences.isEndInduction()) {
            showInitialFragment();
        }else{
            showDeviceSelectFragment();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests the FCM token, passing the inverse of the login-type flag; the token arrives in
        // onFcmTokenFetched.
        fetchFcmToken(!AppPreferences.isLoginType());
        attachListener(new CompletionCallback() {
            @Override
            public void onResult(boolean b, String s) {
                // NOP
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with attachListener in onStart.
        detachConnection();
    }

}
