/*
 * Runs UploadTask against the recorder described by stubs/native/recorder.xml, under the id M0001,
 * and records in order each event its UploadListener reports. Each test writes 100-byte temporary
 * JPEG files as MediaItems, starts the task, waits up to ten seconds in join and compares the
 * whole event list as one string. Without a session, only one message with empty text arrives.
 * With a connected session, the first photo is reported done and the missing second file ends the
 * queue with that same message, so the third photo is never reported.
 */
package com.zennolor.ap.hebd.ford.upload;

import static org.junit.Assert.assertEquals;

import com.zennolor.ap.hebd.ford.activity.MusicJobsTest;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Photos are uploaded to a paired recorder one by one, and the first failure stops the rest of the queue. */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    @Test
    public void withoutASessionToTheRecorderTheQueueStopsAtTheFirstPhoto() throws Exception {
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8));
        recorder.setPairingType("0");
        DeviceHistory.recordDevice(recorder);
        // A screen opened earlier in the process may have connected to it: drop that session.
        DeviceSessionManager.getInstance().disconnectDevice(ForDigaApplication.getInstance(), "M0001");

        ArrayList<MediaItem> photos = new ArrayList<MediaItem>();
        for (int i = 1; i <= 2; i++) {
            File file = File.createTempFile("photo" + i, ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[100]);
            }
            photos.add(new MediaItem(true, i, file.getPath(), 100, "image/jpeg", "photo" + i, null, false));
        }
        // A CopyOnWriteArrayList is used because the listener may be called from the task's thread
        // while the test thread reads the list after join.
        List<String> told = new CopyOnWriteArrayList<String>();
        UploadTask task = new UploadTask("M0001", photos, 200, false, null, null);
        task.setListener(new UploadTask.UploadListener() {
            @Override public void onItemDone(MediaItem item) { told.add("done " + item.getTitle()); }
            @Override public void onError(String deviceId) { told.add("error " + deviceId); }
            @Override public void onProgress(String deviceId, int percent) { told.add("progress " + percent); }
            @Override public void onMessage(String deviceId, String message) { told.add("message " + deviceId + " '" + message + "'"); }
        });
        task.start();
        task.join(10000);
        // There is no done, progress or error event: the first photo already ends the queue with
        // one message whose text is empty.
        assertEquals("[message M0001 '']", told.toString());
    }

    @Test
    public void eachPhotoIsFiledInTurnAndAPhotoGoneFromThePhoneStopsTheQueue() throws Exception {
        MusicJobsTest.pairedRecorder();
        DeviceSessionManager sessions = DeviceSessionManager.getInstance();
        sessions.registerContext(ForDigaApplication.getInstance());  // as a screen does: the recorder is connected
        // Waits up to 400 rounds, each a 100 ms looper idle and a 50 ms sleep, until the session
        // manager's selected status is 1.
        for (int i = 0; i < 400 && sessions.getSelectedStatus() != 1; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        File file = File.createTempFile("quay", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        MediaItem sent = new MediaItem(true, 1, file.getPath(), 100, "image/jpeg", "0", "quay", null, false);
        // The path with .gone appended names no file, so this second photo stops the queue; never
        // points at the same file as sent but comes after the failure.
        MediaItem gone = new MediaItem(true, 2, file.getPath() + ".gone", 100, "image/jpeg", "0", "gone", null, false);
        MediaItem never = new MediaItem(true, 3, file.getPath(), 100, "image/jpeg", "0", "never", null, false);
        for (MediaItem photo : Arrays.asList(sent, gone, never)) {
            photo.setTimestamp(1765800000000L);  // as MediaLoader dates each photo
        }
        List<String> told = new CopyOnWriteArrayList<String>();
        UploadTask task = new UploadTask("M0001", new ArrayList<MediaItem>(Arrays.asList(sent, gone, never)), 300, false, null, null);
        task.setListener(new UploadTask.UploadListener() {
            @Override public void onItemDone(MediaItem item) { told.add("done " + item.getTitle()); }
            @Override public void onError(String deviceId) { told.add("error " + deviceId); }
            @Override public void onProgress(String deviceId, int percent) { }  // reaches the screen through the main looper
            @Override public void onMessage(String deviceId, String message) { told.add("message " + deviceId + " '" + message + "'"); }
        });
        task.start();
        // join gives up after ten seconds even if the task has not finished, so the events are
        // checked as they stand at that point.
        task.join(10000);
        // Undoes the registerContext above, so the recorder's session does not stay open for later
        // tests in the same process.
        sessions.unregisterContext(ForDigaApplication.getInstance());
        assertEquals("[done quay, message M0001 '']", told.toString());
    }
}
