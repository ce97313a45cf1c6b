/*
 * Checks the music settings screen for a member without premium: standard play quality shows as
 * chosen, the CD quality check stays hidden, and a tap area laid over the choice opens a dialog
 * instead of changing the quality. The show helper builds a fully set up main activity, adds the
 * fragment over its content view and lets pending work run before handing back the fragment's
 * view.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Music settings (part 8): the play and download qualities, which only premium members may change. */
@RunWith(RobolectricTestRunner.class)
public class MusicSettingFragmentTest {

    /** Shows a screen fragment in the app's main screen, as its menus do. */
    static View show(Fragment fragment) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commitNow attaches the fragment and creates its view before returning; a plain commit
        // would only be queued, and getView could still be null below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs what was posted to the main thread during start-up, so the views show their settled
        // state when read.
        ShadowLooper.idleMainLooper();
        return fragment.getView();
    }

    @Test
    public void aMemberWhoIsNotPremiumIsOfferedPremiumInsteadOfAQualityChoice() {
        View screen = show(new MusicSettingFragment());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play_standard_quality_check).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play_cd_quality_check).getVisibility());
        View overlay = screen.findViewById(R.id.premium_overlay_layout_music_play_tap_area);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        overlay.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Pressing the positive button must leave the stored play quality at STANDARD and its
        // check shown: the dialog never changes the setting itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("STANDARD", AppPreferences.getAudioPlayQuality());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play_standard_quality_check).getVisibility());
    }
}
