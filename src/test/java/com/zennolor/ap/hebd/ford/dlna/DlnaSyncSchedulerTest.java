/*
 * Runs the daily pairing sync against a locally paired recorder whose DTCP expiry is in the past.
 * The test logs in and fetches the one-time key. It starts DtcpManager and polls until its
 * callback reports, then records the recorder and confirms it reads as OVERDUE. It then hands the
 * account's recorder list to DlnaSyncScheduler and polls until the stored DTCP expiry changes. The
 * recorder must then read USABLE with a new last pairing date.
 */
package com.zennolor.ap.hebd.ford.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dtcp.DtcpManager;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** The daily pairing sync that the main screen starts: a paired recorder's DTCP expiry is renewed by the recorder. */
@RunWith(RobolectricTestRunner.class)
public class DlnaSyncSchedulerTest {

    @Test
    public void aRecorderWhoseDtcpLicenceHasExpiredIsRenewedByTheRecorderAndNotBeforeThat() throws Exception {
        // There is no class setup here, so the test starts the cloud server itself.
        CloudServer.start();
        @SuppressWarnings("unchecked")
        ArrayList<MachineInfo> machines = (ArrayList<MachineInfo>) CloudJobsTest.login("viewer@example.com", "secret-1")[2];
        AppPreferences.setDispDeviceId("00112233aabbccdd");
        AtomicReference<Integer> keyed = new AtomicReference<Integer>();
        // Status 1 means the key was received.
        RequestManager.getInstance().startStatusTask((status, message) -> keyed.set(status));  // the login's one-time key
        assertEquals(Integer.valueOf(1), CloudJobsTest.await(keyed));
        AtomicReference<Boolean> dtcp = new AtomicReference<Boolean>();
        DtcpManager.getInstance().attachContext(ForDigaApplication.getInstance(), new DtcpManager.InitCallback() {  // as the splash screen starts it
            public void onFailure() {
                dtcp.set(false);
            }

            public void onResult(boolean success, String message) {
                dtcp.set(success);
            }
        }, 2);
        // Polls up to 300 times, idling the main looper by 100 ms each pass, so that callbacks
        // posted to the main thread run.
        for (int i = 0; i < 300 && dtcp.get() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(Boolean.TRUE, dtcp.get());
        DeviceSettings recorder = new DeviceSettings();
        // The description comes from the recorder found on the Wi-Fi network.
        recorder.dlnaDevice = RecorderPairingTest.findRecorder().ddd;
        recorder.setRemoteType("0");
        recorder.setExpireDate("20301231");
        // Both the DTCP expiry and the last pairing date are set to the same past date, and the
        // sync is expected to replace both.
        recorder.setDtcpExpireDate("20200101");
        recorder.setLastPairingDate("20200101");
        DeviceHistory.recordDevice(recorder);
        // The expired licence stays in force until the recorder renews it.
        assertEquals("OVERDUE", DeviceHistory.findByDeviceId("M0001").getDtcpStatus());

        // The recorders of the account, as the login hands them to the sync (LoginActivity.onListLoaded).
        DlnaSyncScheduler.getInstance().setPendingItems(machines);
        // start2 runs after setPendingItems. The loop then waits while the stored DTCP expiry
        // still equals the old value.
        DlnaSyncScheduler.getInstance().start2();
        for (int i = 0; i < 300 && "20200101".equals(DeviceHistory.findByDeviceId("M0001").getDtcpExpireDate()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        DeviceSettings synced = DeviceHistory.findByDeviceId("M0001");
        assertEquals("USABLE", synced.getDtcpStatus());
        assertNotEquals("20200101", synced.getLastPairingDate());
        // Stopped so that the shared scheduler does not keep running after the test.
        DlnaSyncScheduler.getInstance().stop();
    }
}
