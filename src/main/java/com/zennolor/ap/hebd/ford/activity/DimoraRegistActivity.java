/*
 * Hosts the registration fragment and reacts to its two outcomes, both of which return to
 * InitializeActivity and finish this screen. Starting the service just relaunches initialization.
 * Disagreeing first clears the language, device model, one-time key and member info and sets the
 * login type to true. When the activity is recreated, the fragment restored by the fragment
 * manager is reused and only its listener is attached again.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.dokodemodiga.R;

public class DimoraRegistActivity extends BaseActivity
        implements DimoraRegistrationFragment.RegistrationListener {
    private static final String TAG = "DimoraRegistActivity";
    private ForDigaApplication app = ForDigaApplication.getInstance();
    private Activity activity = this;
    private DimoraRegistrationFragment registFragment = null;

    /**
     * Called only when the container holds no fragment, so a second copy is never added on top of
     * a restored one.
     */
    private void showRegistFragment() {
        // Show the registration fragment in its container.
        registFragment = new DimoraRegistrationFragment();
        registFragment.setListener(this);
        FragmentTransaction ftrans =
                getSupportFragmentManager().beginTransaction();

        ftrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ftrans.add(R.id.dimora_regist_fragment_container, registFragment);
        ftrans.commit();
    }

    @Override
    public void onStartService() {
        launchInitializeActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dimora_regist);

        if (app.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A fragment restored after recreation is found here, and its listener is set again so
        // that callbacks reach this new activity instance.
        registFragment = (DimoraRegistrationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.dimora_regist_fragment_container);
        if (registFragment != null) {
            registFragment.setListener(this);
        } else {
            showRegistFragment();
        }
    }

    @Override
    public void onDisagree() {
        ForDigaApplication.getInstance().setLanguage(null);
        ForDigaApplication.getInstance().setDeviceModel(null);
        AppPreferences.setLoginType(true);
        AppPreferences.clearOneTimeKey();
        AppPreferences.clearMemberInfo();
        launchInitializeActivity();
    }

    /**
     * finish() removes this screen so that back does not return to registration.
     */
    void launchInitializeActivity() {
        Intent intent = new Intent(this, InitializeActivity.class);
        startActivity(intent);
        finish();
    }
}
