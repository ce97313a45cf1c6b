/*
 * Drives FordService's playerCallback directly and checks its foreground notification and wake
 * lock. Creating the service puts it in the foreground with notification id 5. Selecting a track
 * keeps id 5, adds a content view and holds the latest wake lock. Stopping the track releases the
 * lock and leaves the foreground.
 */
package com.zennolor.ap.hebd.ford.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.PowerManager;

import com.zennolor.ap.hebd.ford.cache.AudioContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Background play: the service shows the track in its foreground notification and keeps the phone awake only while a track plays. */
@RunWith(RobolectricTestRunner.class)
public class FordServiceTest {

    @Test
    public void aSelectedTrackHoldsTheWakeLockAndNotificationUntilPlayStops() {
        ServiceController<FordService> controller = Robolectric.buildService(FordService.class).create();
        FordService service = controller.get();
        assertTrue(FordService.isRunning());
        // The service must already be in the foreground right after create, before any track is
        // selected.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());

        AudioContent track = new AudioContent();
        track.setTitle("Evening song");
        track.setArtist("Band");
        // The callback is called directly, so no player is needed.
        service.playerCallback.onTrackSelected(track);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shown.contentView != null);
        // The latest wake lock that the power manager created is taken as the service's lock, and
        // it must be held while the track plays.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        service.playerCallback.onStopped(track);
        assertFalse(wakeLock.isHeld());
        // Stopping the track also takes the service out of the foreground, while the service keeps
        // running until destroy.
        assertTrue(shadowOf(service).isForegroundStopped());

        controller.destroy();
        // isRunning is static and must turn false on destroy.
        assertFalse(FordService.isRunning());
    }
}
