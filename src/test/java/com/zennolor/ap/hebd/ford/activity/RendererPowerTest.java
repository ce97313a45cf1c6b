package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Renderer control from the main screen: a recording plays on the paired TV, and the TV player's power button switches it off. */
@RunWith(RobolectricTestRunner.class)
public class RendererPowerTest {

    @Test
    public void aRecordingPlaysOnTheTvWhichThePowerButtonSwitchesOffOnceConfirmed() throws Exception {
        AppPreferences.setDispDeviceId("00112233aabbccdd");
        // The recorder found and paired as the pairing screen leaves it: selected, and the renderer.
        DeviceHistory.selectRenderer(DeviceDetailTest.foundAndPairedAtHome());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();  // its start opens the renderer session
        assertNotNull(MusicJobsTest.await(() -> DeviceSessionManager.getInstance().isSelectedConnectedHome()));

        // Cast mode on, then a recording started as its detail screen starts it: it plays on the TV.
        main.findViewById(R.id.cast_img).performClick();
        assertTrue(ForDigaApplication.getInstance().isPlaybackAllowed());
        ContentInfo recording = new ContentInfo();
        recording.fromJson("{\"contentSourceType\":\"rec\",\"deviceId16\":\"M0001\",\"diskId\":\"0\",\"contentId\":\"0/rec/0001\",\"resumePoint\":\"0\",\"title\":\"Evening News\",\"duration\":\"1800\",\"date\":\"20261214T190000\",\"encryption\":\"off\"}");
        main.startPlayback(recording, new JsonParams(recording.toString()), 0);
        Fragment player = MusicJobsTest.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.renderer_frame));
        assertTrue(MusicJobsTest.await(() -> DlnaManager.getInstance().getDmcMediaInfo().getCurrentUri()).endsWith("0/rec/0001"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ERROR"));

        // Its power button asks first, and OK switches the TV off.
        player.getView().findViewById(R.id.button_power).performClick();
        FirstRunTest.idle(1);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("poweroff")).getDialog().findViewById(R.id.positive).performClick();
        assertNotNull(MusicJobsTest.await(() -> DlnaManager.getInstance().getDmcMediaInfo().getCurrentUri() == null));
    }
}
