/*
 * Shows the LoadingDialog and both MessageDialogFragment classes over Robolectric activities, then
 * checks what they display, how they close and what they report. Host records each button press
 * from the ui.utility fragment and dismisses the dialog itself, so a closed dialog after a click
 * shows that the listener was called. The key-request test drives MainActivity against the
 * CloudServer started in the test. The last two tests check that the activity-package fragment
 * keeps its text across a pause and a recreate.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.activity.MainActivity;
import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** The loading and message dialogs: they show over a screen and close. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** A screen that answers the message dialog's buttons as the app's screens do: it closes the dialog. */
    public static class Host extends FragmentActivity implements MessageDialogFragment.ButtonClickListener {
        /**
         * Holds one entry per press, made of tag, button and content joined by spaces, and is
         * compared as a whole through toString().
         */
        final ArrayList<String> clicks = new ArrayList<String>();

        @Override
        public void onDialogButton(String tag, Dialog dialog, int which, Object contentData) {
            clicks.add(tag + " " + which + " " + contentData);
            dialog.dismiss();
        }
    }

    @Test
    public void theLoadingDialogShowsUncancellableAndClosesOnce() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(host);
        dialog.show();
        assertTrue(dialog.isShowing());
        // A back press must leave the loading dialog up; the second dismiss checks that closing an
        // already closed dialog leaves it closed without throwing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theLoadingDialogCoversTheOneTimeKeyRequestOfAKeyedPageAndCloses() throws Exception {
        CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlConstants.getOneTimeKeyUrl())));
        // This is read right after startActivity, with no looper idle in between, so the loading
        // dialog must be showing as soon as the URL is taken.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());

        AtomicReference<Intent> page = new AtomicReference<Intent>();
        // Polls up to 1500 rounds, idling the main looper and sleeping 10 ms each round, which
        // gives the key request roughly 15 seconds to answer before the asserts below fail.
        for (int i = 0; i < 1500 && page.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            page.set(Shadows.shadowOf(main).getNextStartedActivity());
            Thread.sleep(10);
        }
        assertFalse(loading.isShowing());
        // The started page must carry an onetimekey query parameter of exactly 32 lowercase hex
        // digits; the page's URL is the failure message.
        assertTrue(page.get().getDataString(), page.get().getData().getQueryParameter("onetimekey").matches("[0-9a-f]{32}"));
    }

    private static MessageDialogFragment show(Host host, Bundle args, String tag) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        fragment.show(host.getSupportFragmentManager(), tag);
        // Idling the main looper lets the fragment transaction committed by show() run, so the
        // dialog exists when the caller reads getDialog().
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    @Test
    public void theMessageDialogShowsItsTextAndReportsTheButtonWithItsContent() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Bundle args = new Bundle();
        args.putString(MessageDialogFragment.messageKey, "Line one\nLine two");
        // The single-button type leaves no negative button in the layout and hides the checkbox.
        args.putInt(MessageDialogFragment.typeKey, MessageDialogFragment.singleButtonType);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putSerializable(MessageDialogFragment.contentKey, "REC0001");
        MessageDialogFragment fragment = show(host, args, "info");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Line one\nLine two", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertNull(dialog.findViewById(R.id.negative));
        assertEquals(View.GONE, dialog.findViewById(R.id.checkbox).getVisibility());

        dialog.findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();
        // The click reaches the host as "info -1 REC0001": the tag given to show,
        // AlertDialog.BUTTON_POSITIVE (-1) and the serialized content.
        assertEquals("[info " + AlertDialog.BUTTON_POSITIVE + " REC0001]", host.clicks.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theTwoButtonDialogReportsTheNegativeButton() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Bundle args = new Bundle();
        args.putString(MessageDialogFragment.messageKey, "Delete?");
        // No type is given here, yet the dialog has a negative button, and it reports
        // BUTTON_NEGATIVE (-2) with null content.
        MessageDialogFragment fragment = show(host, args, "ask");
        fragment.getDialog().findViewById(R.id.negative).performClick();
        assertEquals("[ask " + AlertDialog.BUTTON_NEGATIVE + " null]", host.clicks.toString());
        // Accepts either no dialog at all or a hidden one.
        assertFalse(fragment.getDialog() != null && fragment.getDialog().isShowing());
    }

    /** The screens' plain message dialog with the message "Saved." and an OK button, shown on the screen. */
    private static com.zennolor.ap.hebd.ford.activity.MessageDialogFragment showSaved(org.robolectric.android.controller.ActivityController<Host> screen) {
        // This is the activity package's MessageDialogFragment, set up through setters rather than
        // an arguments Bundle.
        com.zennolor.ap.hebd.ford.activity.MessageDialogFragment fragment = new com.zennolor.ap.hebd.ford.activity.MessageDialogFragment();
        fragment.setMessage("Saved.");
        fragment.setPositiveLabel("OK");
        fragment.show(screen.get().getSupportFragmentManager(), "saved");
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /** The screens' plain message dialog shows its text in the one dialog it opens, also once its screen comes back. */
    @Test
    public void thePlainMessageDialogShowsOneDialogWithItsTextAfterAReturnToItsScreen() throws Exception {
        org.robolectric.android.controller.ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
        com.zennolor.ap.hebd.ford.activity.MessageDialogFragment fragment = showSaved(screen);
        screen.pause().resume();
        // getShownDialogs() counts every dialog shown so far, so 1 means the pause and resume did
        // not open a second one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Saved.", ((TextView) fragment.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The screens' plain message dialog, its screen made anew (a turn), shows again with its text and its button. */
    @Test
    public void thePlainMessageDialogShowsAgainWithItsTextWhenItsScreenIsMadeAnew() throws Exception {
        org.robolectric.android.controller.ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
        showSaved(screen);
        // recreate() destroys the Host and builds a new one, and the fragment manager brings the
        // fragment back under the tag "saved" with a new dialog, so the message and the OK label
        // must survive the recreate.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("saved")).getDialog();
        assertEquals("Saved.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
