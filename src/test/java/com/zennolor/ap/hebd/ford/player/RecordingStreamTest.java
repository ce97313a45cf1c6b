package com.zennolor.ap.hebd.ford.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.zennolor.ap.hebd.ford.activity.PlayerFragment;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.service.MOJService;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Streaming a recording as the player screen starts it, and playing it on in the background. The
 * app's time runs with the test: the player's threads pace their work by it (Robolectric's clock
 * moves only when the test moves it).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingStreamTest {

    /** The found recorder, paired and selected as the pairing screen leaves it. */
    public static void selectRecorder() throws Exception {
        ForDigaApplication.getInstance().syncStoredValues();
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice = RecorderPairingTest.findRecorder().ddd;
        recorder.setPairingType("0");
        recorder.setRemoteType("0");
        recorder.setExpireDate("20301231");
        DeviceHistory.recordDevice(recorder);
        DeviceHistory.selectDevice(recorder);
    }

    /** The recorder's first recording, as the recordings list hands it to the player. */
    public static ContentInfo recording() {
        ContentInfo recording = new ContentInfo();
        recording.contentSourceType = "rec";
        recording.deviceId16 = "M0001";
        recording.diskId = "0";
        recording.contentId = String.format("%032d", 0) + "00000001";
        recording.date = "20261214T190000P0900";
        recording.duration = "1800";
        recording.title = "Evening News";
        recording.contentCapability = "0";
        return recording;
    }

    /** Runs up to 30 s of the app's time, until done; gives the player manager's state then. */
    public static int runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        return MediaPlayerManager.getInstance().getState();
    }

    @Test
    public void aRecordingPlaysFromTheRecorderAndBackgroundPlayEndsItAfterTheSetTime() throws Exception {
        selectRecorder();
        AppPreferences.setBackgroundPlaySetting(1);
        AppPreferences.setBackgroundPlayDuration(1);
        ContentInfo recording = recording();

        // The screen's play without its picture surface, as in the background (RecordingScreensTest plays on the screen).
        new PlayerFragment().play(recording, null, 0);
        assertEquals("playing", 6, runUntil(() -> MediaPlayerManager.getInstance().getState() == 6));
        assertEquals("http://127.0.0.1:50100/VIDEO-HG-0-" + recording.contentId, MediaPlayerManager.getInstance().getCurrentItem().contentUrl);
        Intent started = shadowOf(ForDigaApplication.getInstance()).getNextStartedService();
        while (started != null && !MOJService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(ForDigaApplication.getInstance()).getNextStartedService();
        }
        assertNotNull("the background play service is started", started);

        // The system runs the service; no screen of the app is in the foreground, so after the set minute the play ends.
        ServiceController<MOJService> service = Robolectric.buildService(MOJService.class, started).create();
        // Its notification's pause button, as the phone shows and taps it: its intent goes to the service, which pauses the play.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View shown = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(service.get(), new FrameLayout(service.get()));
        shown.findViewById(R.id.player_notification_action_button1).performClick();
        Intent tapped = shadowOf(ForDigaApplication.getInstance()).getNextStartedService();
        assertEquals(MOJService.class.getName(), service.get().getPackageManager().resolveService(tapped, 0).serviceInfo.name);
        service.withIntent(tapped).startCommand(0, 2);
        assertEquals("paused", 7, runUntil(() -> MediaPlayerManager.getInstance().getState() == 7));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("finished", 1, runUntil(() -> MediaPlayerManager.getInstance().getState() == 1));
        NotificationManager notifications = (NotificationManager) ForDigaApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("the result is told", shadowOf(notifications).getNotification(3));
    }
}
