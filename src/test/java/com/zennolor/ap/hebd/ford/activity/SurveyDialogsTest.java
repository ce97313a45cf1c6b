package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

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
        survey.show(activity.getSupportFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        return survey;
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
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
        EvaluateDialogFragment rating = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            rating = fragment instanceof EvaluateDialogFragment ? (EvaluateDialogFragment) fragment : rating;
        }
        click(rating.getView().findViewById(R.id.evaluate_media_access_dialog_yes_button));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        assertFalse(rating.isAdded());
    }
}
