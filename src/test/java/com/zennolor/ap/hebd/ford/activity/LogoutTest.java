/*
 * Two tests log out from the main screen's settings tab and check what follows on the phone and on
 * the cloud stub. The `logout()` helper drives the UI: the settings button, a real-time pause, the
 * Logout row, then the confirmation's positive button. `started()` then reads the activities that
 * the main screen launched. In the first test the server accepts the logout, so the start screen
 * opens, the one-time key and the device history are cleared, and a fresh login shows the pairing
 * as ended. In the second test the selected recorder's uuid is one the account does not hold, so
 * the server refuses and nothing is cleared.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import cloud.CloudServer;

/** Logout from the settings tab: the account's pairings end on the server and the phone forgets the login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /** Logged in with a paired recorder, the user taps Logout in the settings tab and confirms. */
    private static MainActivity logout() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.setting_button).performClick();
        Thread.sleep(510);
        MusicJobsTest.tap(activity.getWindow().getDecorView(), "Logout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /** The first activity of this class that the given one starts, or null within 5 s. */
    private static Intent started(MainActivity activity, Class<?> expected) throws Exception {
        return SettingJobsTest.await(() -> {
            // This drains the queue of started activities and skips intents of other classes.
            // Intents read here are consumed, so a later call cannot see them again.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (expected.getName().equals(i.getComponent().getClassName())) {
                    return i;
                }
            }
            // Returning null makes the await poll again, so a start that arrives late is still
            // caught.
            return null;
        });
    }

    @Test
    public void logoutEndsThePairingsDropsTheSessionAndLeadsToTheStart() throws Exception {
        CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        AppPreferences.setLoginType(false);
        SettingJobsTest.pairedRecorder();
        MainActivity activity = logout();

        assertNotNull(started(activity, InitializeActivity.class));
        assertNull(AppPreferences.getOneTimeKey());
        assertTrue(DeviceHistory.getHistoryList().isEmpty());
        @SuppressWarnings("unchecked")
        ArrayList<MachineInfo> machines = (ArrayList<MachineInfo>) CloudJobsTest.login("viewer@example.com", "secret-1")[2];
        assertEquals("0", machines.get(0).pairingStatus);
    }

    @Test
    public void aLogoutThatTheServerRefusesShowsTheErrorAndKeepsTheLoginAndRecorder() throws Exception {
        CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        AppPreferences.setLoginType(false);
        DeviceSettings recorder = SettingJobsTest.pairedRecorder();
        // The recorder is removed, its description is re-parsed with a different uuid, and it is
        // then recorded and selected again. The history therefore still holds exactly one
        // recorder, which the final assertion checks is kept.
        DeviceHistory.removeDevice(recorder);  // in its place, a recorder that the account does not hold
        recorder.dlnaDevice.parseDescription(recorder.dlnaDevice.getXmlDocument().replace("uuid:rec-0001", "uuid:rec-9999"));
        DeviceHistory.recordDevice(recorder);
        DeviceHistory.selectDevice(recorder);
        // The confirmation dialog is captured before logging out, so the wait below only succeeds
        // once a different dialog (the error) is showing.
        Dialog confirm = ShadowDialog.getLatestDialog();
        MainActivity activity = logout();

        assertNotNull(SettingJobsTest.await(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing() ? true : null));
        // Null here means no start screen was launched within the wait, because the refusal stops
        // navigation.
        assertNull(started(activity, InitializeActivity.class));
        assertNotNull(AppPreferences.getOneTimeKey());
        assertEquals(1, DeviceHistory.getHistoryList().size());
    }
}
