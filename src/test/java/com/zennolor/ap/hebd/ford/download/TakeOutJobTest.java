package com.zennolor.ap.hebd.ford.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest;
import com.zennolor.ap.hebd.ford.dlna.dmp.DmpPlaybackInfo;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.player.PlayerController;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Taking out a recording: the download queue finds the paired recorder, asks its takeout list for the
 * recording, receives its stream into the download's folder and marks the row done, and offline play hands it to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeOutJobTest {

    private final Map<Integer, String> outcomes = new ConcurrentHashMap<Integer, String>();
    private final DownloadTaskManager.TaskStateListener ended = (id, info, state, progress, message) -> {
        if (state == 3 || state == 4) outcomes.put(id, state + " " + message);
    };

    /** The phone, its storage mounted, on Wi-Fi with the recorder found, and the recorder paired locally as the pairing keeps it. */
    @Before
    public void pairRecorder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        RecorderPairingTest.findRecorder();
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8));
        recorder.setPairingType("0");
        recorder.setDeviceCapabilityJson("{\"enabled\":true,\"active\":true,\"downloadable\":true}");
        DeviceHistory.recordDevice(recorder);
        DownloadTaskManager.getInstance().addTaskListener(ended);
    }

    /** The queue pass ends (it stops the download service) before the test does: the manager outlives the test. */
    @After
    public void stopListening() throws Exception {
        DownloadTaskManager.getInstance().removeTaskListener(ended);
        for (int i = 0; i < 1500 && DownloadTaskManager.getInstance().isDownloadInProgress(); i++) {
            Thread.sleep(10);
        }
    }

    /** A recording of the recorder as the recordings list hands it on: its 40-character content id ends in its takeout id. */
    private String takeOut(String ttlId, String date, String duration) throws Exception {
        ContentInfo info = new ContentInfo();
        info.contentSourceType = "rec";
        info.deviceId16 = "M0001";
        info.diskId = "0";
        info.contentId = String.format("%032d", 0) + ttlId;
        info.date = date;
        info.duration = duration;
        info.title = "Recording " + ttlId;
        int id = DownloadTaskManager.getInstance().enqueueDownload("1", "0", info, "DR", false, false, false);
        for (int i = 0; i < 1500 && !outcomes.containsKey(id); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return id + " " + outcomes.get(id);
    }

    @Test
    public void aRecordingIsTakenOutIntoItsFolderForOfflinePlay() throws Exception {
        String outcome = takeOut("00000001", "20261214T190000P0900", "1800");
        int id = Integer.parseInt(outcome.split(" ")[0]);
        assertEquals("ten copies left, nine after this one", id + " 3 9", outcome);
        File stream = new File(DownloadTaskManager.getInstance().getExternalDirPath(), String.format("%08x", id) + "/stream.ts");
        assertEquals("one packet a second of the 30 minutes", 1800L * 188, stream.length());

        DownloadRecord kept = DownloadTaskManager.getInstance().getDownloadRecord(id); // as offline play finds it
        assertNotNull(kept);
        assertEquals("Recording 00000001", kept.title);

        // Offline play as the player manager opens it: the player engine serves the download to the player.
        ForDigaApplication.getInstance().syncStoredValues();
        ContentInfo recording = new ContentInfo();
        recording.contentSourceType = "rec";
        recording.deviceId16 = "M0001";
        PlayerController player = new PlayerController(ForDigaApplication.getInstance(), 3, recording, id, null);
        AtomicReference<DmpPlaybackInfo> failure = new AtomicReference<DmpPlaybackInfo>();
        AtomicBoolean prepared = new AtomicBoolean();
        player.setResourceListener((controller, info) -> failure.set(info));
        player.setPreparedListener(controller -> prepared.set(true));
        player.open(null, null);
        player.prepare();
        // The player's threads pace themselves by the app's clock, which runs here with the test.
        for (int i = 0; i < 3000 && !player.isPlaying(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
            if (prepared.getAndSet(false)) {
                player.play(0); // as the manager starts a prepared player
            }
        }
        boolean served = DlnaManager.getInstance().isStreamReady();
        boolean playing = player.isPlaying();
        player.stopPlayback(0);
        assertNull(failure.get());
        assertTrue("the engine serves the download to the player", served);
        assertTrue(playing);
    }

    @Test
    public void aLastCopyAndARecordingTheRecorderDoesNotListAreRefused() throws Exception {
        String refused = ForDigaApplication.getInstance().getString(R.string.download_error_copyonce_content);
        String lastCopy = takeOut("00000003", "20261212T200000P0900", "6900");
        assertEquals(lastCopy.split(" ")[0] + " 4 " + refused, lastCopy);
        String unknown = takeOut("00000042", "20261214T190000P0900", "1800");
        assertEquals(unknown.split(" ")[0] + " 4 " + ForDigaApplication.getInstance().getString(R.string.download_error_content_not_found), unknown);
    }
}
