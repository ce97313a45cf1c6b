/*
 * Starts the main screen as a tapped notice would, with sctr, id and diskname extras, then checks
 * which fragment sits in its full-screen popup slot and where that popup's buttons lead. The sctr
 * code picks the popup: in these cases 2 gives the limit notice, 4 the remote pairing notice, 8
 * the disk backup notice and 3 the HDD check. The helpers open the screen and let its work run,
 * read the popup slot, and tap a popup button and then look at the next started activity. A local
 * cloud server starts once before every case.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cloud.CloudServer;

/** The notices that a tapped push or notice history entry opens over the main screen (part 9). */
@RunWith(RobolectricTestRunner.class)
public class NotificationPopupsTest {

    /** The app's first request fixes the certificates that it trusts, so the cloud's must be there before any case starts the app. */
    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    /** Starts the main screen with the extras that a tapped notice hands on to it. */
    private static MainActivity opened(String sctr, String id, String diskName) throws Exception {
        Intent intent = new Intent(ForDigaApplication.getInstance(), MainActivity.class);
        intent.putExtra("sctr", sctr).putExtra("id", id).putExtra("diskname", diskName);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets the screen's start-up work run, so the popup is in place before the caller looks
        // for it.
        FirstRunTest.idle(1);
        return activity;
    }

    private static Fragment popup(MainActivity activity) {
        // Whatever fragment is in the full_screen_popup container, or null when none is shown,
        // which the asserts after a close rely on.
        return activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup);
    }

    /** Taps a button of the shown notice; true when the pairing screen was started. */
    private static boolean tap(MainActivity activity, int button) throws Exception {
        // Needs a popup in place: with none, popup returns null and this line throws.
        popup(activity).getView().findViewById(button).performClick();
        FirstRunTest.idle(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity gives null when nothing was started, so a close tap yields false;
        // any activity other than the pairing screen also yields false.
        return next != null && PairingActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void thePairingLimitAndRemotePairingNoticesCloseOrLeadToPairing() throws Exception {
        // Each code opens two fresh screens, because the first tap leaves for pairing; the second
        // checks that close starts nothing and empties the popup slot.
        for (String code : new String[] { "2", "4" }) {
            MainActivity activity = opened(code, null, null);
            // The code is the assertion message, so a failure names which code broke.
            assertTrue(code, ("2".equals(code) ? LimitNotificationFragment.class : RemotePairingNotificationFragment.class).isInstance(popup(activity)));
            assertTrue(tap(activity, R.id.device_setting_button));
            MainActivity again = opened(code, null, null);
            assertFalse(tap(again, R.id.close_button));
            assertNull(popup(again));
        }
    }

    @Test
    public void aNoticeTappedWhileTheMainScreenIsOpenOpensThere() throws Exception {
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        FirstRunTest.idle(1);
        Intent notice = new Intent(open.get(), MainActivity.class).putExtra("sctr", "2");
        // Delivered as Android does for the main screen's declared launch mode: to the open screen, or else to a new one.
        int mode = open.get().getPackageManager().getActivityInfo(open.get().getComponentName(), 0).launchMode;
        // For single-task or single-top, newIntent hands the notice to the already open screen, as
        // Android does for these modes.
        if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            open.newIntent(notice);
        }
        FirstRunTest.idle(1);
        assertTrue(popup(open.get()) instanceof LimitNotificationFragment);
    }

    @Test
    public void aNoticeTappedWhileARecordingPlaysOnTheTvOpensOnceTheUserAgreesToLeave() throws Exception {
        AppPreferences.setDispDeviceId("00112233aabbccdd");
        DeviceHistory.selectRenderer(DeviceDetailTest.foundAndPairedAtHome());
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(MusicJobsTest.await(() -> DeviceSessionManager.getInstance().isSelectedConnectedHome()));
        // Cast mode on, so the recording started below goes to the TV, which the current URI check
        // confirms.
        open.get().findViewById(R.id.cast_img).performClick();
        ContentInfo recording = new ContentInfo();
        recording.fromJson("{\"contentSourceType\":\"rec\",\"deviceId16\":\"M0001\",\"diskId\":\"0\",\"contentId\":\"0/rec/0001\",\"resumePoint\":\"0\",\"title\":\"Evening News\",\"duration\":\"1800\",\"date\":\"20261214T190000\",\"encryption\":\"off\"}");
        // The recording is passed both as content info and as JSON params rebuilt from its own
        // string form.
        open.get().startPlayback(recording, new JsonParams(recording.toString()), 0);
        assertNotNull(MusicJobsTest.await(() -> DlnaManager.getInstance().getDmcMediaInfo().getCurrentUri()));

        open.newIntent(new Intent(open.get(), MainActivity.class).putExtra("sctr", "2"));  // the main screen is singleTask
        FirstRunTest.idle(1);
        // While the recording plays on the TV the notice is held back: the screen first asks in
        // the dialog tagged startPlayer, and only after its positive button is the limit notice
        // shown.
        assertNull(popup(open.get()));
        ((DialogFragment) open.get().getSupportFragmentManager().findFragmentByTag("startPlayer")).getDialog().findViewById(R.id.positive).performClick();
        FirstRunTest.idle(1);
        assertTrue(popup(open.get()) instanceof LimitNotificationFragment);
        open.pause().stop().destroy();  // closing the screen ends its renderer session
    }

    @Test
    public void theDiskBackupNoticeShowsItsCodesMessageForTheRecorderItNames() throws Exception {
        DeviceSettings recorder = SettingJobsTest.pairedRecorder();
        // The id extra carries the recorder's sanitized name and diskname the disk label, which
        // appears inside the message text.
        MainActivity activity = opened("8", recorder.getSanitizedName(), "USB-HDD 1");
        assertTrue(popup(activity) instanceof DiskBackupNotificationFragment);
        assertEquals("Backing up the recorder disk failed (USB-HDD 1).", ((TextView) activity.findViewById(R.id.notification_message)).getText().toString());
        // The device name line is the recorder's DLNA name put through the formatted string
        // resource.
        assertEquals(activity.getString(R.string.auto_reserve_setting_device_name, recorder.dlnaDevice.getName()),
                ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        // The tap's result is ignored here; only that the popup closes is checked.
        tap(activity, R.id.close_button);
        assertNull(popup(activity));
    }

    @Test
    public void theHddSpaceNoticeOpensTheHddCheckInstead() throws Exception {
        DeviceSettings recorder = SettingJobsTest.pairedRecorder();
        // Code 3 puts the HDD check fragment in the popup slot rather than a notice fragment.
        assertTrue(popup(opened("3", recorder.getSanitizedName(), null)) instanceof CheckHddRemainFragment);
    }

    /** The HDD check's recordings button, tapped with nothing playing or downloading, opens the recordings without asking to stop anything. */
    @Test
    public void theHddChecksRecordingsButtonOpensTheRecordingsWithoutAskingWhenNothingRuns() throws Exception {
        com.zennolor.ap.hebd.ford.api2.CloudJobsTest.login("viewer@example.com", "secret-1");  // the disk's time left comes from the cloud
        DeviceSettings recorder = SettingJobsTest.pairedRecorder();
        MainActivity activity = opened("3", recorder.getSanitizedName(), null);
        // The recordings button appears only later, so the test waits until the lookup returns it
        // before clicking.
        SettingJobsTest.await(() -> activity.<android.view.View>findViewById(R.id.record_list_button)).performClick();
        FirstRunTest.idle(1);
        // No startPlayer dialog means nothing asked to stop anything; the pager landing on page 1
        // is taken as the recordings being open.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("startPlayer"));
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
