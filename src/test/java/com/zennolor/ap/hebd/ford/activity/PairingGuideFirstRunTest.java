package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

/** The first run's pairing screen left by its Next while the cloud's pairing list is still to come (own class: one first run a JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")  // a phone's screen: the guide is drawn round the search's list
public class PairingGuideFirstRunTest {

    @Test
    public void nextTappedBeforeTheCloudsPairingListComesLeavesThePairingScreenForGood() throws Exception {
        CountDownLatch pairingList = new CountDownLatch(1);
        cloud.CloudServer.start().held.put("pairingrefer.do", pairingList);
        ActivityController<PairingActivity> pairingScreen = FirstRunTest.toThePairedRecorder();
        pairingScreen.get().findViewById(R.id.next_text).performClick();
        FirstRunTest.next(pairingScreen.get(), InitializeActivity.class);
        pairingScreen.pause().stop().destroy();
        pairingList.countDown();
        // The late pairing list is kept (the cloud's pairing limit), and starts no search for the screen that has gone.
        assertTrue(MusicJobsTest.await(() -> "20301231".equals(DeviceHistory.findByDeviceId("M0001").getExpireDate())));
        FirstRunTest.idle(5);
    }
}
