/*
 * Opens the main screen through GuideJobsTest.mainScreen against the local CloudServer and
 * registers one favourite keyword. It checks that a tap on that keyword in the favourites page
 * opens FavoriteSearchFragment in the full-screen popup, listing the matching programme and not
 * another. It then moves to the recordings tab with a touch event, opens a found recording's
 * detail and checks its title and channel. The static helpers addKeyword, favourites, find, run
 * and text come from GuideJobsTest and use the same fixed waits.
 */
package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.GuideJobsTest.addKeyword;
import static com.zennolor.ap.hebd.ford.activity.GuideJobsTest.favourites;
import static com.zennolor.ap.hebd.ford.activity.GuideJobsTest.find;
import static com.zennolor.ap.hebd.ford.activity.GuideJobsTest.run;
import static com.zennolor.ap.hebd.ford.activity.GuideJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.zennolor.dokodemodiga.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/** Part 6: the results of a favourite keyword, from the favourites page. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteSearchTest {

    private MainActivity activity;

    @Before
    public void pairedAndLoggedIn() throws Exception {
        CloudServer.start();
        // mainScreen logs in, records and selects recorder M0001, builds MainActivity and lets it
        // run for about 4 s before returning it.
        activity = GuideJobsTest.mainScreen();
    }

    @Test
    public void tappingAFavouriteKeywordListsWhatItFinds() throws Exception {
        // Registered on the cloud before the favourites page opens, so the page's first load lists
        // it.
        addKeyword("Evening drama");
        FavoriteWordRegistrationFragment words = favourites(activity);
        // At home no P2P connection need be made: the search sends the keyword list's lastupdate, not the recorder's address.
        com.zennolor.app.hebd.ford.ForDigaApplication.getInstance().setRegion(null);
        // Waits past the half second in which the screen takes one tap, as the other tests do
        // before a click.
        Thread.sleep(600);
        ((View) find(words.getView(), "Evening drama").getParent()).performClick();
        // Three seconds, 150 passes of 20 ms, for the search request and its reply.
        run(3000);
        Fragment results = activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup);
        assertTrue(results instanceof FavoriteSearchFragment);
        View list = results.getView().findViewById(R.id.program_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The result list shows the keyword's programme and not the other one.
        assertNotNull(find(list, "Evening drama"));
        assertNull(find(list, "Morning news"));

        // The recordings that it finds, and the detail of one of them.
        View recordings = ((TabHost) results.getView().findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(1);
        // A lone ACTION_UP at (5, 5), in the tab view's own coordinates, is what selects the
        // recordings tab here.
        recordings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        run(3000);
        // Searched under rec_tab only, so the programme list's row with the same title isn't the
        // one found.
        View row = (View) find(results.getView().findViewById(R.id.rec_tab), "Evening drama").getParent();
        row.findViewById(R.id.program_detail).performClick();
        run(3000);
        // A recorded programme's detail: the recording's own.
        View detail = activity.getSupportFragmentManager().findFragmentByTag("PgmDetail").getView();
        assertEquals("Evening drama", text(detail, R.id.recorded_detail_title));
        assertEquals("051 Channel 5", text(detail, R.id.recorded_detail_channel));
    }
}
