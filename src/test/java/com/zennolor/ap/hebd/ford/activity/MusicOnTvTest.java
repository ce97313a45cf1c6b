package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.await;
import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.tap;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TabHost;

import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.dokodemodiga.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Music on the TV (part 8): with cast mode on, a track tapped in the music tab plays on the paired recorder's TV. */
@RunWith(RobolectricTestRunner.class)
public class MusicOnTvTest {

    private ActivityController<MainActivity> screen;

    @After
    public void closeTheScreen() {
        screen.pause().stop().destroy();
    }

    @Test
    public void aTrackTappedInCastModePlaysOnTheTv() throws Exception {
        DeviceHistory.selectRenderer(MusicJobsTest.pairedRecorder());
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertNotNull(await(() -> DeviceSessionManager.getInstance().isSelectedConnectedHome()));
        activity.findViewById(R.id.cast_img).performClick();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);  // the music tab of the footer
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        tap(root, "Albums");
        tap(root, "Blue Hours");
        tap(root, "Harbour Walk");
        assertNotNull(await(() -> {
            String uri = DlnaManager.getInstance().getDmcMediaInfo().getCurrentUri();
            return uri != null && uri.contains("/music/1-2.");
        }));
    }
}
