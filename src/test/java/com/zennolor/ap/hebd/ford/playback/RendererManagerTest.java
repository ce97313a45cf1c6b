package com.zennolor.ap.hebd.ford.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.app.hebd.ford.DeviceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Renderer control (play on the TV, power), as the player screens and the main screen call it. */
@RunWith(RobolectricTestRunner.class)
public class RendererManagerTest {

    @Test
    public void anUnconnectedSessionRefusesPowerAndReadinessRequestsAtOnce() {
        RendererManager renderer = RendererManager.getInstance();
        renderer.startSession();

        AtomicReference<Integer> power = new AtomicReference<Integer>();
        renderer.requestPowerState(null, (request, resultCode, status) -> power.set(resultCode));
        assertEquals(Integer.valueOf(8), power.get());

        AtomicReference<Object[]> ready = new AtomicReference<Object[]>();
        renderer.checkRendererReady(null, params -> ready.set(params));
        assertArrayEquals(new Object[] {"error", "3000000012", null}, ready.get());
        renderer.endSession();
    }

    @Test
    public void thePowerStateCheckHandsTheStatusAndTargetBack() throws Exception {
        AtomicReference<Object[]> reply = new AtomicReference<Object[]>();
        new PowerStateTask(RuntimeEnvironment.getApplication(), "tv",
                (status, target) -> reply.set(new Object[] {status, target})).execute();
        for (int i = 0; i < 500 && reply.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertArrayEquals(new Object[] {0, "tv"}, reply.get());
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void aRecordingPlaysOnThePairedTvWhichThenSwitchesOff() throws Exception {
        AppPreferences.setDispDeviceId("00112233aabbccdd");
        // The recorder found and paired as the pairing screen leaves it: selected, and the renderer.
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice = RecorderPairingTest.findRecorder().ddd;
        recorder.setRemoteType("0");
        recorder.setExpireDate("20301231");
        DeviceHistory.recordDevice(recorder);
        DeviceHistory.selectDevice(recorder);
        DeviceHistory.selectRenderer(recorder);

        RendererManager renderer = RendererManager.getInstance();
        renderer.startSession();
        ContentInfo recording = new ContentInfo();
        recording.contentSourceType = "rec";
        recording.diskId = "0";
        recording.contentId = "0/rec/0001";
        recording.resumePoint = "0";
        AtomicReference<Integer> played = new AtomicReference<Integer>();
        // Refused (5) until the session's monitor has reached the TV (it tries every 7 s), as a user retries.
        for (int i = 0; i < 20 && (played.get() == null || played.get() == 5); i++) {
            played.set(null);
            renderer.playFromContentInfo(recording, new JsonParams("{\"deviceId16\":\"M0001\",\"appId\":\"rec1\"}"),
                    (item, source, result, flags) -> played.set(result));
            idleUntil(() -> played.get() != null);
            if (played.get() == 5) {
                Thread.sleep(500);
            }
        }
        idleUntil(() -> renderer.isPlaying());
        assertEquals(Integer.valueOf(0), played.get());
        assertTrue(renderer.isPlaying());
        assertTrue(DlnaManager.getInstance().getDmcMediaInfo().getCurrentUri().endsWith("0/rec/0001"));

        AtomicReference<Integer> off = new AtomicReference<Integer>();
        renderer.fetchNonce((result, message, code) -> off.set(result));
        idleUntil(() -> off.get() != null);
        assertEquals(Integer.valueOf(1), off.get());
        assertNull(DlnaManager.getInstance().getDmcMediaInfo().getCurrentUri());
        renderer.endSession();
    }
}
