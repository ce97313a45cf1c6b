/*
 * Logs in to the cloud server, fetches the recorder's on-air channels and plays the first one
 * through PlayerFragment.startPlayback. The callback's list is passed across through an
 * AtomicReference that CloudJobsTest.await waits on. The channel's JSON feeds both the ContentInfo
 * list and the JsonParams list that the fragment gets. The player manager must reach state 6, play
 * from the recorder's tuner URL, and return to state 1 after finishPlayer.
 */
package com.zennolor.ap.hebd.ford.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.activity.PlayerFragment;
import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api3.OnAirListingRequest;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.model2.OnAirChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/**
 * Streaming a live channel: the channel of the recorder's on-air list is played as the player
 * screen starts a channel list; the recorder's tuner serves the channel to the player engine.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

    @Test
    public void aLiveChannelIsStreamedFromTheRecordersTunerUnderTheChannelsIds() throws Exception {
        CloudServer.start();
        // login returns an array whose first element must be 1 before any request is made.
        assertEquals(1, CloudJobsTest.login("viewer@example.com", "secret-1")[0]);
        AtomicReference<ArrayList<OnAirChannel>> onAir = new AtomicReference<ArrayList<OnAirChannel>>();
        // Asks for the tuner channels of recorder M0001 under OTD; the callback only stores the
        // list, which is checked once await returns.
        RequestManager.getInstance().requestTunerChannels("M0001", "OTD", new RequestManager.CategoryCallback() {
            @Override
            public void onResult(int code, String title, String msg, ArrayList<OnAirChannel> result) {
                onAir.set(result);
            }
        });
        // The first channel is turned back into JSON, the form the player screen works from.
        String channel = OnAirListingRequest.buildChannelJson(CloudJobsTest.await(onAir).get(0));
        RecordingStreamTest.selectRecorder();
        ContentInfo content = new ContentInfo();
        // The same text is parsed into a ContentInfo and also wrapped as JsonParams, so both lists
        // describe one channel at index 0.
        content.fromJson(channel);
        ArrayList<ContentInfo> contents = new ArrayList<ContentInfo>();
        contents.add(content);
        ArrayList<JsonParams> params = new ArrayList<JsonParams>();
        params.add(new JsonParams(channel));

        // The new fragment is never attached to an activity, so playback runs without a picture
        // surface.
        new PlayerFragment().startPlayback(params, contents, 0);
        // Playing (6) once the player holds enough of the air's timed pictures (without a picture surface, as in the background).
        assertEquals(6, RecordingStreamTest.runUntil(() -> MediaPlayerManager.getInstance().getState() == 6));
        assertTrue("the recorder's tuner serves the channel", DlnaManager.getInstance().isStreamReady());
        // The URL must point at the local recorder's port 50100 and its TUNER path.
        assertEquals("http://127.0.0.1:50100/TUNER-UD-HG-0000-7FE0-7FE0-0400-0000", MediaPlayerManager.getInstance().getCurrentItem().contentUrl);
        MediaPlayerManager.getInstance().finishPlayer();
        // finishPlayer must bring the state back to 1.
        assertEquals(1, RecordingStreamTest.runUntil(() -> MediaPlayerManager.getInstance().getState() == 1));
    }
}
