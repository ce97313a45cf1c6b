/*
 * Shows the photo settings screen: a three-way slideshow span choice kept in AppPreferences, a
 * button that deletes the print-folder photos from the device media store, and, for DLNA-capable
 * devices, an entry into the private setting screen. Every click arrives in onClick, which either
 * stores the span and redraws the check marks through updateSpanChecks, opens a confirmation
 * dialog, or routes the private setting request. The dialog's positive button returns through
 * onDialogButton to deleteDownloadedPhotos. The hosting activity is held as PhotoSettingListener
 * between onAttach and onDetach, and onCreateView records the container width that
 * onCreateAnimator slides across.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

public class PhotoSettingFragment extends BaseFragment implements View.OnClickListener, MessageDialogFragment.ButtonClickListener{

    /**
     * Implemented by the hosting activity, which is asked to reconnect when the private setting
     * row is tapped while the application reports itself paused.
     */
    public interface PhotoSettingListener {
        void confirmReconnect();
    }

    private ImageView shortCheck;
    private ImageView middleCheck;
    private ImageView longCheck;
    private LinearLayout shortArea;
    private LinearLayout middleArea;
    private LinearLayout longArea;
    private FrameLayout loadingProgress;
    private TextView deleteSharedButton;
    /**
     * Container width in pixels, captured in onCreateView; the slide animations move the view's x
     * between this value and 0, so it stays 0 until the view is built.
     */
    private int width = 0;
    private PhotoSettingListener listener;
    /**
     * onDialogButton runs the deletion only for a dialog shown with this tag; dialogs shown with
     * any other tag, or with none, are just closed.
     */
    private String deleteDialogTag = "DELETE_PHOTO";

    /**
     * The private setting row stays hidden and gets no click listener unless the selected device
     * has a DLNA device and reports DLNA capability.
     */
    private void setupPrivateSetting(View view) {
        DeviceSettings device = DeviceHistory.getSelectedDevice();
        if (device.dlnaDevice != null && device.isDlnaCapable()) {
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.private_setting_layout);
            layout.setVisibility(View.VISIBLE);
            RelativeLayout settingArea = (RelativeLayout) view.findViewById(R.id.private_setting_area);
            settingArea.setOnClickListener(this);
        }
    }

    /**
     * The dialog targets this fragment, so its button press comes back through onDialogButton
     * with the given tag. A null tag is only dismissed there.
     */
    private void showMessageDialog(String title, String message, int type, String tag) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.titleKey, title);
        bundle.putSerializable(MessageDialogFragment.messageKey, message);
        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        bundle.putInt(MessageDialogFragment.typeKey, type);
        MessageDialogFragment messageDialog = new MessageDialogFragment();
        messageDialog.setTargetFragment(this, 0);
        messageDialog.setArguments(bundle);
        messageDialog.show(getFragmentManager(), tag);
    }

    /**
     * Time of the last accepted private setting click; onClick sets it after canClick passes, and
     * canClick itself never changes it.
     */
    private long lastClickTime = 0L;
    /**
     * Rejects clicks within 500 ms of the last accepted one, inclusive: with lastClickTime 1000, a
     * click at 1400 gives diff 400 and is refused, while one at 1501 passes.
     */
    private boolean canClick() {
        long newTime = System.currentTimeMillis();
        long diff = newTime - lastClickTime;
        if (diff <= 500) {
            return false;
        }
        return true;
    }

    /**
     * Span 0, 1 and 2 show the short, middle and long check mark and hide the other two; any other
     * stored value leaves all three as they were.
     */
    private void updateSpanChecks() {
        switch (AppPreferences.getSlideshowSpan()) {
            case 0:
                shortCheck.setVisibility(View.VISIBLE);
                middleCheck.setVisibility(View.GONE);
                longCheck.setVisibility(View.GONE);
                break;
            case 1:
                shortCheck.setVisibility(View.GONE);
                middleCheck.setVisibility(View.VISIBLE);
                longCheck.setVisibility(View.GONE);
                break;
            case 2:
                shortCheck.setVisibility(View.GONE);
                middleCheck.setVisibility(View.GONE);
                longCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void requestPrivateSetting() {
        if(listener != null) {
            listener.confirmReconnect();
        }
    }

    /**
     * The hosting activity must implement Callbacks.StringRequester, since it is cast to that type
     * to request the storage read permission; the work runs in the result callback.
     */
    private void deleteDownloadedPhotos() {
        ((Callbacks.StringRequester)getActivity()).requestOne(Manifest.permission.READ_EXTERNAL_STORAGE, new Callbacks.IntCallback() {
            @Override
            public void onResult(int result) {
                // A non-zero result is treated as refused: only the permission failure message is
                // shown and nothing is deleted.
                if (result != 0) {
                    showMessageDialog(null, getString(R.string.delete_photo_for_print_service_failed_permission), MessageDialogFragment.singleButtonType, null);
                } else {
                    loadingProgress.setVisibility(View.VISIBLE);
                    final String bucketId = AppPreferences.getPrintBucketId();
                    // With no stored bucket id nothing is deleted, yet the progress is hidden and
                    // the completion message is still shown.
                    if (bucketId != null) {
                        Uri queryUri = MediaStore.Files.getContentUri("external");
                        // Deletes the external media store files whose bucket id matches the
                        // stored one and whose folder name equals the print directory string, so
                        // files in other folders are kept.
                        ForDigaApplication.getInstance().getContentResolver().delete(queryUri, "bucket_id = ? AND bucket_display_name = ?", new String[]{ bucketId, ForDigaApplication.getInstance().getString(R.string.app_name_print_dir) });
                    }
                    loadingProgress.setVisibility(View.GONE);
                    showMessageDialog(getString(R.string.delete_photo_for_print_service), getString(R.string.delete_photo_for_print_service_complete), MessageDialogFragment.singleButtonType, null);
                }
            }
        });
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int button, Object key) {
        dialog.dismiss();
        // Only the positive button of the delete confirmation starts the deletion; every button
        // closes the dialog first.
        if(button == DialogInterface.BUTTON_POSITIVE) {
            if(tag != null && tag.equals(deleteDialogTag)) {
                deleteDownloadedPhotos();
            }
        }
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PhotoSettingListener) {
            listener = (PhotoSettingListener) activity;
        }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.span_area_short:
                AppPreferences.setSlideshowSpan(0);
                break;
            case R.id.span_area_middle:
                AppPreferences.setSlideshowSpan(1);
                break;
            case R.id.span_area_long:
                AppPreferences.setSlideshowSpan(2);
                break;
            case R.id.delete_downloaded_photo_for_share:
                // Type 0 is passed here, while the other messages use singleButtonType; the tag
                // routes the answer back to onDialogButton.
                showMessageDialog(getString(R.string.delete_photo_for_print_service), getString(R.string.delete_photo_for_print_service_dialog), 0, deleteDialogTag);
                return;
            case R.id.private_setting_area:
                if (!canClick()) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // While the application reports itself paused, the activity is asked to confirm a
                // reconnect; otherwise PrivateSettingFragment is opened directly through
                // onItemUpdated.
                if (ForDigaApplication.getInstance().isPaused()) {
                    requestPrivateSetting();
                } else {
                    onItemUpdated(new PrivateSettingFragment());
                }
                return;
            default:
                return;
        }
        updateSpanChecks();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x", width, 0);
                animator.setDuration(200);
                return animator;
            }
        }else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
            if(!enter){
                ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), "x",0, width);
                animator.setDuration(200);
                return animator;
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_setting, container, false);
        width = container.getWidth();

        shortCheck = (ImageView)view.findViewById(R.id.select_check_short);
        shortArea = (LinearLayout)view.findViewById(R.id.span_area_short);
        shortArea.setOnClickListener(this);
        middleCheck = (ImageView)view.findViewById(R.id.select_check_middle);
        middleArea = (LinearLayout)view.findViewById(R.id.span_area_middle);
        middleArea.setOnClickListener(this);
        longCheck = (ImageView)view.findViewById(R.id.select_check_long);
        longArea = (LinearLayout)view.findViewById(R.id.span_area_long);
        longArea.setOnClickListener(this);
        deleteSharedButton = (TextView)view.findViewById(R.id.delete_downloaded_photo_for_share);
        deleteSharedButton.setOnClickListener(this);

        loadingProgress = (FrameLayout) view.findViewById(R.id.loading_progress);
        // Starts invisible; deleteDownloadedPhotos shows it and hides it again within the same
        // callback.
        loadingProgress.setVisibility(View.INVISIBLE);

        updateSpanChecks();
        setupPrivateSetting(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen swaps the shared title, footer and back key on start, and onStop restores the
        // settings title and footer.
        showTitle(getString(R.string.photo_title));
        hideFooter();
        showBackKey();
    }

    @Override
    public void onStop() {
        super.onStop();
        showTitle(getString(R.string.function_title_setting));
        showFooter();
        hideBackKey();
    }
}
