package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;

/** The main screen with a paired recorder: each tab shows its page, the launcher menu opens them too, and search opens the search list. */
@RunWith(RobolectricTestRunner.class)
// The first run meets the app as installed: it runs before the method that selects a recorder itself (the app's singletons keep it).
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MainTabsTest {

    private static void drag(LauncherKnobFragment knob, int action, float y) {
        long now = SystemClock.uptimeMillis();
        knob.handleTouch(null, MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /** Each footer tab, tapped from the last to the first, shows its page. */
    private static void eachTabShowsItsPage(MainActivity main) throws Exception {
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        ViewPager pager = main.findViewById(R.id.pager);
        Class<?>[] pages = {TvGuideFragment.class, MainTabFragment.class, MusicTabFragment.class, PhotoFragment.class, SettingTopFragment.class};
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getTabWidget().getChildTabViewAt(i).performClick();
            FirstRunTest.idle(1);
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
            assertEquals(i, pager.getCurrentItem());
            assertTrue(pages[i].isInstance(page) && page.getView().isShown());
        }
    }

    /**
     * On a phone-sized screen the first run (pairing with a real login) leads to the main screen, and each footer
     * tab shows its page: the pairing screen draws its guide there, and the recordings tab makes its take-out page.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp")
    public void aFirstRunOnAPhoneSizedScreenLeadsToTheMainScreenWhoseTabsEachShowTheirPage() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = FirstRunTest.toTheMainScreen();
        eachTabShowsItsPage(screen.get());
        screen.pause().stop().destroy();
    }

    @Test
    public void eachTabAndEachLauncherButtonOpensItsPageAndSearchOpensTheSearchList() throws Exception {
        cloud.CloudServer.start();
        ShadowChoreographer.setPaused(true);
        FirstRunTest.onWifi();
        ArrayList<SearchDeviceResult> found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            found = DlnaManager.getInstance().search();
        }
        // The recorder as a local pairing keeps and selects it.
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice = found.get(0).ddd;
        recorder.setExpireDate("20991231");
        recorder.setRemoteType("0");
        DeviceHistory.selectDevice(recorder);

        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        FirstRunTest.idle(2);
        eachTabShowsItsPage(main);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        ViewPager pager = main.findViewById(R.id.pager);

        // The launcher opens by dragging the bar up; each of its buttons switches the tab.
        LauncherKnobFragment knob = (LauncherKnobFragment) main.getSupportFragmentManager().findFragmentById(R.id.launcher_container_wrapper);
        int[] buttons = {R.id.epg_button, R.id.record_program_button, R.id.music_button, R.id.photo_list_button, R.id.setting_button};
        for (int i = 0; i < buttons.length; i++) {
            drag(knob, MotionEvent.ACTION_DOWN, 700);
            drag(knob, MotionEvent.ACTION_MOVE, 100);
            drag(knob, MotionEvent.ACTION_UP, 100);
            FirstRunTest.idle(1);
            assertTrue(knob.isCloseButtonVisible());
            main.findViewById(buttons[i]).performClick();
            FirstRunTest.idle(1);
            assertEquals(i, tabs.getCurrentTab());
            assertEquals(i, pager.getCurrentItem());
        }

        // Search on the recordings list opens the search list on the recorder's recordings tab.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        FirstRunTest.idle(1);
        main.findViewById(R.id.search_img).performClick();
        Fragment search = main.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup);
        assertTrue(search instanceof ProgramListFragment);
        assertEquals(recorder.getDeviceIdentifier(), search.getArguments().getString("deviceId16"));
        assertEquals(1, search.getArguments().getInt("focusedTab"));
        screen.pause().stop().destroy();
    }

    /** A track played on the phone hides the footer; the player's title bar, tapped, brings back the header and the footer. */
    @Test
    public void theFooterHidesWhileATrackPlaysOnThePhoneAndComesBackWithTheHeader() throws Exception {
        MusicJobsTest.pairedRecorder();
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        View root = main.getWindow().getDecorView();
        MusicJobsTest.tap(root, "Albums");
        MusicJobsTest.tap(root, "Blue Hours");
        MusicJobsTest.tap(root, "Harbour Walk");
        View player = main.findViewById(R.id.music_player_container);
        assertNotNull(MusicJobsTest.await(() -> MusicJobsTest.text(player, "The Stand-ins - Blue Hours")));
        assertNotNull(MusicJobsTest.await(() -> !main.findViewById(R.id.main_footer).isShown()));
        MusicJobsTest.tap(player, "Harbour Walk");
        assertNotNull(MusicJobsTest.await(() -> main.findViewById(R.id.main_footer).isShown() && main.findViewById(R.id.view_main_header).isShown()));
        screen.pause().stop().destroy();
    }

    /** The main screen made again, as a relaunch does: the guide's update shows its crawl on the new screen, and the screen that went is left as it was. */
    @Test
    public void theGuidesUpdateShowsItsCrawlOnTheMainScreenMadeAgainAlone() throws Exception {
        cloud.CloudServer.start();
        org.robolectric.android.controller.ActivityController<MainActivity> gone = Robolectric.buildActivity(MainActivity.class).setup();
        android.widget.TextView goneProgress = gone.get().findViewById(R.id.wal_crawling_progress);
        String before = goneProgress.getText().toString();
        gone.pause().stop().destroy();
        MainActivity main = GuideJobsTest.mainScreen();
        main.findViewById(R.id.update_img).performClick();
        android.widget.TextView progress = main.findViewById(R.id.wal_crawling_progress);
        String done = main.getString(R.string.wal_crawling_progress, "100%");
        assertNotNull(MusicJobsTest.await(() -> done.equals(progress.getText().toString())));
        assertEquals(before, goneProgress.getText().toString());
    }
}
