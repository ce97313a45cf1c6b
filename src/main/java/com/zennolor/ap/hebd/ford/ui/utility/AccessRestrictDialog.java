/*
 * Shows a non-cancelable, full-width error dialog after an access restriction, offering offline
 * mode, an information option and re-login. Callers build it with newInstance and a bundle holding
 * ERROR_MSG, ERROR_CODE and IS_SERVER_OVERLOADED. onCreateView reads these to fill the text, hide
 * the information button and log the error to analytics. Button clicks pass a shared double-tap
 * guard and go to a listener taken from the target fragment. Offline mode and a permitted re-login
 * dismiss the dialog, while the information button and a still-restricted re-login keep it open;
 * onDismiss notifies the same listener, and onDetach drops it.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.activity.InitializeActivity;
import com.zennolor.ap.hebd.ford.activity.SplashActivity;
import com.zennolor.ap.hebd.ford.activity.SplashFromPushActivity;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

public class AccessRestrictDialog extends DialogFragmentBase implements View.OnClickListener {

	private String errorMessage;
	private String errorCode;
	private boolean isServerOverloaded;
	/**
	 * Time of the last accepted click, shared by all three buttons, so a tap on one button also
	 * gates the other two through hasElapsed.
	 */
	private long lastClickTime = 0;
	private long lastLoginTime;
	
	/**
	 * Set in onCreateView only when the target fragment implements AccessRestrictListener, and
	 * cleared in onDetach; every call site checks for null, so the dialog still works without a
	 * listener.
	 */
	private AccessRestrictListener listener = null;
	
	private TextView descriptionView;
	private TextView offlineModeButton;
	private TextView infoButton;
	private TextView reloginButton;
	
	public interface AccessRestrictListener {
		void onUseOfflineMode();
		void onSeeInformation();
		void onRelogin();
		void onDialogDismissed();
    }
	
	/**
	 * The bundle must carry the keys read in onCreateView; setArguments keeps it with the fragment
	 * so it is still there when the fragment is re-created.
	 */
	public static AccessRestrictDialog newInstance(Bundle args) {
	    AccessRestrictDialog frag = new AccessRestrictDialog();
	    frag.setArguments(args);
	    return frag;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        // Widens the dialog window to the full screen width and lets its height follow the
        // content.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
    }
	@Override
	public void onClick(View view) {
		// Cases that return keep the dialog open, cases that break fall through to dismiss() at
		// the end, and unknown ids are ignored.
		switch (view.getId()) {
		case R.id.use_offline_mode:
			//Double time follow
			if (!hasElapsed(lastClickTime)) {
				return;
			}
			lastClickTime = System.currentTimeMillis();
			if (listener != null) {
				listener.onUseOfflineMode();
			}
			break;
		case R.id.see_information:
			//Double time follow
			if (!hasElapsed(lastClickTime)) {
				return;
			}
			lastClickTime = System.currentTimeMillis();
			if (listener != null) {
				listener.onSeeInformation();
			}
			// The dialog stays open here
			return;
		case R.id.re_login:
			//Double time follow
			if (!hasElapsed(lastClickTime)) {
				return;
			}
			lastClickTime = System.currentTimeMillis();
			// After a successful re-login the stored time is reset to 0, which makes the elapsed
			// value equal to the current epoch time and so always outside the one-minute window.
			lastLoginTime = AppPreferences.getLoginRestrictedTime();
			long currentTime = System.currentTimeMillis();
			long timeLeft = currentTime - lastLoginTime;
			// Re-login is refused until 60000 ms have passed since the restriction. Restricted at
			// T and tapped at T+30000 gives 30000, inside the window, so the host activity shows
			// its loading or update UI instead. At T+90000 the listener's onRelogin runs. A stored
			// time in the future gives a non-positive value and also allows re-login.
			if (0 < timeLeft && timeLeft < 60000L) {
				if (getActivity() instanceof InitializeActivity) {
					((InitializeActivity) getActivity()).showLoading();
				} else if (getActivity() instanceof SplashActivity) {
					SplashActivity parent = ((SplashActivity) getActivity());
					parent.showUpdateDialog();
				} else if (getActivity() instanceof SplashFromPushActivity) {
					((SplashFromPushActivity)getActivity()).showLoadingDialog();
				}
				// Still restricted: keep the dialog open
				return;
			} else {
				if (listener != null) {
					listener.onRelogin();
				}
				// Clears the restriction so the next re-login tap is not held back by the window.
				AppPreferences.setLoginRestrictedTime(0L);
			}
			break;
		default:
			return;
		}

		dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_access_restrict, container, false);
		
		// Only a target fragment can supply the listener; the host activity is not consulted.
		if (getTargetFragment() instanceof AccessRestrictListener) {
			listener = (AccessRestrictListener) getTargetFragment();
		}
		Bundle param = getArguments();
		errorMessage = param.getString("ERROR_MSG");
		errorCode = param.getString("ERROR_CODE");
		// Missing keys yield null strings and false, so by default the information button is
		// shown.
		isServerOverloaded = param.getBoolean("IS_SERVER_OVERLOADED");
		
		descriptionView = (TextView) view.findViewById(R.id.access_restrict_description);
		
		offlineModeButton = (TextView) view.findViewById(R.id.use_offline_mode);
		offlineModeButton.setOnClickListener(this);
		
		infoButton = (TextView) view.findViewById(R.id.see_information);
		// When the server is overloaded, the information option is hidden and its click listener
		// is removed, so it cannot fire even if it becomes visible again.
		if (isServerOverloaded) {
			infoButton.setVisibility(View.GONE);
			infoButton.setOnClickListener(null);
		} else {
			infoButton.setVisibility(View.VISIBLE);
			infoButton.setOnClickListener(this);
		}
		
		reloginButton = (TextView) view.findViewById(R.id.re_login);
		reloginButton.setOnClickListener(this);
		reloginButton.setTextColor(ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.menu_blue1));
		
		descriptionView.setText(errorMessage);

		// Logs the launch error only when a message exists, labelled as the code, a space and the
		// message, or as the message alone when no code was given.
		if (errorMessage != null){
			if (errorCode != null)
				AnalyticsTracker.getInstance().sendEventWithLabel(
						getString(R.string.ga_launch_error),
						getString(R.string.error),
						errorCode+" "+errorMessage);
			else
				AnalyticsTracker.getInstance().sendEventWithLabel(
						getString(R.string.ga_launch_error),
						getString(R.string.error),
						errorMessage);
		}
		getDialog().getWindow().setGravity(Gravity.CENTER);
		// Back presses and outside touches do not close the dialog, so the user leaves it through
		// the buttons.
		setCancelable(false);
		
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, including the one from onClick, so the listener gets
		// onDialogDismissed after onUseOfflineMode or onRelogin.
		if (listener != null) {
			listener.onDialogDismissed();
		}
	}
	
	@Override
    public void onStop() {
    	super.onStop();
    }
}
