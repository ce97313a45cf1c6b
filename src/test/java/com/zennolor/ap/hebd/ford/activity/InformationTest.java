package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The information screen: the cloud's information and the notice history, each on its tab. */
@RunWith(RobolectricTestRunner.class)
// The first run meets the app as installed: it runs before the method that pairs a recorder itself.
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class InformationTest {
    /** The list's second row once it is laid out whole inside the list, else null. */
    private static View secondRow(MainActivity main, int listId) {
        RecyclerView list = main.findViewById(listId);
        View row = list == null ? null : list.getChildAt(1);
        return row != null && row.getHeight() > 0 && row.getBottom() <= list.getHeight() ? row : null;
    }

    /** On the screen (320x470) after the first run, Settings -> Information shows each entry at its own height, and a second notice opens its screen. */
    @Test
    public void afterTheFirstRunEachInformationAndNoticeRowShowsAndASecondNoticeOpensItsScreen() throws Exception {
        MainActivity main = FirstRunTest.toTheMainScreen().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4).performClick();
        View root = main.getWindow().getDecorView();
        MusicJobsTest.tap(root, "Help info");
        View entry = MusicJobsTest.await(() -> secondRow(main, R.id.info_recycler));
        assertEquals("New version of the app", ((TextView) entry.findViewById(R.id.info_title)).getText().toString());
        MusicJobsTest.tap(root, main.getString(R.string.tab_notice));
        View notice = MusicJobsTest.await(() -> secondRow(main, R.id.notice_view_base));
        assertEquals("The disk of the recorder is almost full", ((TextView) notice.findViewById(R.id.notice_title)).getText().toString());
        notice.performClick();
        android.content.Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("The disk of the recorder is almost full", opened.getStringExtra("alert"));
    }

    @Test
    public void informationAndNoticeHistoryAreListedAndBackLeadsToTheStart() throws Exception {
        cloud.CloudServer.start();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        com.zennolor.ap.hebd.ford.api2.CloudJobsTest.ready();
        SettingJobsTest.pairedRecorder();
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        FirstRunTest.idle(3);
        RecyclerView list = activity.findViewById(R.id.info_recycler);
        // the two information entries of this system, and the list's footer
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 320, 800);
        assertEquals("Service maintenance on 20 December", ((TextView) list.getChildAt(0).findViewById(R.id.info_title)).getText().toString());

        TabHost tabs = activity.findViewById(R.id.information_tabs_fragment);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        FirstRunTest.idle(3);
        RecyclerView notices = activity.findViewById(R.id.notice_view_base);
        // the two notices of the recorder on this phone (not the one of the account's other recorder), and the footer
        assertTrue(notices.isShown());
        assertEquals(3, notices.getAdapter().getItemCount());

        activity.findViewById(R.id.back_img).performClick();
        assertEquals(InitializeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back on the screen after the cloud's information is gone, the list keeps no row of the entries it showed. */
    @Test
    public void informationThatIsGoneOnAReloadLeavesNoRowOfItInTheList() throws Exception {
        cloud.CloudServer.start();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        com.zennolor.ap.hebd.ford.api2.CloudJobsTest.ready();
        SettingJobsTest.pairedRecorder();
        org.robolectric.android.controller.ActivityController<InformationActivity> screen = Robolectric.buildActivity(InformationActivity.class).setup();
        FirstRunTest.idle(3);
        RecyclerView list = screen.get().findViewById(R.id.info_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 320, 800);
        assertEquals(3, list.getChildCount());
        // the cloud's data without information entries
        org.json.JSONObject data = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/cloud-data.json")), "UTF-8"));
        data.put("info", new org.json.JSONArray()).put("emergency", new org.json.JSONArray());
        java.nio.file.Path noInfo = java.nio.file.Paths.get("target/cloud/no-info.json");
        java.nio.file.Files.write(noInfo, data.toString().getBytes("UTF-8"));
        cloud.CloudServer.stop();
        System.setProperty("cloud.data", noInfo.toString());
        try {
            cloud.CloudServer.start();
            screen.pause().stop().restart().start().resume();
            FirstRunTest.idle(3);
            list.measure(0, 0);
            list.layout(0, 0, 320, 800);
            assertEquals(1, list.getChildCount());
        } finally {
            cloud.CloudServer.stop();
            System.clearProperty("cloud.data");
            cloud.CloudServer.start();
        }
    }
}
