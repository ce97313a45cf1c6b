package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The information screen: the cloud's information and the notice history, each on its tab. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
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
}
