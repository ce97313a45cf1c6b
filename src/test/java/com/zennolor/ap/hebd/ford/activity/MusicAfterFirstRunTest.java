package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Music (part 8) as a new user meets it: from the first run, a track of the recorder plays on the phone (cast mode off). */
@RunWith(RobolectricTestRunner.class)
public class MusicAfterFirstRunTest {

    @Test
    public void afterTheFirstRunAnAlbumsTrackPlaysOnThePhoneAndSkipsBackAndOn() throws Exception {
        MainActivity main = FirstRunTest.toTheMainScreen().get();
        View player = harbourWalkPlayed(main);
        TextView title = player.findViewById(R.id.title_text);
        assertNotNull(MusicJobsTest.await(() -> "Harbour Walk".contentEquals(title.getText())));
        assertNotNull(MusicJobsTest.text(player, "The Stand-ins - Blue Hours"));
        player.findViewById(R.id.chapter_back).performClick();
        assertNotNull(MusicJobsTest.await(() -> "Morning Light".contentEquals(title.getText())));
        player.findViewById(R.id.chapter_skip).performClick();
        assertNotNull(MusicJobsTest.await(() -> "Harbour Walk".contentEquals(title.getText())));
    }

    /** Music tab -> Albums -> Blue Hours -> Harbour Walk: the player that takes it. */
    static View harbourWalkPlayed(MainActivity main) throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);  // the music tab of the footer
        ViewPager pager = main.findViewById(R.id.pager);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();  // (the other pages stay laid out beside it)
        MusicJobsTest.tap(page, "Albums");
        MusicJobsTest.tap(page, "Blue Hours");
        MusicJobsTest.tap(page, "Harbour Walk");
        return main.findViewById(R.id.music_player_container);
    }
}
