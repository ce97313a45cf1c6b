/*
 * Records a recorder from its description file with a capability that allows downloads, then
 * queues a recording through DownloadTaskManager. The manager returns a positive id and writes a
 * database row. Queuing the same recording again returns the same id, and queuing it for M0999
 * returns 0.
 */
package com.zennolor.ap.hebd.ford.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.app.hebd.ford.DeviceSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Taking out a recording queues it once, in the app's database, for a paired recorder that allows it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskManagerTest {

    /**
     * The date has the form yyyyMMddTHHmmss and the duration is in seconds.
     */
    private static ContentInfo recording(String deviceId16) {
        ContentInfo info = new ContentInfo();
        info.contentSourceType = "rec";
        info.deviceId16 = deviceId16;
        info.diskId = "0";
        info.contentId = "00000000000000000000000000000000REC00001";
        info.date = "20240101T100000";
        info.duration = "1800";
        info.title = "Morning news";
        return info;
    }

    @Test
    public void aRecordingIsQueuedOnceAndNotForARecorderThatIsNotPaired() throws Exception {
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8));
        recorder.setPairingType("0");
        // The capability JSON enables downloads for the recorded recorder.
        recorder.setDeviceCapabilityJson("{\"enabled\":true,\"active\":true,\"downloadable\":true}");
        DeviceHistory.recordDevice(recorder);

        // As the recordings list calls it: the recording's object id, then the quality name.
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        int id = manager.enqueueDownload("1", "0", recording("M0001"), "DR", false, false, false);
        assertTrue(id > 0);
        DownloadRecord queued = DownloadDatabase.getInstance().getItemByIdAndStatus(id, 0);
        assertEquals("Morning news", queued.title);
        // 1800 s times 1000 gives 1,800,000 ms between the stored start and end.
        assertEquals(1800L * 1000, queued.endTime - queued.startTime);
        assertNotNull(manager.findTaskById(id));
        // A repeat of the same request returns the first id rather than a new row.
        assertEquals(id, manager.enqueueDownload("1", "0", recording("M0001"), "DR", false, false, false));

        // M0999 is not the recorder recorded above, so nothing is queued and 0 is returned.
        assertEquals(0, manager.enqueueDownload("1", "0", recording("M0999"), "DR", false, false, false));
    }
}
