package com.zennolor.app.hebd.ford;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's preferences, made on the first start, are what the next start reads. */
@RunWith(RobolectricTestRunner.class)
public class ForDigaApplicationTest {

    @Test
    public void theInstallIdAndTheAcceptedEulaAreKeptAcrossStarts() {
        ForDigaApplication app = (ForDigaApplication) RuntimeEnvironment.getApplication();
        String uuid = AppPreferences.getUuid();
        assertNotNull(uuid);
        byte[] key = app.getKeyBytes();
        assertEquals(6, key.length);
        assertTrue(app.isEulaUpdateNeeded());
        app.saveEulaVersion();

        app.onCreate();
        assertEquals(uuid, AppPreferences.getUuid());
        assertArrayEquals(key, app.getKeyBytes());
        assertFalse(app.isEulaUpdateNeeded());
    }

    @Test
    public void storedPlaybackMethodAndBufferAreForcedToTheFixedOnes() {
        ForDigaApplication app = (ForDigaApplication) RuntimeEnvironment.getApplication();
        AppPreferences.setPlaybackMethod("METHOD2");
        AppPreferences.setBufferSecDefault(0);
        AppPreferences.setBufferSec(9);
        app.syncStoredValues();
        assertEquals("METHOD1", AppPreferences.getPlaybackMethod());
        assertEquals("METHOD1", AppPreferences.getPlaybackMethodDefault());
        assertEquals(4, AppPreferences.getBufferSec());
        assertEquals(4, AppPreferences.getBufferSecDefault());
    }
}
