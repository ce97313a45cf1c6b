/*
 * Plays a recording in a PlayerFragment hosted by a bare FragmentActivity with background play set
 * to 0, then takes the activity through pause and stop. The recorder is paired and selected first
 * through RecordingStreamTest's helpers. The player manager must reach state 9 once the activity
 * has stopped.
 */
package com.zennolor.ap.hebd.ford.player;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.zennolor.ap.hebd.ford.activity.PlayerFragment;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Background play off: leaving the app suspends the playback that the player screen shows. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayOffTest {

    @Test
    public void withBackgroundPlayOffLeavingTheAppSuspendsThePlayback() throws Exception {
        RecordingStreamTest.selectRecorder();
        AppPreferences.setBackgroundPlaySetting(0);
        ActivityController<FragmentActivity> app = Robolectric.buildActivity(FragmentActivity.class).setup();
        PlayerFragment player = new PlayerFragment();
        // The fragment is added with commitNow under the tag mediaPlayer, so its view exists
        // before play is called.
        app.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, player, "mediaPlayer").commitNow();
        player.play(RecordingStreamTest.recording(), null, 0);
        // runUntil returns the player manager's state at the moment the stream becomes ready, and
        // that state must be 5.
        assertEquals(5, RecordingStreamTest.runUntil(() -> DlnaManager.getInstance().isStreamReady()));

        // Pause then stop is the path the activity takes when the user leaves the app.
        app.pause().stop();
        assertEquals("suspended", 9, RecordingStreamTest.runUntil(() -> MediaPlayerManager.getInstance().getState() == 9));
    }
}
