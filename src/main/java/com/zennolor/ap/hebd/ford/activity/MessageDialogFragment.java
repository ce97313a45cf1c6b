/*
 * Builds a non-cancelable AlertDialog from up to four strings set before the fragment is shown: an
 * optional title, an optional message, and optional positive and negative buttons. The strings are
 * saved in the instance state and read back in onCreateDialog, so a fragment recreated by the
 * system shows the same dialog. A button tap reports the button id, together with this fragment's
 * tag, through onDialogResult inherited from BaseDialogFragment.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

public class MessageDialogFragment extends BaseDialogFragment {
    private AlertDialog.Builder builder;
    private String title = null;
    private String message = null;
    private String positiveLabel = null;
    private String negativeLabel = null;

    private static final MessageDialogFragment instance = new MessageDialogFragment();

    public void setTitle(String v) {
        title = v;
    }

    public void setMessage(String v) {
        message = v;
    }

    public void setPositiveLabel(String v) {
        positiveLabel = v;
    }

    public void setNegativeLabel(String v) {
        negativeLabel = v;
    }

    public MessageDialogFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog; a null field is saved as null and
        // read back as null, so that part of the dialog stays absent.
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("positiveLabel", positiveLabel);
        outState.putString("negativeLabel", negativeLabel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The content is added here, to the dialog that the fragment shows, so the setters must be
        // called before the fragment is shown; a fragment made anew takes them from its saved state.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            positiveLabel = savedInstanceState.getString("positiveLabel");
            negativeLabel = savedInstanceState.getString("negativeLabel");
        }
        builder = new AlertDialog.Builder(getActivity());

        // Back presses and outside taps do not close the dialog, so one of its buttons is the
        // user's way out.
        setCancelable(false);

        // A centered 18dp title view, padded by dialog_setting_padding.
        TextView textView = new TextView(getActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        textView.setGravity(Gravity.CENTER);
        int p = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        textView.setPadding(p, p, p, p);

        // The title view is attached only when a title is set, so an untitled dialog has no title
        // area.
        if(title != null) {
            textView.setText(title);
            builder.setCustomTitle(textView);
        }
        if(message != null) {
            builder.setMessage(message);
        }
        // A null label leaves that button out; when both labels are null, the dialog has no
        // buttons.
        if(positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The result carries no payload; the tag tells the receiver which dialog was
                    // answered.
                    onDialogResult(DialogInterface.BUTTON_POSITIVE, null, getTag());
                }
            });
        }

        if(negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDialogResult(DialogInterface.BUTTON_NEGATIVE, null, getTag());
                }
            });
        }

        return builder.create();
    }
}
