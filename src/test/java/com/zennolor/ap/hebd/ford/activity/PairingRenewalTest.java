package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * A home pairing renewed on the pairing screen. In a class of its own: run after DeviceDetailTest's
 * pairing-screen tests in one JVM, the renewal's answer did not come (cause not found yet).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingRenewalTest {

    @Test
    public void aPairingRenewedOnThePairingScreenKeepsTheRecordersNewExpiryAcrossARestart() throws Exception {
        cloud.CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        DeviceHistory.selectRenderer(DeviceDetailTest.foundAndPairedAtHome());  // it drives the TV too, as its first pairing left it
        AppPreferences.setDispDeviceId("00112233aabbccdd");  // this phone's id, as its profile keeps it
        ActivityController<PairingActivity> screen = Robolectric.buildActivity(PairingActivity.class).setup();
        ListView registered = screen.get().findViewById(R.id.registed_device_list);
        // The search finds the paired recorder at home (its row turns to the home icon).
        assertTrue(MusicJobsTest.await(() -> {
            shadowOf(registered).populateItems();
            return registered.getChildCount() == 1 && shadowOf(((ImageView) registered.getChildAt(0).findViewById(R.id.image_registeddevice_icon)).getDrawable()).getCreatedFromResId() == R.drawable.ic_home_diga;
        }));
        shadowOf(registered).performItemClick(0);
        FirstRunTest.idle(1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pairing_expire).performClick();
        assertNotNull(MusicJobsTest.await(() -> MusicJobsTest.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Living room recorder\n\nThe pairing was renewed.")));
        screen.pause().stop().destroy();
        // The recorder's answer (its pairingDays from today) is what the phone keeps.
        assertEquals(LocalDate.now().plusDays(90).format(DateTimeFormatter.BASIC_ISO_DATE), DeviceHistory.findByDeviceId("M0001").getExpireDate());
    }
}
