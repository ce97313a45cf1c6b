/*
 * Shows one cast member's details in a dialog that cannot be cancelled. onCreateDialog builds a
 * centred custom title and inflates the content layout into dialogView. It then asks the shared
 * RequestManager for the member whose id was given through setCastId. The callback either fills
 * the views through bindCastInfo or opens a MessageDialogFragment that targets this fragment. When
 * that error dialog's button is pressed, onDialogButton closes both dialogs. setCastId has to be
 * called before the dialog is created, because the id is read when the request is sent; if it
 * never is, the request is sent for "0".
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.model2.CastMember;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.WebImageView;
import com.zennolor.dokodemodiga.R;

public class CastInfoDialog extends DialogFragmentBase implements MessageDialogFragment.ButtonClickListener {

    /**
     * Used both to show the error dialog and, in onDialogButton, to recognise its button
     * callbacks.
     */
    private static String errorTag = "ERROR";
    /**
     * Set in onCreateDialog before the request is started, so it is already inflated when
     * bindCastInfo reads it.
     */
    View dialogView = null;
    private int castId;

    private RequestManager dataManager = null;

    /**
     * The name is always written. An optional field that is empty leaves its views as the layout
     * defines them, and the birthday and birthplace labels get their text only when a value
     * exists.
     */
    private void bindCastInfo(CastMember cast) {

        if (!TextUtils.isEmpty(cast.thumbnailUrl)) {
            WebImageView castThumbnail = (WebImageView) dialogView.findViewById(R.id.cast_thumbnail);
            castThumbnail.setImage(cast.thumbnailUrl);
        }
        TextView castNameText = (TextView) dialogView.findViewById(R.id.cast_name);
        castNameText.setText(cast.name);

        if (!TextUtils.isEmpty(cast.details)) {
            TextView detailsText = (TextView) dialogView.findViewById(R.id.performer_details);
            detailsText.setText(cast.details);
        }

        // The birthday is shown only when both parts are present.
        if (!TextUtils.isEmpty(cast.birthYear) && !TextUtils.isEmpty(cast.birthMonthDay)) {
            TextView birthdayLabel = (TextView) dialogView.findViewById(R.id.birthday);
            birthdayLabel.setText(R.string.birthday);

            TextView birthdayText = (TextView) dialogView.findViewById(R.id.performer_birthday);
            // birthMonthDay must have at least four characters. Its first two characters are
            // followed by the month suffix string and the next two by the day suffix. For example,
            // year "1980" with "0315" gives "1980", the year suffix, "03", the month suffix, "15",
            // the day suffix.
            birthdayText.setText(cast.birthYear + getString(R.string.detail_program_cast_birty_year) + cast.birthMonthDay.substring(0, 2) + getString(R.string.detail_program_cast_birty_month) + cast.birthMonthDay.substring(2, 4) + getString(R.string.detail_program_cast_birty_day));
        }

        if (!TextUtils.isEmpty(cast.birthplace)) {
            TextView birthplaceLabel = (TextView) dialogView.findViewById(R.id.birthplace);
            birthplaceLabel.setText(R.string.birthplace);

            TextView birthplaceText = (TextView) dialogView.findViewById(R.id.performer_birthplace);
            birthplaceText.setText(cast.birthplace);
        }
    }

    /**
     * The target fragment is this one, which implements the button listener, so the error dialog's
     * button reaches onDialogButton under errorTag.
     */
    private void showErrorDialog(String errorMessage) {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.messageKey, errorMessage);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, -1);

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), errorTag);
    }

    private void loadCastInfo() {

        // castId is sent as its decimal string. Status 1 binds the result, 3 is ignored, 2 shows
        // the connection error, and any other status does nothing.
        dataManager.fetchCastInfo(Integer.toString(this.castId), new RequestManager.ImageCallback() {
            @Override
            public void onResult(int statusCode, String errorCode, String errorMessage, String apiUrl, CastMember cast) {
                // A reply after the dialog was closed is dropped: the closed dialog has no context
                // for its strings and no fragment manager for the error dialog.
                if (!isAdded()) {
                    return;
                }
                if (statusCode == 1) {
                    // A successful reply with no member leaves the layout as it was inflated.
                    if (cast != null) {
                        bindCastInfo(cast);
                    }
                } else if (statusCode == 3) {
                    return;
                } else if (statusCode == 2) {
                    String message = getString(R.string.error_message_connect_err);
                    showErrorDialog(message);
                }

            }

        });
    }

    public void setCastId(int castId) {
        this.castId = castId;

    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int button, Object arg) {
        // Only the error dialog is handled: it is dismissed first, then this dialog, so no screen
        // stays open after a failed load.
        if (tag.equals(errorTag)) {
            dialog.dismiss();
            this.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches do not close the dialog; only the positive button or
        // the error dialog's button can.
        this.setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView text = new TextView(getActivity());
        text.setText(getString(R.string.cast_information));
        text.setTextColor(ContextCompat.getColor(getActivity(), R.color.menu_blue1));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setGravity(Gravity.CENTER);
        int padding = (int) this.getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
        text.setPadding(padding, padding, padding, padding);
        builder.setCustomTitle(text);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialogView = inflater.inflate(R.layout.dialog_detailcast_information, null);

        builder.setView(dialogView);

        TextView detailsText = (TextView) dialogView.findViewById(R.id.performer_details);
        TextView positiveBtn = (TextView) dialogView.findViewById(R.id.positive);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        // Assigned before loadCastInfo, which uses it right away.
        dataManager = RequestManager.getInstance();

        // The request starts before the dialog is built and may answer after it closes; the
        // isAdded check in the callback covers that case.
        loadCastInfo();

        return builder.create();
    }


}
