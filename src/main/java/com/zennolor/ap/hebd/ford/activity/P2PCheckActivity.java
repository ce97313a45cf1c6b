/*
 * Runs a check flow inside one fullscreen container, tracked by step: 0 shows the top fragment, 1
 * the exec fragment and 2 the result fragment. Fragment callbacks drive it: onFirst moves forward
 * from the current step, onSecond moves back, and onThird completes at once. Before the exec step,
 * startLoginFlow shows a loading dialog until an encrypted device id exists, then retries on
 * success or jumps to the result on failure. Completing sets the skip preference, opens the
 * initialize or pairing screen and finishes this activity.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.dokodemodiga.R;

/**
 * MOJ P2P Check activity.
 * 
 *
 */
public class P2PCheckActivity extends BaseActivity implements ListenerFragment.Callback, BaseFragment.Listener {
	
    /**
     * Processing Dialog.
     */
    private LoadingDialog progressDialog;
	/**
	 * Current step of the check flow.
	 */
	private int step = 0;
    /**
     * Result received from the check fragments.
     */
    private ListenerFragment.NoticeItem checkResult = null;
    
    private String pendingValue = null;

	/**
	 * Show Fragment.
	 * 
	 * @param fragment Fragment.
	 */
	private void showFragment(ListenerFragment fragment) {
	    // The activity is registered as the fragment's callback before the fragment is added.
	    fragment.onActionSelected(this);
	    
	    FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        
        fragmentTransaction.replace(R.id.layout_fullscreen, fragment);
        fragmentTransaction.commit();
        
        // Running the transaction now puts the fragment in place before the container is shown, so
        // getCurrentFragment finds it.
        fm.executePendingTransactions();
        FrameLayout fullscreen = (FrameLayout) findViewById(R.id.layout_fullscreen);
        fullscreen.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Show No Login Fragment.
	 */
	private void showNoLoginFragment() {
		step = 0;
		P2pCheckTopFragment fragment = new P2pCheckTopFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("NOLOGIN", true);
		fragment.setArguments(bundle);
		showFragment(fragment);
	}
	
	private void startLoginFlow() {
		// With no encrypted device id yet, the flow waits for the listener, then calls itself
		// again on success so the id is checked once more.
		if(AppPreferences.getEncDeviceId() == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.show();
	
			attachListener(new CompletionCallback() {
				@Override
				public void onResult(boolean success, final String reason) {
					progressDialog.dismiss();
					if (success) {
						P2PCheckActivity.this.startLoginFlow();
					} else {
						P2PCheckActivity.this.showResultFragment();
					}
				}
			});
		} else {
			this.step = 1;
			this.pendingValue = null;
			P2pCheckExecFragment fragment = new P2pCheckExecFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("NOLOGIN", true);
			fragment.setArguments(bundle);
			showFragment(fragment);
		}
	}
	
    /**
     * Show Result Fragment.
     */
    private void showResultFragment() {
    	this.step = 2;
    	P2pCheckResultFragment fragment = new P2pCheckResultFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("NOLOGIN", true);
		// checkResult holds the last item received and may still be null here.
		bundle.putSerializable("RESULT", this.checkResult);
		fragment.setArguments(bundle);
		showFragment(fragment);
    }
    
	private void resumeFlow() {
		// At step 2 the flow completes. Any other step value does nothing.
		switch(step) {
		case 0: startLoginFlow(); break;
		case 1: showResultFragment(); break;
		case 2: onSetupComplete(); break;
		}
	}
	
	private void backFlow() {
		// Step 0 has no earlier step, so going back does nothing there.
		switch(step) {
		case 1: 
			showNoLoginFragment();
			break;
		case 2: 
			startLoginFlow();
			break;
		}
	}
	
	private void onSetupComplete() {
		AppPreferences.setP2pCheckSkip(true);
		
		if(AppPreferences.isWelcomeDiga()) {
			openInitialize();
		} else {
			openPairing();
		}
	}
	
	private void openInitialize() {
		Intent initialize = new Intent(this, InitializeActivity.class);
		startActivity(initialize);
		finish();
	}
	
	private void openPairing() {
		// The login type is set before pairing is opened, and the extra value 2 tells
		// PairingActivity which screen called it.
		AppPreferences.setLoginType(true);
		Intent pairing = new Intent(this, PairingActivity.class);
		pairing.putExtra("calling_activity_type", 2);
		startActivity(pairing);
		finish();
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public void setElementVisible(BaseFragment.ViewElement element, boolean enabled) {
	}

	@Override
	public void setElementHidden(BaseFragment.ViewElement element, boolean show) {
	}

	@Override
	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.layout_fullscreen);
	}

	@Override
	public void onFirst() {
		resumeFlow();
	}

	@Override
	public void onSecond() {
		backFlow();
	}

	@Override
	public void onThird() {
		onSetupComplete();
	}

	@Override
	public void onItem(ListenerFragment.NoticeItem item) {
		// Only the latest item is kept. It stays null until a fragment reports one.
		this.checkResult = item;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AnalyticsTracker.getInstance().initTracking();
		// Tracking starts and the window feature is requested before setContentView.
		// super.onCreate runs after both.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_p2pcheck);
		super.onCreate(savedInstanceState);
        showNoLoginFragment();
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // The cast selects the CompletionCallback overload for the null argument.
        attachListener((CompletionCallback) null);
	}

	@Override
	public void onStop() {
		detachConnection();
		super.onStop();
	}
	
	@Override
	public void showFragment(Fragment fragment) {
		
	}
}
