/*
 * Checks that values the application saves in its preferences come back after a simulated restart,
 * and that syncStoredValues overwrites the stored playback settings. restart clears Android's
 * in-process SharedPreferences cache, attaches a new ForDigaApplication to the old base context
 * and runs its onCreate. The new object can therefore read only what reached the preference files.
 */
package com.zennolor.app.hebd.ford;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app's preferences, made on the first start, are what the next start reads. */
@RunWith(RobolectricTestRunner.class)
public class ForDigaApplicationTest {

    /**
     * A new start: the process's preference objects are gone, so a new application object reads
     * what the last one saved from the files.
     */
    private static ForDigaApplication restart(ForDigaApplication before) {
        // Reached by reflection because the cache is a private static field of the hidden
        // ContextImpl class.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(
                ReflectionHelpers.loadClass(ForDigaApplicationTest.class.getClassLoader(), "android.app.ContextImpl"),
                "sSharedPrefsCache").clear();
        ForDigaApplication after = new ForDigaApplication();
        // attach is hidden in Application, so it is called by reflection with the first
        // application's base context, which points at the same files.
        ReflectionHelpers.callInstanceMethod(Application.class, after, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, before.getBaseContext()));
        after.onCreate();
        return after;
    }

    @Test
    public void theInstallIdAccountEulaAndOneTimeKeyAreKeptAcrossStarts() {
        ForDigaApplication app = (ForDigaApplication) RuntimeEnvironment.getApplication();
        String uuid = AppPreferences.getUuid();
        assertNotNull(uuid);
        byte[] key = app.getKeyBytes();
        // The key is 6 bytes long and must be the same bytes after the restart.
        assertEquals(6, key.length);
        assertTrue(app.isEulaUpdateNeeded());
        assertNull(app.getDeviceModel());
        app.saveEulaVersion();
        AppPreferences.saveCredentials("viewer@example.com", "secret-1");
        AppPreferences.saveOneTimeKey("k-123", "20991231");

        ForDigaApplication next = restart(app);
        // The new onCreate makes the new object the one that getInstance() returns.
        assertSame(next, ForDigaApplication.getInstance());
        assertEquals(uuid, AppPreferences.getUuid());
        assertArrayEquals(key, next.getKeyBytes());
        assertFalse(next.isEulaUpdateNeeded());
        assertTrue(AppPreferences.isLoggedIn());
        assertEquals("viewer@example.com", AppPreferences.getCpUsername());
        assertEquals("secret-1", AppPreferences.getCpPassword());
        // getDeviceModel() gives null on a fresh install and, after the restart, the one-time key
        // saved above.
        assertEquals("k-123", next.getDeviceModel());
    }

    @Test
    public void theProfileMadeOnAFreshInstallStillSendsCloudRequestsAfterARestart() throws Exception {
        cloud.CloudServer.start();
        ForDigaApplication app = (ForDigaApplication) RuntimeEnvironment.getApplication();
        assertNull(app.getCachedToken());
        // The first element of the login result is 1 both before and after the restart, so the
        // fresh-install profile still sends requests.
        assertEquals(1, CloudJobsTest.login("viewer@example.com", "secret-1")[0]);
        restart(app);
        assertEquals(1, CloudJobsTest.login("viewer@example.com", "secret-1")[0]);
    }

    @Test
    public void storedPlaybackMethodAndBufferAreForcedToTheFixedOnes() {
        ForDigaApplication app = (ForDigaApplication) RuntimeEnvironment.getApplication();
        AppPreferences.setPlaybackMethod("METHOD2");
        AppPreferences.setBufferSecDefault(0);
        AppPreferences.setBufferSec(9);
        // Whatever was stored (METHOD2, a default of 0 and a buffer of 9) comes out as METHOD1 and
        // 4, for both each value and its default.
        app.syncStoredValues();
        assertEquals("METHOD1", AppPreferences.getPlaybackMethod());
        assertEquals("METHOD1", AppPreferences.getPlaybackMethodDefault());
        assertEquals(4, AppPreferences.getBufferSec());
        assertEquals(4, AppPreferences.getBufferSecDefault());
    }
}
