/*
 * Drives the satisfaction survey and the rating request behind its "yes" under Robolectric, either
 * by showing the survey directly or by letting finished plays bring it up. Each step that changes
 * fragments ends by idling the main looper, so later lookups see the committed change. The play
 * helper starts playback through the activity and waits for the shared player manager. It then
 * calls the player fragment's start and finish callbacks itself and waits for the stored success
 * count to rise and the engine to settle. The counting test needs the cloud server and a paired
 * recorder before the main screen is built.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudServer;

/** The satisfaction survey and the rating request that its "yes" leads to (part 9), shown over the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SurveyDialogsTest {

    /** Shows the survey the way MainActivity.showRatingPromptIfNeeded does. */
    private static SatisfactionSurveyDialog survey(MainActivity activity) {
        SatisfactionSurveyDialog survey = new SatisfactionSurveyDialog();
        // A null tag: the survey is found later by its type, not by a tag.
        survey.show(activity.getSupportFragmentManager(), null);
        // Showing a dialog commits asynchronously; idling here makes getView non-null for the
        // caller.
        ShadowLooper.idleMainLooper();
        return survey;
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Plays a recording on the phone's player to its end; the test stands for the player engine's start and end. */
    private static void playToTheEnd(MainActivity activity, ContentInfo recording) throws Exception {
        activity.startPlayback(recording, new JsonParams("{}"), 0);
        // await repeats the lambda until it returns non-null, so null here means keep waiting.
        PlayerFragment player = SettingJobsTest.await(() -> {
            PlayerFragment shown = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("mediaPlayer");
            // the engine starts only once the manager has taken its item
            return shown != null && shown.isPlayerActive() && MediaPlayerManager.getInstance().getCurrentItem() != null ? shown : null;
        });
        // PlaybackItem is an inner class, so it is created through the manager instance.
        MediaPlayerManager.PlaybackItem item = MediaPlayerManager.getInstance().new PlaybackItem();
        item.contentInfo = recording;
        // The count is read before the finish callback so the wait below can see it rise, e.g.
        // from 4 to anything above 4.
        int played = AppPreferences.getPlaySuccessCount();
        ForDigaApplication.getInstance().incrementCounter();
        player.onStart(item);
        player.onFinish(item);
        SettingJobsTest.await(() -> AppPreferences.getPlaySuccessCount() > played ? true : null);
        // The engine ends its session on its own thread; its late end would close the next play.
        MediaPlayerManager engine = MediaPlayerManager.getInstance();
        // Waits until the engine reports the state checked here and holds no item, so the next
        // play does not start against a session still ending.
        SettingJobsTest.await(() -> engine.getState() == 1 && engine.getCurrentItem() == null ? true : null);
    }

    /**
     * Returns the view of the first added survey, or null when none is added.
     */
    private static View shownSurvey(MainActivity activity) {
        // Idling first applies any pending show or dismiss before the fragments are listed.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // isAdded skips a dismissed dialog that the manager may still list.
            if (fragment instanceof SatisfactionSurveyDialog && fragment.isAdded()) {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void theSurveyPromptsOnItsOwnAfterTheFifthPlayedRecordingAndOnlyOnce() throws Exception {
        CloudServer.start();
        RecorderPairingTest.findRecorder();
        SettingJobsTest.pairedRecorder();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContentInfo recording = new ContentInfo();
        recording.contentSourceType = "rec";
        recording.deviceId16 = "M0001";
        recording.diskId = "0";
        // Thirty-two zero digits followed by eight more characters give a 40-character id.
        recording.contentId = String.format("%032d", 0) + "00000001";
        recording.contentCapability = "2";
        // Four finished plays must stay below the prompt; the fifth, checked against a count of 5,
        // brings it.
        for (int i = 1; i <= 4; i++) {
            playToTheEnd(activity, recording);
        }
        assertNull(shownSurvey(activity));
        playToTheEnd(activity, recording);
        assertEquals(5, AppPreferences.getPlaySuccessCount());
        View survey = shownSurvey(activity);
        // The first "no" swaps in the thanks message and the second closes the dialog, as the
        // second test checks step by step.
        click(survey.findViewById(R.id.satisfaction_survey_dialog_no_button));
        click(survey.findViewById(R.id.satisfaction_survey_dialog_no_button));
        assertNull(shownSurvey(activity));
        // A sixth play shows nothing, so the survey prompts only once.
        playToTheEnd(activity, recording);
        assertNull(shownSurvey(activity));
    }

    @Test
    public void noThanksAndThenClosesWhileYesAsksForARatingThatOpensTheStore() throws Exception {
        CloudServer.start();  // the main screen asks the cloud; its host names and trust store must be set first
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SatisfactionSurveyDialog survey = survey(activity);
        View view = survey.getView();
        click(view.findViewById(R.id.satisfaction_survey_dialog_no_button));
        assertEquals("Thank you for your feedback.", ((TextView) view.findViewById(R.id.message_satisfaction_survey)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.satisfaction_survey_dialog_yes_button).getVisibility());
        assertTrue(survey.isAdded());
        click(view.findViewById(R.id.satisfaction_survey_dialog_no_button));
        assertFalse(survey.isAdded());

        SatisfactionSurveyDialog again = survey(activity);
        click(again.getView().findViewById(R.id.satisfaction_survey_dialog_yes_button));
        assertFalse(again.isAdded());
        // The loop keeps the last rating dialog found; if none is added, rating stays null and the
        // next click fails.
        EvaluateDialogFragment rating = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            rating = fragment instanceof EvaluateDialogFragment ? (EvaluateDialogFragment) fragment : rating;
        }
        click(rating.getView().findViewById(R.id.evaluate_media_access_dialog_yes_button));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the running package name, so it follows the app id.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse(rating.isAdded());
    }
}
