package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.laidOut;
import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.texts;
import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.until;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TabHost;

import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cloud.CloudServer;

/**
 * Watch later on the route a new user takes: the first run to the main screen, where the recorder's
 * capabilities (with the take-out quality that watch later names) come from the cloud, then the recordings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLaterFirstRunTest {

    @Test
    public void twoRecordingsAddedToWatchLaterAfterTheFirstRunAreListedOnItsPage() throws Exception {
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
    }
}
