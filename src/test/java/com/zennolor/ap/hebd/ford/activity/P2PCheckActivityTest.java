package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zennolor.dokodemodiga.R;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class P2PCheckActivityTest {
    /** The screen's cloud requests go to the stand-in (and the JVM trusts its certificate from the first one on). */
    @BeforeClass
    public static void startServer() throws Exception {
        cloud.CloudServer.start();
    }

    private ActivityController<P2PCheckActivity> screen;

    /**
     * The screen stops as on a phone once the test is done with it: its stop lets the DTCP manager go,
     * whose initialization would otherwise stay running for the next test of this JVM, which would wait
     * on it for ever (its answers to the main thread are dropped with this test's looper).
     */
    @After
    public void closeTheScreen() {
        screen.pause().stop().destroy();
    }

    /** The check screen without login: skip stores the flag and leads on to pairing. */
    @Test
    public void skipLeadsToPairing() {
        screen = Robolectric.buildActivity(P2PCheckActivity.class).setup();
        P2PCheckActivity activity = screen.get();
        assertTrue(activity.getCurrentFragment() instanceof P2pCheckTopFragment);
        activity.findViewById(R.id.p2pcheck_skip_button).performClick();
        assertTrue(AppPreferences.isP2pCheckSkip());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("calling_activity_type", 0));
        assertTrue(activity.isFinishing());
    }

    /** Continue; waits for the check screen. */
    private P2PCheckActivity checkScreen() throws Exception {
        screen = Robolectric.buildActivity(P2PCheckActivity.class).setup();
        P2PCheckActivity activity = screen.get();
        activity.findViewById(R.id.p2pcheck_continue_button).performClick();
        for (int i = 0; i < 3000 && !(activity.getCurrentFragment() instanceof P2pCheckExecFragment); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return activity;
    }

    /** Continue, then run the check; waits for the result screen. */
    private P2PCheckActivity runCheck() throws Exception {
        // A phone without a SIM gives an empty operator name (the shadow's default is null).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("");
        P2PCheckActivity activity = checkScreen();
        activity.findViewById(R.id.p2pcheck_exec_button).performClick();
        for (int i = 0; i < 3000 && !(activity.getCurrentFragment() instanceof P2pCheckResultFragment); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(activity.getCurrentFragment() instanceof P2pCheckResultFragment);
        return activity;
    }

    private static String shownMessage(P2PCheckActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.p2pcheck_result_webview)).getLastLoadDataWithBaseURL().data;
    }

    private static int shownImage(P2PCheckActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.p2pcheck_result_image)).getDrawable()).getCreatedFromResId();
    }

    /** The check runs against the checker and the check server; the server's verdict is shown, and End leads on. */
    @Test
    public void theCheckShowsTheServersVerdictAndEndLeadsToPairing() throws Exception {
        P2PCheckActivity activity = runCheck();
        // The stand-in checker leaves a check unanswered, so the server can't tell the router's type.
        assertEquals("The type of your router could not be told.", shownMessage(activity));
        assertEquals(R.drawable.natcheck_result_unknown, shownImage(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.p2pcheck_again_button).getVisibility());
        activity.findViewById(R.id.p2pcheck_finish_button).performClick();
        assertEquals(PairingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Without the check server the result is a connection error, NG, and Again leads back to the check. */
    @Test
    public void anUnreachableServerGivesAConnectionErrorAndAgainRunsTheCheckAgain() throws Exception {
        cloud.CloudServer.stop();
        try {
            P2PCheckActivity activity = runCheck();
            assertEquals(activity.getString(R.string.error_message_connect_err), shownMessage(activity));
            assertEquals(R.drawable.natcheck_result_ng, shownImage(activity));
            View again = activity.findViewById(R.id.p2pcheck_again_button);
            assertEquals(View.VISIBLE, again.getVisibility());
            again.performClick();
            assertTrue(activity.getCurrentFragment() instanceof P2pCheckExecFragment);
        } finally {
            cloud.CloudServer.start();
        }
    }

    /** A successful reply without a verdict still shows its message on the result screen, without Again. */
    @Test
    public void aResultWithoutAVerdictShowsItsMessage() throws Exception {
        P2PCheckActivity activity = checkScreen();
        // what the check screen hands on for a reply whose natcheck_result is left out
        activity.onItem(new ListenerFragment.NoticeItem("The check is done.", null));
        activity.onFirst();
        assertEquals("The check is done.", shownMessage(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.p2pcheck_again_button).getVisibility());
    }
}
