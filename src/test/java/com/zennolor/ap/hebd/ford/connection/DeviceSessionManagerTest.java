package com.zennolor.ap.hebd.ford.connection;

import static org.junit.Assert.assertEquals;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;

/** Connecting to the selected recorder, as the start screens register for it: at home, or from outside through P2P. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSessionManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    /** Selects the recorder and registers as a screen does; the connection state it reaches. */
    private static int connect(DeviceSettings recorder, int expected) throws Exception {
        DeviceHistory.recordDevice(recorder);
        DeviceHistory.selectDevice(recorder);
        DeviceSessionManager sessions = DeviceSessionManager.getInstance();
        // A session that an earlier screen left for the same recorder is closed first.
        sessions.disconnectDevice(ForDigaApplication.getInstance(), recorder.getDeviceIdentifier());
        sessions.registerContext(ForDigaApplication.getInstance());
        for (int i = 0; i < 400 && sessions.getSelectedStatus() != expected; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        int status = sessions.getSelectedStatus();
        sessions.unregisterContext(ForDigaApplication.getInstance());
        return status;
    }

    @Test
    public void aLocallyPairedRecorderIsConnectedAtHome() throws Exception {
        AppPreferences.setDispDeviceId("00112233aabbccdd");
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice = RecorderPairingTest.findRecorder().ddd;
        recorder.setRemoteType("0");
        recorder.setExpireDate("20301231");
        assertEquals(1, connect(recorder, 1));
    }

    @Test
    public void aRecorderWhoseContentDirectoryUrlHasNoPortIsConnectedAtHome() throws Exception {
        AppPreferences.setDispDeviceId("00112233aabbccdd");
        RecorderPairingTest.findRecorder();  // on the home network
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:50100/upnp/control/ContentDirectory", "http://127.0.0.1/upnp/control/ContentDirectory"));
        recorder.setRemoteType("0");
        recorder.setExpireDate("20301231");
        assertEquals(1, connect(recorder, 1));
    }

    @Test
    public void aRemotelyPairedRecorderIsConnectedThroughP2p() throws Exception {
        CloudJobsTest.login("viewer@example.com", "secret-1");
        HttpdProxyManager.getInstance().start(); // as the main screen starts it
        DeviceSettings recorder = new DeviceSettings();
        recorder.setRemoteType("1");
        recorder.setPairingStatus("1");
        recorder.setRemoteDeviceId("M0001");
        recorder.setNickname("Living room, from outside");
        // Connected from outside (3) only once the recorder's description came over the P2P connection.
        assertEquals(3, connect(recorder, 3));
    }
}
