/*
 * Runs a multi-stage check and hands its outcome to the hosting screen. Pressing the exec button
 * shows a progress layer that blocks touches and starts a health check. When the health check's
 * state callback reports 1, P2pCheckManager is started with the handler, and the handler's message
 * 1 turns the check results into a digit code sent through RequestManager.startCheckTask. The
 * result callback may replace the default connect-error NoticeItem, and the handler's other
 * messages, non-1 states and the result callback all end in finishCheck, which passes the item on
 * and hides the progress layer. Stopping the fragment cancels the health check task and the
 * session.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.HealthCheckTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.p2pchk.check.P2pCheckManager;
import com.zennolor.ap.hebd.ford.p2pchk.msg.Results;
import com.zennolor.dokodemodiga.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class P2pCheckExecFragment extends ListenerFragment {

    private FrameLayout progressScreen;
    private TextView execButton;
    private ImageView backImage;
    private RequestManager checker;

    /**
     * Set to the connect-error item with body NG in onViewCreated, and replaced only when the
     * result callback gets code 1 and a decodable html value, so an earlier failure still reports
     * that error item.
     */
    private NoticeItem result = null;
    private boolean noLogin = false;

    /**
     * Non-null from startCheck until onStop clears it; finishCheck reads it to decide whether to
     * call notifyFirst.
     */
    private HealthCheckTask checkTask = null;

    // what == 1 carries the check results; any other message ends the check
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // arg1 is passed on as the counter that can raise the last digit of the check
                    // code.
                    reportResult((Results) msg.obj, msg.arg1);
                    break;
                default:
                    finishCheck();
                    break;
            }
        }
    };

    private RequestManager.ResultCallback resultCallback =
            new RequestManager.ResultCallback() {

                @Override
                public void onResult(int respCode, String udn, String type,
                              String html, String msg) {
                    // Only response code 1 updates result; any other code keeps the previous item,
                    // and finishCheck runs either way.
                    if (respCode == 1) {
                        try {
                            // decode throws IllegalArgumentException on a malformed percent
                            // escape, and the catch then leaves result as it was.
                            String fName = URLDecoder.decode(html, "UTF-8");
                            result = new NoticeItem(fName, msg);
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    finishCheck();
                }

            };

    private RequestManager.StateCallback stateCallback =
            new RequestManager.StateCallback() {

                @Override
                public void onStateChanged(int state) {
                    // State 1 moves on to the session stage; any other state ends the check with
                    // the current result, which is the error item unless a previous run in this
                    // view replaced it.
                    if (state == 1) {
                        startSession();
                    } else {
                        finishCheck();
                    }
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null) {
            noLogin = getArguments().getBoolean("NOLOGIN");
        }

        if (ForDigaApplication.getInstance().isTablet()) {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return inflater.inflate(R.layout.fragment_p2pcheck_exec, container, false);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        onFragmentDetached();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Cancelling and clearing the task here means a callback arriving after stop finds
        // checkTask null, so finishCheck skips notifyFirst.
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }

        stopSession();

        hideProgress();

        onFragmentStopped();
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        execButton = (TextView) v.findViewById(R.id.p2pcheck_exec_button);
        execButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startCheck();
            }

        });

        backImage = (ImageView) v.findViewById(R.id.p2pcheck_back_img);

        if (this.noLogin) {
            backImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifySecond();
                }

            });
        } else {
            backImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifyThird();
                }

            });
        }

        progressScreen = (FrameLayout) v.findViewById(R.id.progress_screen);

        checker = RequestManager.getInstance();

        Context context = getActivity().getApplication().getApplicationContext();
        String errStr = context.getString(R.string.error_message_connect_err);
        result = new NoticeItem(errStr, "NG");

        setScreenName(this.getClass().getSimpleName());

        onViewSetupFinished();
    }

    private void startCheck() {

        showProgress();

        // checker is assigned in onViewCreated, so this must not run before the view is set up.
        checkTask = checker.startHealthCheck(stateCallback);
    }

    private void startSession() {

        P2pCheckManager.getInstance().start(handler);
    }

    private void stopSession() {

        P2pCheckManager.getInstance().stop();
    }

    // Sends a four-digit code, one digit per check result
    private void reportResult(Results results, int counter) {

        int code0 = results.getSendPortRuleResult().getType();
        // Negative types are clamped to 0 so no minus sign enters the code.
        if (code0 < 0) {
            code0 = 0;
        }

        int code1 = results.getPortReuseDeltaResult().getType();
        if (code1 < 0) {
            code1 = 0;
        }

        int code2 = results.getRecvPortFilterResult().getType();
        if (code2 < 0) {
            code2 = 0;
        }

        int code3 = results.getIrcaResult().getType();
        if (code3 < 0) {
            code3 = 0;
        }
        // A zero Irca type is raised to 2 when counter is positive. For example, types 1, 0, -1, 0
        // with counter 3 give the code "1002", while counter 0 gives "1000".
        if (code3 == 0 && counter > 0) {
            code3 = 2;
        }

        String checkCode = "" + Integer.toString(code0)
                + Integer.toString(code1)
                + Integer.toString(code2)
                + Integer.toString(code3);
        // The answer to this request arrives through resultCallback, which ends in finishCheck.
        checker.startCheckTask(resultCallback, checkCode);
    }

    private void finishCheck() {

        notifyItem(result);

        // notifyFirst fires only while an uncancelled task exists; after onStop has cleared the
        // task, only notifyItem and hideProgress run.
        if (checkTask != null && !checkTask.isCancelled()) {
            notifyFirst();
        }

        hideProgress();
    }


    private void showProgress() {

        progressScreen.setVisibility(View.VISIBLE);
        // The listener returns true for every touch, so the visible layer consumes all touches and
        // the views beneath it cannot be used while the check runs.
        progressScreen.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void hideProgress() {

        // Removing the listener along with hiding the layer stops it from consuming touches once
        // it is gone.
        progressScreen.setOnTouchListener(null);
        progressScreen.setVisibility(View.GONE);
    }

    public boolean isProgressShown() {

        // True only between showProgress and the next hideProgress.
        return progressScreen.getVisibility() == View.VISIBLE;
    }

}
