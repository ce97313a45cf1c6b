/*
 * Checks how the app behaves when the cloud answers nothing. Each test starts the local
 * CloudServer and stops it at once, then drives a screen with the Choreographer paused and checks
 * what it shows. A finally block starts the server again, so the tests that follow find it up. One
 * test reads the information screen's no-info text. The other starts InitializeActivity on Wi-Fi
 * with a paired recorder and expects the "offline" fragment, a paused application and the
 * restricted dialog type that was recorded.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import cloud.CloudServer;

/** A cloud out of reach: the start's update check restricts the app, the information screen says so. */
@RunWith(RobolectricTestRunner.class)
public class CloudOutOfReachTest {

    @Test
    public void withTheCloudOutOfReachTheInformationScreenSaysItsListCouldNotBeLoaded() throws Exception {
        // Started and then stopped right away, as in the other test, so every request the screen
        // makes goes to a server that is down.
        CloudServer.start();
        CloudServer.stop();
        try {
            // With frames paused, nothing is drawn until FirstRunTest.idle moves the app's clock
            // on.
            ShadowChoreographer.setPaused(true);
            CloudJobsTest.ready();
            InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
            // Three seconds of app time in which the information request fails and the screen
            // shows its notice.
            FirstRunTest.idle(3);
            assertEquals("Information could not be loaded.", ((TextView) activity.findViewById(R.id.no_info_text)).getText().toString());
            // The text must also be visible on screen, not only set.
            assertTrue(activity.findViewById(R.id.no_info_text).isShown());
        } finally {
            // Restarted whatever the outcome, so an assertion failure above doesn't leave later
            // tests without a cloud.
            CloudServer.start();
        }
    }

    /** The start's update check is its first cloud request. */
    @Test
    public void withTheCloudOutOfReachAPhonePairedAtHomeStartsRestrictedToTheHomeNetwork() throws Exception {
        CloudServer.start();  // its host names stay on this machine, where nothing answers now
        CloudServer.stop();
        try {
            ShadowChoreographer.setPaused(true);
            // The phone is put on Wi-Fi before the recorder is paired, so the start treats it as
            // being at home.
            FirstRunTest.onWifi();
            SettingJobsTest.pairedRecorder();
            InitializeActivity start = Robolectric.buildActivity(InitializeActivity.class).setup().get();
            assertNotNull(SettingJobsTest.await(() -> start.getSupportFragmentManager().findFragmentByTag("offline")));
            // The application stays paused after the failed check.
            assertTrue(ForDigaApplication.getInstance().isPaused());
            assertEquals(2, AppPreferences.getLastRestrictedDialogType());
        } finally {
            // Same reason as in the first test: the cloud is started again whether or not the
            // asserts passed.
            CloudServer.start();
        }
    }
}
