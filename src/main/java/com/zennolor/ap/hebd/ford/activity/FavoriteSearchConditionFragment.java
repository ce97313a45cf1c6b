/*
 * Edits one saved favorite search condition (its keywords, search method, broadcast types, genre,
 * sub-genre and auto-record flag), then sends the changes to the server or deletes the entry.
 * onCreateView reads a Profile and a device id from the arguments and restores each setting
 * through the set* methods. Each of those methods ends in updateEditButton, which enables the edit
 * button only while isChanged finds a difference from the Profile. Detail pickers are added as
 * child fragments into one container and report back through the listener interfaces this class
 * implements, and handleBackPressed removes whichever one is open. The shared dialog field keeps
 * at most one of this class's confirm or notice dialogs open, and a successful update or delete
 * closes the screen through OnCloseListener.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api4.KeywordUpdateRequest;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Profile;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements each picker's listener so that selections flow back into the set* methods and each
 * picker's back action reaches handleBackPressed. Button clicks from MessageDialogFragment arrive
 * at onDialogButton.
 */
public class FavoriteSearchConditionFragment extends BaseFragment
        implements AutoReserveExemptionFragment.BackListener,
        AutoReserveResultFragment.BackListener, AutoReserveSettingFragment.BackListener,
        BroadcastTypeSettingFragment.BroadcastTypeListener, GenreSettingFragment.GenreSelectionListener,
        SearchMethodSettingFragment.SearchMethodListener, MessageDialogFragment.ButtonClickListener {

    /**
     * Tag under which showMessageDialog adds its MessageDialogFragment.
     */
    private static String DIALOG_TAG = "ERROR";

    private ToggleButton autoRecordToggle;
    private RelativeLayout autoReserveResultArea;
    private RelativeLayout deleteFavoriteArea;
    private TextView autoReserveSettingButton;
    private TextView notesButton;

    /**
     * Current genre value from R.array.genre_value, or KeywordUpdateRequest.genre_l1_null for no
     * genre. setGenre resets subGenreCode to genre_l1_null on every genre change.
     */
    private String genreCode;
    private String subGenreCode;
    /**
     * Parallel arrays, where label i is shown for value i. The genre arrays are loaded once in
     * onCreateView, and setGenre swaps the sub-genre arrays for each genre code.
     */
    private String genreLabels[];
    private String genreValues[];
    private String subGenreLabels[];
    private String subGenreValues[];

    private TextView titleText;

    /**
     * Saved condition read from the arguments. It is not modified here and is the baseline for
     * isChanged. Going by use: name is the entry id sent to the server, tags the keywords, author
     * the search method, title and description the genre and sub-genre, items the broadcast type
     * tokens, and version the auto-record flag.
     */
    private Profile keywordData;

    private LinearLayout trialPeriodMessageArea;
    /**
     * Overlays laid over premium-only sections for non-premium users. Each has a tap area that
     * opens the premium notice and records the tapped overlay in overlayIndex.
     */
    private FrameLayout addKeywordOverlay;
    private FrameLayout selectGenreOverlay;
    private FrameLayout autoReserveOverlay;
    private FrameLayout addKeywordTapArea;
    private FrameLayout selectGenreTapArea;
    private FrameLayout autoReserveTapArea;

    private RecyclerView keywordListView;
    private KeywordAdapter keywordAdapter;

    private RelativeLayout searchMethodArea;
    private RelativeLayout broadcastTypeArea;
    private RelativeLayout genreArea;
    private RelativeLayout subGenreArea;

    private TextView editButton;
    private TextView cancelButton;
    private TextView searchMethodText;
    private TextView broadcastTypeText;
    private TextView genreText;
    private TextView subGenreText;

    /**
     * Host that receives close requests. It is assigned in onAttach only when the activity
     * implements OnCloseListener.
     */
    private OnCloseListener activityCallback = null;

    private RequestManager apiClient = null;

    private String deviceId = null;

    /**
     * Time of the last accepted click, shared by every click handler here, so one debounce window
     * covers all buttons. A handler updates it only after isDebounceElapsed accepts the click.
     */
    private long lastClickTime = 0L;

    /**
     * One of KeywordUpdateRequest.regulation, ext or quality. setSearchMethod stores any other
     * value as ext.
     */
    private String searchMethod = KeywordUpdateRequest.regulation;

    /**
     * Bit set of broadcast types: 2 for otd, 4 for bs, 8 for cs and 0x10 for uhd. The default 14
     * is 2 | 4 | 8, the three non-uhd types, and an empty saved list also restores to this value.
     */
    private int broadcastTypeFlags = 14;

    /**
     * Either KeywordUpdateRequest.ok or ng once the toggle has moved; it is sent as-is with every
     * update.
     */
    private String autoRecordFlag = KeywordUpdateRequest.ng;

    /**
     * Single slot shared by the delete, discard, premium and free-period dialogs. Each show method
     * returns early while the slot is set, and the dismiss listeners clear it, so only one of
     * these dialogs is open at a time.
     */
    private AlertDialog dialog = null;

    /**
     * Enabled state applied to the sub-genre row whenever a real genre is set.
     */
    private boolean subGenreEnabled = true;

    /**
     * Backing list for KeywordAdapter: one KeywordItem per keyword, followed by one Integer entry
     * for the add-keyword row. Inserts always go before that entry, so it stays last.
     */
    private ArrayList<Object> keywordItems = new ArrayList<>();

    /**
     * A non-null field is the child fragment currently shown in the detail container. The matching
     * show method uses it to avoid adding a second copy, and handleBackPressed nulls it after
     * removing the fragment.
     */
    private SearchMethodSettingFragment searchMethodFragment = null;
    private BroadcastTypeSettingFragment broadcastTypeFragment = null;
    private GenreSettingFragment genreFragment = null;
    private AutoReserveSettingFragment autoReserveSettingFragment = null;
    private AutoReserveExemptionFragment notesFragment = null;
    private AutoReserveResultFragment autoReserveResultFragment = null;

    // Index of the premium overlay that was tapped, -1 when none
    private int overlayIndex = -1;

    /**
     * Scans only KeywordItem rows, because the instanceof test skips the Integer add row. Returns
     * true at the first row whose hasError was set by KeywordTextWatcher.
     */
    private boolean hasInvalidKeyword() {
        for (int i = 0; i < keywordItems.size(); i++) {
            if (keywordItems.get(i) instanceof KeywordItem && ((KeywordItem) keywordItems.get(i)).hasError) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for confirmation, then deletes the entry on the server under keywordData.name. While
     * another dialog holds the slot, nothing is shown.
     */
    private void showDeleteConfirmDialog() {
        if (dialog != null) {
            return;
        }
        // The view is inflated with no parent because the AlertDialog hosts it through setView.
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_confirm, null);
        ((TextView) layout.findViewById(R.id.confirm_message))
                .setText(getString(R.string.favorite_word_confirm_delete_from_edit));
        dialog = new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                loadingDialog.show();
                // The application's getPendingMessage value is passed as the user id argument of
                // the request.
                String userId = ForDigaApplication.getInstance().getPendingMessage();
                apiClient.deleteKeyword(userId, keywordData.name, deviceId, new RequestManager.DeleteKeywordCallback() {
                    @Override
                    public void onResult(int status, String result, String errorCode, String errorMessage,
                            String errorDetail, String extra) {
                        // The callback can arrive after the user has left the screen; isDetached
                        // and the getActivity null check keep it from touching views or dialogs
                        // then.
                        if (!isDetached()) {
                            if (getActivity() == null) {
                                return;
                            }
                            // Status 1 means a reply was received. Only a result of exactly OK
                            // counts as success; any other result shows the server's errorMessage,
                            // or the generic network message when that is null or empty.
                            if (status == 1) {
                                if (result.equals("OK")) {
                                    // Closing waits 200 ms, then dismisses the loading dialog and
                                    // calls onClose.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadingDialog.dismiss();
                                            activityCallback.onClose();
                                        }
                                    }, 200L);
                                    return;
                                }
                                loadingDialog.dismiss();
                                String message = errorMessage == null || errorMessage.isEmpty()
                                        ? getString(R.string.error_message_mobile_network_err)
                                        : errorMessage;
                                showMessageDialog(null, message);
                                return;
                            }
                            // Status 3 returns here with no dialog change. Every other status
                            // falls through to the generic network error.
                            if (status == 3) {
                                return;
                            }
                            loadingDialog.dismiss();
                            String message = getString(R.string.error_message_mobile_network_err);
                            showMessageDialog(null, message);
                        }
                    }
                });
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // The dismiss listener below clears the slot as well; it is also set to null here
                // right away.
                dialog.dismiss();
                dialog = null;
            }
        }).create();
        // Clears the slot however the dialog closes, including a back press or the cancel in
        // onStop, so later show calls are not blocked.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                dialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Shown when leaving with unsaved edits. OK closes the screen without saving, and Cancel
     * returns to editing.
     */
    private void showDiscardConfirmDialog() {
        if (dialog != null) {
            return;
        }
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_confirm, null);
        ((TextView) layout.findViewById(R.id.confirm_message))
                .setText(getString(R.string.favorite_word_confirm_discard_changes));
        dialog = new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                activityCallback.onClose();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dialog.dismiss();
                dialog = null;
            }
        }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                dialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Adds the search method picker over the detail container, seeded with the current method. The
     * null check stops a double tap from stacking a second picker. 4097 is
     * FragmentTransaction.TRANSIT_FRAGMENT_OPEN, paired with 8194, TRANSIT_FRAGMENT_CLOSE, in
     * handleBackPressed.
     */
    private void showSearchMethodSetting() {
        if (searchMethodFragment != null) {
            return;
        }
        searchMethodFragment = SearchMethodSettingFragment.newInstance(searchMethod);
        searchMethodFragment.onActionSelected((SearchMethodSettingFragment.SearchMethodListener) this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.add(R.id.favorite_search_condition_detail_container, searchMethodFragment);
        transaction.commit();
    }

    /**
     * Runs whenever the number of keyword rows changes. With zero or one keyword the row is hidden
     * and the method forced to regulation. With two or more the row is shown and a regulation
     * value becomes ext, so adding a second keyword to a single-keyword entry starts at
     * include-either. Only premium users get the row enabled.
     */
    private void updateSearchMethodArea() {
        if (keywordAdapter.getKeywordCount() <= 1) {
            searchMethodArea.setVisibility(View.GONE);
            setSearchMethod(KeywordUpdateRequest.regulation);
            return;
        }
        searchMethodArea.setVisibility(View.VISIBLE);
        if (searchMethod.equals(KeywordUpdateRequest.regulation)) {
            setSearchMethod(KeywordUpdateRequest.ext);
        }
        if (AppPreferences.isPremiumUser()) {
            searchMethodArea.setEnabled(true);
            return;
        }
        searchMethodArea.setEnabled(false);
    }

    /**
     * The picker gets the current flags and whether the device returned by getDeviceDetails for
     * deviceId is extended; an unknown device counts as not extended.
     */
    private void showBroadcastTypeSetting() {
        if (broadcastTypeFragment != null) {
            return;
        }
        ServiceConfig device = ForDigaApplication.getInstance().getDeviceDetails(deviceId);
        boolean support4k = device != null ? device.isExtended() : false;
        broadcastTypeFragment = BroadcastTypeSettingFragment.newInstance(broadcastTypeFlags, support4k);
        broadcastTypeFragment.onActionSelected((BroadcastTypeSettingFragment.BroadcastTypeListener) this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.add(R.id.favorite_search_condition_detail_container, broadcastTypeFragment);
        transaction.commit();
    }

    /**
     * Opens the genre picker in mode 0 with the current genre and sub-genre codes.
     */
    private void showGenreSetting() {
        if (genreFragment != null) {
            return;
        }
        genreFragment = GenreSettingFragment.newInstance(0, genreCode, subGenreCode);
        genreFragment.setListener((GenreSettingFragment.GenreSelectionListener) this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.add(R.id.favorite_search_condition_detail_container, genreFragment);
        transaction.commit();
    }

    /**
     * Uses the same genreFragment slot as showGenreSetting but opens mode 1. Only one genre picker
     * of either mode can be open, and handleBackPressed closes both the same way.
     */
    private void showSubGenreSetting() {
        if (genreFragment != null) {
            return;
        }
        genreFragment = GenreSettingFragment.newInstance(1, genreCode, subGenreCode);
        genreFragment.setListener((GenreSettingFragment.GenreSelectionListener) this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.add(R.id.favorite_search_condition_detail_container, genreFragment);
        transaction.commit();
    }

    /**
     * Opens the auto-reserve setting screen with argument true. It reports back only through its
     * back listener, so closing it changes nothing on this screen.
     */
    private void showAutoReserveSetting() {
        if (autoReserveSettingFragment != null) {
            return;
        }
        autoReserveSettingFragment = AutoReserveSettingFragment.newInstance(true);
        autoReserveSettingFragment.setBackListener((AutoReserveSettingFragment.BackListener) this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.add(R.id.favorite_search_condition_detail_container, autoReserveSettingFragment);
        transaction.commit();
    }

    /**
     * Opens the notes screen. Its back action arrives at onExemptionBack.
     */
    private void showNotes() {
        if (notesFragment != null) {
            return;
        }
        notesFragment = new AutoReserveExemptionFragment();
        notesFragment.setListener((AutoReserveExemptionFragment.BackListener) this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.add(R.id.favorite_search_condition_detail_container, notesFragment);
        transaction.commit();
    }

    /**
     * Opens the auto-reserve results for this entry, passing keywordData.name and the
     * getPendingMessage value.
     */
    private void showAutoReserveResult() {
        if (autoReserveResultFragment != null) {
            return;
        }
        autoReserveResultFragment = AutoReserveResultFragment.newInstance(keywordData.name,
                ForDigaApplication.getInstance().getPendingMessage());
        autoReserveResultFragment.setBackListener((AutoReserveResultFragment.BackListener) this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.add(R.id.favorite_search_condition_detail_container, autoReserveResultFragment);
        transaction.commit();
    }

    // Compares the edited conditions with the saved keyword data
    private boolean isChanged() {
        // Collects non-empty keywords in list order. Blank rows are ignored, so adding an empty
        // row alone does not count as a change.
        JSONArray keywords = new JSONArray();
        for (int i = 0; i < keywordItems.size(); i++) {
            if (keywordItems.get(i) instanceof KeywordItem) {
                String keyword = ((KeywordItem) keywordItems.get(i)).keyword;
                if (!keyword.isEmpty()) {
                    keywords.put(keyword);
                }
            }
        }
        // Comparing the JSON strings makes the check order-sensitive: ["a","b"] against saved
        // ["b","a"] counts as changed.
        JSONArray savedKeywords = new JSONArray();
        for (int i = 0; i < keywordData.tags.size(); i++) {
            savedKeywords.put(keywordData.tags.get(i));
        }
        if (!keywords.toString().equals(savedKeywords.toString())) {
            return true;
        }
        // With one keyword or none, the saved method must be regulation, which matches what the
        // edit button sends; with more, the current searchMethod is compared.
        if (keywords.length() <= 1) {
            if (!keywordData.author.equals(KeywordUpdateRequest.regulation)) {
                return true;
            }
        } else if (!keywordData.author.equals(searchMethod)) {
            return true;
        }
        // Genre is compared as one joined string: genre 3 with sub-genre value X gives "3X", while
        // genre_l1_null stands alone. A null saved description makes the title compare alone.
        String genre = genreCode.equals(KeywordUpdateRequest.genre_l1_null) ? genreCode : genreCode + subGenreCode;
        String savedGenre = keywordData.title.equals(KeywordUpdateRequest.genre_l1_null) || keywordData.description == null
                ? keywordData.title
                : keywordData.title + keywordData.description;
        if (!savedGenre.equals(genre)) {
            return true;
        }
        // Rebuilds the saved bit set the same way onCreateView does, keeping 14 for an empty list
        // or a list holding one empty string. For example, items with only otd and cs give 2 | 8 =
        // 10.
        int savedFlags = 14;
        if (keywordData.items.size() != 0
                && (keywordData.items.size() != 1 || !keywordData.items.get(0).isEmpty())) {
            int flags;
            if (keywordData.items.contains(KeywordUpdateRequest.otd)) {
                flags = 2;
            } else {
                flags = 0;
            }
            if (keywordData.items.contains(KeywordUpdateRequest.bs)) {
                flags |= 4;
            }
            savedFlags = keywordData.items.contains(KeywordUpdateRequest.cs) ? flags | 8 : flags;
            if (keywordData.items.contains(KeywordUpdateRequest.uhd)) {
                savedFlags |= 0x10;
            }
        }
        if (savedFlags != broadcastTypeFlags) {
            return true;
        }
        // The last check compares the auto-record flag with keywordData.version.
        return !keywordData.version.equals(autoRecordFlag);
    }

    /**
     * Called at the end of every setter and on each keystroke, so the edit button tracks isChanged
     * as the user edits.
     */
    private void updateEditButton() {
        editButton.setEnabled(isChanged());
    }

    /**
     * Premium notice shown when a non-premium user taps an overlay. Its link opens
     * UrlConstants.getPremiumDescriptionUrl with an ACTION_VIEW intent.
     */
    private void showPremiumInductionDialog() {
        if (dialog != null) {
            return;
        }
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_induction_premium_member, null);
        TextView messageView = (TextView) layout.findViewById(R.id.induction_premium_member_message);
        layout.findViewById(R.id.show_premium_discripiton)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(UrlConstants.getPremiumDescriptionUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });
        messageView.setText(getString(R.string.induction_premium_member_for_favorite_function_overlay_tap));
        dialog = new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(R.string.close_text,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dialog.dismiss();
                dialog = null;
            }
        }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // Runs before overlayIndex is reset, because setPremiumOverlayChecked reads it to pick
                // its target.
                if (!hasPendingUpdate()) {
                    // Reached only when no setPremiumOverlayChecked(true) came in while the dialog
                    // was open, because that call sets the pending flag.
                    setPremiumOverlayChecked(false);
                }
                // Reset after the notification so that a later call to setPremiumOverlayChecked
                // outside a tap uses the -1 path.
                overlayIndex = -1;
                // Cleared so the next dialog starts with no pending flag.
                setPendingUpdate(false);
                dialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Arguments use the keys keywordData and deviceId16, which onCreateView reads back.
     * putSerializable needs Profile to be Serializable.
     */
    public static FavoriteSearchConditionFragment newInstance(Profile profile, String deviceId) {
        FavoriteSearchConditionFragment fragment = new FavoriteSearchConditionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("keywordData", profile);
        bundle.putString("deviceId16", deviceId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a one-button OK dialog: ARG_BUTTON_COUNT 1 goes with ARG_NEGATIVE_BUTTON -1. The
     * target fragment is this class, which implements MessageDialogFragment.ButtonClickListener,
     * and the dialog is added to the parent fragment manager under DIALOG_TAG.
     */
    private void showMessageDialog(String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MessageDialogFragment.ARG_TITLE, title);
        bundle.putSerializable(MessageDialogFragment.ARG_MESSAGE, message);
        bundle.putInt(MessageDialogFragment.ARG_POSITIVE_BUTTON, R.string.ok);
        bundle.putInt(MessageDialogFragment.ARG_BUTTON_COUNT, 1);
        bundle.putInt(MessageDialogFragment.ARG_NEGATIVE_BUTTON, -1);
        MessageDialogFragment messageDialog = new MessageDialogFragment();
        messageDialog.setArguments(bundle);
        messageDialog.setTargetFragment(this, 0);
        messageDialog.show(getFragmentManager(), DIALOG_TAG);
    }

    /**
     * Sends the edited condition. keywords and broadcastTypes are the JSON object strings built by
     * the edit button, method and genre are plain strings, and the current autoRecordFlag is
     * added. Results are handled as in the delete request: an OK result closes the screen after
     * 200 ms, and anything else shows an error dialog.
     */
    private void updateKeyword(String keywords, String method, String broadcastTypes, String genre) {
        final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show();
        String userId = ForDigaApplication.getInstance().getPendingMessage();
        apiClient.updateKeyword(keywordData.name, keywords, method, broadcastTypes, genre, autoRecordFlag, userId,
                deviceId, new RequestManager.UpdateKeywordCallback() {
            @Override
            public void onResult(int status, String result, String errorCode, String errorMessage, String errorDetail,
                    String extra) {
                if (!isDetached()) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (status == 1) {
                        if (result.equals("OK")) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    activityCallback.onClose();
                                }
                            }, 200L);
                            return;
                        }
                        loadingDialog.dismiss();
                        String message = errorMessage == null || errorMessage.isEmpty()
                                ? getString(R.string.error_message_mobile_network_err)
                                : errorMessage;
                        showMessageDialog(null, message);
                        return;
                    }
                    if (status == 3) {
                        return;
                    }
                    loadingDialog.dismiss();
                    String message = getString(R.string.error_message_mobile_network_err);
                    showMessageDialog(null, message);
                }
            }
        });
    }

    // Notifies the free period before updating; the update runs when the dialog is closed
    private void showFreePeriodDialog(final String keywords, final String method, final String broadcastTypes,
            final String genre, String memberLabel) {
        // While another dialog holds the slot, this returns without showing the notice or sending
        // the update.
        if (dialog != null) {
            return;
        }
        LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_confirm, null);
        TextView messageView = (TextView) layout.findViewById(R.id.confirm_message);
        layout.findViewById(R.id.induction_premium_member_layout).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.show_premium_discripiton)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(UrlConstants.getPremiumDescriptionUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });
        // memberLabel fills the placeholder in the notice text.
        messageView.setText(getString(R.string.notify_service_free_period_for_favorite_update, memberLabel));
        messageView.setGravity(Gravity.LEFT);
        dialog = new AlertDialog.Builder(getActivity()).setView(layout)
                .setPositiveButton(R.string.close_text,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // Only the Close button starts the update; closing the dialog with back does not
                // save.
                updateKeyword(keywords, method, broadcastTypes, genre);
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // Runs after every close, including once the update has started, so the slot is
                // always freed. The overlay handling matches the premium notice.
                dialog = null;
                if (!hasPendingUpdate()) {
                    setPremiumOverlayChecked(false);
                }
                setPendingUpdate(false);
            }
        }).show();
    }

    /**
     * Adds the given keywords ahead of the add row and redraws the whole list. It adds rather than
     * replaces, so it suits the single load in onCreateView.
     */
    private void setKeywords(ArrayList<String> keywords) {
        keywordAdapter.setKeywords(keywords);
        keywordAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the flags and picks the summary text. The listed cases are even sums of the bits 2,
     * 4, 8 and 16. Any other value, such as 0 for no type or an odd number, is replaced by 14
     * while the label stays all. For 14 the label names all three types only on an extended device
     * and otherwise reads all; 30, which adds uhd to all three, also reads all.
     */
    private void setBroadcastType(int flags) {
        broadcastTypeFlags = flags;
        int textId = R.string.all;
        switch (broadcastTypeFlags) {
            case 2:
                textId = R.string.broadcast_type_td_only;
                break;
            case 4:
                textId = R.string.broadcast_type_bs_only;
                break;
            case 6:
                textId = R.string.broadcast_type_td_and_bs;
                break;
            case 8:
                textId = R.string.broadcast_type_cs_only;
                break;
            case 10:
                textId = R.string.broadcast_type_td_and_cs;
                break;
            case 12:
                textId = R.string.broadcast_type_bs_and_cs;
                break;
            case 14: {
                ServiceConfig device = ForDigaApplication.getInstance().getDeviceDetails(deviceId);
                if (device != null && device.isExtended()) {
                    textId = R.string.broadcast_type_td_and_bs_and_cs;
                }
                break;
            }
            case 16:
                textId = R.string.broadcast_type_4k;
                break;
            case 18:
                textId = R.string.broadcast_type_td_and_4k;
                break;
            case 20:
                textId = R.string.broadcast_type_bs_and_4k;
                break;
            case 22:
                textId = R.string.broadcast_type_td_and_bs_and_4k;
                break;
            case 24:
                textId = R.string.broadcast_type_cs_and_4k;
                break;
            case 26:
                textId = R.string.broadcast_type_td_and_cs_and_4k;
                break;
            case 28:
                textId = R.string.broadcast_type_bs_and_cs_and_4k;
                break;
            case 30:
                break;
            default:
                broadcastTypeFlags = 14;
                break;
        }
        broadcastTypeText.setText(getString(textId));
        updateEditButton();
    }

    /**
     * ext shows include_either, quality shows include_all, and regulation shows
     * include_no_search_condition. Any other value is stored as ext with the include_either text.
     */
    private void setSearchMethod(String method) {
        searchMethod = method;
        int textId = R.string.include_either;
        if (!searchMethod.equals(KeywordUpdateRequest.ext)) {
            if (searchMethod.equals(KeywordUpdateRequest.quality)) {
                textId = R.string.include_all;
            } else if (searchMethod.equals(KeywordUpdateRequest.regulation)) {
                textId = R.string.include_no_search_condition;
            } else {
                searchMethod = KeywordUpdateRequest.ext;
            }
        }
        searchMethodText.setText(getString(textId));
        updateEditButton();
    }

    /**
     * Shows the label whose value matches the code; an unmatched code leaves the previous label on
     * screen. Every call resets the sub-genre to genre_l1_null showing all, so a sub-genre must be
     * set after its genre.
     */
    private void setGenre(String genre) {
        genreCode = genre;
        for (int i = 0; i < genreValues.length; i++) {
            if (genreCode.equals(genreValues[i])) {
                genreText.setText(genreLabels[i]);
                break;
            }
        }
        subGenreCode = KeywordUpdateRequest.genre_l1_null;
        subGenreText.setText(getString(R.string.all));
        // With no genre there is no sub-genre choice, so the row is disabled.
        if (genreCode.equals(KeywordUpdateRequest.genre_l1_null)) {
            subGenreArea.setEnabled(false);
        } else {
            subGenreArea.setEnabled(subGenreEnabled);
            // Loads the sub-genre label and value tables for codes 0 to 9, A and B. Any other code
            // keeps the tables of the previous genre.
            switch (genreCode) {
                case "0":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_news_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_news_value);
                    break;
                case "1":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_sports_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_sports_value);
                    break;
                case "2":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_wideshow_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_wideshow_value);
                    break;
                case "3":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_drama_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_drama_value);
                    break;
                case "4":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_music_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_music_value);
                    break;
                case "5":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_variety_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_variety_value);
                    break;
                case "6":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_movie_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_movie_value);
                    break;
                case "7":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_anime_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_anime_value);
                    break;
                case "8":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_documentary_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_documentary_value);
                    break;
                case "9":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_theater_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_theater_value);
                    break;
                case "A":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_hobby_education_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_hobby_education_value);
                    break;
                case "B":
                    subGenreLabels = getResources().getStringArray(R.array.sub_genre_welfare_label);
                    subGenreValues = getResources().getStringArray(R.array.sub_genre_welfare_value);
                    break;
                default:
                    break;
            }
        }
        updateEditButton();
    }

    /**
     * Looks the code up in the tables loaded by the last setGenre. An unmatched code is still
     * stored, but the text keeps its previous label.
     */
    private void setSubGenre(String subGenre) {
        subGenreCode = subGenre;
        for (int i = 0; i < subGenreValues.length; i++) {
            if (subGenreCode.equals(subGenreValues[i])) {
                subGenreText.setText(subGenreLabels[i]);
                break;
            }
        }
        updateEditButton();
    }

    /**
     * Values other than ok and ng are stored as they are without moving the toggle. setChecked
     * fires the toggle listener only when the state changes, and that listener writes the same ok
     * or ng value back.
     */
    private void setAutoRecord(String autoRecord) {
        autoRecordFlag = autoRecord;
        if (autoRecord.equals(KeywordUpdateRequest.ok)) {
            autoRecordToggle.setChecked(true);
        } else if (autoRecord.equals(KeywordUpdateRequest.ng)) {
            autoRecordToggle.setChecked(false);
        }
        updateEditButton();
    }

    /**
     * True when at least one keyword row has non-empty text. The edit button refuses to send an
     * entry that has none.
     */
    private boolean hasKeyword() {
        for (int i = 0; i < keywordItems.size(); i++) {
            if (keywordItems.get(i) instanceof KeywordItem) {
                KeywordItem item = (KeywordItem) keywordItems.get(i);
                if (item.keyword != null && !item.keyword.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Back actions from the child screens, this one from AutoReserveExemptionFragment, all go
     * through handleBackPressed, which closes whichever child is open.
     */
    @Override
    public void onExemptionBack() {
        handleBackPressed();
    }

    @Override
    public void onBroadcastTypeChanged(int flags) {
        setBroadcastType(flags);
    }

    /**
     * Picking the current genre again is ignored, so its sub-genre is not reset to all.
     */
    @Override
    public void onGenreSelected(String genre) {
        if (!genreCode.equals(genre)) {
            setGenre(genre);
        }
    }

    /**
     * The dialog parameter is the message dialog, not the dialog field; only its positive button
     * is handled.
     */
    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        }
    }

    /**
     * Forwards the overlay state to notifyAction with the tapped overlay's index (0, 1 or 2), or
     * with 6 when no overlay was tapped. Passing true also sets the pending flag, which makes the
     * next premium or free-period dismissal skip its false notification.
     */
    public void setPremiumOverlayChecked(boolean enabled) {
        if (overlayIndex == -1) {
            super.notifyAction(6, enabled);
        } else {
            notifyAction(overlayIndex, enabled);
        }
        if (enabled) {
            setPendingUpdate(true);
        }
    }

    @Override
    public void onBack4() {
        handleBackPressed();
    }

    @Override
    public void onSubGenreSelected(String subGenre) {
        setSubGenre(subGenre);
    }

    @Override
    public void onBackRequested() {
        handleBackPressed();
    }

    @Override
    public void onBroadcastTypeBack() {
        handleBackPressed();
    }

    @Override
    public void onGenreBack() {
        handleBackPressed();
    }

    @Override
    public void onLeave() {
        super.onLeave();
        onScreenStarted();
    }

    @Override
    public void onSearchMethodChanged(String method) {
        setSearchMethod(method);
    }

    @Override
    public void onAttach(Activity activity) {
        // activityCallback is assigned only when the host activity implements OnCloseListener.
        super.onAttach(activity);
        if (activity instanceof OnCloseListener) {
            activityCallback = (OnCloseListener) activity;
        }
    }

    /**
     * Reads the arguments, wires every control, then restores the saved state through the setters.
     * The local flags collects broadcast bits from the saved items.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        int flags = 0;
        View view = inflater.inflate(R.layout.fragment_favorite_search_condition_registration, group, false);
        Bundle arguments = getArguments();
        keywordData = (Profile) arguments.getSerializable("keywordData");
        deviceId = arguments.getString("deviceId16");
        apiClient = RequestManager.getInstance();
        genreValues = getResources().getStringArray(R.array.genre_value);
        genreLabels = getResources().getStringArray(R.array.genre_label);
        titleText = (TextView) view.findViewById(R.id.search_condition_registration_title);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks inside the debounce window of the last accepted click, as judged by
                // isDebounceElapsed, are dropped. Every click handler below repeats this pattern.
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // Clearing focus ends any keyword edit. The row's focus listener then hides the
                // keyboard and rebinds the row before the dialog or close.
                keywordListView.clearFocus();
                if (isChanged()) {
                    showDiscardConfirmDialog();
                    return;
                }
                activityCallback.onClose();
            }
        });
        editButton = (TextView) view.findViewById(R.id.edit_button);
        // Starts disabled; the setters called at the end of this method enable it only when the
        // restored state differs from keywordData.
        editButton.setEnabled(false);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                keywordListView.clearFocus();
                // Validation runs in order: at least one non-empty keyword, then no row flagged
                // invalid by KeywordTextWatcher.
                if (!hasKeyword()) {
                    showMessageDialog(null, getString(R.string.favorite_keyword_empty));
                    return;
                }
                if (hasInvalidKeyword()) {
                    showMessageDialog(null, getString(R.string.favorite_keyword_validation));
                    return;
                }
                // Uses the same empty-row filter as isChanged, so the list sent matches the list
                // compared.
                JSONArray keywords = new JSONArray();
                for (int i = 0; i < keywordItems.size(); i++) {
                    if (keywordItems.get(i) instanceof KeywordItem) {
                        String keyword = ((KeywordItem) keywordItems.get(i)).keyword;
                        if (!keyword.isEmpty()) {
                            keywords.put(keyword);
                        }
                    }
                }
                // Wrapped as {"kws":[...]}. JSONObject.put declares JSONException, and if it fails
                // the click does nothing.
                String keywordsJson;
                try {
                    JSONObject object = new JSONObject();
                    object.put("kws", keywords);
                    keywordsJson = object.toString();
                } catch (Exception e) {
                    return;
                }
                // One keyword or none always sends regulation, whatever method is shown.
                String method = keywords.length() <= 1 ? KeywordUpdateRequest.regulation : searchMethod;
                // Expands the bit set into type tokens: flags 22 = 2 | 4 | 16 gives otd, bs and
                // uhd, sent as {"chtype":[...]}.
                JSONArray broadcastTypes = new JSONArray();
                if ((broadcastTypeFlags & 2) != 0) {
                    broadcastTypes.put(KeywordUpdateRequest.otd);
                }
                if ((broadcastTypeFlags & 4) != 0) {
                    broadcastTypes.put(KeywordUpdateRequest.bs);
                }
                if ((broadcastTypeFlags & 8) != 0) {
                    broadcastTypes.put(KeywordUpdateRequest.cs);
                }
                if ((broadcastTypeFlags & 0x10) != 0) {
                    broadcastTypes.put(KeywordUpdateRequest.uhd);
                }
                String broadcastTypesJson;
                try {
                    JSONObject object = new JSONObject();
                    object.put("chtype", broadcastTypes);
                    broadcastTypesJson = object.toString();
                } catch (Exception e) {
                    return;
                }
                // Genre string as in isChanged: the code plus the sub-genre code, unless the genre
                // is genre_l1_null.
                String genre = genreCode.equals(KeywordUpdateRequest.genre_l1_null) ? genreCode
                        : genreCode + subGenreCode;
                // Finds the label for the stored member value through the parallel member_kbn
                // arrays; if nothing matches, the label stays empty.
                String memberLabel = "";
                String memberKbn = AppPreferences.getMemberKbn();
                String[] memberValues = getResources().getStringArray(R.array.member_kbn_value);
                String[] memberLabels = getResources().getStringArray(R.array.member_kbn_label);
                for (int i = 0; i < memberValues.length; i++) {
                    if (memberKbn.equals(memberValues[i])) {
                        memberLabel = memberLabels[i];
                        break;
                    }
                }
                // A trial user whose label starts with the standard member text sees the
                // free-period notice first, and the update then runs from its Close button.
                if (memberLabel.startsWith(getString(R.string.standard_member)) && AppPreferences.isTrialUser()) {
                    showFreePeriodDialog(keywordsJson, method, broadcastTypesJson, genre, memberLabel);
                    return;
                }
                updateKeyword(keywordsJson, method, broadcastTypesJson, genre);
            }
        });
        trialPeriodMessageArea = (LinearLayout) view.findViewById(R.id.trial_period_message_area);
        addKeywordOverlay = (FrameLayout) view.findViewById(R.id.premium_overlay_layout_add_keyword);
        selectGenreOverlay = (FrameLayout) view.findViewById(R.id.premium_overlay_layout_select_genre);
        autoReserveOverlay = (FrameLayout) view.findViewById(R.id.premium_overlay_layout_auto_reserve);
        addKeywordTapArea = (FrameLayout) view.findViewById(R.id.premium_overlay_layout_add_keyword_tap_area);
        selectGenreTapArea = (FrameLayout) view.findViewById(R.id.premium_overlay_layout_select_genre_tap_area);
        autoReserveTapArea = (FrameLayout) view.findViewById(R.id.premium_overlay_layout_auto_reserve_tap_area);
        // The notice is shown first and overlayIndex is set right after. The dismiss listener
        // reads the index only when the dialog closes, so it sees 0 for this tap area.
        addKeywordTapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                showPremiumInductionDialog();
                overlayIndex = 0;
            }
        });
        selectGenreTapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                showPremiumInductionDialog();
                overlayIndex = 1;
            }
        });
        autoReserveTapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                showPremiumInductionDialog();
                overlayIndex = 2;
            }
        });
        // For non-premium users, the overlays cover the premium sections and their tap areas open
        // the premium notice.
        if (!AppPreferences.isPremiumUser()) {
            addKeywordOverlay.setVisibility(View.VISIBLE);
            selectGenreOverlay.setVisibility(View.VISIBLE);
            autoReserveOverlay.setVisibility(View.VISIBLE);
        }
        searchMethodText = (TextView) view.findViewById(R.id.search_method_type_text);
        searchMethodArea = (RelativeLayout) view.findViewById(R.id.search_method_area);
        searchMethodArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                keywordListView.clearFocus();
                showSearchMethodSetting();
            }
        });
        broadcastTypeArea = (RelativeLayout) view.findViewById(R.id.broadcast_type_register);
        broadcastTypeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                keywordListView.clearFocus();
                showBroadcastTypeSetting();
            }
        });
        genreArea = (RelativeLayout) view.findViewById(R.id.genre_register);
        genreArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                keywordListView.clearFocus();
                showGenreSetting();
            }
        });
        subGenreArea = (RelativeLayout) view.findViewById(R.id.sub_genre_register);
        subGenreArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                keywordListView.clearFocus();
                showSubGenreSetting();
            }
        });
        broadcastTypeText = (TextView) view.findViewById(R.id.broadcast_type_text);
        autoRecordToggle = (ToggleButton) view.findViewById(R.id.auto_record_program_toggle);
        // Maps the toggle straight to ok or ng and refreshes the edit button.
        autoRecordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    autoRecordFlag = KeywordUpdateRequest.ok;
                } else {
                    autoRecordFlag = KeywordUpdateRequest.ng;
                }
                updateEditButton();
            }
        });
        autoReserveResultArea = (RelativeLayout) view.findViewById(R.id.auto_reserve_result_confirm_layout);
        autoReserveResultArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                keywordListView.clearFocus();
                showAutoReserveResult();
            }
        });
        autoReserveSettingButton = (TextView) view.findViewById(R.id.auto_reserve_setting_button);
        autoReserveSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                showAutoReserveSetting();
            }
        });
        notesButton = (TextView) view.findViewById(R.id.notes_button);
        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                showNotes();
            }
        });
        deleteFavoriteArea = (RelativeLayout) view.findViewById(R.id.delete_favorite_area);
        deleteFavoriteArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                keywordListView.clearFocus();
                showDeleteConfirmDialog();
            }
        });
        genreText = (TextView) view.findViewById(R.id.genre_text);
        subGenreText = (TextView) view.findViewById(R.id.sub_genre_text);
        keywordListView = (RecyclerView) view.findViewById(R.id.keyword_list_recycler_view);
        // Cleared before a new adapter is built, because the adapter's constructor appends the add
        // row. Without this, a recreated view would keep the old rows and gain a second add row.
        keywordItems.clear();
        keywordAdapter = new KeywordAdapter();
        keywordListView.setAdapter(keywordAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        keywordListView.setLayoutManager(manager);
        // Restore order matters. setGenre must run before setSubGenre, since it resets the
        // sub-genre and loads the table that setSubGenre searches. setKeywords runs after
        // setSearchMethod and can override the method through updateSearchMethodArea.
        setSearchMethod(keywordData.author);
        // An empty items list, or one holding a single empty string, restores 14, the three
        // non-uhd types.
        if (keywordData.items.size() == 0
                || keywordData.items.size() == 1 && keywordData.items.get(0).isEmpty()) {
            setBroadcastType(14);
        } else {
            // Example: items otd and uhd give flags 2, then 2 | 0x10 = 18.
            if (keywordData.items.contains(KeywordUpdateRequest.otd)) {
                flags = 2;
            }
            if (keywordData.items.contains(KeywordUpdateRequest.bs)) {
                flags |= 4;
            }
            if (keywordData.items.contains(KeywordUpdateRequest.cs)) {
                flags |= 8;
            }
            setBroadcastType(keywordData.items.contains(KeywordUpdateRequest.uhd) ? flags | 0x10 : flags);
        }
        setGenre(keywordData.title);
        if (keywordData.description != null) {
            setSubGenre(keywordData.description);
        }
        setAutoRecord(keywordData.version);
        setKeywords(keywordData.tags);
        updateEditButton();
        setScreenName(getClass().getSimpleName());
        // Screen start is reported here only when the fragment is visible to the user.
        if (getUserVisibleHint()) {
            onScreenStarted();
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onScreenDetached();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any dialog in the shared slot so it does not outlive the screen and the slot is
        // empty on return.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        onScreenStopped();
    }

    @Override
    public void onBack() {
        handleBackPressed();
    }

    // Closes the open detail fragment, or the whole screen when none is open
    public boolean handleBackPressed() {
        // Open children are checked in a fixed order, and each call removes only the first one
        // found. Returning true tells the caller that the back action was consumed.
        if (searchMethodFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(8194);
            transaction.remove(searchMethodFragment).commit();
            searchMethodFragment = null;
            return true;
        }
        if (broadcastTypeFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(8194);
            transaction.remove(broadcastTypeFragment).commit();
            broadcastTypeFragment = null;
            return true;
        }
        if (genreFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(8194);
            transaction.remove(genreFragment).commit();
            genreFragment = null;
            return true;
        }
        if (autoReserveSettingFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(8194);
            transaction.remove(autoReserveSettingFragment).commit();
            autoReserveSettingFragment = null;
            return true;
        }
        if (notesFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(8194);
            transaction.remove(notesFragment).commit();
            notesFragment = null;
            return true;
        }
        if (autoReserveResultFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(8194);
            transaction.remove(autoReserveResultFragment).commit();
            autoReserveResultFragment = null;
            return true;
        }
        // With no child open, the screen itself closes, after the discard prompt when isChanged;
        // false is returned in both cases.
        keywordListView.clearFocus();
        if (isChanged()) {
            showDiscardConfirmDialog();
        } else {
            activityCallback.onClose();
        }
        return false;
    }

    /**
     * Two row types over keywordItems: type 1 for a KeywordItem edited in place, and type 2 for
     * the Integer add row. Adapter positions map directly to list indexes.
     */
    private class KeywordAdapter extends RecyclerView.Adapter {
        public KeywordAdapter() {
            // Trailing "add keyword" row
            keywordItems.add(Integer.valueOf(0));
        }

        /**
         * Inserts at index 0, which keeps the saved order and leaves the add row last. Loaded
         * items start with no error, and their text is not checked until it is edited.
         */
        private void setKeywords(ArrayList<String> keywords) {
            ArrayList<Object> items = new ArrayList<>();
            for (int i = 0; i < keywords.size(); i++) {
                items.add(new KeywordItem(keywords.get(i), false, ""));
            }
            keywordItems.addAll(0, items);
            updateSearchMethodArea();
        }

        @Override
        public int getItemCount() {
            return keywordItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // -1 covers an out-of-range position or an unknown item type; createHolder returns
            // null for it.
            if (position >= keywordItems.size()) {
                return -1;
            }
            Object item = keywordItems.get(position);
            if (item instanceof KeywordItem) {
                return 1;
            }
            if (item instanceof Integer) {
                return 2;
            }
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            return createHolder(group, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseViewHolder) holder, position);
        }

        public void bindHolder(BaseViewHolder baseHolder, final int position) {
            switch (getItemViewType(position)) {
                case 1: {
                    final KeywordViewHolder holder = (KeywordViewHolder) baseHolder;
                    Object item = keywordItems.get(position);
                    if (!(item instanceof KeywordItem)) {
                        return;
                    }
                    final KeywordItem keywordItem = (KeywordItem) item;
                    // The recycled holder's watcher is pointed at this position before setText,
                    // because setText fires afterTextChanged, which writes the text back into the
                    // item at that position.
                    holder.textWatcher.setPosition(position);
                    holder.keywordEdit.setText(keywordItem.keyword);
                    // The listeners are replaced on every bind so that each one captures the
                    // current position.
                    holder.keywordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (!hasFocus) {
                                // The rebind is posted so it runs after the focus change finishes;
                                // it refreshes the warning icon from hasError as the watcher last
                                // set it.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        KeywordAdapter.this.notifyItemChanged(position);
                                        keywordListView.invalidate();
                                    }
                                });
                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    });
                    holder.keywordEdit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            // Enter drops focus, which runs the focus listener above. Returning
                            // false lets the key event carry on.
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                holder.keywordEdit.clearFocus();
                            }
                            return false;
                        }
                    });
                    // The only remaining keyword row shows no delete icon, so at least one keyword
                    // row stays.
                    if (getKeywordCount() <= 1) {
                        holder.deleteIcon.setVisibility(View.GONE);
                    } else {
                        holder.deleteIcon.setVisibility(View.VISIBLE);
                    }
                    holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (keywordListView.hasFocus()) {
                                keywordListView.clearFocus();
                            }
                            // Removes by the position captured at bind. notifyDataSetChanged then
                            // rebinds every row, so the captured positions are renewed.
                            keywordItems.remove(position);
                            keywordAdapter.notifyDataSetChanged();
                            keywordListView.invalidate();
                            updateSearchMethodArea();
                            updateEditButton();
                        }
                    });
                    if (keywordItem.hasError) {
                        holder.warningIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.warningIcon.setVisibility(View.GONE);
                    }
                    holder.warningIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The warning opens a dialog only when a message was stored; rows
                            // loaded from keywordData start with an empty one.
                            if (keywordItem.errorMessage != null && !keywordItem.errorMessage.isEmpty()) {
                                showMessageDialog(null, keywordItem.errorMessage);
                            }
                        }
                    });
                    return;
                }
                case 2: {
                    AddKeywordViewHolder holder = (AddKeywordViewHolder) baseHolder;
                    if (!(keywordItems.get(position) instanceof Integer)) {
                        return;
                    }
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Non-premium taps do nothing here, and for them the add-keyword
                            // overlay covers this area.
                            if (AppPreferences.isPremiumUser()) {
                                // size - 1 leaves out the add row. With 10 keywords the list holds
                                // 11 items, 11 - 1 = 10, and the limit message is shown.
                                if (keywordItems.size() - 1 >= 10) {
                                    String message = getString(R.string.favorite_regist_error_max_limit);
                                    showMessageDialog(null, message);
                                    return;
                                }
                                // The new empty row goes just before the add row. It is not
                                // flagged, and it is skipped when sending until text is typed.
                                keywordItems.add(keywordItems.size() - 1, new KeywordItem("", false, ""));
                                keywordAdapter.notifyDataSetChanged();
                                keywordListView.invalidate();
                                updateSearchMethodArea();
                                updateEditButton();
                            }
                        }
                    });
                    return;
                }
                default:
                    return;
            }
        }

        /**
         * Each keyword holder gets its own KeywordTextWatcher, registered once in the holder
         * constructor and retargeted on every bind.
         */
        public BaseViewHolder createHolder(ViewGroup group, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case 1:
                    return new KeywordViewHolder(inflater.inflate(R.layout.keyword_list_word_item_cell,
                            group, false), new KeywordTextWatcher());
                case 2:
                    return new AddKeywordViewHolder(inflater.inflate(R.layout.keyword_list_add_keyword_item_cell,
                            group, false));
                default:
                    return null;
            }
        }

        /**
         * Counts type-1 rows, empty ones included; the add row is not counted.
         */
        public int getKeywordCount() {
            int count = 0;
            for (int i = 0; i < getItemCount(); i++) {
                if (getItemViewType(i) == 1) {
                    count++;
                }
            }
            return count;
        }
    }

    // Validates the edited keyword and stores it in the item at the bound position
    private class KeywordTextWatcher implements TextWatcher {
        /**
         * Index in keywordItems of the row currently bound, set by bindHolder.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            String message = "";
            // Length is checked first. Within the limit, findIrregularIndex returns the index of
            // the first disallowed character, or AppUtils.noErrorIndex when there is none.
            boolean withinLength = AppUtils.isWithinMaxLength(text);
            boolean hasError = true;
            if (!withinLength) {
                message = getString(R.string.favorite_keyword_limit_over,
                        String.valueOf(AppUtils.maxKeywordLength));
            } else {
                int index = 0;
                boolean valid;
                try {
                    index = AppUtils.findIrregularIndex(text);
                    valid = index == AppUtils.noErrorIndex;
                } catch (Exception e) {
                    // A check that throws counts as invalid; index then stays 0, and the message
                    // reports position 1.
                    valid = false;
                }
                if (!valid) {
                    // Positions in the message are one-based, so an irregular character at index 4
                    // is reported as 5.
                    message = getString(R.string.favorite_keyword_contain_irregular_character,
                            String.valueOf(index + 1));
                } else {
                    hasError = false;
                }
            }
            // Text, flag and message are stored even when invalid, so the edit button may still
            // enable; hasInvalidKeyword blocks the send instead.
            Object item = keywordItems.get(position);
            if (item instanceof KeywordItem) {
                KeywordItem keywordItem = (KeywordItem) item;
                keywordItem.keyword = text;
                keywordItem.hasError = hasError;
                keywordItem.errorMessage = message;
            }
            updateEditButton();
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    }

    /**
     * State of one keyword row: the text as typed, whether it failed validation, and the message
     * the warning icon shows.
     */
    private class KeywordItem {
        public boolean hasError = false;
        public String keyword;
        public String errorMessage;

        KeywordItem(String keyword, boolean hasError, String errorMessage) {
            this.keyword = keyword;
            this.hasError = hasError;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Holder for the trailing add row; bindHolder sets the click listener on rootView.
     */
    public class AddKeywordViewHolder extends BaseViewHolder {
        View rootView;
        ImageView plusButton;

        public AddKeywordViewHolder(View view) {
            super(view);
            rootView = view;
            plusButton = (ImageView) view.findViewById(R.id.plus_button);
        }
    }

    /**
     * Holder for one keyword row. Its watcher stays attached to the EditText for the holder's
     * whole life and follows whichever row is bound.
     */
    public class KeywordViewHolder extends BaseViewHolder {
        View rootView;
        ImageView deleteIcon;
        EditText keywordEdit;
        KeywordTextWatcher textWatcher;
        ImageView warningIcon;

        public KeywordViewHolder(View view, KeywordTextWatcher watcher) {
            super(view);
            rootView = view;
            deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);
            keywordEdit = (EditText) view.findViewById(R.id.registed_keyword_text);
            textWatcher = watcher;
            keywordEdit.addTextChangedListener(textWatcher);
            warningIcon = (ImageView) view.findViewById(R.id.warning_icon);
        }
    }

    /**
     * Common supertype, so that createHolder and bindHolder can handle both row kinds.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Implemented by the host activity; it is called to close this screen after a save, a delete,
     * a discard or a back action with no changes.
     */
    public interface OnCloseListener {
        void onClose();
    }
}
