package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zennolor.ap.hebd.ford.HostSurfaceView;
import com.zennolor.ap.hebd.ford.epg.ProgramView;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.player.RecordingStreamTest;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import cloud.CloudServer;

/**
 * Part 7's play from the guide (GuideJobsTest's screen), of a recording and of a channel live, in a class of its own:
 * the player's singletons keep the first test's media router, which the next test's environment drops, so each test
 * sets up its own before it plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class)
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

        // Its menu, opened by a long press, offers play: the phone's player plays the recording's stream from the recorder
        // (its 40-character content id).
        playFromMenu(activity, cell, R.id.submenu_play_rec, "http://127\\.0\\.0\\.1:50100/VIDEO-\\w+-0-" + String.format("%040d", 2));
    }

    @Test
    public void aChannelOnAirPlaysFromTheGuidesMenu() throws Exception {
        CloudServer.stop();
        CloudServer.start();
        MainActivity activity = GuideJobsTest.mainScreen();
        View screen = activity.getWindow().getDecorView();
        View grid = screen.findViewById(R.id.my_recycler_view);
        long now = System.currentTimeMillis();
        View cell = MusicJobsTest.await(() -> {
            grid.draw(new android.graphics.Canvas());
            return onAir(screen, now);
        });
        // Its menu offers the channel live: the phone's player plays it from the recorder's tuner.
        playFromMenu(activity, cell, R.id.submenu_play_tuner, "http://127\\.0\\.0\\.1:50100/TUNER-.*");
    }

    /** The programme cell under root that is on air at now (as the guide's menu times it), or null. */
    private static View onAir(View root, long now) {
        if (root instanceof ProgramView && ((ProgramView) root).getProgramData() != null) {
            com.zennolor.ap.hebd.ford.epg.Program program = ((ProgramView) root).getProgramData();
            return AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getStartTime())) <= now
                    && now < AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getEndTime())) ? root : null;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = onAir(((ViewGroup) root).getChildAt(i), now);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * At home on the recorder's network, a long press on the programme opens its menu, whose entry plays it on the
     * phone's player: the player plays the stream (a pattern of its URL), with the title shown, until the back key.
     */
    private static void playFromMenu(MainActivity activity, View cell, int entry, String stream) throws Exception {
        RecordingStreamTest.selectRecorder();
        activity.getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);
        Thread.sleep(600);
        cell.performLongClick();
        DialogFragment menu = MusicJobsTest.await(() -> (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getChildFragmentManager().findFragmentByTag("EPG_SUBMENU"));
        View play = menu.getDialog().findViewById(entry);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        View player = RecordingScreensTest.page(activity, PlayerFragment.class).getView();
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        assertEquals("playing", 6, RecordingStreamTest.runUntil(() -> manager.getState() == 6 && manager.getCurrentItem().contentUrl.matches(stream)));
        assertTrue(manager.getCurrentItem().contentUrl, manager.getCurrentItem().contentUrl.matches(stream));
        ArrayList<View> title = new ArrayList<View>();
        MusicJobsTest.await(() -> {
            player.findViewsWithText(title, manager.getCurrentItem().title, View.FIND_VIEWS_WITH_TEXT);
            return !title.isEmpty();
        });
        assertEquals("the title is shown", 1, title.size());
        // The back key closes it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("closed", 1, RecordingStreamTest.runUntil(() -> manager.getState() == 1));
    }
}
