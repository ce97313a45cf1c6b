/*
 * Shows a satisfaction question with yes and no buttons that cannot be dismissed by the back key
 * or an outside tap. Yes opens the dialog returned by MainActivity.createPagerAdapter and closes
 * this one. The first press of no swaps in a thank-you message, hides yes and the divider and
 * relabels no as close. A second press dismisses the dialog and sends a not-satisfied analytics
 * event.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.dokodemodiga.R;

public class SatisfactionSurveyDialog extends DialogFragment {

    private TextView messageText;
    private View dividerView;
    private TextView yesButton;
    private TextView noButton;
    /**
     * False until the first press of no; it decides whether that button switches to the thank-you
     * state or closes the dialog.
     */
    private boolean thanksShown = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();

        // With no title bar and both cancel paths turned off, the buttons are the only way to
        // close this dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        View v = inflater.inflate(R.layout.dialog_satisfaction_survey, null);

        messageText = (TextView) v.findViewById(R.id.message_satisfaction_survey);

        dividerView = v.findViewById(R.id.satisfaction_survey_dialog_border);

        yesButton = (TextView) v.findViewById(R.id.satisfaction_survey_dialog_yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host activity to be MainActivity; any other host throws
                // ClassCastException here.
                MainActivity ma = (MainActivity) getActivity();
                ma.createPagerAdapter().show(getFragmentManager(), null);
                SatisfactionSurveyDialog.this.dismiss();
            }
        });
        noButton = (TextView) v.findViewById(R.id.satisfaction_survey_dialog_no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press keeps the dialog open and only changes the text. Hiding with
                // INVISIBLE rather than GONE keeps the layout space, so the close button stays
                // where no was.
                if (! thanksShown) {
                    messageText.setText(R.string.message_thanks_satisfaction_survey);
                    dividerView.setVisibility(View.INVISIBLE);
                    yesButton.setVisibility(View.INVISIBLE);
                    noButton.setText(R.string.close_text);
                    thanksShown = true;
                } else {
                    // The event uses the dialog title string as its category and the not-satisfied
                    // string as its action.
                    SatisfactionSurveyDialog.this.dismiss();
                    AnalyticsTracker.getInstance().sendEvent(getString(R.string.title_satisfaction_survey_dialog),
                            getString(R.string.ga_action_not_satisfied));
                }
            }
        });

        return v;
    }

}
