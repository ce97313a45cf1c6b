/*
 * Guides the user through setting a private-mode password for the selected device in one
 * non-cancelable dialog whose content updateView switches among five view types. The positive
 * button steps from the intro (0) or an error (4) to password entry (1); entering a 4 to 8 digit
 * code stores it and hands off to handleState with the session manager's selected status.
 * handleState either shows connecting or runs verifyPassword, which queries the device on a worker
 * thread and then shows a confirmation (3) or an error (4). The active flag, set when the dialog
 * is built and cleared on dismiss, lets that worker stop early.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.jni.GeneralInfoResponse;
import com.zennolor.dokodemodiga.R;

public class PasswordDialogFragment extends DialogFragmentBase implements View.OnClickListener
{
    public interface PasswordDialogListener
    {
        void onDismissed();
    }

    private DeviceSessionManager sessionManager = DeviceSessionManager.getInstance();
    /**
     * Taken from the target fragment when it implements PasswordDialogListener; told when the
     * dialog is dismissed.
     */
    private PasswordDialogListener listener;
    private AlertDialog dialog;
    /**
     * Text typed in the entry view, kept after leaving it so the confirm message and the device
     * check can use it; empty until then.
     */
    private String password;
    private TextView titleText;
    private TextView topMessage;
    private TextView bottomMessage;
    private CheckBox checkBox;
    private EditText passwordEdit;
    private TextView positiveButton;
    private TextView negativeButton;
    /**
     * Current view type, 0 to 4, which decides what the positive button does.
     */
    private int viewType;
    /**
     * True from onCreateDialog until onDismiss; the worker in verifyPassword checks it before
     * contacting the device.
     */
    private boolean active;

    public PasswordDialogFragment()
    {
        password = "";
        active = false;
    }

    /**
     * Type 0 is the intro with checkbox and link, 1 password entry, 2 connecting with OK disabled,
     * 3 confirmation, 4 error with errorMessage as text. Returns without changes if the fragment
     * has no activity or is detached; an unknown type is still stored in viewType but changes no
     * views.
     */
    private void updateView(int type, String errorMessage)
    {
        if (getActivity() == null || isDetached())
            return;

        viewType = type;

        switch (type)
        {
            case 0:
                titleText.setText(getString(R.string.dialog_private_title));
                // The FAQ URL is wrapped in an anchor and newlines become <BR> because HTML
                // rendering drops plain newlines; LinkMovementMethod makes the link tappable.
                String inputMessage = getString(R.string.dialog_password_init, "<a href=" + UrlConstants.getDiga3Faq2Url() + ">", "</a>");
                inputMessage = inputMessage.replace("\n", "<BR>");
                Spanned spanned = AppUtils.fromHtml(inputMessage);
                topMessage.setMovementMethod(LinkMovementMethod.getInstance());
                topMessage.setText(spanned);
                checkBox.setVisibility(View.VISIBLE);
                bottomMessage.setText(R.string.dialog_password_setting);
                bottomMessage.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.GONE);
                negativeButton.setVisibility(View.VISIBLE);
                positiveButton.setEnabled(true);
                break;
            case 1:
                titleText.setText(getString(R.string.dialog_password_title));
                topMessage.setText(getString(R.string.dialog_password_input_change));
                checkBox.setVisibility(View.GONE);
                bottomMessage.setVisibility(View.VISIBLE);
                bottomMessage.setText(R.string.dialog_password_warning);
                passwordEdit.setVisibility(View.VISIBLE);
                negativeButton.setVisibility(View.VISIBLE);
                // OK is enabled only if the text already in the field passes the check, so
                // returning to entry keeps the button in step with the kept text.
                boolean isValidPwd = isValidPassword(passwordEdit.getEditableText());
                positiveButton.setEnabled(isValidPwd);
                break;
            case 2:
                titleText.setText(getString(R.string.dialog_password_title));
                topMessage.setText(R.string.connecting_to_device);
                checkBox.setVisibility(View.GONE);
                bottomMessage.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.GONE);
                negativeButton.setVisibility(View.VISIBLE);
                positiveButton.setEnabled(false);
                break;
            case 3:
                titleText.setText(getString(R.string.dialog_password_title));
                topMessage.setText(getString(R.string.dialog_password_confirm, password));
                checkBox.setVisibility(View.GONE);
                bottomMessage.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setEnabled(true);
                break;
            case 4:
                titleText.setText(getString(R.string.dialog_password_title));
                topMessage.setText(errorMessage);
                checkBox.setVisibility(View.GONE);
                bottomMessage.setVisibility(View.GONE);
                passwordEdit.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setEnabled(true);
                break;
            default:
                return;

        }

        // Every handled type ends with the positive button labelled OK.
        positiveButton.setText(R.string.ok);
    }

    private void setListener(Object object)
    {
        if (object != null && object instanceof PasswordDialogListener)
            listener = (PasswordDialogListener) object;
    }

    private void showErrorMessage(String errorMessage)
    {
        updateView(4, errorMessage);
    }

    /**
     * Accepts 4 to 8 characters that Integer.parseInt reads as a number; any exception, including
     * one from a null sequence, yields false. Eight digits stay below the int limit, so 99999999
     * passes, and "0042" passes with its leading zeros kept, since the caller stores the text, not
     * the number.
     */
    private boolean isValidPassword(CharSequence sequence)
    {
        try
        {
            // may not be null or empty and must be 4 - 8 characters
            int len = sequence.length();
            if (len < 4 || len > 8)
                return false;

            // must be decimal
            String pwd = sequence.toString();
            Integer.parseInt(pwd);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Shows nothing itself; it routes to handleState with the selected device's status from the
     * session manager.
     */
    private void showStoredPassword()
    {
        handleState(sessionManager.getSelectedStatus());
    }

    private void showPrivateSetup()
    {
        updateView(0, null);
    }

    private void showPasswordChange()
    {
        updateView(1, null);
    }

    private void showConnecting()
    {
        updateView(2, null);
    }

    private void showConfirm()
    {
        updateView(3, null);
    }

    /**
     * Runs the check on a worker thread, so the connecting view shows while the device answers.
     * The result is shown on the UI thread.
     */
    private void verifyPassword()
    {
        showConnecting();
        // Captured on the UI thread before the worker starts, because getActivity returns null
        // once the fragment detaches; the worker posts every result through this reference.
        final Activity activity = getActivity();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // If the dialog was dismissed before the worker runs, it stops without contacting
                // the device.
                if (!active)
                    return;

                ForDigaApplication application = ForDigaApplication.getInstance();
                String sessionId = application.getSessionId();
                final DeviceSettings device = DeviceHistory.getSelectedDevice();
                String path = device.dlnaDevice.getGeneralInfoPath();
                String port = device.dlnaDevice.getGeneralInfoPort();
                // A device with no general-info path or port cannot be queried, so the mobile-side
                // error is shown.
                if( path == null || port == null ){
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            showErrorMessage(activity.getString(R.string.dialog_password_error_mobile));
                        }
                    });
                    return;
                }
                // The application's session id fills the host part of the URL, followed by the
                // device's general-info port and path.
                String url = "http://" + sessionId + ":" + port + path;
                final GeneralInfoResponse response = new GeneralInfoResponse();
                // The password goes out hashed, as the etag of a PrivateInfo request; a negative
                // result means the request failed.
                String etag = AppUtils.hashWithPrivatePrefix(password);
                final int result = DlnaManager.getInstance().requestDmpGeneralInfo(url, "PrivateInfo", etag, response);
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (result < 0)
                        {
                            // Result code 501 is reported as a device error; every other failure
                            // shows the mobile-side message.
                            String errorMessage = response.getResultCode() == 501 ?
                                activity.getString(R.string.dialog_password_error_device) :
                                activity.getString(R.string.dialog_password_error_mobile);

                            showErrorMessage(errorMessage);
                            return;
                        }

                        showConfirm();
                        // The target fragment's class decides the follow-up: a
                        // PrivateSettingFragment gets the password text, while a
                        // SmaphoPhotoListFragment gets its private check set and the device is put
                        // in private mode.
                        if (getTargetFragment() instanceof PrivateSettingFragment)
                        {
                            PrivateSettingFragment fragment = (PrivateSettingFragment) getTargetFragment();
                            fragment.setPasswordText(password);
                        } else if (getTargetFragment() instanceof SmaphoPhotoListFragment)
                        {
                            SmaphoPhotoListFragment fragment = (SmaphoPhotoListFragment) getTargetFragment();
                            fragment.setPrivateChecked(true);
                            device.setPrivateMode(true);
                        }

                        // The password is stored on the device record, which is then selected
                        // again through DeviceHistory with these changes.
                        device.setGeneralInfo(password);
                        DeviceHistory.selectDevice(device);
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * States 1 and 3 start the device check, 2 shows connecting and 4 shows the mobile-side error;
     * any other state leaves the view unchanged.
     */
    public void handleState(int state)
    {
        switch (state)
        {
            case 1:
            case 3:
                verifyPassword();
                break;
            case 2:
                showConnecting();
                break;
            case 4:
                showErrorMessage(getString(R.string.dialog_password_error_mobile));
                break;
        }
    }

    public int getViewType()
    {
        return viewType;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Needs an attached activity and a created password field; getActivity is not checked for null
     * here.
     */
    public void hideKeyboard()
    {
        Activity activity = getActivity();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        // Intro or error goes to entry, entry saves the typed text and starts the check, and
        // connecting or confirm dismisses the dialog.
        case R.id.positive:
            switch (viewType)
            {
                case 0:
                case 4:
                    showPasswordChange();
                    break;
                case 1:
                    // Saved before handleState so verifyPassword and the confirm message use the
                    // newly typed digits; the keyboard is hidden after the state change.
                    password = passwordEdit.getText().toString();
                    showStoredPassword();
                    hideKeyboard();
                    break;
                case 2:
                case 3:
                    dismiss();
                    break;
            }
            break;
        case R.id.negative:
            dismiss();
            break;
        default:
            break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Back presses and outside taps do not close the dialog; the buttons call dismiss.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_input_password, null);
        builder.setView(view);
        if( getTargetFragment() != null )
            setListener(getTargetFragment());

        titleText = (TextView) view.findViewById(R.id.dialog_title_text);
        topMessage = (TextView) view.findViewById(R.id.dialog_input_message_top);
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton _button, boolean _isChecked) {
                // The checkbox state is saved to preferences as soon as it changes, not when OK is
                // pressed.
                AppPreferences.setPhotoPrivateDescriptionSkip(_isChecked);
            }
        });

        bottomMessage = (TextView) view.findViewById(R.id.dialog_input_message_bottom);
        passwordEdit = (EditText) view.findViewById(R.id.password_edit_text);
        // Number-only input plus an 8-character filter keep entries within isValidPassword's upper
        // bound; the watcher below still enforces the lower bound of 4.
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(8);
        passwordEdit.setFilters(FilterArray);
        passwordEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Rechecked on every edit so OK is enabled only while isValidPassword accepts the
                // text.
                boolean valid = isValidPassword(s);
                positiveButton.setEnabled(valid);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        // Losing focus hides the soft keyboard so it does not stay over the dialog.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard();
            }
        });

        negativeButton = (TextView) view.findViewById(R.id.negative);
        negativeButton.setOnClickListener(this);

        positiveButton = (TextView) view.findViewById(R.id.positive);
        positiveButton.setOnClickListener(this);

        // A viewType argument picks the starting view, with 0 when the key is absent; with no
        // arguments at all the intro is shown.
        Bundle args = getArguments();
        if (args != null)
            updateView(args.getInt("viewType", 0), null);
        else
            showPrivateSetup();

        // Set before the dialog is returned so a check started from the first view finds the
        // dialog live.
        active = true;
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The listener is told before the base class handles the dismissal; active is cleared
        // last, so a worker that has not yet reached its check stops.
        if (listener != null)
            listener.onDismissed();

        super.onDismiss(dialog);
        active = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

}
