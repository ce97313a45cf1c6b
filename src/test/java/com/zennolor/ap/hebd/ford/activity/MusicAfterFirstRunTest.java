package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Music (part 8) as a new user meets it: from the first run, a track of the recorder plays on the phone (cast mode off). */
@RunWith(RobolectricTestRunner.class)
public class MusicAfterFirstRunTest {

    @Test
    public void afterTheFirstRunAnAlbumsTrackPlaysOnThePhoneAndSkipsBackAndOn() throws Exception {
        MainActivity main = FirstRunTest.toTheMainScreen().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);  // the music tab of the footer
        View root = main.getWindow().getDecorView();
        MusicJobsTest.tap(root, "Albums");
        MusicJobsTest.tap(root, "Blue Hours");
        MusicJobsTest.tap(root, "Harbour Walk");
        View player = main.findViewById(R.id.music_player_container);
        TextView title = player.findViewById(R.id.title_text);
        assertNotNull(MusicJobsTest.await(() -> "Harbour Walk".contentEquals(title.getText())));
        assertNotNull(MusicJobsTest.text(player, "The Stand-ins - Blue Hours"));
        player.findViewById(R.id.chapter_back).performClick();
        assertNotNull(MusicJobsTest.await(() -> "Morning Light".contentEquals(title.getText())));
        player.findViewById(R.id.chapter_skip).performClick();
        assertNotNull(MusicJobsTest.await(() -> "Harbour Walk".contentEquals(title.getText())));
    }

    /** On a tablet in landscape the first run leads to the tablet's screens, and an album's track plays in its player. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
    public void onATabletInLandscapeAnAlbumsTrackPlaysInTheTabletPlayer() throws Exception {
        MainActivity main = FirstRunTest.toTheMainScreen().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        View root = main.getWindow().getDecorView();
        MusicJobsTest.tap(root, "Albums");
        MusicJobsTest.tap(root, "Blue Hours");
        MusicJobsTest.tap(root, "Harbour Walk");
        View player = main.findViewById(R.id.music_player_container);
        assertNotNull(MusicJobsTest.await(() -> MusicJobsTest.text(player, "The Stand-ins - Blue Hours")));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.music_player_container) instanceof MusicPlayerFragment2);
    }
}
