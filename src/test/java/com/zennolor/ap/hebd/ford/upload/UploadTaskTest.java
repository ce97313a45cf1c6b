package com.zennolor.ap.hebd.ford.upload;

import static org.junit.Assert.assertEquals;

import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        assertEquals("[message M0001 '']", told.toString());
    }
}
