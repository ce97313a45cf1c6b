/*
 * Wraps an AlertDialog with OK and Cancel buttons that report to a listener. Cancelling the
 * dialog, by back press or through cancel(), counts as a negative answer.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zennolor.dokodemodiga.R;

public class OkCancelDialog {
    public interface OkCancelListener {
        void onPositive();
        void onNegative();
    }

    AlertDialog dialog = null;
    /**
     * The listener is called from every handler, so a non-null one is required.
     */
    public OkCancelDialog(Activity parent, String msg, final OkCancelListener listener) {
        dialog = new AlertDialog.Builder(parent)
                .setMessage(msg)
                .setPositiveButton(parent.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive();
                    }
                })
                .setNegativeButton(parent.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back press or cancel() ends here and reports onNegative, the same as the
                    // Cancel button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onNegative();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Cancelling runs the cancel listener above, so this also calls onNegative.
     */
    public void cancel() {
        dialog.cancel();
    }

    public void open() {
        show();
    }

    /** Closes the dialog without calling the listener. */
    public void dismiss() {
        dialog.dismiss();
    }
}
