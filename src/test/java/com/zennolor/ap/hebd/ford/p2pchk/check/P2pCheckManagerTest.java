/*
 * Runs the P2P network check through P2pCheckManager's singleton and waits for its result to
 * arrive as a Message on the main looper. The check server is started once before the test. A
 * main-looper Handler copies each message it gets into an AtomicReference, and idle pumps the
 * looper until that reference is filled. One run must report what 1 with parsed Results and upload
 * a log that names the device id. A second run, stopped right after it starts, must report
 * nothing.
 */
package com.zennolor.ap.hebd.ford.p2pchk.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.p2pchk.msg.Results;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** The P2P network check as the settings screen runs it, against the native checker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class P2pCheckManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    /**
     * Builds a Handler on the main looper, so its messages are only delivered while the test pumps
     * that looper through ShadowLooper.
     */
    private static Handler listener(final AtomicReference<Message> reply) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a Message once handleMessage returns, so a copy is stored
                // instead of msg itself; otherwise its what and obj could be cleared before the
                // test reads them.
                Message m = Message.obtain();
                m.copyFrom(msg);
                reply.set(m);
            }
        };
    }

    /**
     * Pumps the main looper up to rounds times with a 10 ms sleep between, returning early once a
     * reply is set; 3000 rounds gives the check about 30 s plus the pumping time.
     */
    private static void idle(AtomicReference<Message> reply, int rounds) throws Exception {
        for (int i = 0; i < rounds && reply.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void aCheckReportsTheParsedResultAndAStoppedOneReportsNothing() throws Exception {
        // A phone without a SIM gives an empty operator name (the shadow's default is null).
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("");
        AppPreferences.setDispDeviceId("00112233aabbccdd"); // as RequestManager gives each install
        AtomicReference<Message> reply = new AtomicReference<Message>();
        // The result comes back only through this handler, so nothing arrives until idle pumps the
        // looper.
        P2pCheckManager.getInstance().start(listener(reply));
        idle(reply, 3000);
        assertNotNull(reply.get());
        assertEquals(1, reply.get().what);
        assertNotNull(((Results) reply.get().obj).getDeviceInfo());
        // The check's log goes up to the check server, named by the phone's device id (log upload).
        java.util.List<byte[]> logs = CloudServer.start().state().uploadedLogs;
        // The upload may finish after the reply, so the test polls the server's list for up to
        // 1500 × 10 ms = 15 s before it reads the first entry.
        for (int i = 0; i < 1500 && logs.isEmpty(); i++) {
            Thread.sleep(10);
        }
        String log = new String(logs.get(0));
        // The id taken from the reported Results must appear in the log's text with an underscore
        // on each side.
        org.junit.Assert.assertTrue(log, log.contains("_" + ((Results) reply.get().obj).getDeviceInfo().getDeviceId() + "_"));

        AtomicReference<Message> stopped = new AtomicReference<Message>();
        P2pCheckManager.getInstance().start(listener(stopped));
        // Stopping straight after starting must drop the pending result: about 1 s of pumping (100
        // rounds) must leave the second handler with no message.
        P2pCheckManager.getInstance().stop();
        idle(stopped, 100);
        assertNull(stopped.get());
    }
}
