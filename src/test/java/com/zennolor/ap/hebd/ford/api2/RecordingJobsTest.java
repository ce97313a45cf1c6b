/*
 * Runs the recordings requests through RequestManager: listing, renaming, deleting, scenes, watch
 * later and play history. The server is stopped and started once for the class so that changes
 * made by earlier classes are cleared, and each test logs in first. Each test works on recordings,
 * lists or recorders of its own, so the order JUnit picks does not change the results. The titles,
 * watchLater and history helpers read the state back after each change.
 */
package com.zennolor.ap.hebd.ford.api2;

import static com.zennolor.ap.hebd.ford.api2.CloudJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennolor.ap.hebd.ford.model.Category;
import com.zennolor.ap.hebd.ford.model.PlayHistoryItem;
import com.zennolor.ap.hebd.ford.model.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** The recordings jobs of part 7 (list, title, delete, scenes, watch later, play history) through RequestManager. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    @BeforeClass
    public static void freshServer() throws Exception {
        // Stopping first makes start give a new server state, so the renamed and deleted
        // recordings of these tests begin from their defaults.
        CloudServer.stop();
        CloudServer.start();
    }

    @Before
    public void loggedIn() throws Exception {
        CloudJobsTest.login("viewer@example.com", "secret-1");
    }

    /** Titles of a recorder's recordings as the recordings list asks for them (reclisting). */
    private static String titles(String deviceId16) throws Exception {
        AtomicReference<String> reply = new AtomicReference<String>();
        // Asks for up to 50 recordings from offset 0, sorted by date descending, with every other
        // filter left at its default.
        RequestManager.getInstance().startRecordingListing(50, 0, null, deviceId16, RecordingListingRequest.defaultDiskId, "date", "desc",
                RecordingListingRequest.defaultTitle, RecordingListingRequest.defaultChType, RecordingListingRequest.defaultMylabelId,
                RecordingListingRequest.defaultPlay, RecordingListingRequest.defaultGenre, RecordingListingRequest.autoReserveDefault,
                RecordingListingRequest.typeZero, (result, status, text, error, total, count, records) -> {
                    // Gives a string like "1/2:Evening drama;Morning news;", from the result, the
                    // total and one field per record.
                    StringBuilder titles = new StringBuilder(result + "/" + total + ":");
                    for (Session record : records) {
                        // The codec field is what carries each recording's title in this listing,
                        // as the asserted strings show.
                        titles.append(record.codec).append(';');
                    }
                    reply.set(titles.toString());
                });
        return await(reply);
    }

    @Test
    public void recordingsListIsTheRecordersNewestFirstAndATitleIsEdited() throws Exception {
        // Newest first puts Evening drama ahead of Morning news.
        assertEquals("1/2:Evening drama;Morning news;", titles("M0001"));

        AtomicReference<String> renamed = new AtomicReference<String>();
        RequestManager.getInstance().renameRecording("M0001", "0", "Late drama", "REC0002", new RequestManager.RenameCallback() {
            @Override
            public void onRenameResult(int result, String status, String text, String error, String tranId) {
                // The " tran" suffix is added only when a transaction id comes back.
                renamed.set(result + (tranId == null ? "" : " tran"));
            }
        });
        assertEquals("1 tran", await(renamed));
        // The renamed recording keeps its place in the list.
        assertEquals("1/2:Late drama;Morning news;", titles("M0001"));
    }

    @Test
    public void aRecordingIsDeletedOnceAndAnUnknownOneIsRefused() throws Exception {
        AtomicReference<String> deleted = new AtomicReference<String>();
        RequestManager.DeleteCallback callback = new RequestManager.DeleteCallback() {
            @Override
            public void onDeleteResult(int result, String status, String code, String message, String tranId) {
                deleted.set(result + " " + code);
            }
        };
        RequestManager.getInstance().deleteRecording("M0002", "0", "REC0003", callback);
        // On success the code is null, which the concatenation prints as "null".
        assertEquals("1 null", await(deleted));
        // The recorder's only recording is gone, so the total drops to 0.
        assertEquals("1/0:", titles("M0002"));

        deleted.set(null);
        RequestManager.getInstance().deleteRecording("M0002", "0", "REC0003", callback);
        // Deleting the same id again is refused with result 2 and code E301.
        assertEquals("2 E301", await(deleted));
    }

    @Test
    public void scenesComeGroupedByCorner() throws Exception {
        AtomicReference<ArrayList<Category>> corners = new AtomicReference<ArrayList<Category>>();
        RequestManager.getInstance().startSceneTask(false, "REC0001", "Morning news", "M0001", new RequestManager.CourseCallback() {
            @Override
            public void onScenesLoaded(int result, String status, String code, String message, int count, ArrayList<Category> list) {
                corners.set(list);
            }
        });
        // Two corners come back, and the second one is Sports, whose first item has the subtitle
        // Football results.
        assertEquals(2, await(corners).size());
        assertEquals("Sports", corners.get().get(1).getName());
        assertEquals("Football results", corners.get().get(1).getItems().get(0).getSubtitle());
    }

    private static JSONArray watchLater() throws Exception {
        AtomicReference<JSONObject> list = new AtomicReference<JSONObject>();
        RequestManager.getInstance().getWatchLaterList("M0001", (status, json) -> list.set(json));
        // The entries sit under the record key of the reply.
        return await(list).getJSONArray("record");
    }

    @Test
    public void watchLaterIsAddedListedAndDeleted() throws Exception {
        AtomicReference<JSONObject> added = new AtomicReference<JSONObject>();
        RequestManager.getInstance().addWatchLater("1", "REC0001", "Morning news", 120, "M0001", new RequestManager.JsonCallback() {
            @Override
            public void onResult(int result, JSONObject json) {
                added.set(json);
            }
        });
        // The id given back by the add call is the key used for the list check and for the delete.
        String id = await(added).getString("watchlaterid");
        JSONObject entry = watchLater().getJSONObject(0);
        assertEquals(id, entry.getString("watchlaterid"));
        // The resume point of 120 sent with the add comes back in the entry, read here as a
        // string.
        assertEquals("120", entry.getString("resumepoint"));

        AtomicReference<Integer> deleted = new AtomicReference<Integer>();
        RequestManager.getInstance().deleteWatchLater(id, new RequestManager.DeleteCallback() {
            @Override
            public void onResult(int result, String code, String message) {
                deleted.set(result);
            }
        });
        assertEquals(Integer.valueOf(1), await(deleted));
        // The list is empty after the delete, so it held only this entry.
        assertEquals(0, watchLater().length());
    }

    private static ArrayList<PlayHistoryItem> history() throws Exception {
        AtomicReference<ArrayList<PlayHistoryItem>> list = new AtomicReference<ArrayList<PlayHistoryItem>>();
        RequestManager.getInstance().startHistoryTask("M0001", new RequestManager.PlayHistoryCallback() {
            @Override
            public void onHistoryLoaded(int result, String code, String message, String status, ArrayList<PlayHistoryItem> items) {
                list.set(items);
            }
        });
        return await(list);
    }

    @Test
    public void aPlaybackGoesToThePlayHistoryWhichIsListedAndDeleted() throws Exception {
        AtomicReference<Integer> sent = new AtomicReference<Integer>();
        RequestManager.getInstance().sendPlayHistory("1", "REC0002", "Evening drama", "M0001", new RequestManager.PlayHistoryCallback() {
            @Override
            public void onPlayHistorySent(int result, String code, String message) {
                sent.set(result);
            }
        });
        assertEquals(Integer.valueOf(1), await(sent));
        // The history held nothing else, so the newest entry is the playback just sent.
        PlayHistoryItem item = history().get(0);
        assertEquals("REC0002", item.requestId);
        assertNotNull(item.historyId);

        AtomicReference<String> deleted = new AtomicReference<String>();
        RequestManager.getInstance().deleteHistory(item.historyId, (result, code, message) -> deleted.set(result + " " + code));
        assertEquals("1 null", await(deleted));
        assertEquals(0, history().size());
        deleted.set(null);
        RequestManager.getInstance().deleteHistory(item.historyId, (result, code, message) -> deleted.set(result + " " + code));
        // A second delete of the same history id fails with result 2 and code E301, as a recording
        // delete does.
        assertEquals("2 E301", await(deleted));
    }
}
