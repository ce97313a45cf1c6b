package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.laidOut;
import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.texts;
import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.until;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;
import android.widget.TabHost;

import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cloud.CloudServer;

/**
 * Watch later on the route a new user takes: the first run to the main screen, where the recorder's
 * capabilities (with the take-out quality that watch later names) come from the cloud, then the recordings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLaterFirstRunTest {

    @Test
    public void twoRecordingsAddedToWatchLaterAfterTheFirstRunAreListedOnItsPageAndOneIsTakenOutFromIt() throws Exception {
        MainActivity main = FirstRunTest.toTheMainScreen().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        View list = RecordingScreensTest.page(main, ReclistFragment.class).getView();
        until(() -> texts(laidOut(list, R.id.recycler_view), R.id.wal_text_title).contains("Morning news"));
        for (String title : new String[] {"Morning news", "Evening drama"}) {
            Thread.sleep(510);  // the list takes no second tap within 500 ms
            RecordingScreensTest.row(laidOut(list, R.id.recycler_view), title).findViewById(R.id.wal_overflow_img).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_add_wal).performClick();
        }
        CloudServer server = CloudServer.start();
        until(() -> server.state().watchLater.length() == 2);

        View page = RecordingScreensTest.openTab(main, main.getString(R.string.menu_watchlater), WatchLaterFragment.class);
        until(() -> texts(laidOut(page, R.id.wal_program_list), R.id.wal_text_title).equals("Morning news;Evening drama;"));
        assertEquals("Morning news;Evening drama;", texts(laidOut(page, R.id.wal_program_list), R.id.wal_text_title));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.wal_loading).getVisibility());

        // Its take-out icon finds the recorder on the network and offers the qualities; the one picked is taken out.
        Map<Integer, Integer> ended = new ConcurrentHashMap<Integer, Integer>();
        DownloadTaskManager.getInstance().addTaskListener((id, info, state, progress, message) -> {
            if (state == 3 || state == 4) ended.put(id, state);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);  // the phone's storage, to keep it in
        Environment.getExternalStorageDirectory().mkdirs();
        Thread.sleep(510);
        RecordingScreensTest.row(laidOut(page, R.id.wal_program_list), "Evening drama").findViewById(R.id.wal_download_img).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quality_TVGA1500) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quality_TVGA1500).performClick();
        until(() -> !ended.isEmpty() && !DownloadTaskManager.getInstance().isDownloadInProgress());
        assertEquals("taken out", "[3]", ended.values().toString());
    }
}
