/*
 * Walks a new user's first launch from start to finish against the local CloudServer: splash,
 * welcome pager, agreement, P2P check, pairing with a login in between, initialisation, the main
 * screen, and then a touch on the first recording row. Each screen is built with Robolectric from
 * the Intent the previous one started, read through next(), so the order of the screens is
 * asserted along the way. The static helpers idle, next, onWifi, toThePairedRecorder and
 * toTheMainScreen are shared with other tests in the package. With the Choreographer paused, idle
 * is what moves the app's clock forward and gives background threads real time to reply.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.TimeUnit;

/** The first run from the launcher, driven as a user does: welcome, agreement, check, pairing with login, main. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /** The app's clock and its background work run on for the given seconds. */
    static void idle(int seconds) throws Exception {
        // Each pass moves the main looper's clock on by 100 ms and sleeps 20 ms of real time for
        // background threads. For example, idle(3) makes 30 passes: 3 s of app time in at least
        // 0.6 s of wall time.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The activity that the given one starts next, within 60 s of the app's time. */
    static Intent next(Activity activity, Class<?> expected) throws Exception {
        // 600 passes of 100 ms of looper time make the 60 s; each pass checks for a started
        // activity before advancing.
        for (int i = 0; i < 600; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                // The first activity started must be the expected one; any other fails here
                // instead of being skipped.
                assertEquals(expected.getName(), intent.getComponent().getClassName());
                return intent;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Reached only after all 600 passes with nothing started.
        throw new AssertionError(activity + " started nothing");
    }

    /** The phone on the home Wi-Fi that the recorder is on, as the system tells the app. */
    static void onWifi() throws Exception {
        ConnectivityManager cm = ForDigaApplication.getInstance().getSystemService(ConnectivityManager.class);
        // A capabilities object carrying only the Wi-Fi transport. It is set for the active
        // network and then announced by the CONNECTIVITY_ACTION broadcast, as the system does.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        ForDigaApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One second of app time for the broadcast to reach the monitor before its type is read.
        idle(1);
        if (NetworkMonitor.getInstance().getNetworkType() != NetworkMonitor.TYPE_WIFI) {
            // The monitor was made (and registered) in an earlier test's application.
            DlnaManager.getInstance().onNetworkChanged(NetworkMonitor.TYPE_WIFI, 1);
        }
    }

    /** On the screen (320x470) the recordings list then shows its first row beside the change-list button, and a touch on it opens the player. */
    @Test
    public void theFirstRunLeadsThroughAgreementAndPairingWithLoginToTheMainScreenWhereATouchOnARecordingOpensThePlayer() throws Exception {
        // The whole first run, from the launcher to a running main screen.
        MainActivity main = toTheMainScreen().get();
        ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // The record tab's ReclistFragment and its RecyclerView, found after the tab is clicked.
        android.support.v7.widget.RecyclerView rows = RecordingScreensTest.page(main, ReclistFragment.class).getView().findViewById(R.id.recycler_view);
        Rect shown = new Rect();
        // Polls until a first row exists and its linearLayout has a visible rectangle; that
        // rectangle is stored in shown.
        RecordingScreensTest.until(() -> rows.getChildCount() > 0 && rows.getChildAt(0).findViewById(R.id.linearLayout).getGlobalVisibleRect(shown));
        assertTrue("a row shows", shown.height() > 0);
        assertEquals("no placeholder text on the row", null, MusicJobsTest.text(rows.getChildAt(0), "Linear Layout"));
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP at the centre of the visible part, both sent through the window's
        // decor view, so the touch reaches whatever lies on top there, as a finger's would.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
        assertNotNull(RecordingScreensTest.page(main, PlayerFragment.class));
    }

    /** The first run from the launcher to the pairing screen, the recorder paired (after a login) and selected. */
    static ActivityController<PairingActivity> toThePairedRecorder() throws Exception {
        // The cloud is up and frames are paused before any screen is built. onWifi comes before
        // the splash so the app starts already on the home Wi-Fi.
        cloud.CloudServer.start();
        ShadowChoreographer.setPaused(true);
        onWifi();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1);
        VideoView video = splash.findViewById(R.id.video_view);
        // The splash moves on when its video completes, so its completion listener is called
        // directly.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        MOJTopActivity welcome = Robolectric.buildActivity(MOJTopActivity.class, next(splash, MOJTopActivity.class)).setup().get();
        idle(1);
        // Two clicks on next_pager take the pager from page 0 to page 2, as asserted below.
        for (int page = 0; page < 2; page++) {
            welcome.findViewById(R.id.next_pager).performClick();
            idle(1);
        }
        ViewPager pager = welcome.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        View carryOn = null;
        // The pager can hold several pages as children. Only a visible continue button is kept; if
        // none is visible, carryOn stays null and the click below throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(R.id.continue_bottom);
            carryOn = view.getVisibility() == View.VISIBLE ? view : carryOn;
        }
        carryOn.performClick();

        // Agree is enabled once the agreement text is read to its end.
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class, next(welcome, EULAActivity.class)).setup().get();
        idle(1);
        // Agree is disabled before any scrolling.
        assertFalse(eula.findViewById(R.id.eula_agree).isEnabled());
        ScrollView text = eula.findViewById(R.id.eula_scroll);
        // Scrolling by the child's full height reaches the end of the text.
        text.scrollTo(0, text.getChildAt(0).getHeight());
        idle(1);
        assertTrue(eula.findViewById(R.id.eula_agree).isEnabled());
        eula.findViewById(R.id.eula_agree).performClick();

        P2PCheckActivity check = Robolectric.buildActivity(P2PCheckActivity.class, next(eula, P2PCheckActivity.class)).setup().get();
        idle(1);
        // The P2P check is skipped, which leads on to the pairing screen.
        check.findViewById(R.id.p2pcheck_skip_button).performClick();

        ActivityController<PairingActivity> pairingScreen = Robolectric.buildActivity(PairingActivity.class, next(check, PairingActivity.class)).setup();
        PairingActivity pairing = pairingScreen.get();
        assertTrue(pairing.getCurrentFragment() instanceof PairingInductionFragment);
        pairing.findViewById(R.id.next).performClick();
        ListView found = pairing.findViewById(R.id.usable_device_list);
        // Up to 20 s of app time for the search to list the recorder.
        for (int i = 0; i < 20 && found.getCount() == 0; i++) {
            idle(1);
        }
        assertEquals(1, found.getCount());
        shadowOf(found).performItemClick(0);

        // Pairing needs a login first: the login screen answers the pairing screen.
        Intent loginIntent = shadowOf(pairing).getNextStartedActivityForResult().intent;
        // The same intent must also be the next started activity, so the pairing screen started
        // nothing before the login.
        assertEquals(loginIntent, shadowOf(pairing).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // The pairing screen is paused and stopped while the login screen is in front, as the
        // system does.
        pairingScreen.pause().stop();
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, loginIntent);
        // The calling activity is set before setup, so the login screen has a caller to send its
        // result to.
        shadowOf(loginScreen.get()).setCallingActivity(pairing.getComponentName());
        LoginActivity login = loginScreen.setup().get();
        idle(1);
        login.findViewById(R.id.start_login).performClick();
        ((EditText) login.findViewById(R.id.edittext_login_id)).setText("viewer@example.com");
        ((EditText) login.findViewById(R.id.edittext_password)).setText("secret-1");
        login.findViewById(R.id.login_button).performClick();
        // Polls until the login screen finishes itself, up to 20 s.
        for (int i = 0; i < 20 && !login.isFinishing(); i++) {
            idle(1);
        }
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("login_complete", false));
        // The login's result is handed to the pairing screen by hand, and then the screen is
        // restarted and resumed, in the order the system uses when the login closes.
        shadowOf(pairing).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        pairingScreen.restart().resume();

        // The pairing resumes: the recorder is registered, kept and selected.
        ListView registered = pairing.findViewById(R.id.registed_device_list);
        // The pairing continues once the result arrives; up to 20 s for the registered list to get
        // its row.
        for (int i = 0; i < 20 && registered.getCount() == 0; i++) {
            idle(1);
        }
        assertEquals(1, registered.getCount());
        assertEquals("M0001", DeviceHistory.getSelectedDevice().dlnaDevice.getDeviceId());
        return pairingScreen;
    }

    /** The first run from the launcher to the main screen, as a new user takes it. */
    static ActivityController<MainActivity> toTheMainScreen() throws Exception {
        ActivityController<PairingActivity> pairingScreen = toThePairedRecorder();
        PairingActivity pairing = pairingScreen.get();
        // The link to the main screen shows once a recorder is registered.
        View carryOnToMain = pairing.findViewById(R.id.next_text);
        assertEquals(View.VISIBLE, carryOnToMain.getVisibility());
        carryOnToMain.performClick();

        // The pairing screen must start InitializeActivity next.
        Intent initialize = next(pairing, InitializeActivity.class);
        // The screen closes with a search result waiting (the recorder is searched every 7 s).
        for (int i = 0; i < 100 && shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(100);
        }
        // Destroyed only after that, so the waiting result is there when InitializeActivity
        // starts.
        pairingScreen.pause().stop().destroy();
        InitializeActivity start = Robolectric.buildActivity(InitializeActivity.class, initialize).setup().get();
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class, next(start, MainActivity.class)).setup();
        idle(2);
        // The main screen isn't finishing, so the start didn't send the user back.
        assertFalse(mainScreen.get().isFinishing());
        return mainScreen;
    }
}
