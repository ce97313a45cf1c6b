/*
 * Writes download rows through DownloadDatabase, rebuilds the database with its private
 * constructor as an app start would, and checks what DownloadTaskManager lists afterwards. Only a
 * finished row survives the restart, with its title, duration and last play time, and its start
 * time cut to whole seconds. A second row under an existing key is refused, and a row is removed
 * only after its status is set to 4.
 */
package com.zennolor.ap.hebd.ford.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/** The downloaded list is kept in the app's own database (dlc.db) and survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {

    /**
     * The start time carries 999 ms. After the restart it reads back as ...000, so stored times
     * keep whole seconds only.
     */
    private static DownloadRecord recording(String key, int status) {
        DownloadRecord record = new DownloadRecord();
        record.dlcStatus = status;
        record.encKey = key;
        record.deviceId16 = "M0001";
        record.quality = "DR";
        record.diskId = "0";
        record.contentId = "0000REC1";
        record.title = "Morning news";
        record.startTime = 1700000000999L;
        record.endTime = 1700001800000L;
        record.duration = 1800;
        return record;
    }

    /** What a start of the app does: the database class opens dlc.db (this test's, as the class outlives a test). */
    @Before
    public void restart() throws Exception {
        // The constructor is private, so reflection opens it to reopen the database.
        Constructor<DownloadDatabase> open = DownloadDatabase.class.getDeclaredConstructor();
        open.setAccessible(true);
        open.newInstance();
    }

    @Test
    public void finishedDownloadsAreListedAfterARestartAndUnfinishedOnesDropped() throws Exception {
        DownloadDatabase database = DownloadDatabase.getInstance();
        // Status 2 marks the finished download and status 1 the queued one.
        DownloadRecord done = database.insertItem(recording("M0001-DR-0-0000REC1-1700000000", 2));
        DownloadRecord queued = database.insertItem(recording("M0001-DR-0-0000REC2-1700000000", 1));
        // Asked with status 0, the database returns both rows whatever their status. Only one of
        // them counts as active.
        assertEquals(2, database.getItemsForDeviceByStatus("M0001", 0).size());
        assertEquals(1, database.getActiveItemsForDevice("M0001").size());
        DownloadTaskManager.getInstance().updateLastPlayTime(done.id, 1700000900000L);

        restart();
        ArrayList<DownloadRecord> list = DownloadTaskManager.getInstance().findDownloadsByDevice("M0001");
        assertEquals(1, list.size());
        DownloadRecord kept = list.get(0);
        assertEquals(done.id, kept.id);
        assertEquals("Morning news", kept.title);
        assertEquals(1700000000000L, kept.startTime);
        assertEquals(1800, kept.duration);
        assertEquals(1700000900000L, kept.lastPlayTime);
        assertEquals(1, DownloadTaskManager.getInstance().getDownloads("M0001").size());
        // The queued row is no longer found after the restart.
        assertNull(DownloadTaskManager.getInstance().getDownloadRecordByState(queued.id, 0));
    }

    @Test
    public void aSecondRowUnderTheSameKeyIsRefusedAndOnlyATerminatedRowIsRemoved() throws Exception {
        DownloadDatabase database = DownloadDatabase.getInstance();
        DownloadRecord first = database.insertItem(recording("M0001-DR-0-0000REC3-1700000000", 2));
        // Inserting under the same key returns null.
        assertNull(database.insertItem(recording("M0001-DR-0-0000REC3-1700000000", 1)));

        // While the row still has status 2, removeDownload leaves it in place. After its status is
        // set to 4, the same call deletes it.
        DownloadTaskManager.getInstance().removeDownload(first.id);
        assertEquals(1, database.getItemsForDeviceByStatus("M0001", 2).size());
        database.updateStatus(first.id, 4);
        DownloadTaskManager.getInstance().removeDownload(first.id);
        assertEquals(0, database.getItemsForDeviceByStatus("M0001", 0).size());
    }
}
