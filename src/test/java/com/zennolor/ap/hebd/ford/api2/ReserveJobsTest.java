/*
 * Reserves a recording for the next hour, finds it on the recorder's reservation list, cancels it
 * once and checks that a second cancel of the same id is refused. Each request answers through a
 * callback, and the callback writes a short text such as "1 OK true" into an AtomicReference that
 * await reads, so one string comparison checks every field at once. The class restarts the cloud
 * server once and logs in before each test, so the requests are sent as that account.
 */
package com.zennolor.ap.hebd.ford.api2;

import static com.zennolor.ap.hebd.ford.api2.CloudJobsTest.await;
import static org.junit.Assert.assertEquals;

import com.zennolor.ap.hebd.ford.model.ReservationItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** Part 6: a recording reserved from the guide, listed on the reservation list and cancelled there. */
@RunWith(RobolectricTestRunner.class)
public class ReserveJobsTest {

    @BeforeClass
    public static void freshServer() throws Exception {
        // Stopping before starting gives the class a newly started server, so the list can be
        // expected to hold only this test's reservation.
        CloudServer.stop();
        CloudServer.start();
    }

    @Before
    public void loggedIn() throws Exception {
        CloudJobsTest.login("viewer@example.com", "secret-1");
    }

    /** The reservation list of a recorder as ReserveListFragment pages it: size, then title and id of each. */
    private static String reservations(String deviceId16) throws Exception {
        AtomicReference<String> reply = new AtomicReference<String>();
        // The helper asks with the same paging arguments as the list screen, 20 and 0.
        RequestManager.getInstance().loadReserves(deviceId16, 20, 0, (code, tranId, error, total, items) -> {
            // One reservation gives "1/1:Late drama=" followed by its id and ";". An empty list
            // gives just "1/0:".
            StringBuilder text = new StringBuilder(code + "/" + total + ":");
            for (ReservationItem item : items) {
                text.append(item.rsvTitle).append('=').append(item.reserveId).append(';');
            }
            reply.set(text.toString());
        });
        return await(reply);
    }

    @Test
    public void aReservedRecordingIsListedAndCancelledOnceAndAnUnknownOneIsRefused() throws Exception {
        // The recording starts 3,600,000 ms (one hour) from now and ends one hour after that.
        long start = System.currentTimeMillis() + 3600000L;
        AtomicReference<String> reserved = new AtomicReference<String>();
        // As the guide's reserve menu sends it (EpgFragment): DR to the HDD of the recorder, no repeat.
        RequestManager.getInstance().requestReserve("0400202612152100", 0, start, start + 3600000L, "Late drama", "DR", 0,
                "00", null, 0, 1, 0, 0, "0", "M0001",
                (result, status, error, time, tranId) -> reserved.set(result + " " + status + " " + (tranId != null)));
        // Result 1, status OK, and a transaction id came back.
        assertEquals("1 OK true", await(reserved));
        String listed = reservations("M0001");
        assertEquals(true, listed.startsWith("1/1:Late drama="));
        // The id sits between the first '=' and the first ';', which works here because the title
        // contains neither character and only one item is listed.
        String reserveId = listed.substring(listed.indexOf('=') + 1, listed.indexOf(';'));

        AtomicReference<String> cancelled = new AtomicReference<String>();
        // The same callback is used for both cancels, so each reply lands in one reference.
        RequestManager.ScanCallback callback = (code, status, message, errorCode, tranId) -> cancelled.set(code + " " + errorCode);
        RequestManager.getInstance().cancelReserve("M0001", reserveId, callback);
        assertEquals("1 null", await(cancelled));
        assertEquals("1/0:", reservations("M0001"));

        // The reference is cleared so that the earlier "1 null" cannot be read as the reply to the
        // second cancel.
        cancelled.set(null);
        RequestManager.getInstance().cancelReserve("M0001", reserveId, callback);
        // The id is already gone, so the cancel is refused with result 2 and error code E301.
        assertEquals("2 E301", await(cancelled));
    }
}
