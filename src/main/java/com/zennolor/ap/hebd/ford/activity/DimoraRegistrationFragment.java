/*
 * Runs a multi-step registration screen: a member-registration panel with an agreement checkbox, a
 * full-screen usage-agreement overlay fetched on demand, a usage-setting panel whose OK/NG radio
 * choice is sent to the server, and a completion panel. Each screen switch writes a number to
 * screenState and restarts a timer whose task reports that number to the analytics tracker once,
 * two seconds later. Server replies arrive through RequestManager callbacks, and failures or
 * missing input are shown as MessageDialogFragment dialogs whose button clicks come back to
 * onDialogButton. The host must pass a RegistrationListener to setListener before the disagree or
 * start-service buttons are tapped.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.Timer;
import java.util.TimerTask;

public class DimoraRegistrationFragment extends Fragment implements UsageAgreementFragment.AgreementListener, MessageDialogFragment.ButtonClickListener {
	/**
	 * Fragment-manager tags for the three kinds of message dialog shown here.
	 */
	private static String notSelectedMailMagazineTag = "not_selected_mail_magazine";
	private static String connectErrorTag = "connect_error";
	private static String dimoraAgreementErrorTag = "dimora_agreement_error";

	/**
	 * Set as the target fragment of every dialog opened by showDialog.
	 */
	private Fragment host = this;
	private LinearLayout memberRegistLayout;
	private UsageAgreementFragment usageAgreementFragment = null;
	private LinearLayout serviceUsageSettingLayout;
	private LinearLayout completeRegistLayout;

	/**
	 * Container height captured in onCreateView; onCreateAnimator slides the view between this y
	 * offset and 0.
	 */
	private int viewHeight;

	private TextView backButton;
	private TextView usageAgreementButton;
	private TextView disagreeButton;
	private TextView agreeButton;
	private TextView settingButton;
	private TextView startServiceButton;
	private TextView titleView;
	private CheckBox agreementCheckBox;

	/**
	 * Compared against the second string of the sendAgreement result to choose between the
	 * completion panel and an error dialog.
	 */
	private final String okValue = "OK";
	private final String ngValue = "NG";

	private RegistrationListener listener = null;
	/**
	 * Every screen switch replaces both with a fresh Timer and StatusReportTask, because a
	 * cancelled Timer cannot take new tasks.
	 */
	private Timer statusTimer = null;
	private TimerTask statusTask = null;
	/**
	 * Screen reported to analytics: 0 member registration, 1 agreement overlay, 2 usage setting, 3
	 * registration complete; it stays -1 until onCreateView sets 0.
	 */
	private int screenState = -1;

	/**
	 * Callbacks to the host for leaving the flow by declining and for starting the service once
	 * registration is complete.
	 */
	public interface RegistrationListener {
	    void onDisagree();
	    void onStartService();
	}

	// Reports the current screen state once per timer start
	private class StatusReportTask extends TimerTask {
		private boolean reported = false;

		@Override
		public void run() {
			// The timer keeps firing every 2000 ms. This flag limits each task to one report;
			// startStatusTimer creates a new task with its own cleared flag.
			if(!reported) {
				// Runs on the timer's background thread and reads screenState when it fires, so it
				// reports whatever screen is current at that moment.
				AnalyticsTracker tracker = AnalyticsTracker.getInstance();
				tracker.trackWebServiceSetting(screenState);
				reported = true;
			}
		}
	}

    public DimoraRegistrationFragment() {
    }

    /**
     * Builds a MessageDialogFragment from args and shows it under tag, with this fragment as its
     * target.
     */
    private void showDialog(Bundle args, String tag) {
    	MessageDialogFragment dialog = new MessageDialogFragment();
    	dialog.setTargetFragment(host, 0);
    	dialog.setArguments(args);
    	dialog.show(getFragmentManager(), tag);
    }

    /**
     * Queues action on the main looper so that view changes run on the UI thread, whichever thread
     * the calling callback runs on.
     */
    private void postToMainThread(final Runnable action) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(action);
    }

	/**
	 * While the overlay is open, the null check turns repeated taps into no-ops, so only one
	 * UsageAgreementFragment is added at a time; hideUsageAgreement clears the field to allow the
	 * next one.
	 */
	private void showUsageAgreement(String agreementPolicy) {
		if(usageAgreementFragment != null) {
			return;
		}

		usageAgreementFragment = UsageAgreementFragment.newInstance(agreementPolicy);
		usageAgreementFragment.setListener(this);

		screenState = 1;
		startStatusTimer();

		// The overlay is added in the usage_agreement_full_screen container on top of the panels,
		// which keep their visibility underneath.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.usage_agreement_full_screen, usageAgreementFragment);
		transaction.commit();
	}

	private void hideUsageAgreement() {
		if(usageAgreementFragment == null) {
			return;
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(usageAgreementFragment);
		transaction.commit();
		// The listener is cleared before the reference is dropped, so a late back tap on the
		// removed fragment no longer reaches onClose.
		usageAgreementFragment.clearListener();
		usageAgreementFragment = null;

		// Closing the overlay returns to the member-registration panel, so state 0 is reported.
		screenState = 0;
		startStatusTimer();
	}

	/**
	 * Called from the sendAgreement callback through postToMainThread once the server answers OK.
	 */
	private void showRegistrationComplete() {
		titleView.setText(getString(R.string.complete_registration));
	    serviceUsageSettingLayout.setVisibility(View.INVISIBLE);
		completeRegistLayout.setVisibility(View.VISIBLE);
		screenState = 3;
		startStatusTimer();
	}


	/**
	 * Called by UsageAgreementFragment when its back button is tapped.
	 */
	@Override
    public void onClose() {
    	hideUsageAgreement();
    }

    public void setListener(RegistrationListener l) {
        listener = l;
    }

	/**
	 * Each of the three standard button ids just dismisses the dialog, whatever its tag; any other
	 * id is ignored and the dialog stays open.
	 */
	@Override
	public void onDialogButton(String tag, Dialog dialog, int id, Object param) {
	    if(id == DialogInterface.BUTTON_POSITIVE || id == DialogInterface.BUTTON_NEUTRAL ||
	            id == DialogInterface.BUTTON_NEGATIVE) {
	        dialog.dismiss();
	        return;
	    }
	}

	/**
	 * Example: switching to the usage-setting panel at t = 0 reports 2 at about t = 2 s; if Back
	 * is tapped at t = 1 s, the first timer is cancelled before it fires, so only 0 is reported,
	 * at about t = 3 s.
	 */
	private void startStatusTimer() {
		stopStatusTimer();

		if(statusTimer != null) {
			statusTimer = null;
		}
		if(statusTask != null) {
			statusTask = null;
		}

		// A daemon timer, so its thread does not keep the process alive.
		statusTimer = new Timer(true);
		statusTask = new StatusReportTask();
		// The first run comes after 2000 ms and later runs every 2000 ms until cancelled;
		// StatusReportTask reports only on its first run.
		statusTimer.schedule(statusTask, 2000, 2000);
	}

	private void stopStatusTimer() {
		// Cancelling the Timer ends its thread and drops its tasks; the Timer field is kept until
		// startStatusTimer replaces it or releaseTimer clears it.
		if(statusTask != null && statusTimer != null) {
			statusTimer.cancel();
			statusTimer.purge();
			statusTask = null;
		}
	}

	/**
	 * Used when the user declines and when the fragment is detached, so no timer is left to fire
	 * after that.
	 */
	private void releaseTimer() {
		stopStatusTimer();
		statusTimer = null;
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// On open, the entering view slides up from viewHeight to 0 in 200 ms; on close, the
		// exiting view slides back down the same way. All other cases use the default animator.
		if(transit == android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if(enter) {
				ObjectAnimator ani = ObjectAnimator.ofFloat(getView(), "y" ,viewHeight ,0);
				ani.setDuration(200);
				return ani;

			}
		}
		else if(transit == android.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
			if(!enter) {
				ObjectAnimator ani = ObjectAnimator.ofFloat(getView(), "y" ,0 ,viewHeight);
				ani.setDuration(200);
				return ani;
			}
		}

		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dimora_regist, container, false);

	    // container must be non-null here, since its current height becomes the slide distance.
	    viewHeight = container.getHeight();

	    titleView = (TextView) view.findViewById(R.id.dimora_regist_screen_title);
	    memberRegistLayout = (LinearLayout) view.findViewById(R.id.dimora_member_regist_layout);

		usageAgreementButton = (TextView)view.findViewById(R.id.usage_agreement_button);
	    usageAgreementButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Fetches the agreement text from the server; result 1 opens the overlay with it,
	        	// and any other result shows the connection-error dialog.
	        	RequestManager.getInstance().requestAgreementPolicy(new RequestManager.CheckCallback() {
	        		@Override
	        		public void onCheckResult(int result, String agreementPolicy) {
	        			if(result == 1) {
	        				showUsageAgreement(agreementPolicy);
	        			}
	        			else{
	        				Bundle args = new Bundle();

	        				args.putSerializable(MessageDialogFragment.titleKey, null);
	        				args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.error_message_connect_err));
	        				args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
	        				args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
	        				args.putInt(MessageDialogFragment.typeKey, 1);
	        				showDialog(args, connectErrorTag);
	        			}
	        		}
	        	});
	        }
	    });

		agreementCheckBox = (CheckBox) view.findViewById(R.id.agreement_check_box);
	    agreementCheckBox.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        		// The agree button is enabled only while the checkbox is ticked.
	        		agreeButton.setEnabled(agreementCheckBox.isChecked() ? true : false);
	        }
	    });

	    disagreeButton = (TextView) view.findViewById(R.id.disagree_button);
	    disagreeButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The timer is released before control passes to the host, so no status report
	            // fires after the user has declined.
	            releaseTimer();
	            listener.onDisagree();
	        }
	    });

	    agreeButton = (TextView) view.findViewById(R.id.agree_button);
	    agreeButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Moves from the member-registration panel to the usage-setting panel and reports
	        	// state 2.
	        	titleView.setText(getString(R.string.usage_setting));
	        	memberRegistLayout.setVisibility(View.INVISIBLE);
	            serviceUsageSettingLayout.setVisibility(View.VISIBLE);
	            screenState = 2;
	    		startStatusTimer();
	        }
	    });

	    serviceUsageSettingLayout  = (LinearLayout) view.findViewById(R.id.service_usage_setting_layout);
	    // Declared final so the setting-button listener can read which choice is checked.
	    final RadioButton okRadio = (RadioButton) view.findViewById(R.id.ok);
	    final RadioButton ngRadio = (RadioButton) view.findViewById(R.id.ng);
	    backButton = (TextView)view.findViewById(R.id.back_button);
	    backButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	titleView.setText(getString(R.string.member_registration));
	            serviceUsageSettingLayout.setVisibility(View.INVISIBLE);
	            memberRegistLayout.setVisibility(View.VISIBLE);
	            screenState = 0;
	    		startStatusTimer();
	        }
	    });

	    settingButton = (TextView) view.findViewById(R.id.setting_button);
	    settingButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// If neither option is chosen, nothing is sent and a dialog asks the user to pick
	        	// one.
	        	if(!okRadio.isChecked() && !ngRadio.isChecked()){
	        		Bundle args = new Bundle();

	        		args.putSerializable(MessageDialogFragment.titleKey, null);
	        		args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.not_selected_mail_magazine));
	        		args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
					args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
					args.putInt(MessageDialogFragment.typeKey, 1);
					showDialog(args, notSelectedMailMagazineTag);
	        	}
	        	else {
	        		// okRadio's state decides the value sent; if only ngRadio is checked, false is
	        		// sent.
	        		boolean okTap = okRadio.isChecked();
	                RequestManager.getInstance().sendAgreement(okTap, new RequestManager.ConfigCallback() {
	            		@Override
	            		public void onConfigResult(int result, String datetime, String isSmartLink, String errorCode) {
	            			// Result 1 with "OK" shows the completion panel. Result 1 with "NG"
	            			// shows the server's errorCode as the message, or nothing if errorCode
	            			// is null. Result 1 with any other string shows nothing, and any
	            			// result other than 1 shows the connection-error dialog.
	            			if(result == 1) {
	            				// When result is 1, datetime must be non-null, because equals is
	            				// called on it.
	            				if(datetime.equals(okValue)) {
	            					postToMainThread(new Runnable() {
	            						@Override
	            						public void run() {
	            							showRegistrationComplete();
	            						}
	            					});
	            				}
	            				else if(datetime.equals(ngValue)) {
	            					if(errorCode != null) {
	            						Bundle args = new Bundle();

	            						args.putSerializable(MessageDialogFragment.titleKey, null);
	            						args.putSerializable(MessageDialogFragment.messageKey, errorCode);
	            						args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
	            						args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
	            						args.putInt(MessageDialogFragment.typeKey, 1);
	            						showDialog(args, dimoraAgreementErrorTag);
	            					}
	            				}
	            			}
	            			else{
	            				Bundle args = new Bundle();

	            				args.putSerializable(MessageDialogFragment.titleKey, null);
	            				args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.error_message_connect_err));
	            				args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
	            				args.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_POSITIVE);
	            				args.putInt(MessageDialogFragment.typeKey, 1);
	            				showDialog(args, connectErrorTag);
	            			}
	            		}
	            	});
	        	}
	        }
	    });

	    completeRegistLayout = (LinearLayout) view.findViewById(R.id.complete_regist_layout);

	    startServiceButton = (TextView) view.findViewById(R.id.start_service_button);
	    startServiceButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // listener must have been set through setListener by this point.
	            listener.onStartService();
	        }
	    });

	    // Member registration is the first panel shown, so state 0 is reported about two seconds
	    // after the view is created.
	    screenState = 0;
		startStatusTimer();
	    return view;
	}


    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the timer so that a detached fragment leaves no timer thread behind.
        releaseTimer();
    }

	@Override
	public void onStop() {
		super.onStop();
		// Only cancels a pending report; a new one is scheduled at the next screen switch.
		stopStatusTimer();
	}

}
