/*
 * Shows a bottom-anchored photo submenu whose visible items are chosen by bit flags, and forwards
 * each tap to the fragment that opened it. A factory method stores the slideshow mode and a list
 * of download entries in the arguments. onCreateView reads them back, takes the target fragment as
 * listener if it implements SubmenuListener, and then computes which items to show.
 * computeMenuFlags starts from a preset mask picked by the target fragment's type and clears bits
 * by the selected device's settings and by the content or album. Every click ends in dismiss,
 * which reports the slideshow mode back to the listener.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.activity.PhotoAlbumContentListFragment;
import com.zennolor.ap.hebd.ford.activity.PhotoListFragment;
import com.zennolor.ap.hebd.ford.activity.PhotoPlayerFragment;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

public class PhotoSubmenuDialog extends DialogFragmentBase implements View.OnClickListener {

    /**
     * Each item ties a layout view id to one flag bit. Declaration order fixes both the bit
     * (SLIDE_SHOW is 1, DELETE_CONTENTS is 512) and the order in which updateMenuVisibility walks
     * the views, so reordering constants changes every mask below.
     */
    private enum SubmenuItem {
        SLIDE_SHOW(R.id.submenu_slideshow),
        SHOW_DETAIL(R.id.submenu_show_detail),
        DOWNLOAD(R.id.submenu_download),
        SHARE_SNS(R.id.submenu_share_sns),
        NETWORK_PRINT(R.id.submenu_network_print),
        CREATE_MESSAGE(R.id.submenu_create_message),
        ADD_OTHER_ALBUM(R.id.submenu_add_other_album),
        EDIT_MESSAGE(R.id.submenu_edit_message),
        ADD_ALBUM(R.id.submenu_add_album),
        DELETE_CONTENTS(R.id.submenu_delete_contents);

        private int flag;
        private int viewId;

        SubmenuItem(final int viewId) {
            // one bit per item, in declaration order
            this.flag = 1 << this.ordinal();
            this.viewId = viewId;
        }

        public int getFlag() {
            return this.flag;
        }

        public int getViewId() {
            return this.viewId;
        }
    }

    /**
     * Implemented by the target fragment to receive menu actions. The methods taking a list get
     * the contents list read from the arguments, and onDismissed follows any action callback
     * because onClick always dismisses.
     */
    public interface SubmenuListener {

        void onSlideshow();

        void onShowDetail();

        void onDownload(ArrayList<DownloadEntry> contents);

        void onShareSns(ArrayList<DownloadEntry> contents);

        void onNetworkPrint(ArrayList<DownloadEntry> contents);

        void onCreateMessage();

        void onAddOtherAlbum();

        void onEditMessage(ArrayList<DownloadEntry> contents);

        void onAddAlbum();

        void onDeleteContents();

        void onDismissed(boolean slideshowMode);
    }

    /**
     * Items for the player screen: bits 1, 2, 4, 8, 16 and 128, so the mask is 159.
     */
    public static final int SLIDESHOW_MENU_FLAGS = SubmenuItem.SLIDE_SHOW.getFlag()
            | SubmenuItem.SHOW_DETAIL.getFlag()
            | SubmenuItem.DOWNLOAD.getFlag()
            | SubmenuItem.SHARE_SNS.getFlag()
            | SubmenuItem.NETWORK_PRINT.getFlag()
            | SubmenuItem.EDIT_MESSAGE.getFlag();

    /**
     * Items for the photo list: 4 + 8 + 16 + 32 + 256 = 316.
     */
    public static final int ALBUM_MENU_FLAGS = SubmenuItem.DOWNLOAD.getFlag()
            | SubmenuItem.SHARE_SNS.getFlag()
            | SubmenuItem.NETWORK_PRINT.getFlag()
            | SubmenuItem.CREATE_MESSAGE.getFlag()
            | SubmenuItem.ADD_ALBUM.getFlag();

    /**
     * Items for the album content list: 4 + 8 + 16 + 32 + 64 + 512 = 636.
     */
    public static final int MESSAGE_MENU_FLAGS = SubmenuItem.DOWNLOAD.getFlag()
            | SubmenuItem.SHARE_SNS.getFlag()
            | SubmenuItem.NETWORK_PRINT.getFlag()
            | SubmenuItem.CREATE_MESSAGE.getFlag()
            | SubmenuItem.ADD_OTHER_ALBUM.getFlag()
            | SubmenuItem.DELETE_CONTENTS.getFlag();

    /**
     * Stays null when the target fragment does not implement SubmenuListener, which is why every
     * callback is null-checked.
     */
    private SubmenuListener listener = null;

    /**
     * Restored from the arguments in onCreateView; computeMenuFlags reads its first entry on the
     * player screen, so it must be set before the menu is built.
     */
    private ArrayList<DownloadEntry> contents;
    /**
     * Chooses the start or stop label of the slideshow item and is passed back through
     * onDismissed.
     */
    private boolean slideshowMode;

    private TextView slideshowView;
    private TextView showDetailView;
    private TextView downloadView;
    private TextView shareSnsView;
    private TextView createMessageView;
    private TextView addOtherAlbumView;
    private TextView editMessageView;
    private TextView addAlbumView;
    private TextView deleteContentsView;
    private TextView networkPrintView;
    private TextView cancelView;

    public static PhotoSubmenuDialog newInstance(final ArrayList<DownloadEntry> content) {

        // Multi-item variant: slideshow mode is always off and the given list is stored as is,
        // under the same keys onCreateView reads.
        final Bundle args = new Bundle();
        args.putBoolean("IS_SLIDESHOW_MODE", false);
        args.putSerializable("CONTENT", content);

        final PhotoSubmenuDialog dialog = new PhotoSubmenuDialog();
        dialog.setArguments(args);

        return dialog;
    }

    public static PhotoSubmenuDialog newInstanceForItem(final boolean isSlideshowMode,
                                                        final DownloadEntry content) {

        final Bundle args = new Bundle();
        args.putBoolean("IS_SLIDESHOW_MODE", isSlideshowMode);

        // Wraps the single entry in a one-element list so onCreateView and the listener callbacks
        // handle both factories the same way.
        ArrayList<DownloadEntry> tmpContent = new ArrayList<>();
        tmpContent.add(content);
        args.putSerializable("CONTENT", tmpContent);

        final PhotoSubmenuDialog dialog = new PhotoSubmenuDialog();
        dialog.setArguments(args);
        return dialog;
    }

    // shows the enabled items; the first shown item gets the top background, the last one the bottom background
    private void updateMenuVisibility(final View view) {
        // Bit 0 of this mask is tested against the current enum constant, and the mask shifts
        // right once per item, so bit i lines up with the i-th constant.
        int test = this.computeMenuFlags();

        boolean needBorder = true;
        for (SubmenuItem item : SubmenuItem.values()) {
            View testView = view.findViewById(item.getViewId());
            if ((test & 0x01) != 0) {
                testView.setVisibility(View.VISIBLE);
                if (needBorder) {
                    testView.setBackground(ContextCompat.getDrawable(this.getContext(),
                            R.drawable.dialog_submenu_background_top_clickable));
                    needBorder = false;
                }
            }
            // Example with ALBUM_MENU_FLAGS 316: SLIDE_SHOW and SHOW_DETAIL see clear bits,
            // DOWNLOAD holds the first set bit and gets the top background, and the mask reaches 0
            // only after the ADD_ALBUM bit is shifted out.
            test >>= 1;
            // A zero mask means no later item is enabled, so the current item is the last one
            // shown and gets the bottom background. With a single visible item, this replaces the
            // top background just set.
            if (test == 0) {
                testView.setBackground(ContextCompat.getDrawable(this.getContext(),
                        R.drawable.dialog_submenu_background_bottom));
                break;
            }
        }
    }

    /**
     * Builds the mask in three passes: a base set by target fragment type, then removals by device
     * capabilities, then removals by content or album. A target fragment of any other type yields
     * 0.
     */
    private int computeMenuFlags() {
        int menuFlags = 0;

        // start with a base menu set based on the fragment that spawned this instance.

        final Fragment fragment = this.getTargetFragment();
        if (fragment instanceof PhotoPlayerFragment) {
            menuFlags = PhotoSubmenuDialog.SLIDESHOW_MENU_FLAGS;
        } else if (fragment instanceof PhotoListFragment) {
            menuFlags = PhotoSubmenuDialog.ALBUM_MENU_FLAGS;
        } else if (fragment instanceof PhotoAlbumContentListFragment) {
            menuFlags = PhotoSubmenuDialog.MESSAGE_MENU_FLAGS;
        }

        // remove menu items depending on the selected device

        final DeviceSettings settings = DeviceHistory.getSelectedDevice();

        // With no selected device, no device-based item is removed.
        if (settings != null) {
            if (settings.isRemotePairing()) {
                menuFlags &= ~(SubmenuItem.ADD_ALBUM.getFlag() | SubmenuItem.ADD_OTHER_ALBUM.getFlag());
            }
            if (!settings.isDlnaCopyable()) {
                menuFlags &= ~(SubmenuItem.CREATE_MESSAGE.getFlag());
            }
            // ADD_ALBUM and ADD_OTHER_ALBUM can be cleared by both the remote pairing check and
            // this one; clearing a bit that is already clear changes nothing.
            if (!settings.isDlnaEditable()) {
                menuFlags &= ~(SubmenuItem.EDIT_MESSAGE.getFlag()
                        | SubmenuItem.ADD_ALBUM.getFlag()
                        | SubmenuItem.ADD_OTHER_ALBUM.getFlag()
                        | SubmenuItem.DELETE_CONTENTS.getFlag());
            }
        }

        // remove menu items depending on the content and the album

        if (fragment instanceof PhotoPlayerFragment) {
            // Only the first entry is checked, which matches the one-element list from
            // newInstanceForItem; this branch requires a non-empty contents list.
            if (this.contents.get(0).getContent().isVideo()) {
                menuFlags &= ~(SubmenuItem.NETWORK_PRINT.getFlag());
            }
        } else if (fragment instanceof PhotoAlbumContentListFragment) {
            final PhotoAlbumContentListFragment messagesFragment = (PhotoAlbumContentListFragment) fragment;
            // Example: on the album content list with a non-private album, 636 loses 512 and
            // becomes 124, so delete is not offered.
            if (!messagesFragment.isAlbumPrivate()) {
                menuFlags &= ~(SubmenuItem.DELETE_CONTENTS.getFlag());
            }
        }

        return menuFlags;
    }

    /**
     * Calls super first so the dialog is gone before the listener hears onDismissed. The cancel
     * item and every action item reach this through onClick.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (this.listener != null) {
            this.listener.onDismissed(this.slideshowMode);
        }
    }

    @Override
    public void onClick(final View v) {
        // The cancel view and any other id fall to the default branch and only dismiss.
        switch (v.getId()) {
            case R.id.submenu_slideshow:
                if (this.listener != null) {
                    this.listener.onSlideshow();
                }

                break;
            case R.id.submenu_show_detail:
                if (this.listener != null) {
                    this.listener.onShowDetail();
                }

                break;
            case R.id.submenu_download:
                if (this.listener != null) {
                    this.listener.onDownload(this.contents);
                }

                break;
            case R.id.submenu_share_sns:
                if (this.listener != null) {
                    this.listener.onShareSns(this.contents);
                }

                break;
            case R.id.submenu_network_print:
                if (this.listener != null) {
                    this.listener.onNetworkPrint(this.contents);
                }

                break;
            case R.id.submenu_create_message:
                if (this.listener != null) {
                    this.listener.onCreateMessage();
                }

                break;
            case R.id.submenu_add_other_album:
                if (this.listener != null) {
                    this.listener.onAddOtherAlbum();
                }

                break;
            case R.id.submenu_edit_message:
                if (this.listener != null) {
                    this.listener.onEditMessage(this.contents);
                }

                break;
            case R.id.submenu_add_album:
                if (this.listener != null) {
                    this.listener.onAddAlbum();
                }

                break;
            case R.id.submenu_delete_contents:
                if (this.listener != null) {
                    this.listener.onDeleteContents();
                }

                break;
            default:
                break;
        }

        // Runs after the action callback, so the listener always receives the action before
        // onDismissed.
        this.dismiss();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run here, before the dialog is built, because DialogFragment applies the style when
        // it creates the dialog.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Delegates unchanged; the style set in onCreate is what shapes the dialog.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_photo_submenu, container, false);

        // The target fragment is whatever the caller set on this dialog. If it does not implement
        // SubmenuListener, taps still dismiss but trigger no action.
        if (this.getTargetFragment() instanceof PhotoSubmenuDialog.SubmenuListener) {
            this.listener = (PhotoSubmenuDialog.SubmenuListener) this.getTargetFragment();
        }

        // These keys match the ones written by both factory methods.
        this.slideshowMode = this.getArguments().getBoolean("IS_SLIDESHOW_MODE");
        this.contents = (ArrayList<DownloadEntry>) ObjectCopier.castTo(this.getArguments().getSerializable("CONTENT"));

        // Must come after the arguments are read above, since computeMenuFlags uses contents.
        this.updateMenuVisibility(view);

        // All item views and the cancel view share this dialog as their click listener; onClick
        // tells them apart by view id.
        this.slideshowView = (TextView) view.findViewById(R.id.submenu_slideshow);
        this.slideshowView.setOnClickListener(this);

        this.showDetailView = (TextView) view.findViewById(R.id.submenu_show_detail);
        this.showDetailView.setOnClickListener(this);

        this.downloadView = (TextView) view.findViewById(R.id.submenu_download);
        this.downloadView.setOnClickListener(this);

        this.shareSnsView = (TextView) view.findViewById(R.id.submenu_share_sns);
        this.shareSnsView.setOnClickListener(this);

        this.networkPrintView = (TextView) view.findViewById(R.id.submenu_network_print);
        this.networkPrintView.setOnClickListener(this);

        this.createMessageView = (TextView) view.findViewById(R.id.submenu_create_message);
        this.createMessageView.setOnClickListener(this);

        this.addOtherAlbumView = (TextView) view.findViewById(R.id.submenu_add_other_album);
        this.addOtherAlbumView.setOnClickListener(this);

        this.editMessageView = (TextView) view.findViewById(R.id.submenu_edit_message);
        this.editMessageView.setOnClickListener(this);

        this.addAlbumView = (TextView) view.findViewById(R.id.submenu_add_album);
        this.addAlbumView.setOnClickListener(this);

        this.deleteContentsView = (TextView) view.findViewById(R.id.submenu_delete_contents);
        this.deleteContentsView.setOnClickListener(this);

        this.cancelView = (TextView) view.findViewById(R.id.submenu_cancel);
        this.cancelView.setOnClickListener(this);

        // The label follows the mode the caller passed: stop while a slideshow runs, start
        // otherwise.
        if (this.slideshowMode) {
            this.slideshowView.setText(R.string.photo_submenu_slideshow_stop);
        } else {
            this.slideshowView.setText(R.string.photo_submenu_slideshow_start);
        }

        // Anchors the dialog window at the bottom of the screen.
        this.getDialog().getWindow().setGravity(Gravity.BOTTOM);

        return view;
    }
}
