package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.dokodemodiga.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Slideshow on the TV (part 8): a photo tapped in cast mode shows on the TV, and the next one follows after the set span. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSlideshowTest {

    private ActivityController<MainActivity> screen;
    private View pause;

    private static String onTv() {
        return DlnaManager.getInstance().getDmcMediaInfo().getCurrentUri();
    }

    /** Cast mode on, the photo tab, and its first photo (under its day's header) tapped: the TV shows it. */
    @Before
    public void castTheFirstPhoto() throws Exception {
        AppPreferences.setSlideshowSpan(0);  // 5 s, as the photo settings set it
        DeviceHistory.selectRenderer(MusicJobsTest.pairedRecorder());
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertNotNull(await(() -> DeviceSessionManager.getInstance().isSelectedConnectedHome()));
        activity.findViewById(R.id.cast_img).performClick();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(3);  // the photo tab of the footer
        ShadowLooper.idleMainLooper();
        RecyclerView list = await(() -> {
            for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
                if (tab instanceof PhotoFragment) {
                    for (Fragment child : tab.getChildFragmentManager().getFragments()) {
                        if (child instanceof PhotoListFragment && ((PhotoListFragment) child).getItemCount() == 3) {
                            return (RecyclerView) child.getView().findViewById(R.id.recycler_view);
                        }
                    }
                }
            }
            return null;
        });
        assertNotNull(list);
        RecyclerView.ViewHolder photo = await(() -> list.findViewHolderForAdapterPosition(1));
        photo.itemView.performClick();
        assertNotNull(await(() -> onTv() != null && onTv().endsWith("/photo/3.jpg")));  // the 5th's "Snowy garden"
        // The TV player's pause button takes taps once the TV plays the photo.
        pause = await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.renderer_frame).getView().findViewById(R.id.devicectl_pause_btn));
        assertNotNull(await(pause::isClickable));
    }

    @After
    public void closeTheScreen() {
        screen.pause().stop().destroy();
    }

    @Test
    public void thePhotoOnTheTvMakesWayForTheNextAfterTheSlideshowSpan() throws Exception {
        // No tap more: after the span the TV shows the next photo of the list, the 10th's "Fish market".
        assertNotNull(await(() -> onTv() != null && onTv().endsWith("/photo/2.jpg")));
    }

    @Test
    public void aPausedSlideshowKeepsThePhotoTillPlayIsTapped() throws Exception {
        pause.performClick();
        long end = System.currentTimeMillis() + 7000;  // past the span
        await(() -> System.currentTimeMillis() > end);
        assertTrue(onTv().endsWith("/photo/3.jpg"));

        pause.performClick();
        assertNotNull(await(() -> onTv() != null && onTv().endsWith("/photo/2.jpg")));
    }

    @Test
    public void skipBackOnTheFirstPhotoKeepsItAndThePlayerTakesTaps() throws Exception {
        ((View) pause.getParent()).findViewById(R.id.devicectl_skip_back_btn).performClick();
        assertTrue(pause.isClickable());
        assertTrue(onTv().endsWith("/photo/3.jpg"));
    }
}
