/*
 * Builds a non-cancelable message dialog whose title, messages, button labels, checkbox and layout
 * come from the fragment's argument Bundle, read under the public key names below. Button clicks
 * and checkbox changes go to the target fragment, or to the activity when there is none, if it
 * implements the matching listener. Each report carries this fragment's tag, and button reports
 * also carry the created dialog and any content object from the arguments. The dialog never
 * dismisses itself on a click; that is left to the listener.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.activity.BaseDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;

/**
 * @file   MessageDialogFragment.java
 * @brief  Message dialog for the fragment
 */
public class MessageDialogFragment extends BaseDialogFragment {
    /**
     * Listener for this dialog
     */
    public interface ButtonClickListener {
        /**
         *
         * @param tag the tag of this dialog fragment
         * @param dialog the dialog
         * @param which which button was clicked.
         * @param contentData the object added in the dialog's creation arguments.
         */
        public void onDialogButton(String tag, android.app.Dialog dialog, int which, Object contentData);
    }
    /**
     * Receives checkbox changes. It is kept only through a weak reference, so this fragment does
     * not hold it alive.
     */
    public interface CheckedChangeListener {
        /**
         *
         * @param tag the tag of this dialog fragment
         * @param buttonView CheckBox object
         * @param isChecked true if checked
         */
        void onCheckedChanged(String tag, CompoundButton buttonView, boolean isChecked);
    }
    /**
     * A strong reference, unlike the checkbox listener below.
     */
    private ButtonClickListener buttonListener = null;
    private WeakReference<CheckedChangeListener> checkedListenerRef = null;
    /**
     * The Serializable under contentKey or, failing that, the Parcelable under callbackKey; it is
     * passed back unchanged with every button click.
     */
    private Object extraData = null;
    /**
     * Set when the dialog is created, before any button can be clicked, so the click handlers pass
     * the real dialog.
     */
    private AlertDialog dialog;

