/*
 * Lists the selected device's favorite keywords in a RecyclerView and lets the user add, edit,
 * configure and delete them. The list starts with a single "add" cell, and word rows follow it.
 * Each reload clears the word rows, shows the progress overlay and calls loadWords for the first
 * page; its callback either appends the returned words or shows an error text. The items list is
 * shared between the fragment and its adapter, lastClickTime is shared by every tap handler, and
 * currentDialog lets only one AlertDialog be open at a time. For non-premium users, rows past the
 * limit from the last response are greyed out and open a premium dialog instead.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api4.KeywordListRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.model.Profile;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The host activity is expected to implement FavoriteWordListener, because click handlers and
 * onResumeFragment call listener without a null check. Implementing ButtonClickListener lets error
 * dialogs from showErrorDialog, which target this fragment, report their buttons to
 * onDialogButton.
 */
public class FavoriteWordRegistrationFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {

    private static String CONFIRM_DELETE_TAG = "confirmDelete";
    /**
     * Fragment-manager tag for error dialogs raised by a failed delete, and matched again in
     * onDialogButton.
     */
    private static String ERROR_TAG = "ERROR";

    /**
     * Both callers of showInputDialog pass true, a null closeLabel, the prompt string as
     * initialInput, and a Runnable that reloads the list from the first page.
     */
    public interface FavoriteWordListener {
        void showWordSettings(Profile profile, String deviceCode);
        void editWord(String deviceCode, int deviceType, Profile profile);
        void showInputDialog(boolean showCloseButton, String closeLabel,
                    String initialInput, Runnable checkCommand);
        void showMessage(String deviceCode, int code, String propertyName);
    }
    /**
     * Stays null unless onAttach finds that the activity implements the interface.
     */
    private FavoriteWordListener listener = null;
    /**
     * Page size for every listing request; every reload in this class asks for offset 0 with this
     * limit.
     */
    private final int WORD_LIST_LIMIT = 50;

    private RecyclerView wordRecyclerView;
    private FavoriteWordAdapter wordAdapter;

    private RequestManager wordApi = null;
    /**
     * Device id of the device selected when the view was created; it stays null if none was
     * selected and is passed through as is to listing, delete and listener calls.
     */
    private String userId = null;

    /**
     * Handle of the most recent listing request; swipe refresh cancels it before reloading, and
     * onStop cancels and clears it.
     */
    private KeywordListRequest listingRequest = null;

    private android.support.v4.app.Fragment fragment = this;

    private FrameLayout loadingProgress = null;

    private SwipeRefreshLayout swipeRefresh = null;

    private TextView errorText = null;

    // UI displays
    private AlertDialog currentDialog = null;
    private LinearLayout trialMessageArea;
    /**
     * Shown while the list holds no words and hidden once it does; the adapter observer toggles
     * it.
     */
    private LinearLayout manualRegistArea;
    private Button registButton;
    private boolean isUserVisible = false;
    /**
     * Set only at the end of onCreateView, so that onStart, onLeave and setUserVisibleHint do not
     * touch views that are still null.
     */
    private boolean isViewCreated = false;

    // 連打制御
    private long lastClickTime = 0L;

    /**
     * Copied from the limit in each listing response. A non-premium row is locked when its adapter
     * position is greater than this value; with 3, positions 1 to 3 (the first three words) work
     * and position 4 onward is locked.
     */
    private int premiumThreshold;
    private int matchCount;

    /**
     * Backs the adapter and holds one String placeholder plus FavoriteWordItem entries; each row's
     * view type is chosen from the element's class.
     */
    private ArrayList<Object> items = new ArrayList<>();

    /**
     * Wraps a Profile so word rows can be told apart from the placeholder string with instanceof,
     * which is also how clearWords finds them.
     */
    public class FavoriteWordItem {
        public Profile word;
    }

