package com.zennolor.ap.hebd.ford.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.ContentUrls;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Streaming: the player engine serves the recorder's stream to the player; a stream that cannot be opened is reported, once, and no player is prepared. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {

    private static DmpPlaybackInfo open(int mode, int downloadId) throws Exception {
        ForDigaApplication.getInstance().syncStoredValues(); // as the splash screen does at each start
        ContentInfo recording = new ContentInfo();
        recording.contentSourceType = "rec";
        recording.deviceId16 = "M0001";
        PlayerController controller = new PlayerController(ForDigaApplication.getInstance(), mode, recording, downloadId, null);
        AtomicReference<DmpPlaybackInfo> reported = new AtomicReference<DmpPlaybackInfo>();
        AtomicBoolean prepared = new AtomicBoolean();
        controller.setResourceListener((player, info) -> {
            assertFalse("reported twice", reported.getAndSet(info) != null);
        });
        controller.setPreparedListener(player -> prepared.set(true));
        controller.open(null, "http://192.0.2.1:8895/ts/REC0001");
        controller.prepare();
        controller.open(null, "http://192.0.2.1:8895/ts/REC0001");
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(prepared.get());
        controller.stopPlayback(0);
        return reported.get();
    }

    /** Streaming a recording at home as the player manager opens it: the session, then the recording's URL on the recorder. */
    @Test
    public void aRecordingIsStreamedFromTheRecorderThroughThePlayerEngine() throws Exception {
        RecorderPairingTest.findRecorder();
        ForDigaApplication.getInstance().syncStoredValues();
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8));
        ContentInfo recording = new ContentInfo();
        recording.contentSourceType = "rec";
        recording.deviceId16 = "M0001";
        recording.diskId = "0";
        recording.contentId = String.format("%032d", 0) + "00000001";
        PlayerController controller = new PlayerController(ForDigaApplication.getInstance(), 0, recording, 0, null);
        AtomicReference<DmpPlaybackInfo> reported = new AtomicReference<DmpPlaybackInfo>();
        AtomicBoolean prepared = new AtomicBoolean();
        controller.setResourceListener((player, info) -> reported.set(info));
        controller.setPreparedListener(player -> prepared.set(true));
        assertEquals(0, controller.openSession(false, "127.0.0.1", recorder.dlnaDevice.getPlaybackPath()));
        controller.open(null, ContentUrls.thumbnailUrlWithKey("127.0.0.1", recorder, recording, "DR"));
        controller.prepare();
        for (int i = 0; i < 500 && !prepared.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        boolean served = DlnaManager.getInstance().isStreamReady();
        controller.stopPlayback(0);
        assertNull(reported.get());
        assertTrue("the engine serves the recording to the player", served);
        assertTrue(prepared.get());
    }

    @Test
    public void aRemoteStreamTheRelayCannotServeAndAnOfflinePlayWithoutItsDownloadAreReported() throws Exception {
        DmpPlaybackInfo remote = open(1, 0);
        assertNotNull(remote);
        assertEquals("data source step", 5, remote.getEndOffset());

        DmpPlaybackInfo offline = open(3, 4242);
        assertNotNull(offline);
        assertEquals(1, offline.getState());
        assertEquals(0, offline.getEndOffset());
    }
}
