/*
 * Runs the login, information, push notice and network check requests through RequestManager
 * against the cloud server started once for the class. Every request replies on a callback, so the
 * helpers put the reply into an AtomicReference and await idles the main looper until it is set.
 * login is shared with the other test classes: ready must run first, and it returns the result
 * code, error code, recorder list and registration id in that order.
 */
package com.zennolor.ap.hebd.ford.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.Validity;
import com.zennolor.ap.hebd.ford.model.VersionInfo;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** The cloud jobs of part 2 through RequestManager, against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    /** Runs the main looper until the reply has come (the requests run on the task pool). */
    public static <T> T await(AtomicReference<T> reply) throws Exception {
        // Gives up after 3000 rounds of 10 ms, about 30 seconds, and then returns null, so a
        // missing reply shows up as a null or as a failed cast in the caller.
        for (int i = 0; i < 3000 && reply.get() == null; i++) {
            // Callbacks posted to the main thread run only while the looper is idled here.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return reply.get();
    }

    /** This phone's profile, with the Katana seed that every request sends, made by the app's own step. */
    public static void ready() {
        // An empty task is enough, because only the wait for the profile to be made matters here.
        RequestManager.getInstance().waitUntilReady(new RequestManager.RequestTask() {
        });
    }

    /** Logs in as the app's login screen does: the profile first, then rvlogin. */
    public static Object[] login(String user, String password) throws Exception {
        AtomicReference<Object[]> reply = new AtomicReference<Object[]>();
        ready();
        RequestManager.getInstance().requestLogin(user, password, null, new RequestManager.ListCallback() {
            @Override
            public void onListResult(int result, int fault, int http, String errorCode, String message, String userStatus,
                                     Integer level, ArrayList<MachineInfo> machines, String registrationId, ArrayList<String> ids) {
                // Tests read this array by position: 0 is the result, 1 the error code, 2 the
                // recorders, 3 the registration id.
                reply.set(new Object[] {result, errorCode, machines, registrationId});
            }
        });
        return await(reply);
    }

    @Test
    public void loginGivesTheAccountsRecordersAndKeepsTheSessionAndAWrongPasswordIsRefused() throws Exception {
        Object[] refused = login("viewer@example.com", "wrong");
        // A result of 2 with error code E001 is the refusal, and no one-time key is kept after it.
        assertEquals(2, refused[0]);
        assertEquals("E001", refused[1]);
        assertNull(AppPreferences.getOneTimeKey());

        Object[] ok = login("viewer@example.com", "secret-1");
        assertEquals(1, ok[0]);
        @SuppressWarnings("unchecked")
        ArrayList<MachineInfo> machines = (ArrayList<MachineInfo>) ok[2];
        assertEquals(2, machines.size());
        assertEquals("M0001", machines.get(0).remoteId);
        assertEquals("Bedroom recorder", machines.get(1).accountName);
        // The registration id is "100001" for a registered account, against "-1" for one that is
        // not yet registered.
        assertEquals("100001", ok[3]);
        assertTrue(AppPreferences.getOneTimeKey() != null);
    }

    @Test
    public void anAccountNotYetRegisteredForTheServiceIsMarked() throws Exception {
        Object[] ok = login("newcomer@example.com", "secret-2");
        assertEquals(1, ok[0]);
        assertEquals("-1", ok[3]);
        assertTrue(((ArrayList<?>) ok[2]).isEmpty());
    }

    @Test
    public void informationKeepsThisSystemsNoticesAndPushNoticesAreListed() throws Exception {
        ready();
        AtomicReference<InfoListLoader> info = new AtomicReference<InfoListLoader>();
        // The loader is built on its own thread, and the reference is set only once the
        // constructor has returned, while await keeps the main looper going.
        new Thread(() -> info.set(new InfoListLoader())).start();
        assertEquals(1, await(info).getResultCode());
        ArrayList<String> titles = new ArrayList<String>();
        for (Validity item : info.get().getItems()) {
            titles.add(item.title);
        }
        assertEquals(Arrays.asList("Service maintenance on 20 December", "New version of the app"), titles);

        AtomicReference<ArrayList<VersionInfo>> notices = new AtomicReference<ArrayList<VersionInfo>>();
        RequestManager.getInstance().requestPushedList(new RequestManager.FavoriteListCallback() {
            @Override
            public void onFavoriteListLoaded(int result, String message, String title, ArrayList<VersionInfo> list) {
                notices.set(list);
            }
        });
        assertEquals(3, await(notices).size());
    }

    @Test
    public void theNetworkCheckFindsItsServerUpThenItsCodeGetsTheVerdictAndMessageThatItsScreenShows() throws Exception {
        ready();
        AtomicReference<Integer> state = new AtomicReference<Integer>();
        // The callback only stores the state it gets, and 1 means the server was found up.
        RequestManager.getInstance().startHealthCheck(state::set);
        assertEquals(Integer.valueOf(1), await(state));
        // Each case is a check code, the verdict expected for it and a phrase that its decoded
        // page must contain.
        String[][] cases = {{"1111", "OK", "reached from outside."}, {"1131", "NG", "blocks connections"},
            {"1012", "Unknown", "could not be told"}};
        for (String[] c : cases) {
            AtomicReference<String[]> reply = new AtomicReference<String[]>();
            RequestManager.getInstance().startCheckTask((code, error, errorMessage, html, verdict) ->
                    reply.set(new String[] {code + "", html, verdict}), c[0]);
            assertEquals(c[0], "1", await(reply)[0]);
            assertEquals(c[1], reply.get()[2]);
            // The page comes URL-encoded, so it is decoded as UTF-8 before the phrase is looked
            // for, and the failure message shows the raw page.
            assertTrue(reply.get()[1], URLDecoder.decode(reply.get()[1], "UTF-8").contains(c[2]));
        }
    }
}
