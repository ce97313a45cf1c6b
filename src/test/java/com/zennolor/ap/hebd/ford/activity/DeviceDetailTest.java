/*
 * Drives the pairing screen against the local cloud after a login. A recorder recorded and
 * selected in DeviceHistory shows in the registered list, its detail makes it the renderer, and a
 * confirmed delete empties both the list and the history. With the phone moved to mobile data, the
 * search finds nothing and the not-found view shows. A registration number entered step by step
 * through PairingFragment's child input fragments is refused once and then accepted. Every wait is
 * a polling loop over FirstRunTest.idle with a bound, so a slow reply fails the assert that
 * follows instead of hanging.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Device detail and unpairing on the pairing screen: a paired recorder's detail, made the renderer, then unpaired;
 * the screen when no recorder is found; a remote recorder paired by its registration number.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    /** The recorder found and paired at home, as the pairing screen leaves it, and selected. */
    public static DeviceSettings foundAndPairedAtHome() throws Exception {
        DeviceSettings recorder = new DeviceSettings();
        // The device is the one RecorderPairingTest.findRecorder gives, so this helper depends on
        // that search finding it.
        recorder.dlnaDevice = RecorderPairingTest.findRecorder().ddd;
        recorder.setRemoteType("0");
        recorder.setExpireDate("20301231");
        DeviceHistory.recordDevice(recorder);
        // The same DeviceSettings object is both recorded and selected, so the history holds it
        // and reports it as the selected device.
        DeviceHistory.selectDevice(recorder);
        return recorder;
    }

    @Test
    public void aPairedRecorderIsShownInDetailMadeTheRendererAndUnpaired() throws Exception {
        // The cloud is started before the login and before the pairing screen, since both send
        // requests to it.
        cloud.CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        foundAndPairedAtHome();

        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        ListView registered = pairing.findViewById(R.id.registed_device_list);
        // Polls in steps of one second of app time, at most 20, until the list has a row; a list
        // that is still empty fails the assert below.
        for (int i = 0; i < 20 && registered.getCount() == 0; i++) {
            FirstRunTest.idle(1);
        }
        assertEquals(1, registered.getCount());
        // Under Robolectric a ListView has no child views until populateItems lays its rows out,
        // so getChildAt(0) would be null without it.
        shadowOf(registered).populateItems();
        registered.getChildAt(0).findViewById(R.id.device_detail).performClick();
        FirstRunTest.idle(2);
        assertTrue(pairing.getCurrentFragment() instanceof PairingDeviceDetailFragment);
        assertEquals("Living room recorder", ((TextView) pairing.findViewById(R.id.friendly_name_home)).getText().toString());
        pairing.findViewById(R.id.setting_renderer).performClick();
        // M0001 is the id of the found recorder, the same id FirstRunTest asserts after pairing.
        assertEquals("M0001", DeviceHistory.getRendererDevice().dlnaDevice.getDeviceId());

        // Back on the list, the row's delete, confirmed, unpairs it on the cloud and drops it from the phone.
        pairing.findViewById(R.id.device_detail_back_img).performClick();
        FirstRunTest.idle(1);
        // A tap on the row opens a dialog; its delete view leads to the confirmation, which is the
        // latest AlertDialog when BUTTON_POSITIVE is clicked.
        shadowOf(registered).performItemClick(0);
        FirstRunTest.idle(1);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.registed_device_delete).performClick();
        FirstRunTest.idle(1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits while the adapter still holds its one row, up to 20 seconds, because the row only
        // goes once the cloud has answered.
        for (int i = 0; i < 20 && registered.getAdapter().getCount() == 1; i++) {
            FirstRunTest.idle(1);
        }
        assertEquals(0, registered.getAdapter().getCount());
        // The recorder is gone from DeviceHistory as well as from the list.
        assertNull(DeviceHistory.findByDeviceId("M0001"));
    }

    @Test
    public void offTheHomeNetworkTheSearchFindsNoRecorderAndThePairedOneShowsAway() throws Exception {
        cloud.CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        // Recorded but not selected, unlike foundAndPairedAtHome.
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice = RecorderPairingTest.findRecorder().ddd;
        recorder.setRemoteType("0");
        recorder.setExpireDate("20301231");
        DeviceHistory.recordDevice(recorder);
        // The phone leaves the home Wi-Fi for mobile data, where no search reaches the recorder.
        DlnaManager dlna = RecorderPairingTest.joinNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkMonitor.TYPE_MOBILE);
        // search() is polled every 50 ms, up to 100 times (5 s), until it gives null on the new
        // network.
        for (int i = 0; i < 100 && dlna.search() != null; i++) {
            Thread.sleep(50);
        }

        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        View notFound = pairing.findViewById(R.id.usable_device_notfound);
        // Up to 20 seconds of app time for the search's result to show the not-found view.
        for (int i = 0; i < 20 && notFound.getVisibility() != View.VISIBLE; i++) {
            FirstRunTest.idle(1);
        }
        assertEquals(View.VISIBLE, notFound.getVisibility());
        ListView registered = pairing.findViewById(R.id.registed_device_list);
        shadowOf(registered).populateItems();
        // The paired recorder stays listed although not found; only its row's icon resource is
        // checked.
        ImageView icon = registered.getChildAt(0).findViewById(R.id.image_registeddevice_icon);
        assertEquals(R.drawable.ic_diga, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRemoteRecorderIsPairedByItsRegistrationNumberAndAWrongOneIsRefused() throws Exception {
        cloud.CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        ShadowChoreographer.setPaused(true);  // frames on the app's clock (the input screens lay their texts out anew each frame)
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        pairing.findViewById(R.id.use_regist_number).performClick();
        PairingFragment registration = (PairingFragment) pairing.getCurrentFragment();
        // Two passes over the input steps. The first gives no text to the opening step (null),
        // then types 000000000 and a name. After the refusal the screen is back on the number's
        // step, so the second pass starts there with 567812345 and the name. Each input goes into
        // the fragment currently in input_area and is followed by that step's next button.
        for (String[] inputs : new String[][] {{null, "000000000", "Bedroom"}, {"567812345", "Bedroom"}}) {
            for (String input : inputs) {
                // Looked up again for every input rather than kept, so each input reaches the step
                // now shown.
                View step = registration.getChildFragmentManager().findFragmentById(R.id.input_area).getView();
                if (input != null) {
                    ((EditText) step.findViewById(R.id.edittext_input)).setText(input);
                }
                step.findViewById(R.id.next_button).performClick();
                FirstRunTest.idle(1);
            }
            // go_correct on the last step sends the inputs. The branch below is chosen by
            // inputs[1]: in the first pass that is 000000000, so the refusal branch runs; in the
            // second it is Bedroom, so the success branch runs.
            registration.getChildFragmentManager().findFragmentById(R.id.input_area).getView().findViewById(R.id.go_correct).performClick();
            if (inputs[1].equals("000000000")) {
                // Refused (F3030024): its message is shown, nothing is registered, and OK leads back to the number's input.
                assertNotNull(MusicJobsTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() == null ? null
                        : MusicJobsTest.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "The pairing password is wrong.")));
                // A refused number leaves the history null, not merely empty.
                assertNull(DeviceHistory.getHistoryList());
                ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive).performClick();
                FirstRunTest.idle(1);
                // Step 1 is the number's input that OK leads back to.
                assertEquals(1, registration.step);
            } else {
                // Step 4 has to be reached before its next button is clicked.
                assertTrue(MusicJobsTest.await(() -> registration.step == 4));
                registration.getChildFragmentManager().findFragmentById(R.id.input_area).getView().findViewById(R.id.next_button).performClick();
            }
            // One more second after each pass, so the second pass finds the number's step laid
            // out.
            FirstRunTest.idle(1);
        }
        ListView registered = pairing.findViewById(R.id.registed_device_list);
        // Only the accepted registration is listed, with the typed number kept as its passcode.
        assertEquals(1, registered.getCount());
        assertEquals("567812345", DeviceHistory.getHistoryList().get(0).getPasscode());
    }
}
