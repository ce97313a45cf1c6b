/*
 * Checks RendererManager's answers when no renderer is connected, and the callback of
 * PowerStateTask. A session is opened and closed around the requests. Both refusals are read right
 * after each call, with no looper pumping, so they must be delivered synchronously.
 */
package com.zennolor.ap.hebd.ford.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** Renderer control's rules (play on the TV and power from the screen: activity/RendererPowerTest). */
@RunWith(RobolectricTestRunner.class)
public class RendererManagerTest {

    @Test
    public void anUnconnectedSessionRefusesPowerAndReadinessRequestsAtOnce() {
        RendererManager renderer = RendererManager.getInstance();
        // Only startSession is called, so the session has no connected renderer.
        renderer.startSession();

        AtomicReference<Integer> power = new AtomicReference<Integer>();
        // The callback's resultCode must already be 8 by the time requestPowerState returns.
        renderer.requestPowerState(null, (request, resultCode, status) -> power.set(resultCode));
        assertEquals(Integer.valueOf(8), power.get());

        AtomicReference<Object[]> ready = new AtomicReference<Object[]>();
        renderer.checkRendererReady(null, params -> ready.set(params));
        // The readiness callback gets three parameters: the text error, the code 3000000012 and
        // null.
        assertArrayEquals(new Object[] {"error", "3000000012", null}, ready.get());
        renderer.endSession();
    }

    @Test
    public void thePowerStateCheckHandsTheStatusAndTargetBack() throws Exception {
        AtomicReference<Object[]> reply = new AtomicReference<Object[]>();
        new PowerStateTask(RuntimeEnvironment.getApplication(), "tv",
                (status, target) -> reply.set(new Object[] {status, target})).execute();
        // Pumps the main looper for up to 500 × 10 ms = 5 s until the task's callback has fired.
        for (int i = 0; i < 500 && reply.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The status must be 0, and the target must be the same tv string that was handed to the
        // constructor.
        assertArrayEquals(new Object[] {0, "tv"}, reply.get());
    }
}
