/*
 * Creates MOJService twice: first with the background play setting untouched, then with it set to
 * 1. Only the second creation may put up a foreground notification, and isRunning must follow
 * create and destroy.
 */
package com.zennolor.ap.hebd.ford.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Background play of a video: only with the setting on does the service run in the foreground (and so keep playing). */
@RunWith(RobolectricTestRunner.class)
public class MOJServiceTest {

    @Test
    public void theServiceIsInTheForegroundOnlyWithBackgroundPlayOn() {
        // With the setting left at its default, the service starts without a foreground
        // notification.
        ServiceController<MOJService> off = Robolectric.buildService(MOJService.class).create();
        assertTrue(shadowOf(off.get()).getLastForegroundNotification() == null);
        off.destroy();

        // The setting is changed before the second service is built, since the first test shows
        // that create decides whether the service goes into the foreground.
        AppPreferences.setBackgroundPlaySetting(1);
        ServiceController<MOJService> on = Robolectric.buildService(MOJService.class).create();
        MOJService service = on.get();
        assertTrue(MOJService.isRunning());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        on.destroy();
        // destroy clears the static running flag.
        assertFalse(MOJService.isRunning());
    }
}
