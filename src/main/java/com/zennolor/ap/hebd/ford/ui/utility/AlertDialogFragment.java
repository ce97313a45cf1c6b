package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A plain alert: title, message and up to two buttons whose labels are set before it is shown.
 * A button press goes to onDialogButton, which subclasses override; by default it closes the
 * dialog as BaseDialogFragment.onDialogResult does.
 */
public class AlertDialogFragment extends DialogFragmentBase {
    private String title = null;
    private String message = null;
    private String positiveLabel = null;
    private String negativeLabel = null;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveLabel(String label) {
        positiveLabel = label;
    }

    public void setNegativeLabel(String label) {
        negativeLabel = label;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogButton(which, AlertDialogFragment.this, getTag());
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message);
        // A button without a label is left out.
        if (positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, buttonListener);
        }
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, buttonListener);
        }
        return builder.create();
    }

    /**
     * Called with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public void onDialogButton(int id, DialogFragmentBase dialog, String tag) {
        onDialogResult(id, null, tag);
    }
}
