package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Photos (part 8): the recorder's photos, by day, in the photo tab. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    private MainActivity activity;

    @Before
    public void photoTab() throws Exception {
        MusicJobsTest.pairedRecorder();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost footer = activity.findViewById(android.R.id.tabhost);
        footer.setCurrentTab(3);  // the photo tab of the footer, as its tap selects it
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theRecordersPhotosOfEveryDayAreListed() throws Exception {
        PhotoListFragment photos = await(() -> {
            for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
                if (tab instanceof PhotoFragment) {
                    for (Fragment child : tab.getChildFragmentManager().getFragments()) {
                        if (child instanceof PhotoListFragment) {
                            return (PhotoListFragment) child;
                        }
                    }
                }
            }
            return null;
        });
        assertNotNull(photos);
        assertEquals(Integer.valueOf(3), await(() -> photos.getItemCount() == 3 ? 3 : null));
    }
}