    public FavoriteWordRegistrationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof FavoriteWordListener) {
            listener = (FavoriteWordListener) activity;
        }
    }

    /**
     * Binds the views and installs the tap, refresh and adapter-observer handlers, then marks the
     * view as created before polling is registered and started. No list load starts here: the
     * first load comes from onStart or setUserVisibleHint when action flags are set, or from a
     * user action. Polling is scheduled only if the fragment is already marked visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View convertView = (View) inflater.inflate(
                R.layout.fragment_tv_record_favorite_word_registration, container, false);
        wordApi = RequestManager.getInstance();
        // The selected device is read once here, so a later device change does not update userId.
        DeviceSettings settings = DeviceHistory.getSelectedDevice();
        if (settings != null) {
            userId = settings.dlnaDevice.getDeviceId();
        }

        trialMessageArea = (LinearLayout) convertView.findViewById(R.id.trial_period_message_area);
        manualRegistArea = (LinearLayout) convertView.findViewById(R.id.favorite_manual);

        registButton = (Button) convertView.findViewById(R.id.favorite_regist_button);
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All tap handlers check and update the same lastClickTime, so a tap on any of
                // them counts against the same interval as a tap on the others.
                if (!isDebounceElapsed(lastClickTime)) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();

                String message = getString(R.string.input_keyword_dialog_message);
                // The Runnable runs only when the listener invokes it; it then hides the error
                // text, clears the word rows and reloads the first page.
                listener.showInputDialog(true, null, message, new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTracker.getInstance().trackFavoriteAction(1);
                        errorText.setVisibility(View.GONE);
                        loadingProgress.setVisibility(View.VISIBLE);
                        wordAdapter.clearWords();
                        loadWords(WORD_LIST_LIMIT, 0);
                    }
                });
            }
        });

        wordRecyclerView = (RecyclerView)convertView.findViewById(R.id.favorite_regist_recycler_view);
        wordAdapter = new FavoriteWordAdapter();
        // onChanged fires on notifyDataSetChanged, which clearWords and showWords both call. With
        // only the placeholder (size 1) the manual-registration area shows; with size 3
        // (placeholder plus two words) it hides.
        wordAdapter.registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        if (items.size()>1) {
                            manualRegistArea.setVisibility(View.GONE);
                        } else {
                            manualRegistArea.setVisibility(View.VISIBLE);
                        }
                    }
                });
        wordRecyclerView.setAdapter(wordAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        wordRecyclerView.setLayoutManager(layoutManager);

        loadingProgress = (FrameLayout)convertView.findViewById(R.id.loading_progress);

        swipeRefresh = (SwipeRefreshLayout)convertView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setColorSchemeResources(R.color.menu_blue1);
        // The spinner is stopped at once because the progress overlay shows loading instead. The
        // device is read fresh here to start a crawl, and the pending listing request is cancelled
        // before the list is cleared and a new request is made.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                DeviceSettings settings = DeviceHistory.getSelectedDevice();
                if (settings != null) {
                    String deviceId = settings.dlnaDevice.getDeviceId();
                    CrawlManager.getInstance().start(deviceId);
                }

                if (listingRequest != null) {
                    listingRequest.requestCancel();
                }

                errorText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
                wordAdapter.clearWords();
                loadWords(WORD_LIST_LIMIT, 0);
            }
        });

        swipeRefresh.setEnabled(true);

        // The listeners above read errorText only when they run, and that happens after this
        // assignment.
        errorText = (TextView)convertView.findViewById(R.id.error_text);

        isViewCreated = true;

        // isViewCreated is already true at this point, so visibility callbacks that arrive from
        // here on may reload the list.
        registerAction(32);
        startPolling(getClass().getSimpleName());
        if (getUserVisibleHint()) {
            schedulePolling();
        }

        return convertView;
    }

    /**
     * Reads and changes the fragment's items list directly, so the fragment and this adapter see
     * the same rows.
     */
    private class FavoriteWordAdapter extends RecyclerView.Adapter {

        public FavoriteWordAdapter() {
            // Inserted once, at index 0, so the add cell is the first row; clearWords never
            // removes it.
            items.add("PLUS");
        }

        /**
         * Appends after the existing entries without notifying; showWords sends the change
         * notification. An empty list adds nothing.
         */
        private void addWords(ArrayList<Profile> words) {
            for (int i=0;i < words.size();i++) {
                FavoriteWordItem item = new FavoriteWordItem();
                item.word = words.get(i);

                items.add(item);
            }
        }

        /**
         * Removes elements through the iterator, because removing from the list while looping over
         * it would throw ConcurrentModificationException. Only the placeholder is left, so the
         * observer then shows the manual-registration area.
         */
        private void clearWords() {
            Iterator<Object> i = items.iterator();
            while(i.hasNext()) {
                Object object = i.next();
                if (object instanceof FavoriteWordItem) {
                    i.remove();
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns 1 for the placeholder string, 2 for a word row, and -1 for a position out of
         * range or any other element.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= items.size()) {
                return -1;
            }
            Object object = items.get(position);
            if (object instanceof FavoriteWordItem) {
                return 2;
            }
            else if (object instanceof String) {
                return 1;
            }
            else {
                return -1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders come from createHolder, whose two view types both build BaseViewHolder
            // subclasses.
            bindViewHolder((BaseViewHolder) holder, position);
        }

        /**
         * Listeners are set again on each bind because holders are recycled, and the position each
         * listener captures is the one at bind time. Every list change calls notifyDataSetChanged,
         * which rebinds the rows and refreshes those positions.
         */
        public void bindViewHolder(BaseViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 1:

                    NewRegistViewHolder newRegistHolder = (NewRegistViewHolder)holder;

                    Object object0 = items.get(position);
                    if (!(object0 instanceof String)) {
                        return;
                    }

                    // The add cell opens the same input dialog, with the same reload Runnable, as
                    // the register button.
                    newRegistHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isDebounceElapsed(lastClickTime)) {
                                return;
                            }
                            lastClickTime = System.currentTimeMillis();

                            String message = getString(R.string.input_keyword_dialog_message);
                            listener.showInputDialog(true, null, message, new Runnable() {
                                @Override
                                public void run() {
                                    AnalyticsTracker.getInstance().trackFavoriteAction(1);
                                    errorText.setVisibility(View.GONE);
                                    loadingProgress.setVisibility(View.VISIBLE);
                                    wordAdapter.clearWords();
                                    loadWords(WORD_LIST_LIMIT, 0);
                                }
                            });
                        }
                    });

                    break;

                case 2:
                    WordItemViewHolder wordItemViewHolder = (WordItemViewHolder)holder;

                    Object object = items.get(position);
                    if (!(object instanceof FavoriteWordItem)) {
                        return;
                    }
                    final FavoriteWordItem item = (FavoriteWordItem)object;

                    // Shows only the first tag, so each Profile in the list must have at least one
                    // tag.
                    wordItemViewHolder.wordText.setText(item.word.tags.get(0));

                    wordItemViewHolder.settingIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isDebounceElapsed(lastClickTime)) {
                                return;
                            }
                            lastClickTime = System.currentTimeMillis();

                            // The lock check uses the adapter position, which counts the
                            // placeholder at position 0.
                            if (AppPreferences.isPremiumUser() == false && position > premiumThreshold) {
                                showPremiumDialog();
                            }
                            else {
                                listener.showWordSettings(item.word.copy(), userId);
                            }
                        }
                    });

                    wordItemViewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isDebounceElapsed(lastClickTime)) {
                                return;
                            }
                            lastClickTime = System.currentTimeMillis();

                            showDeleteConfirm(item, position);
                        }
                    });

                    wordItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isDebounceElapsed(lastClickTime)) {
                                return;
                            }
                            lastClickTime = System.currentTimeMillis();

                            // The device is read at tap time rather than taken from userId; with
                            // no selection an empty code is passed, along with device type 0.
                            String deviceCode = "";
                            if (AppPreferences.isPremiumUser() == false && position > premiumThreshold) {
                                showPremiumDialog();
                            }
                            else {
                                DeviceSettings settings = DeviceHistory.getSelectedDevice();
                                deviceCode = "";
                                if (settings != null) {
                                    deviceCode = settings.dlnaDevice.getDeviceId();
                                }
                                listener.editWord(deviceCode, 0, item.word);
                            }
                        }
                    });

                    // Uses the same condition as the click checks, so greyed rows are exactly the
                    // ones that open the premium dialog.
                    if (AppPreferences.isPremiumUser() == false && position > premiumThreshold) {
                        wordItemViewHolder.itemView.setBackgroundColor(
                                android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.gray));
                        wordItemViewHolder.settingIcon.setImageResource(R.drawable.icon_setting_g);
                    }
                    else {
                        wordItemViewHolder.itemView.setBackgroundResource(R.drawable.wal_listbg_color);
                        wordItemViewHolder.settingIcon.setImageResource(R.drawable.icon_setting);
                    }

                    break;
            }
        }

        /**
         * View type 1 inflates the add cell, 2 inflates a word cell, and any other value leaves
         * the holder null.
         */
        public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    viewHolder = new NewRegistViewHolder(inflater.inflate(
                            R.layout.favorite_word_list_new_regist_cell, parent, false));
                    break;

                case 2:
                    viewHolder = new FavoriteWordRegistrationFragment.WordItemViewHolder(inflater.inflate(
                            R.layout.favorite_word_list_word_item_cell, parent, false));
                    break;

                default:
                    break;
            }
            return (BaseViewHolder)viewHolder;
        }
    }

    /**
     * The response replaces matchCount and premiumThreshold before result is checked, so a failed
     * or cancelled reply updates them too.
     */
    private void loadWords(final int limit, final int offset) {
        // The new handle replaces any earlier one. Only swipe refresh cancels the earlier request
        // before this point.
        listingRequest = wordApi.requestKeywordList(limit, offset, userId,
                new RequestManager.ItemDetailCallback(){
                    @Override
                    public void onResult(int result,
                                  String status,
                                  String resultCode,
                                  String message,
                                  ArrayList<Profile> profiles,
                                  String dataCrawled,
                                  int totalMatches,
                                  int limit,
                                  int offset,
                                  int returned) {
                        matchCount = totalMatches;
                        premiumThreshold = limit;

                        // Success needs result 1 and status "OK", so status must be non-null
                        // whenever result is 1.
                        if (result == 1) {
                            if (status.equals("OK")) {
                                // Clears the flags that onStart, onLeave and setUserVisibleHint
                                // check, so they do not reload again until the flags are set once
                                // more.
                                clearActionFlags();
                                loadingProgress.setVisibility(View.INVISIBLE);
                                // dataCrawled is stored and later read back by the delete
                                // confirmation as the first argument to deleteKeyword.
                                ForDigaApplication.getInstance().setPendingMessage(dataCrawled);
                                // Appends to a list that the caller has already cleared, so the
                                // rows match this response.
                                showWords(profiles);
                                showList();
                            }
                            else {
                                loadingProgress.setVisibility(View.INVISIBLE);
                                String errorMessage = message;
                                if (errorMessage == null || errorMessage.isEmpty()) {
                                    errorMessage = getString(R.string.keyword_listing_error);
                                }
                                showError(errorMessage);
                            }
                        }
                        else if (result == 3) {
                            // Result 3 leaves the progress overlay and the list as they are.
                            ;// Nothing to do here
                        }
                        else {
                            // Any other result shows the generic listing error, without using the
                            // server message.
                            loadingProgress.setVisibility(View.INVISIBLE);
                            String errorMessage = getString(R.string.keyword_listing_error);
                            showError(errorMessage);
                        }
                    }
                });
    }

    /**
     * Does nothing while another dialog is open, such as the premium dialog. Otherwise it asks for
     * confirmation, showing the word's first tag.
     */
    private void showDeleteConfirm(final FavoriteWordItem item, int position) {
        if (currentDialog != null) {
            return;
        }

        LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_confirm, null);

        TextView messageView = (TextView)layout.findViewById(R.id.confirm_message);
        messageView.setText(getString(R.string.favorite_word_confirm_delete, item.word.tags.get(0)));

        currentDialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadingProgress.setVisibility(View.VISIBLE);
                        String currentVersion = ForDigaApplication.getInstance().getPendingMessage();
                        // Deletes by the Profile's name, not the tag that is shown, together with
                        // the value stored from the last listing response. On success the whole
                        // list is reloaded; on failure a dialog is raised instead of the error
                        // text.
                        wordApi.deleteKeyword(currentVersion, item.word.name, userId,
                                new RequestManager.ResultCallback2(){
                                    @Override
                                    public void onResult(int result, String status, String resultCode, String errorMessage, String data,
                                                            String message) {
                                        if (result == 1) {
                                            if (status.equals("OK")) {
                                                errorText.setVisibility(View.GONE);
                                                loadingProgress.setVisibility(View.VISIBLE);
                                                wordAdapter.clearWords();
                                                loadWords(WORD_LIST_LIMIT, 0);
                                            }
                                            else {
                                                loadingProgress.setVisibility(View.INVISIBLE);
                                                String errorMsq = errorMessage;
                                                if (errorMsq == null || errorMsq.isEmpty()) {
                                                    errorMsq = getString(R.string.error_message_mobile_network_err);
                                                }

                                                showErrorDialog(errorMsq, ERROR_TAG);
                                            }
                                        }
                                        else if (result == 3) {
                                            ;// Nothing to do here
                                        }
                                        else {
                                            loadingProgress.setVisibility(View.INVISIBLE);
                                            String errorMsq = getString(R.string.error_message_mobile_network_err);
                                            showErrorDialog(errorMsq, ERROR_TAG);
                                        }
                                    }
                                });
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dismiss listener below also clears the field; clearing it here as
                        // well keeps the guard correct at once.
                        currentDialog.dismiss();
                        currentDialog = null;
                    }
                }).create();

        // Runs on every dismissal, including the OK button's automatic dismissal and the cancel in
        // onStop, so currentDialog never keeps pointing at a closed dialog.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                currentDialog = null;
            }
        });
        currentDialog.show();
    }

    /**
     * Skipped silently while the fragment is not marked visible, so delete errors raised
     * off-screen are dropped. Setting this fragment as the target routes the dialog's buttons to
     * onDialogButton.
     */
    private void showErrorDialog(String message, String tag) {
        if (isUserVisible()==false) {
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        args.putInt(MessageDialogFragment.recommendKey, -1);

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), tag);
    }

    /**
     * Notifying after the append refreshes the rows and makes the observer update the
     * manual-registration area.
     */
    private void showWords(ArrayList<Profile> words) {
        wordAdapter.addWords(words);
        wordAdapter.notifyDataSetChanged();
    }

    private void showList() {
        errorText.setVisibility(View.GONE);
        wordRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole list, add cell included; the separate register button stays available for
     * adding a word.
     */
    private void showError(String errorMessage) {
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
        wordRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Shares the currentDialog guard with the delete confirmation, so the two dialogs never stack.
     */
    private void showPremiumDialog() {
        if (currentDialog != null) {
            return;
        }
        LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_induction_premium_member, null);

        TextView messageView = (TextView)layout.findViewById(R.id.induction_premium_member_message);
        messageView.setText(getString(R.string.induction_premium_member_for_favorite_registration));

        final View showView = layout.findViewById(R.id.show_premium_discripiton);

        // Opens the product URL in an external viewer and leaves the dialog open.
        showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(UrlConstants.getDimoraProductUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });

        currentDialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.close_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentDialog.dismiss();
                        currentDialog = null;
                    }
                })
                .create();
        // notifyAction runs only when no update is pending; the pending flag is then reset on
        // every dismissal.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (hasPendingUpdate() == false) {
                    notifyAction(6, false);
                }
                setPendingUpdate(false);
                currentDialog = null;
            }
        });
        currentDialog.show();
    }

    private boolean isUserVisible() {
        return isUserVisible;
    }

    /**
     * Every button just dismisses the dialog; neither known tag triggers any further action.
     */
    @Override
    public void onDialogButton(String tag,
                            Dialog dialog,
                            int button,
                            Object data)
    {
        if (button == Dialog.BUTTON_POSITIVE) {
            dialog.dismiss();
            if (tag.equals(CONFIRM_DELETE_TAG)) {
                ;// Nothing to do here
            }
            else if (tag.equals(ERROR_TAG)) {
                ;// Nothing to do here
            }
        }
        else {
            dialog.dismiss();
        }
    }

    /**
     * Reloads only if the page is visible, its view exists and action flags are set; polling
     * resumes in every case.
     */
    @Override
    public void onLeave() {
        super.onLeave();

        if (isUserVisible() == true && isViewCreated) {
            if (hasActionFlags() == true) {
                clearActionFlags();
                errorText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
                wordAdapter.clearWords();
                loadWords(WORD_LIST_LIMIT, 0);
            }
        }

        resumePolling();
    }

    /**
     * Reports the cached userId, which is null when no device was selected at view creation.
     */
    @Override
    public void onResumeFragment() {
        listener.showMessage(userId, 0, "");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        resetPolling();
    }

    /**
     * Uses the same gated reload as onLeave, so returning to a visible page with flags set
     * refreshes the list.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isUserVisible() == true && isViewCreated) {
            if (hasActionFlags() == true) {
                clearActionFlags();
                errorText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
                wordAdapter.clearWords();
                loadWords(WORD_LIST_LIMIT, 0);
            }
        }
    }

    /**
     * Cancelling the dialog also fires its dismiss listener. Clearing listingRequest keeps a later
     * swipe refresh from cancelling a request that has already been dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (currentDialog != null) {
            currentDialog.cancel();
            currentDialog = null;
        }
        if (listingRequest != null) {
            listingRequest.requestCancel();
            listingRequest = null;
        }
    }

    /**
     * The flag is stored first so isUserVisible() sees the new value. This can be called before
     * onCreateView, and isViewCreated then skips all view access. Polling is cancelled on hide,
     * and resumes on show only if it is active.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isUserVisible = isVisibleToUser;

        if (isUserVisible() == true && isViewCreated) {
            if (hasActionFlags() == true) {
                clearActionFlags();
                errorText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
                wordAdapter.clearWords();
                loadWords(WORD_LIST_LIMIT, 0);
            }
        }

        if (isVisibleToUser) {
            if (isPollingActive()) {
                resumePolling();
            }
        }
        else {
            cancelPolling();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Common holder type that lets createHolder and bindViewHolder handle both cell kinds through
     * one signature.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the add cell; its own itemView field refers to the same view that is passed to
     * the superclass.
     */
    public class NewRegistViewHolder extends BaseViewHolder {
        View itemView;
        ImageView plusIcon;
        TextView registText;

        public NewRegistViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            plusIcon = (ImageView)itemView.findViewById(
                    R.id.plus_button);

            registText = (TextView)itemView.findViewById(
                    R.id.new_regist_text);
        }
    }

    /**
     * Holder for a word row: the text shows the first tag, and the two icons open settings and
     * delete confirmation.
     */
    public class WordItemViewHolder extends BaseViewHolder {
        View itemView;
        TextView wordText;
        ImageView settingIcon;
        ImageView deleteIcon;

        public WordItemViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            wordText = (TextView)itemView.findViewById(
                    R.id.registed_word_text);

            settingIcon = (ImageView)itemView.findViewById(
                    R.id.setting_icon);

            deleteIcon = (ImageView)itemView.findViewById(
                    R.id.delete_icon);
        }
    }
}
