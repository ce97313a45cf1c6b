package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.zennolor.ap.hebd.ford.epg.ProgramView;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import cloud.CloudServer;

/**
 * Part 7's play from the guide (GuideJobsTest's screen), in a JVM of its own: the player's singletons keep the first
 * test's media router, which the next test's environment drops.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideRecordingPlayTest {

    @Test
    public void anEndedProgrammesRecordingPlaysFromTheGuidesMenu() throws Exception {
        CloudServer.stop();
        CloudServer server = CloudServer.start();
        MainActivity activity = GuideJobsTest.mainScreen();
        View screen = activity.getWindow().getDecorView();
        // The recorder's Evening drama recording (REC0002) is of last week's showing (a day the guide has not loaded yet).
        String lastWeek = LocalDate.parse(((ProgramView) GuideJobsTest.find(screen, "Evening drama")).getProgramData().getStartTime().substring(0, 8),
                DateTimeFormatter.BASIC_ISO_DATE).minusDays(7).format(DateTimeFormatter.BASIC_ISO_DATE);
        server.state().recordings.getJSONObject(1).put("starttime", lastWeek + "210000");
        // The grid learns its place when drawn (the host draws nothing).
        View grid = screen.findViewById(R.id.my_recycler_view);
        grid.draw(new android.graphics.Canvas());
        screen.findViewWithTag(lastWeek).performClick();
        View cell = MusicJobsTest.await(() -> {
            grid.draw(new android.graphics.Canvas());
            View shown = GuideJobsTest.find(screen, "Evening drama");
            return shown instanceof ProgramView && "TR00".equals(((ProgramView) shown).getProgramData().getExtra()) ? shown : null;
        });
        assertTrue(((ProgramView) cell).getProgramData().getStartTime().startsWith(lastWeek));

        // Its menu, opened by a long press, offers play.
        Thread.sleep(600);
        cell.performLongClick();
        DialogFragment menu = MusicJobsTest.await(() -> (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getChildFragmentManager().findFragmentByTag("EPG_SUBMENU"));
        View play = menu.getDialog().findViewById(R.id.submenu_play_rec);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // The phone's player opens on the recording's stream from the recorder (its 40-character content id).
        assertTrue(RecordingScreensTest.page(activity, PlayerFragment.class).isAdded());
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        String stream = MusicJobsTest.await(() -> player.getCurrentItem() != null ? player.getCurrentItem().contentUrl : null);
        assertTrue(String.valueOf(stream).matches("http://127\\.0\\.0\\.1:50100/VIDEO-\\w+-0-" + String.format("%040d", 2)));
    }
}