    /**
     * Argument keys: positive, negative, recommend and type hold ints, checkboxvalue a boolean,
     * content a Serializable, callback a Parcelable, and the rest strings.
     */
    public static String titleKey = "title";
    public static String messageKey = "message";
    public static String secondMessageKey = "secondmessage";
    public static String checkBoxMessageKey = "checkboxmsg";
    public static String checkBoxValueKey = "checkboxvalue";
    public static String contentKey = "content";
    public static String callbackKey = "callback";
    public static String positiveKey = "positive";
    public static String negativeKey = "negative";
    public static String recommendKey = "recommend";
    public static String typeKey = "type";
    /** The same keys under the names that some screens use; ARG_BUTTON_COUNT 1 is singleButtonType. */
    public static String ARG_TITLE = titleKey;
    public static String ARG_MESSAGE = messageKey;
    public static String ARG_POSITIVE_BUTTON = positiveKey;
    public static String ARG_NEGATIVE_BUTTON = negativeKey;
    public static String ARG_BUTTON_COUNT = typeKey;
    /**
     * Bits tested in the type argument. Both can be set, e.g. 0x0011 gives a single-button layout
     * with the checkbox shown.
     */
    public static int singleButtonType = 0x0001;
    public static int checkBoxFlag = 0x0010;
    /**
     * Keeps the listeners that the target implements
     * @param target fragment or activity
     */
    private void attachListeners(Object target) {
        // A target implementing both interfaces fills both fields. One implementing neither leaves
        // them null, and clicks then reach no one.
        if(target != null &&  target instanceof ButtonClickListener) {
            this.buttonListener = (ButtonClickListener)target;
        }
        if(target != null &&  target instanceof CheckedChangeListener) {
            this.checkedListenerRef = new WeakReference<CheckedChangeListener>((CheckedChangeListener)target);
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // Applies to the fragment, so back press does not close the dialog.
        setCancelable(false);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        final Bundle args = getArguments();
        String title = null;
        String message = "";
        String secondMessage =null;
        String checkBoxMessage = null;
        boolean checkBoxValue = false;
        boolean singleButton = false;
        int type = 0;
        int positive = 0;
        int negative = 0;
        int recommend = 0;
        // Without arguments the dialog shows an empty message, the layout's own button labels, two
        // buttons and no checkbox.
        if(args !=null) {
            // The Serializable content wins; the Parcelable is read only when it is absent.
            this.extraData = args.getSerializable(contentKey);
            if (extraData == null) {
                this.extraData = args.getParcelable(callbackKey);
            }
            title = args.getString(titleKey, null);
            message = args.getString(messageKey, "");
            secondMessage = args.getString(secondMessageKey, null);
            checkBoxMessage = args.getString(checkBoxMessageKey, null);
            checkBoxValue = args.getBoolean(checkBoxValueKey, false);
            positive = args.getInt(positiveKey, 0);
            negative = args.getInt(negativeKey, 0);
            recommend = args.getInt(recommendKey, 0);
            type = args.getInt(typeKey, 0);
            // Example: type 0x0011 masked with 0x0001 gives 0x0001, so the single-button layout is
            // used.
            singleButton = (type&singleButtonType)==singleButtonType;
        }
        // The target fragment is preferred; otherwise the host activity is checked for the
        // listeners.
        attachListeners((this.getTargetFragment() != null) ? this.getTargetFragment() : this.getActivity());

        // set title
        if (title != null) {
            TextView titleView = new TextView(getActivity());
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            int pad = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
            titleView.setPadding(pad, pad, pad, pad);
            TextViewCompat.setTextAppearance(titleView, R.style.MediumDPTextSize);
            alertDialogBuilder.setCustomTitle(titleView);
        }
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        // The single-button layout may have no negative view, which is why that view is
        // null-checked further down.
        final View dialogView = inflater.inflate(singleButton?R.layout.dialog_custom_single_button:R.layout.dialog_custom_double_button, null);
        alertDialogBuilder.setView(dialogView);

        // set message
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        // Newlines are turned into <BR> tags before the text is passed to fromHtml. The movement
        // method then makes links in the resulting text respond to taps.
        message = message.replace("\n", "<BR>");
        messageView.setText(ObjectCopier.fromHtml(message));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        TextViewCompat.setTextAppearance(messageView, R.style.MediumDPTextSize);

        // set second message
        TextView messageView_2 = (TextView) dialogView.findViewById(R.id.message_2);
        // Without a second message the view keeps whatever visibility the layout gives it.
        if (secondMessage != null) {
            secondMessage = secondMessage.replace("\n", "<BR>");
            messageView_2.setText(ObjectCopier.fromHtml(secondMessage));
            messageView_2.setMovementMethod(LinkMovementMethod.getInstance());
            TextViewCompat.setTextAppearance(messageView_2, R.style.MediumDPTextSize);
            messageView_2.setVisibility(View.VISIBLE);
        }
        // set check box
        if((type&checkBoxFlag)==checkBoxFlag) {
            final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);
            // Without a label argument the checkbox keeps its layout text.
            if (checkBoxMessage != null) {
                checkBox.setText(checkBoxMessage);
            }
            // The initial state is set before the listener is attached, so it is not reported as a
            // change.
            checkBox.setChecked(checkBoxValue);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (MessageDialogFragment.this.checkedListenerRef != null) {
                        // The listener may have been collected since it was attached; the change
                        // is then dropped.
                        CheckedChangeListener listener = MessageDialogFragment.this.checkedListenerRef.get();
                        if (listener != null) {
                            listener.onCheckedChanged(MessageDialogFragment.this.getTag(), buttonView, isChecked);
                        }
                    }
                }
            });
        }

        // set event for positive button
        TextView positiveView = (TextView) dialogView.findViewById(R.id.positive);
        // A positive value is used as a string resource id, and 0 keeps the label from the layout.
        if(positive > 0) positiveView.setText(positive);
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageDialogFragment.this.buttonListener != null) {
                    // BUTTON_POSITIVE identifies the button, and the listener receives the same
                    // extraData on every click.
                    MessageDialogFragment.this.buttonListener.onDialogButton(MessageDialogFragment.this.getTag(), dialog, android.app.AlertDialog.BUTTON_POSITIVE, extraData);
                }

            }
        });

        // set event for negative button
        TextView negativeView = (TextView) dialogView.findViewById(R.id.negative);
        // Absent in the single-button layout, so only the positive button exists there.
        if(negativeView != null) {
            if (negative > 0) negativeView.setText(negative);
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageDialogFragment.this.buttonListener != null) {
                        MessageDialogFragment.this.buttonListener.onDialogButton(MessageDialogFragment.this.getTag(), dialog, android.app.AlertDialog.BUTTON_NEGATIVE, extraData);
                    }

                }
            });
        }
        // recommend of button
        if (recommend == android.app.AlertDialog.BUTTON_POSITIVE) {
            // recommend is compared with the BUTTON_POSITIVE and BUTTON_NEGATIVE constants. The
            // default 0 matches neither, so no button is bolded.
            positiveView.setTypeface(null, Typeface.BOLD);
        } else if (recommend == android.app.AlertDialog.BUTTON_NEGATIVE && negativeView != null) {
            negativeView.setTypeface(null, Typeface.BOLD);
        }

        // Stored in the field that the click handlers read.
        dialog = alertDialogBuilder.create();
        return dialog;
    }
}
