/*
 * Opens a recording through PlayerController in two modes and collects the DmpPlaybackInfo that
 * its resource listener reports when the stream cannot be opened. The helper calls open, then
 * prepare, then open again, pumps the looper briefly, and requires that no prepared callback ran
 * and that only one report came. Mode 1 with download id 0 must report end offset 5. Mode 3 with
 * download id 4242 must report state 1 and end offset 0.
 */
package com.zennolor.ap.hebd.ford.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Streaming: a stream that cannot be opened is reported, once, and no player is prepared. */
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
        // getAndSet stores this report and fails if one was already stored, so a second report
        // from the same controller breaks the test.
        controller.setResourceListener((player, info) -> {
            assertFalse("reported twice", reported.getAndSet(info) != null);
        });
        controller.setPreparedListener(player -> prepared.set(true));
        // Opens a URL on a host that nothing in the test serves.
        controller.open(null, "http://192.0.2.1:8895/ts/REC0001");
        controller.prepare();
        // The second open after prepare checks that repeating open does not add a second report.
        controller.open(null, "http://192.0.2.1:8895/ts/REC0001");
        // About 300 ms of pumping (30 × 10 ms), so posted callbacks can run; no condition ends it
        // early.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(prepared.get());
        controller.stopPlayback(0);
        return reported.get();
    }

    @Test
    public void aRemoteStreamTheRelayCannotServeAndAnOfflinePlayWithoutItsDownloadAreReported() throws Exception {
        DmpPlaybackInfo remote = open(1, 0);
        assertNotNull(remote);
        // The remote case must report the failure with end offset 5, the step the assertion
        // message calls the data source step.
        assertEquals("data source step", 5, remote.getEndOffset());

        DmpPlaybackInfo offline = open(3, 4242);
        assertNotNull(offline);
        // The offline case with download id 4242 must report state 1 and end offset 0.
        assertEquals(1, offline.getState());
        assertEquals(0, offline.getEndOffset());
    }
}
