/*
 * Finds the recorder over UPnP on a Wi-Fi network and pairs with it, locally and remotely.
 * joinNetwork gives the active network a transport through the Robolectric shadows and prods the
 * NetworkMonitor only when its type differs. findRecorder polls the DLNA search and is public so
 * that other test classes can reuse it. pair and pairingStatus send requests through
 * RequestManager and wait on an AtomicReference for the reply. Local pairing needs a login and its
 * key, and it is refused once the session is cleared.
 */
package com.zennolor.ap.hebd.ford.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.zennolor.ap.hebd.ford.activity.PairingDeviceRegistFragment;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** Finding the stand-in recorder on the home network and pairing with it, as the pairing screen does. */
@RunWith(RobolectricTestRunner.class)
public class RecorderPairingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Login and pairing both go through the cloud server.
        CloudServer.start();
    }

    /** The phone on a network of this transport (NetworkCapabilities.TRANSPORT_…), as the DLNA layer learns it. */
    public static DlnaManager joinNetwork(int transport, int type) {
        ConnectivityManager cm = ForDigaApplication.getInstance().getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addTransportType(transport);
        // The shadowed ConnectivityManager reports the active network with only the given
        // transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), network);
        DlnaManager manager = DlnaManager.getInstance();
        // The monitor is shared between tests. The connectivity broadcast is delivered to its
        // receiver directly, and only when its current type differs.
        if (NetworkMonitor.getInstance().getNetworkType() != type) {
            // The monitor was made by an earlier test on another network: the change reaches it as the broadcast would.
            BroadcastReceiver receiver = NetworkMonitor.getInstance().receiver;
            receiver.onReceive(ForDigaApplication.getInstance(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return manager;
    }

    /** The phone on Wi-Fi: the DLNA layer starts UPnP, and a search finds the recorder. */
    public static SearchDeviceResult findRecorder() throws Exception {
        DlnaManager manager = joinNetwork(NetworkCapabilities.TRANSPORT_WIFI, NetworkMonitor.TYPE_WIFI);
        ArrayList<SearchDeviceResult> found = null;
        // Up to 100 searches, 50 ms apart, until search returns a list instead of null.
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            found = manager.search();
        }
        // Exactly one recorder must be found.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The pairing request that the screen sends for a found recorder (startPairing, then requestRemote). */
    private static Object[] pair(SearchDeviceResult recorder) throws Exception {
        AtomicReference<Object[]> reply = new AtomicReference<Object[]>();
        // Pairing goes to the recorder's address and the pairing port from its description. The
        // callback receives the status and the data.
        RequestManager.getInstance().startScanTask(new RequestManager.Callback() {
            @Override
            public void onStatusResult(int status, String data) {
                reply.set(new Object[] {status, data});
            }
        }, false, recorder.getIpAddress(), recorder.ddd.getPairingPort(), null);
        return CloudJobsTest.await(reply);
    }

    @Test
    public void aFoundRecorderPairsAfterLoginForAUsablePeriodAndNotOnceLoggedOut() throws Exception {
        SearchDeviceResult recorder = findRecorder();
        assertEquals("127.0.0.1", recorder.getIpAddress());
        assertEquals("Living room recorder", recorder.ddd.getFriendlyName());
        assertTrue(recorder.ddd.isRegion("JP"));

        CloudJobsTest.login("viewer@example.com", "secret-1");
        AtomicReference<Integer> keyed = new AtomicReference<Integer>();
        // Status 1: the key from the login arrived, which pairing needs.
        RequestManager.getInstance().startStatusTask((status, message) -> keyed.set(status));
        assertEquals(Integer.valueOf(1), CloudJobsTest.await(keyed));
        Object[] paired = pair(recorder);
        assertEquals(1, paired[0]);
        // The data of a successful pairing is an expiry that the pairing screen maps to USABLE.
        assertEquals("USABLE", new PairingDeviceRegistFragment().getStateFromDate((String) paired[1]));
        // The expiry that the recorder gave is what keeps the paired recorder usable; once exceeded it is not.
        DeviceSettings device = new DeviceSettings();
        device.dlnaDevice = recorder.ddd;
        device.setRemoteType("0");
        device.setExpireDate((String) paired[1]);
        assertTrue(device.isUsable());
        // An expiry of "0" makes the same device unusable.
        device.setExpireDate("0");
        assertFalse(device.isUsable());

        // The anonymous DetailCallback overrides nothing. Clearing the session logs out, so the
        // next pairing fails with status 2.
        RequestManager.getInstance().clearSession(new RequestManager.DetailCallback() {
        });
        assertEquals(2, pair(recorder)[0]);
    }

    /** The pairing state of a remote recorder by its pairing password, as the pairing screen matches its list. */
    private static String pairingStatus(String passcode) throws Exception {
        // Lists the account's machines and returns the pairing status of the one whose passcode
        // matches, or null if none does.
        AtomicReference<ArrayList<MachineInfo>> list = new AtomicReference<ArrayList<MachineInfo>>();
        RequestManager.getInstance().startItemTask(new RequestManager.SearchCallback() {
            @Override
            public void onSearchResult(int result, int major, int minor, String code, String message, ArrayList<MachineInfo> machines) {
                list.set(machines);
            }
        });
        for (MachineInfo machine : CloudJobsTest.await(list)) {
            if (passcode.equals(machine.passcode)) {
                return machine.pairingStatus;
            }
        }
        return null;
    }

    @Test
    public void aRemoteRecorderPairsWithItsPasswordOnlyAndIsUnpairedByItsMatchId() throws Exception {
        // Logged in as the login screen leaves it: the account's service registration, the login type.
        ForDigaApplication.getInstance().setRegistrationId((String) CloudJobsTest.login("viewer@example.com", "secret-1")[3]);
        AppPreferences.setLoginType(false);
        AtomicReference<Object[]> refused = new AtomicReference<Object[]>();
        // Passcode "0000" is refused with result 2 and code F3030024.
        RequestManager.getInstance().requestRemotePairing((result, code, message) -> refused.set(new Object[] {result, code}), "0000", "Bedroom");
        assertEquals(2, CloudJobsTest.await(refused)[0]);
        assertEquals("F3030024", refused.get()[1]);

        AtomicReference<Integer> paired = new AtomicReference<Integer>();
        // The recorder's own passcode is accepted, and the list then shows its status as "1".
        RequestManager.getInstance().requestRemotePairing((result, code, message) -> paired.set(result), "567812345", "Bedroom");
        assertEquals(Integer.valueOf(1), CloudJobsTest.await(paired));
        assertEquals("1", pairingStatus("567812345"));

        AtomicReference<Integer> unpaired = new AtomicReference<Integer>();
        // Unpairing is done by match id, not by passcode, and the status returns to "0".
        RequestManager.getInstance().deletePairing(new RequestManager.ErrorCallback() {
            @Override
            public void onOperationError(int result, String code, String message) {
                unpaired.set(result);
            }
        }, "uuid:rec-0002");
        assertEquals(Integer.valueOf(1), CloudJobsTest.await(unpaired));
        assertEquals("0", pairingStatus("567812345"));
    }
}
