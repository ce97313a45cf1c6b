package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.await;
import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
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

    /** Opens the small player into the large one and gives its queue's row at this position once it is laid out. */
    private static View queueRow(View player, int position) throws Exception {
        player.findViewById(R.id.smallplayer).performClick();
        RecyclerView queue = player.findViewById(R.id.largeplayer);
        queue.scrollToPosition(position);
        return await(() -> {
            RecyclerView.ViewHolder holder = queue.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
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

    /** The phone's player, stopped when the TV took over and started again from its queue, stops once more when the TV takes over again. */
    @Test
    public void thePhonesPlayerStartedAgainFromItsQueueStopsWhenTheTvTakesOver() throws Exception {
        DeviceHistory.selectRenderer(MusicJobsTest.pairedRecorder());
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        assertNotNull(await(() -> DeviceSessionManager.getInstance().isSelectedConnectedHome()));
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        tap(root, "Albums");
        tap(root, "Blue Hours");
        tap(root, "Harbour Walk");
        PlaybackController phone = PlaybackController.getInstance();
        assertNotNull(await(phone::isPlaying));

        // Cast mode on, a track tapped plays on the TV and stops the phone's player, which stays on screen with its queue.
        activity.findViewById(R.id.cast_img).performClick();
        Thread.sleep(500);  // the list takes one tap each half second
        tap(root, "Morning Light");
        assertNotNull(await(() -> phone.getState() == 2));
        activity.findViewById(R.id.cast_img).performClick();  // cast mode off

        // The phone's player opened, its queued track tapped plays on the phone again.
        View player = activity.findViewById(R.id.music_player_container);
        View row = queueRow(player, 1);
        row.findViewById(R.id.main_layout).performClick();
        assertNotNull(await(phone::isPlaying));

        // Cast mode on again, a track tapped stops the phone's player (its stop ends its headphone watch, which the start took up).
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));  // the large player closes to the small one
        activity.findViewById(R.id.cast_img).performClick();
        Thread.sleep(500);
        tap(root, "Morning Light");
        assertNotNull(await(() -> phone.getState() == 2));
    }

    /** The TV player's queue row submenu open when the system recreates the screen (a turn, a restore): the screen comes back, the submenu closed. */
    @Test
    public void theTvPlayersQueueSubmenuOpenWhenTheScreenIsRecreatedCloses() throws Exception {
        aTrackTappedInCastModePlaysOnTheTv();
        View root = screen.get().getWindow().getDecorView();
        MusicJobsTest.playLater(root, "Blue Hours");  // the album's menu: Play later queues its tracks on the TV

        // Over the guide tab, the TV player opened: its first queued track's submenu.
        ((TabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTab(0);
        View player = screen.get().findViewById(R.id.music_renderer_frame);
        View row = queueRow(player, 2);
        row.findViewById(R.id.submenu).performClick();
        ShadowLooper.idleMainLooper();

        Bundle state = new Bundle();
        screen.pause().stop().saveInstanceState(state).destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup(state);
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof MusicRendererPlayerFragment.SubMenuDialogFragment);
        }
    }
}
