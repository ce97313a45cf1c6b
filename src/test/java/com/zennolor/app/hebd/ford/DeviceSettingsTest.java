/*
 * Builds a home-paired recorder from stubs/native/recorder.xml, stores it through DeviceHistory
 * and reads it back by id. It then steps the recorder's DTCP expiry through dated and coded values
 * to check getDtcpStatus() and isUsable().
 */
package com.zennolor.app.hebd.ford;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

/** A paired recorder's settings are kept across starts, and its DTCP expiry decides whether it may be used. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private static DeviceSettings homeRecorder() throws Exception {
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8));
        recorder.setPairingType("0");
        return recorder;
    }

    /**
     * Counts from today's date in Tokyo as AppUtils gives it, so each case stays on the same side
     * of the 30-day edge whichever day the test runs.
     */
    private static String daysFromToday(int days) {
        Calendar day = AppUtils.parseCalendar(AppUtils.getTodayDateTokyo());
        day.add(Calendar.DAY_OF_MONTH, days);
        return AppUtils.formatDateInt(AppUtils.toDateNumber(day));
    }

    @Test
    public void aHomePairedRecorderIsFoundAgainWithItsExpiryAfterARestart() throws Exception {
        DeviceSettings recorder = homeRecorder();
        recorder.setDtcpExpireDate("20991231");
        recorder.setLastPairingDate("20240101");
        DeviceHistory.recordDevice(recorder);

        DeviceSettings kept = DeviceHistory.findByDeviceId("M0001");
        assertEquals("20991231", kept.getDtcpExpireDate());
        assertEquals("20240101", kept.getLastPairingDate());
        assertEquals(recorder.dlnaDevice.getFriendlyName(), kept.dlnaDevice.getFriendlyName());
        assertTrue(kept.isHomePairing());
    }

    @Test
    public void theDtcpExpiryWarnsInItsLastThirtyDaysAndTheCodesAreRead() throws Exception {
        DeviceSettings recorder = homeRecorder();
        // 31 days ahead is USABLE, 30 down to 0 days is WARNING and yesterday is OVERDUE; the
        // codes 0 and 2 give EXCEED, while 1 and the malformed 2099-12 give OVERDUE.
        String[][] cases = {
            {daysFromToday(31), "USABLE"}, {daysFromToday(30), "WARNING"}, {daysFromToday(0), "WARNING"},
            {daysFromToday(-1), "OVERDUE"}, {"1", "OVERDUE"}, {"0", "EXCEED"}, {"2", "EXCEED"}, {"2099-12", "OVERDUE"},
        };
        for (String[] c : cases) {
            recorder.setDtcpExpireDate(c[0]);
            // The date is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], recorder.getDtcpStatus());
        }
        recorder.setDtcpExpireDate("0");
        // An EXCEED code makes the recorder unusable, while an OVERDUE date still leaves it
        // usable.
        assertFalse(recorder.isUsable());
        recorder.setDtcpExpireDate(daysFromToday(-1));
        assertTrue(recorder.isUsable());
    }
}
