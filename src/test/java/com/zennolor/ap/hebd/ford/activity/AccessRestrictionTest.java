package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.ui.utility.AccessRestrictDialog;
import com.zennolor.dokodemodiga.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;

/** The cloud restricts the access at the start. */
@RunWith(RobolectricTestRunner.class)
public class AccessRestrictionTest {

    /** The start with the login restricted: the restriction that it shows. */
    private static Fragment restrictedStart() throws Exception {
        CloudServer.start().state().restrict.put("rvlogin.do", new JSONObject().put("error_code", "F3010002").put("error_msg", "Restricted"));
        ShadowChoreographer.setPaused(true);
        FirstRunTest.onWifi();
        CloudJobsTest.ready();
        SettingJobsTest.pairedRecorder();
        AppPreferences.saveCredentials("viewer@example.com", "secret-1");
        InitializeActivity start = Robolectric.buildActivity(InitializeActivity.class).setup().get();
        return SettingJobsTest.await(() -> start.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccessRestrictDialog).findFirst().orElse(null));
    }

    /** The login at the start is restricted: the restriction's "See information" opens the information screen. */
    @Test
    public void aRestrictedLoginAtTheStartShowsTheRestrictionAndItsInformation() throws Exception {
        Fragment dialog = restrictedStart();
        dialog.getView().findViewById(R.id.see_information).performClick();
        FirstRunTest.next(dialog.getActivity(), InformationActivity.class);
    }

    /** Re-login tapped twice while the restriction holds shows the loading each time, which then goes. */
    @Test
    public void reLoginTappedTwiceWhileRestrictedShowsTheLoadingWhichThenGoes() throws Exception {
        Fragment dialog = restrictedStart();
        dialog.getView().findViewById(R.id.re_login).performClick();
        FirstRunTest.idle(3);
        dialog.getView().findViewById(R.id.re_login).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        FirstRunTest.idle(6);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
