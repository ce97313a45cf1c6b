/*
 * Opens the favourites page on the main screen with the cloud server started, taps its register
 * button, and waits for the "addKeyword" dialog to show its entry panel. It then checks that the
 * dialog's premium-member and request-result panels are both gone, so only the entry form is left.
 */
package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.GuideJobsTest.favourites;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/** The add-keyword dialog (part 6) of the favourites page: its panels as the keyword count decides them. */
@RunWith(RobolectricTestRunner.class)
public class AddKeywordDialogTest {

    @Test
    public void theAddKeywordDialogShowsOnlyItsEntryFormOnceTheKeywordsAreCounted() throws Exception {
        CloudServer.start();
        MainActivity activity = GuideJobsTest.mainScreen();
        FavoriteWordRegistrationFragment words = favourites(activity);
        Thread.sleep(600);
        words.getView().findViewById(R.id.favorite_regist_button).performClick();
        // The lambda yields null until the fragment exists, its Dialog has been created and the
        // entry panel is visible.
        View form = MusicJobsTest.await(() -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("addKeyword");
            // getDialog() is null between the fragment being found and its dialog being built, so
            // both checks come before findViewById.
            View panel = dialog == null || ((DialogFragment) dialog).getDialog() == null ? null
                    : ((DialogFragment) dialog).getDialog().findViewById(R.id.add_favorite_word_layout);
            // The root view, not the panel, is returned: the two other panels are looked up from
            // it, and a search from the panel would cover only its own subtree.
            return panel != null && panel.getVisibility() == View.VISIBLE ? panel.getRootView() : null;
        });
        assertNotNull(form);
        assertEquals(View.GONE, form.findViewById(R.id.induction_premium_member_layout).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.request_result_layout).getVisibility());
    }
}
