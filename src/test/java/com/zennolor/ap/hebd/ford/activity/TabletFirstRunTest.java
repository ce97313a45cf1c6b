package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A tablet in landscape takes its tablet screens: the music plays in the landscape player (own class: one first run a JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
public class TabletFirstRunTest {

    @Test
    public void afterTheFirstRunAnAlbumsTrackPlaysInTheLandscapePlayer() throws Exception {
        MainActivity main = FirstRunTest.toTheMainScreen().get();
        View player = MusicAfterFirstRunTest.harbourWalkPlayed(main);
        assertNotNull(MusicJobsTest.await(() -> MusicJobsTest.text(player, "The Stand-ins - Blue Hours")));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.music_player_container) instanceof MusicPlayerFragment2);
    }
}
