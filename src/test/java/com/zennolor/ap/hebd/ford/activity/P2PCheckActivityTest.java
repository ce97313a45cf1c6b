package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zennolor.dokodemodiga.R;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2PCheckActivityTest {
    /** The screen's cloud requests go to the stand-in (and the JVM trusts its certificate from the first one on). */
    @BeforeClass
    public static void startServer() throws Exception {
        cloud.CloudServer.start();
    }

    /** The check screen without login: skip stores the flag and leads on to pairing. */
    @Test
    public void skipLeadsToPairing() {
        P2PCheckActivity activity = Robolectric.buildActivity(P2PCheckActivity.class).setup().get();
        assertTrue(activity.getCurrentFragment() instanceof P2pCheckTopFragment);
        activity.findViewById(R.id.p2pcheck_skip_button).performClick();
        assertTrue(AppPreferences.isP2pCheckSkip());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("calling_activity_type", 0));
        assertTrue(activity.isFinishing());
    }
}
