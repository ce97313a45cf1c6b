/*
 * Connects each subclass screen to the shared managers and turns RequestManager callbacks into
 * protected hook methods that are empty until a subclass overrides them. requestRemote starts one
 * operation with two sides: a remote request tracked by ioStatus, and a DLNA/DTCP side tracked by
 * dlnaStatus. reportCombinedResult calls onCompleteResult only when neither side is still pending.
 * A DtcpManager shutdown or init failure goes through unsupportedHandler, which shows one dialog
 * and then ends the process. The class also runs a timer-driven analytics poll, forces a Japanese
 * locale on newer platforms, and sets FLAG_SECURE while the screen is started, when the
 * application feature flag is on.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.dlna.ConnectionState;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.dtcp.DlnaSession;
import com.zennolor.ap.hebd.ford.dtcp.DtcpManager;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.ui.utility.DigitalOutDetectDialog;
import com.zennolor.ap.hebd.ford.ui.utility.DigitalOutDetectionManager;
import com.zennolor.ap.hebd.ford.ui.utility.LocaleContextWrapper;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends FragmentActivity implements DlnaManager.DlnaEventListener,
		DigitalOutDetectionManager.DigitalOutListener
{

	/**
	 * Tracks each side of a requestRemote operation. NOT_EXECUTED means no operation is running.
	 * NOT_COMPLETED means the side is still waiting. OK and ERROR are finished outcomes.
	 */
	private enum ResultState {
		NOT_EXECUTED,
		NOT_COMPLETED,
		OK,
		ERROR
	}

	/**
	 * Holds this activity as an Activity so the anonymous callbacks below can cast back to
	 * BaseActivity to reach the hooks. The unsupported-device dialog also uses it as its context.
	 */
	private Activity activity = this;

	private ForDigaApplication app							= null;
	private DlnaManager dlnaManager							= null;
	protected RequestManager requestManager					= null;
	private DtcpManager connectionManager					= null;
	private DigitalOutDetectionManager digitalOutDetectionManager		= null;
	/**
	 * Replaced in onCreate by app.isFeatureEnabled(). It decides whether FLAG_SECURE is applied
	 * and whether digitalOutDetectDialog is created at all.
	 */
	private boolean secureWindow							= true;

	private DigitalOutDetectDialog digitalOutDetectDialog				= null;

	/**
	 * requestRemote sets both ioStatus and dlnaStatus to NOT_COMPLETED. reportCombinedResult
	 * returns both to NOT_EXECUTED.
	 */
	private ResultState ioStatus = ResultState.NOT_EXECUTED;
	private ResultState dlnaStatus = ResultState.NOT_EXECUTED;
	private String pendingName = null;
	private String pendingPath = null;
	private String pendingUri = null;
	/**
	 * Index returned by dlnaManager.getDmrRequestResult in offline mode. reportCombinedResult
	 * later passes it to closeDtcp.
	 */
	private int pendingIndex = 0;

    /**
     * Registered by attachListener and attachSecondaryListener and removed by detachConnection. A
     * shutdown leads to the unsupported-device dialog and process exit.
     */
    private DtcpManager.ShutdownListener connectionListener = new DtcpManager.ShutdownListener() {
        @Override
        public void onShutdown() {
            unsupportedHandler.sendEmptyMessage(1);
        }
    };

    protected RequestManager.ListCallback itemListCallback = new RequestManager.ListCallback() {
        @Override
        public void onListResult(int result, int code, int httpStatus, String errorCode, String errorMessage, String userStatus, Integer level, ArrayList<MachineInfo> machines, String registrationId, ArrayList<String> machineIds) {
            ((BaseActivity) activity).onListLoaded(result, errorCode, errorMessage, userStatus, level, machines, registrationId, machineIds);
        }
    };

    protected RequestManager.ItemCallback itemCallback = new RequestManager.ItemCallback() {
        @Override
        public void onItemResult(int errorCode, String versionMajor, String versionMinor, ArrayList<MachineInfo> data, String networkId) {
            ((BaseActivity)activity).onItemsResult(errorCode, versionMajor, versionMinor, data, networkId);
        }
    };

    /**
     * Status 1 stores data as pendingUri and marks the remote side OK. Status 2 or 3 marks it as
     * an error. Any other status leaves ioStatus unchanged, so while it is NOT_COMPLETED,
     * reportCombinedResult returns without reporting (for example, status 0).
     */
    private RequestManager.Callback statusCallback = new RequestManager.Callback() {
        @Override
        public void onStatusResult(int status, String data) {
            if (status == 1) {
                pendingUri = data;
                ioStatus = ResultState.OK;
            } else if (status == 2 || status == 3) {
                ioStatus = ResultState.ERROR;
            }
            reportCombinedResult();
        }
    };

    private RequestManager.SearchCallback searchCallback = new RequestManager.SearchCallback() {
        @Override
        public void onSearchResult(int result, int code, int httpStatus, String errorCode, String errorMessage, ArrayList<MachineInfo> machines) {
            ((BaseActivity)activity).onItemsLoaded(result, errorCode, errorMessage, machines);
        }
    };

    private RequestManager.ErrorCallback errorCallback = new RequestManager.ErrorCallback() {
        @Override
        public void onErrorResult(int result, String errorCode, String errorMessage) {
            ((BaseActivity)activity).onOperationError(result, errorCode, errorMessage);
        }
    };

    private RequestManager.DetailCallback detailCallback = new RequestManager.DetailCallback() {
        @Override
        public void onDetailResult(int errorCode, String versionMajor, String versionMinor, String networkId) {
            ((BaseActivity)activity).onOperationResult(errorCode, versionMajor, versionMinor, networkId);
        }
    };

    private RequestManager.InfoCallback infoCallback = new RequestManager.InfoCallback() {
        @Override
        public void onInfoResult(int resultCode, String busyCode, String retry) {
            ((BaseActivity)activity).onSecondaryError(resultCode, busyCode, retry);
        }
    };

    private AlertDialog.Builder errorDialogBuilder = null;

    /**
     * Because of the null check on errorDialogBuilder, the dialog, the analytics event and the
     * scheduled exit happen once per activity instance, however many messages are posted. The
     * process ends on the OK tap or after 3000 ms, whichever comes first.
     */
    private Handler unsupportedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (errorDialogBuilder == null) {
                errorDialogBuilder = new AlertDialog.Builder(activity);
                errorDialogBuilder.setMessage(R.string.error_message_unsupported_device);
                errorDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        exitHandler.sendEmptyMessage(1);
                    }
                });
                errorDialogBuilder.show();

                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                tracker.sendEvent(getString(R.string.ga_category_debugger_detection), getString(R.string.ga_action_detection));

                // Ends the process even if the user never taps OK.
                exitHandler.sendEmptyMessageDelayed(1, 3000);
            }
        }
    };

    /**
     * Ignores the message contents. It finishes the activity and then kills this app's own
     * process, so nothing queued after it runs.
     */
    private Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    private RequestManager.TokenCallback messageCallback = new RequestManager.TokenCallback() {
		@Override
		public void onTokenResult(int result, String errorCode, String errorMessage) {
			((BaseActivity)activity).onSecondaryResult(result, errorCode, errorMessage);
		}
	};

	// Reports the combined result once both the remote request and the DLNA side have finished.
	private void reportCombinedResult() {
		// If either side is still pending, this returns; the other side's completion calls this
		// method again.
		if (dlnaStatus == ResultState.NOT_COMPLETED || ioStatus == ResultState.NOT_COMPLETED) {
			return;
		}

		boolean result = false;
		// Both branches give the same result. Offline mode also closes the DTCP session at
		// pendingIndex, which requestRemote prepared.
		if (!this.requestManager.isOfflineMode()) {
			result = (dlnaStatus == ResultState.OK && ioStatus == ResultState.OK);
		} else {
			dlnaManager.closeDtcp(this.pendingIndex);
			result = (dlnaStatus == ResultState.OK && ioStatus == ResultState.OK);
		}
		// Both states are reset before the hook runs, so a late onDlnaEvent sees NOT_EXECUTED and
		// is ignored.
		dlnaStatus = ResultState.NOT_EXECUTED;
		ioStatus = ResultState.NOT_EXECUTED;
		this.onCompleteResult(result, pendingName, pendingPath, pendingUri);
	}

    @Override
    public void onDlnaEvent(int dlnaMessage, ConnectionState connectionData) {
        // Reacts only to DlnaSession events while an operation is running. A dlnaMessage of 0
        // means OK and any other value is an error; for example, 5 gives ERROR and then a combined
        // result of false once ioStatus has finished.
        if (connectionData instanceof DlnaSession
                && dlnaStatus != ResultState.NOT_EXECUTED) {
            dlnaStatus = (dlnaMessage == 0) ? ResultState.OK : ResultState.ERROR;
            reportCombinedResult();
        }
    }

    /**
     * The hooks below do nothing by default. Each one is reached from one of the callback fields
     * above through the activity cast.
     */
    protected void onOperationError(int resultCode, String errorCode, String errorMessage) {}

    protected void onOperationResult(int resultCode, String versionMajor, String versionMinor, String networkId) {}

    protected void onListLoaded(int resultCode, String errorCode, String errorMessage, String userStatus, Integer level, ArrayList<MachineInfo> machines, String registrationId, ArrayList<String> machineIds) {}

    protected void onItemsLoaded(int resultCode, String errorCode, String errorMessage, ArrayList<MachineInfo> machines)  {}

    protected void onItemsResult(int resultCode, String versionMajor, String versionMinor, ArrayList<MachineInfo> data, String networkId) {}

    protected void attachListener(final CompletionCallback callback) {
        // This matches attachSecondaryListener except for the last argument. The shutdown listener
        // registered here is removed again by detachConnection.
        connectionManager.addShutdownListener(connectionListener);
        // onFailure ends in the unsupported-device dialog and process exit. If the callback is
        // null, the init result is dropped.
        connectionManager.attachContext(this, new DtcpManager.InitCallback() {
            @Override
            public void onFailure() {
                unsupportedHandler.sendEmptyMessage(1);
            }

            @Override
            public void onResult(boolean result, String message) {
                if (callback != null) {
                    callback.onResult(result, message);
                }
            }
        }, 1);
    }

    protected void deletePairing(String matchId) {
        requestManager.deletePairing(errorCallback, matchId);
    }

    protected void requestRemotePairing(String pairPassword, String pairDeviceName) {
        requestManager.requestRemotePairing(this.messageCallback, pairPassword, pairDeviceName);
    }

    protected void requestLogin(final String userId, final String password, final String pairDeviceId) {
        // The login call is wrapped in a RequestTask and run by startModeTask. Its result returns
        // through itemListCallback to onListLoaded.
        RequestManager.RequestTask task = new RequestManager.RequestTask() {
            @Override
            public void execute() {
                requestManager.requestLogin(userId, password, pairDeviceId, itemListCallback);
            }
        };
        requestManager.startModeTask(task);
    }

    protected void onFcmTokenFetched(String token, boolean fullRegistration)  {}

    protected void deletePairings(ArrayList<String> machineIds, String extra) {
        requestManager.deletePairings(errorCallback, machineIds, extra);
    }

	protected void onCompleteResult(boolean result, String upnpId, String servicePath, String connectionId) {}

    protected void requestRemote(boolean sendEmail, String ipAddress, String pairingPort, String pairingDtcpPort, String deviceName) {
        // Both sides are marked pending before the scan starts. A statusCallback that arrives
        // early therefore sees dlnaStatus as NOT_COMPLETED and waits.
        ioStatus = ResultState.NOT_COMPLETED;
        dlnaStatus = ResultState.NOT_COMPLETED;

        requestManager.startScanTask(statusCallback, sendEmail, ipAddress, pairingPort, deviceName);
        // Online, the DLNA side counts as OK at once, so the outcome depends only on
        // statusCallback. Offline, a negative DMR index or a failed setDtcpRaDevice marks it ERROR
        // without reporting here; otherwise it waits for onDlnaEvent.
        if (!this.requestManager.isOfflineMode()) {
            dlnaStatus = ResultState.OK;
        } else {
            pendingIndex = dlnaManager.getDmrRequestResult(ipAddress, pairingDtcpPort);
            if (pendingIndex < 0 || dlnaManager.setDtcpRaDevice(pendingIndex) < 0) {
                dlnaStatus = ResultState.ERROR;
            }
        }
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		// On API 24 and later, the base context is wrapped with the Japanese language whatever the
		// device locale is. Older versions keep the system locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			newBase = LocaleContextWrapper.wrapWithLocale(newBase, Locale.JAPAN.getLanguage());
		}
		super.attachBaseContext(newBase);
	}

    protected void onSecondaryError(int resultCode, String busyCode, String retry) {}

    protected void attachSecondaryListener(final CompletionCallback callback) {
        connectionManager.addShutdownListener(connectionListener);
        connectionManager.attachContext(this, new DtcpManager.InitCallback() {
            @Override
            public void onFailure() {
                unsupportedHandler.sendEmptyMessage(1);
            }

            @Override
            public void onResult(boolean result, String message) {
                if (callback != null) {
                    callback.onResult(result, message);
                }
            }
        }, 2);
    }

    protected void onSecondaryResult(int resultCode, String errorCode, String errorMessage) {}

	/**
	 * Asks Firebase for the instance ID without waiting. When the fetch succeeds, its token and
	 * the unchanged fullRegistration flag go to onFcmTokenFetched.
	 */
	protected void fetchFcmToken(final boolean fullRegistration) {
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						// A failed token fetch is only logged, and onFcmTokenFetched is not called.
						if (!task.isSuccessful()) {
							Logger.logWarning(TAG, "getInstanceId failed.");
							return;
						}

						String token = task.getResult().getToken();
						Logger.log(TAG, "getInstanceId success.");
						onFcmTokenFetched(token, fullRegistration);
					}
				});
	}

    /**
     * Runs on the poll Timer's thread. It sends one screen event for pollTarget and then sets
     * pollSent, so later runs do nothing until resumePolling clears the flag.
     */
    public class PollTask extends TimerTask {
        @Override
        public void run() {
            if (shouldPoll()) {
                analyticsTracker.sendModeScreen(pollTarget, false, false);
                pollSent = true;
            }
        }
    }

	/**
	 * Does nothing if polling is already active. It creates a timer and a task but does not
	 * schedule them; schedulePoll or resumePolling must follow.
	 */
	public void startPolling(String target) {
        if (isPolling()) {
            return;
        }
        pollTarget = target;
		pollingActive = true;
        newPollTimer();
        pollTask = new PollTask();
    }

	@Override
	public void onDigitalOutChanged(boolean isEnabled) {
		// When enabled, it hides the dialog controls and shows the dialog if it is not already
		// showing. When disabled, it only brings the controls back on a dialog that is already
		// showing.
		if (isEnabled) {
			// digitalOutDetectDialog exists only when the feature check in onCreate was true.
			digitalOutDetectDialog.hideControls();
			if (!digitalOutDetectDialog.isShowing()) {
				digitalOutDetectDialog.show();
				digitalOutDetectDialog.setOkClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						digitalOutDetectDialog.dismiss();
					}
				});
			}
		} else {
			if (digitalOutDetectDialog.isShowing()) {
				digitalOutDetectDialog.showControls();
			}
		}
	}

    protected DlnaManager getDlnaManager() {
        return this.dlnaManager;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    protected void loadSubscription() {
        requestManager.startItemTask(this.searchCallback);
    }

	public void newPollTimer() {
		// Timer(true) runs on a daemon thread. cancelPoll cancels the old timer before calling
		// this.
		this.pollTimer = new Timer(true);
	}

	/**
	 * Polling counts as active only when both the flag and the target are set. stopPolling clears
	 * both.
	 */
	public boolean isPolling() {
		return (this.pollingActive && pollTarget != null);
	}
	public boolean shouldPoll() { return (this.pollTarget != null && !this.pollSent); }

    /**
     * Reverses attachListener and attachSecondaryListener by detaching this context and dropping
     * the shutdown listener.
     */
    protected void detachConnection() {
        connectionManager.detachContext(this);
        connectionManager.removeShutdownListener(connectionListener);
    }
	public void notifyUnsupported() {
        unsupportedHandler.sendEmptyMessage(1);
    }

    /**
     * Restarts a polling session: the cancelled timer is replaced and a fresh task is built,
     * because a TimerTask that was scheduled or cancelled cannot be scheduled again. Clearing
     * pollSent lets the next run send one more event.
     */
    public void resumePolling() {
		if (!this.pollingActive) {
			return;
		}

		cancelPoll();
		pollTask = new PollTask();
		pollSent = false;
        schedulePoll();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All managers are shared singletons. The DLNA listener added here is removed in
		// onDestroy.
		app = ForDigaApplication.getInstance();
		dlnaManager = DlnaManager.getInstance();
		dlnaManager.addListener(this);

		requestManager = RequestManager.getInstance();
		digitalOutDetectionManager = DigitalOutDetectionManager.getInstance();
		this.connectionManager = DtcpManager.getInstance();

		// Offline mode is switched on at every create, so requestRemote takes the DTCP path.
		this.requestManager.setOfflineMode(true);
		secureWindow = this.app.isFeatureEnabled();
		if (secureWindow) {
			digitalOutDetectDialog = new DigitalOutDetectDialog(this);
		}
	}

    @Override
	public void onDestroy() {
		dlnaManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (secureWindow) {
			// FLAG_SECURE is added in onStart and cleared in onStop, so the window is protected
			// only while it is started.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		// The DLNA device list is cleared each time the activity starts.
		dlnaManager.clearDevices();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (secureWindow) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

    private boolean keepAlive = true;

    /**
     * Set once a poll event has been sent. resumePolling and stopPolling reset it.
     */
    private boolean pollSent = false;
	private boolean pollingActive = false;
	private String pollTarget = null;
	private Timer pollTimer = null;
	private TimerTask pollTask = null;
    private AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();

    private static final String TAG = "h";

    public void schedulePoll() {
		if (!this.pollingActive) {
			return;
		}

		if (pollTimer != null && !pollSent) {
			// The first run comes after 2000 ms and then every 2000 ms. Scheduling the same task
			// twice would throw IllegalStateException.
			pollTimer.schedule(pollTask, 2000, 2000);
		}
    }

	public void cancelPoll() {
		if (!pollingActive) {
			return;
		}

		if (pollTimer != null && pollTask != null) {
			// A cancelled Timer accepts no new tasks, so a new timer is created at once and the
			// old task reference is dropped.
			pollTimer.cancel();
			pollTimer.purge();
			newPollTimer();
			pollTask = null;
		}
    }

	public void stopPolling() {
		if (!this.pollingActive) {
			return;
		}

		if (pollTimer != null) {
			// pollingActive is cleared, so schedulePoll and cancelPoll return early until
			// startPolling builds a new timer.
			pollingActive = false;
			pollTarget = null;
			pollSent = false;
			pollTimer.cancel();
			pollTimer = null;
			pollTask = null;
		}
	}

	/**
	 * Receives the DtcpManager init result passed to attachListener or attachSecondaryListener.
	 */
	public interface CompletionCallback  {
		void onResult(boolean result, String message);
	}
}
