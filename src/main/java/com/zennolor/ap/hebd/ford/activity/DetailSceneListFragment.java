/*
 * A fragment that shows a scrolling list for one unit: a title row, then each category header
 * followed by its scenes, loaded once through RequestManager when the view is created. Tapping a
 * scene or category builds JsonParams and a download id through resolveDownloadId, then hands
 * playback to the hosting activity's SceneActionListener. Users who are not premium get a premium
 * dialog instead, and the tap is recorded in pendingAction and acted on when that dialog is
 * dismissed. The host calls updateAdapter to move the play-icon highlight. A bottom submenu dialog
 * keeps a weak reference back to the fragment and calls into its fields and methods.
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
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.CornerSearchRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api3.SceneListingRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.model.Category;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.ap.hebd.ford.ui.utility.HtmlDialogBuilder;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements MessageDialogFragment.ButtonClickListener so message dialogs can report button
 * presses back here; onDialogButton acts only on the positive button.
 */
public class DetailSceneListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {
    /**
     * Set from the selected device's id in onCreateView, and left null when DeviceHistory has no
     * selected device.
     */
    private String currentId = null;
    /**
     * Recreated on every onCreateView and seeded with unitInfo, so it always begins with the
     * single title row.
     */
    private SceneAdapter adapter;
    /**
     * The instance from RequestManager.getInstance(), used only by requestScenes to start the
     * scene request.
     */
    private RequestManager sceneRequester = null;
    private View rootView = null;

    /**
     * These three come from the arguments Bundle written by newInstance and read again in
     * onCreateView.
     */
    private ChannelInfo programData;
    private UnitInfo unitInfo;
    private String requestId;
    private FrameLayout progressBar;
    private LinearLayout unmovableFooter;
    /**
     * One dialog at a time: showMessage and showPremiumDialog build a dialog only while this is
     * null. Their positive actions and onStop set it back to null so a later message can appear.
     */
    private AlertDialog messageDialog = null;
    /**
     * Time of the last accepted play tap, in epoch milliseconds. It starts at 0, so the first tap
     * always passes isClickIntervalPassed.
     */
    private long lastClickTime = 0;
    private RecyclerView sceneRecycler;
    private LinearLayoutManager layoutManager;

    /**
     * Only cancelled and cleared in onStop within this class.
     */
    private AlertDialog stopDialog = null;
    /**
     * Set by showSubmenu; the submenu's handlers close the dialog through this field.
     */
    private SubmenuDialog submenu = null;

    /**
     * Written to resumePoint by playProgram when playback must start from the top.
     */
    private final String defaultCode = "0";
    private SceneActionListener sceneListener = null;
    /**
     * Handle returned by startSceneTask. onDetach clears it but does not cancel it, which is why
     * the callback checks that the fragment is still attached.
     */
    private AsyncRequestTask sceneRequest = null;

    /**
     * 0 means nothing pending. Scene and corner taps by non-premium users set 1.
     * handlePendingAction maps 1 to notifyAction(1) and 2 to notifyAction(4), and this class
     * assigns only 1. The premium dialog's dismiss listener resets it to 0.
     */
    private int pendingAction = 0;

    /**
     * The comparison is strict. With lastClickTime at 10000, a tap at 10500 is rejected and one at
     * 10501 is accepted.
     */
    private boolean isClickIntervalPassed(){
        return (System.currentTimeMillis() > (lastClickTime + 500L) );
    }

    /**
     * Stores the values under "programData", "unitInfoData" and "requestId", the same keys
     * onCreateView reads. putSerializable requires ChannelInfo and UnitInfo to be Serializable.
     */
    public static DetailSceneListFragment newInstance(ChannelInfo programData, UnitInfo unitInfo, String requestId) {
        DetailSceneListFragment fragment = new DetailSceneListFragment();
        Bundle args = new Bundle();
        args.putSerializable("programData", programData);
        args.putSerializable("unitInfoData", unitInfo);
        args.putSerializable("requestId", requestId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the Activity overload of onAttach. When the host does not implement
     * SceneActionListener, sceneListener stays null. playProgram and the click handlers return
     * early in that case, but the touch listeners call it without a check, so the host is expected
     * to implement it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof SceneActionListener)
            sceneListener = (SceneActionListener)activity;
    }

    /**
     * Always posts to the main looper's queue, even when called on the main thread, so the
     * runnable runs after the current message finishes.
     */
    private void runOnMainThread(final Runnable r) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }


    /**
     * Kept as a field so the listener can pass itself to removeOnGlobalLayoutListener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_detailscenelist, container, false);

        // getArguments is only non-null when the fragment was built through newInstance; the casts
        // below rely on those keys.
        final Bundle args = getArguments();
        programData = (ChannelInfo) args.getSerializable("programData");
        unitInfo = (UnitInfo) args.getSerializable("unitInfoData");
        requestId = (String) args.getSerializable("requestId");

        sceneRecycler = (RecyclerView) rootView.findViewById(R.id.scene_recycler_list);
        // The adapter holds unitInfo as row 0 until addScenes appends the categories.
        adapter = new SceneAdapter(unitInfo);
        sceneRecycler.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        sceneRecycler.setLayoutManager(layoutManager);

        sceneRequester = RequestManager.getInstance();

        DeviceSettings device = DeviceHistory.getSelectedDevice();
        if (device != null) {
            currentId = device.dlnaDevice.getId();
        }

        progressBar = (FrameLayout)rootView.findViewById(R.id.progressBar);
        unmovableFooter = (LinearLayout)rootView.findViewById(R.id.unmovable_footer);


        // After any scroll state change, the footer is shown only while the final row is visible.
        // For example, with 12 rows it appears once position 11 is on screen.
        sceneRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1)
                    unmovableFooter.setVisibility(View.VISIBLE);
                else
                    unmovableFooter.setVisibility(View.GONE);
            }
        });


        // Covers a list short enough to need no scrolling, where no scroll event would ever
        // arrive. If every row from 0 to the last one is on screen, the footer shows.
        layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        int first = layoutManager.findFirstVisibleItemPosition();
                        int last = layoutManager.findLastVisibleItemPosition();
                        // No row is laid out yet, so it returns without removing itself and is
                        // checked again on the next layout pass.
                        if (last == RecyclerView.NO_POSITION)
                            return;
                        if (first == 0 && last == adapter.getItemCount() - 1)
                            unmovableFooter.setVisibility(View.VISIBLE);
                        else
                            unmovableFooter.setVisibility(View.GONE);

                        // Runs only once a layout with a visible row has been seen; after that,
                        // the scroll listener alone updates the footer.
                        sceneRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                };
        sceneRecycler.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


        // Every touch on the list goes to the host. Its return value decides whether the
        // RecyclerView still handles the event, so returning true would block scrolling.
        sceneRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return sceneListener.handleTouchEvent(motionEvent);
            }
        });

        // The scene request starts before polling. Polling is scheduled right away only if the
        // fragment is already marked visible; otherwise setUserVisibleHint resumes it later.
        requestScenes();

        startPolling(getClass().getSimpleName());
        if(getUserVisibleHint())
            schedulePolling();

        return rootView;
    }

    /**
     * Drops the reference to the running request and resets the polling inherited from
     * BaseFragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (sceneRequest != null)
            sceneRequest = null;

        resetPolling();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Cancels both dialogs before the fragment stops, then nulls the fields so showMessage and
     * showPremiumDialog can build new dialogs after a restart. Cancelling also fires the premium
     * dialog's dismiss listener.
     */
    @Override
    public void onStop(){

        if(messageDialog != null){
            messageDialog.cancel();
            messageDialog = null;
        }
        if(stopDialog != null) {
            stopDialog.cancel();
            stopDialog = null;
        }
        super.onStop();
    }

    /**
     * Visibility changes, as sent by a pager, switch polling on and off through the BaseFragment
     * methods.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            resumePolling();
        }else{
            cancelPolling();
        }
    }


    /**
     * Submenu opened from the title row of the scene list.
     */
    public static class SubmenuDialog extends DialogFragmentBase{
        /**
         * Taken in onCreate from the parent's unitInfo.contentInfo through copy(). The play entry
         * passes it to playProgram with fromTop true, which sets its resumePoint.
         */
        private ContentInfo recordItem;


        /**
         * Stays null until setParent is called; onCreate treats null as the sign of a dialog
         * rebuilt without a parent.
         */
        private WeakReference<DetailSceneListFragment> parentRef = null;
        /**
         * Must be called before show(), because onCreate reads parentRef as soon as the dialog is
         * created.
         */
        public void setParent(DetailSceneListFragment parent){
            this.parentRef = new WeakReference<DetailSceneListFragment>(parent);
        }

        /**
         * Placed here because the dialog's window exists only after the dialog is created. It
         * anchors the sheet at the bottom and stretches it to the full width.
         */
        @Override
        public void onActivityCreated( Bundle savedInstanceState ){
            super.onActivityCreated(savedInstanceState);
            // Position on the screen.
            final Window window = getDialog().getWindow();
            window.setGravity(Gravity.BOTTOM);
            // Size on the screen.
            final WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setParent is called before show(). A dialog that the system recreates (rotation,
            // process restore) has no parent to act on, so it closes.
            if (parentRef == null) {
                dismissAllowingStateLoss();
                return;
            }
            // Only reached when a parent is set, which showSubmenu does just before show().
            recordItem = parentRef.get().unitInfo.contentInfo.copy();
        }

        @Override
        public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
            //Inflate
            View layoutView = inflater.inflate(R.layout.fragment_detailrecordedprogram_submenu, container, false);
            //Top
            TextView title = (TextView)(layoutView.findViewById(R.id.submenu_play_top));
            // Plays from the top: fromTop makes playProgram set resumePoint to defaultCode. The
            // dialog then closes through the parent's submenu field, which showSubmenu set to this
            // dialog.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentRef.get().playProgram(recordItem, true);
                    parentRef.get().submenu.dismiss();
                }
            });
            //Title
            TextView programTitle = (TextView) layoutView.findViewById(R.id.program_title);
            // Title fallback order is program, then mhProgram, then programData.description. With
            // none of them, the layout's own text stays.
            String programTitleString = "";
            if(parentRef.get().unitInfo.program != null){
                programTitleString = parentRef.get().unitInfo.program.title;
                programTitle.setText(programTitleString);
            }else if(parentRef.get().unitInfo.mhProgram != null){
                programTitleString = parentRef.get().unitInfo.mhProgram.title;
                programTitle.setText(programTitleString);
            }else if(parentRef.get().programData != null){
                programTitleString = parentRef.get().programData.description;
                programTitle.setText(programTitleString);
            }
            TextView addWatchLater = (TextView)(layoutView.findViewById(R.id.submenu_add_wal));
            // The watch-later entry is always hidden in this dialog.
            addWatchLater.setVisibility(View.GONE);

            //Favorite
            TextView addFavorite = (TextView)(layoutView.findViewById(R.id.submenu_add_favorite));
            // Uses the same title fallback as above, then asks the host to show a confirmation
            // with keywordParam false. The Runnable calls trackFavoriteAction(3) only when the
            // host runs it.
            addFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String programTitle = "";
                    if(parentRef.get().unitInfo.program != null){
                        programTitle = parentRef.get().unitInfo.program.title;
                    }else if(parentRef.get().unitInfo.mhProgram != null){
                        programTitle = parentRef.get().unitInfo.mhProgram.title;
                    }else if(parentRef.get().programData != null){
                        programTitle = parentRef.get().programData.description;
                    }
                    parentRef.get().sceneListener.showConfirmDialog(false, programTitle,
                            getString(R.string.input_keyword_dialog_message_for_program),
                            new Runnable() {
                                @Override
                                public void run() {
                                    AnalyticsTracker.getInstance().trackFavoriteAction(3);
                                }
                            });
                    parentRef.get().submenu.dismiss();
                }
            });


            //Context
            TextView showContext = (TextView)(layoutView.findViewById(R.id.submenu_show_context));
            // Expands every scene's context text through resetAndScroll and keeps the first
            // visible row in place.
            showContext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentRef.get().adapter.resetAndScroll();
                    parentRef.get().submenu.dismiss();
                }
            });

            //Cancel
            TextView cancel = (TextView)(layoutView.findViewById(R.id.submenu_cancel));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentRef.get().submenu.dismiss();
                }
            });
            // Window features must be requested before the dialog's content is set, so this is
            // done here, before the view is returned.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            return layoutView;
        }
    }

    /**
     * Builds a new dialog on each open and calls setParent before show so that onCreate finds a
     * parent. The tag "dialog_normal" identifies it in the fragment manager.
     */
    private void showSubmenu(){
        submenu = new SubmenuDialog();
        submenu.setParent(this);
        submenu.show(getFragmentManager(),"dialog_normal");
    }

    /**
     * Returns without playing when no host listener is attached or no ServiceConfig exists for
     * unitInfo.deviceId. The download id stays 0 unless the config is enabled or active and has a
     * channel with a non-null id. Even then, resolveDownloadId looks up its own config by
     * data.deviceId16.
     */
    private void playProgram(ContentInfo data, boolean fromTop) {
        if(sceneListener == null) return;

        int downloadID = 0;
        ServiceConfig contentConfig = ForDigaApplication.getInstance().getDeviceDetails(unitInfo.deviceId);

        if (contentConfig == null) {
            return;
        }

        if(contentConfig.isEnabled() || contentConfig.isActive()){
            for(int i = 0; i < contentConfig.channels.size(); i++){
                if(contentConfig.channels.get(i).id != null){
                    downloadID = resolveDownloadId(data, data.deviceId16);
                    if(downloadID != 0)
                        break;
                }
            }
        }

        // The resume point is changed before the params are built, so the params read "0" as well.
        // For example, a record with resumePoint "1200" played from the top is sent with "0".
        if(fromTop) {
            data.resumePoint = defaultCode;
        }

        // The params come from data's string form, so they hold every change made to data above.
        JsonParams params = new JsonParams(data.toString());
        sceneListener.startPlayback(data, params, downloadID);
    }

    /**
     * Called by the host when playback progress changes; the whole list is redrawn because the
     * highlight can move between any two rows.
     */
    public void updateAdapter(ContentInfo data, int position){
        adapter.refreshHighlight(data, position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks up the config under the given key, not under unitInfo.deviceId. It returns 0 when
     * there is no config, the config is neither enabled nor active, or every query returns 0. The
     * first non-zero id wins. For channel ids [null, "a", "b"], null is skipped and "a" is
     * queried, then "b" only if "a" gave 0.
     */
    private int resolveDownloadId(ContentInfo data, String category){

        int downloadID = 0;
        ServiceConfig contentConfig = ForDigaApplication.getInstance().getDeviceDetails(category);
        if (contentConfig == null) {
            return downloadID;
        }

        if(!(contentConfig.isEnabled() || contentConfig.isActive()))
            return downloadID;

        for(int i = 0; i < contentConfig.channels.size(); i++){
            String logoUrl = contentConfig.channels.get(i).id;
            if(logoUrl != null){
                downloadID = DownloadTaskManager.getInstance().queryDownloadIdByRecord(data, logoUrl, 2);
                if(downloadID != 0)
                    break;
            }
        }

        return downloadID;
    }

    /**
     * Only the positive button closes the dialog; any other button leaves it open.
     */
    @Override
    public void onDialogButton(String fragmentTag, Dialog dialog, int buttonId, Object obj) {
        if(buttonId == Dialog.BUTTON_POSITIVE)
            dialog.dismiss();
    }

    /**
     * Shows the message directly on the main thread; from any other thread it goes through
     * runOnUiThread, which needs the fragment to still have an activity.
     */
    private void showMessageOnUi(final String name, final String msg){
        if(isMainThread())
            showMessage(name, msg);
        else
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(name, msg);
                }
            });
    }

    /**
     * True only when the calling thread is the one that owns the main looper.
     */
    static boolean isMainThread(){
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    /**
     * Does nothing while another dialog from this fragment is open, so a second message is dropped
     * and not queued. Newlines become <BR> because the builder renders the text as HTML, so "A\nB"
     * shows on two lines. The dialog is not cancelable, so only OK closes it and clears the field.
     */
    private void showMessage(String name, final String msg){
        if(messageDialog == null) {
            final HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());
            builder.setHtmlContent(name, msg.replace("\n", "<BR>"));
            builder.setCancelable(false);
            builder.setPositiveAction(getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    messageDialog = null;
                }
            });

            messageDialog = (AlertDialog) builder.create();
            messageDialog.show();
        }
    }

    /**
     * Same thread handling as showMessageOnUi, but for the premium dialog.
     */
    private void showPremiumOnUi(final String name, final String msg){
        if(isMainThread()){
            showPremiumDialog(name, msg);
        }else{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPremiumDialog(name, msg);
                }
            });
        }
    }

    /**
     * Builds the dialog from a custom layout. It is skipped, like showMessage, while another
     * dialog is open. The message is set as plain text, not HTML.
     */
    private void showPremiumDialog(String name, String msg) {
        if(messageDialog == null) {
            final HtmlDialogBuilder builder = new HtmlDialogBuilder(getActivity());

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_premium_introduction, null);

            TextView msgView = (TextView) layout.findViewById(R.id.induction_premium_member_message);
            msgView.setText(msg);
            View closeBtn = layout.findViewById(R.id.show_premium_discripiton);
            // Opens the premium description URL with ACTION_VIEW and leaves the dialog open.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(UrlConstants.getPremiumDescriptionUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                }
            });

            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveAction(getResources().getString(R.string.close_text), new Runnable() {
                @Override
                public void run() {
                    messageDialog = null;
                }
            });
            messageDialog = (AlertDialog) builder.create();
            // Runs on any dismissal, including Close and the cancel in onStop. The recorded action
            // runs only when BaseFragment reports no pending update. The pending flag and
            // pendingAction are then cleared, so the action cannot run twice.
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(!hasPendingUpdate())
                        handlePendingAction(false);
                    setPendingUpdate(false);

                    pendingAction = 0;

                }
            });
            messageDialog.show();
        }
    }

    /**
     * Forwards the recorded tap to BaseFragment.notifyAction. pendingAction 0 does nothing, and
     * fromTop is passed through unchanged.
     */
    public void handlePendingAction(boolean fromTop){
        if(pendingAction == 1) {
            super.notifyAction(1, fromTop);
        }else if(pendingAction == 2){
            super.notifyAction(4, fromTop);
        }
    }


    // view types: 1 = title, 2 = topic, 3 = corner
    private class SceneAdapter extends RecyclerView.Adapter {

        /**
         * Mixed list: index 0 holds the UnitInfo title row, followed by each Category and then
         * that category's SceneItems, in the order the response gave them.
         */
        private ArrayList<Object> items = new ArrayList<>();

        public SceneAdapter(UnitInfo info){
            items.add(info);
        }


        /**
         * Used by refreshHighlight: positions within this many of the record's duration leave the
         * highlight unchanged.
         */
        private int lookAhead = 5;

        /**
         * Only appends and never clears, so the list holds one set of results per call. A category
         * whose items are all skipped still gets its header row.
         */
        private void addScenes(ArrayList<Category> categories){
            for(Category category : categories){
                items.add(category);
                List<Category.Item> categoryItems = category.getItems();
                for(Category.Item categoryItem : categoryItems){
                    // skip excluded items
                    if(categoryItem.getQuality() == SceneListingRequest.Companion.getSkipFlag()){
                        continue;
                    }
                    SceneItem item = new SceneItem();
                    item.scene = categoryItem;
                    item.contextVisible = true;
                    items.add(item);
                }
            }
        }



        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns -1 for a position out of range or an unknown item; inflateViewHolder has no case
         * for -1 and returns null.
         */
        @Override
        public int getItemViewType(int position) {
            if(position >= items.size())
                return -1;

            Object item = items.get(position);
            if(item instanceof Category)
                return 3;
            else if(item instanceof SceneItem)
                return 2;
            else if(item instanceof UnitInfo)
                return 1;
            else
                return -1;
        }

        @Override
        public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SceneViewHolder) holder, position);
        }


        /**
         * Each case checks the item's type again and returns without binding if it does not match
         * the view type.
         */
        public void bindItem(final SceneViewHolder baseViewHolder, final int position){
            final int layoutType = getItemViewType(position);

            switch(layoutType){

                case 1:
                {
                    // date
                    TitleViewHolder viewHolder = (TitleViewHolder) baseViewHolder;
                    Object item = items.get(position);
                    if(!(item instanceof UnitInfo))
                        return;

                    UnitInfo info = (UnitInfo) item;
                    // Both formats are built from string resources on every bind of the title row.
                    SimpleDateFormat formatStart = AppUtils.createTokyoDateFormat(DetailSceneListFragment.this.getString(R.string.detail_program_date_format_start));
                    SimpleDateFormat formatEnd = AppUtils.createTokyoDateFormat(DetailSceneListFragment.this.getString(R.string.detail_program_date_format_end));

                    // Uses the same fallback order as the submenu title. With no source, both
                    // times stay 0 and the description stays empty.
                    long timeFrom = 0, timeTo = 0;
                    String description = "";
                    if(info.program != null) {
                        timeFrom = info.program.startTime;
                        timeTo = info.program.endTime;
                        description = info.program.title;
                    }else if(info.mhProgram != null){
                        timeFrom = info.mhProgram.startTime;
                        timeTo = info.mhProgram.endTime;
                        description = info.mhProgram.title;
                    }else if(programData != null){
                        timeFrom = programData.startTime;
                        timeTo = programData.endTime;
                        description = programData.description;
                    }

                    // The start and end patterns are formatted separately and joined, so any
                    // separator must come from the resource patterns themselves.
                    String programTime = String.valueOf(formatStart.format(new Date(timeFrom)) + formatEnd.format(new Date(timeTo)));
                    viewHolder.programDateInfo.setText(programTime);

                    // title
                    viewHolder.programTitle.setText(description);

                    // submenu
                    viewHolder.submenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The submenu opens whether or not a selection was cleared.
                            clearTextSelection();
                            showSubmenu();
                        }
                    });

                    break;
                }

                case 3:
                {
                    final CornerViewHolder cornerViewHolder = (CornerViewHolder)baseViewHolder;

                    Object item = items.get(position);
                    if(!(item instanceof Category))
                        return;

                    final Category category = (Category)item;

                    cornerViewHolder.cornerText.setText(category.getName());
                    // Copies the press state onto the whole row and forwards the event to it,
                    // unless text is selected. Returning false lets the TextView keep its own
                    // selection handling.
                    cornerViewHolder.cornerText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                                cornerViewHolder.rootView.setPressed(true);
                            else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                                cornerViewHolder.rootView.setPressed(false);

                            if(!hasTextSelection())
                                cornerViewHolder.rootView.onTouchEvent(motionEvent);

                            return false;
                        }
                    });

                    // A tap that only clears a text selection goes no further. Non-premium users
                    // get the premium dialog with pendingAction set to 1. Premium taps within 500
                    // ms of the last accepted one are ignored. A category with no items does
                    // nothing.
                    cornerViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(clearTextSelection()) return;
                            if( ! AppPreferences.isPremiumUser() ){
                                pendingAction = 1;
                                String message = getString(R.string.to_play_scene);
                                showPremiumOnUi(null, message);
                                return;
                            }

                            if(sceneListener == null) return;

                            if (!isClickIntervalPassed()) {
                                return;
                            }
                            // The timestamp is updated before the item checks, so a tap on an
                            // empty category still starts the 500 ms window.
                            lastClickTime = System.currentTimeMillis();

                            if( category.getItems().size() > 0 ) {
                                // Takes the first entry of the category's own list, which can be
                                // an item addScenes skipped.
                                Category.Item scene = (Category.Item) category.getItems().get(0);
                                // Plays only when the item's priority equals the number parsed
                                // from CornerSearchRequest.constants; any other priority shows the
                                // pairing-expired message. parseInt throws if that value is not
                                // numeric.
                                if (scene.getPriority() == Integer.parseInt(CornerSearchRequest.constants.getValue())) {
                                    JsonParams params = new JsonParams(scene.getDevice().toString());

                                    // The download id is resolved by the content's deviceId16, and
                                    // the host receives the result of copy().
                                    int downloadID = resolveDownloadId(scene.getDevice(), scene.getDevice().deviceId16);
                                    sceneListener.startPlayback(scene.getDevice().copy(), params, downloadID);
                                } else {
                                    showMessageOnUi(null, getString(R.string.error_pairing_expired_for_play));
                                }
                            }
                        }
                    });
                    // Returning false keeps the row's normal touch handling, so the click listener
                    // above still fires.
                    cornerViewHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return false;
                        }
                    });
                    break;
                }


                case 2:
                {
                    final TopicViewHolder topicViewHolder = (TopicViewHolder)baseViewHolder;
                    Object item = items.get(position);
                    if(!(item instanceof SceneItem))
                        return;
                    final SceneItem li = (SceneItem)item;
                    final Category.Item scene = li.scene;

                    // text
                    topicViewHolder.topicText.setText(scene.getSubtitle());
                    topicViewHolder.topicText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                                topicViewHolder.rootView.setPressed(true);
                            else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                                topicViewHolder.rootView.setPressed(false);

                            if(!hasTextSelection())
                                topicViewHolder.rootView.onTouchEvent(motionEvent);

                            return false;
                        }
                    });

                    // The offset shown is scene start minus programme start, using the same
                    // fallback order as the title row. For example, a scene at 1000300 in a
                    // programme starting at 1000000 gives 300, which is passed to
                    // formatSecondsClock.
                    SimpleDateFormat format = AppUtils.createTokyoDateFormat(DetailSceneListFragment.this.getString(R.string.detail_program_scene_format_start));
                    long timeDiff = 0;
                    if(unitInfo.program != null){
                        timeDiff = scene.getStartTime() - unitInfo.program.startTime;
                    }else if(unitInfo.mhProgram != null) {
                        timeDiff = scene.getStartTime() - unitInfo.mhProgram.startTime;
                    }else if(programData != null) {
                        timeDiff = scene.getStartTime() - programData.startTime;
                    }

                    String startTime = String.valueOf(format.format(new Date(scene.getStartTime())));
                    String timeDiffText = getString(R.string.detail_program_scene_time_diff, AppUtils.formatSecondsClock((int)timeDiff));
                    topicViewHolder.timeText.setText( startTime + timeDiffText);

                    // icon
                    topicViewHolder.playIcon.setVisibility(li.current ? View.VISIBLE : View.INVISIBLE);

                    // context
                    final boolean visible = li.contextVisible;
                    // The whole context block is removed when the scene has no URL or an empty
                    // one.
                    if(scene.getUrl() != null && !scene.getUrl().isEmpty())
                        topicViewHolder.contextLayout.setVisibility(View.VISIBLE);
                    else
                        topicViewHolder.contextLayout.setVisibility(View.GONE);
                    topicViewHolder.contextText.setText(scene.getUrl());
                    if (visible) {
                        topicViewHolder.contextText.setLines(2);
                    } else {
                        topicViewHolder.contextText.setMinLines(0);
                        topicViewHolder.contextText.setMaxLines(Integer.MAX_VALUE);
                    }
                    topicViewHolder.contextText.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

                    // Same press-forwarding as the topic text, so a touch on the context text
                    // still reaches the row.
                    topicViewHolder.contextText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                                topicViewHolder.rootView.setPressed(true);
                            else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                                topicViewHolder.rootView.setPressed(false);

                            if(!hasTextSelection())
                                topicViewHolder.rootView.onTouchEvent(motionEvent);

                            return false;

                        }
                    });

                    // set visibility
                    topicViewHolder.contextOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    topicViewHolder.contextOverlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // clear selection
                            clearTextSelection();
                            // update data
                            li.contextVisible = false;
                            notifyItemChanged(position);
                            sceneRecycler.smoothScrollToPosition(position);

                        }
                    });


                    // define actions
                    topicViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if(clearTextSelection()) return;
                            if( ! AppPreferences.isPremiumUser() ){
                                pendingAction = 1;
                                String message = getString(R.string.to_play_scene);
                                showPremiumOnUi(null, message);
                                return;
                            }
                            if(sceneListener == null) return;

                            if (!isClickIntervalPassed()) {
                                return;
                            }
                            lastClickTime = System.currentTimeMillis();

                            if (scene.getPriority() == Integer.parseInt(CornerSearchRequest.constants.getValue())) {
                                JsonParams params = new JsonParams(scene.getDevice().toString());

                                int downloadID = resolveDownloadId(scene.getDevice(), scene.getDevice().deviceId16);
                                sceneListener.startPlayback(scene.getDevice().copy(), params, downloadID);
                            } else {
                                showMessageOnUi(null,getString(R.string.error_pairing_expired_for_play));
                            }
                        }
                    });
                    // The host sees the touch only when the scene has content. If the host returns
                    // true, the row's own onTouchEvent is skipped, so the click listener does not
                    // fire for that gesture. The pressed state is cleared on ACTION_UP.
                    topicViewHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            boolean result = false;
                            if(scene.getDevice() != null) {
                                result = sceneListener.handleTouchEvent(motionEvent);
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    view.setPressed(false);
                                }
                            }
                            return result;
                        }
                    });

                    break;
                }
            }
        }

        /**
         * Returns without changes when there is no current record, when the content types differ,
         * or when the type is neither "rec" nor "channel". It also returns for an update that
         * matches the current item except in one field: resumePoint for "rec", duration for
         * "channel".
         */
        public void refreshHighlight(ContentInfo recInfo, int position) {
            if (unitInfo == null) return;
            // no record item
            ContentInfo rec = unitInfo.contentInfo;
            if (rec == null) return;
            // check item type
            if(!rec.contentSourceType.equals(recInfo.contentSourceType))
                return;

            // ignore an update that differs from the current item in this field alone
            if("rec".equals(recInfo.contentSourceType)){
                if(recInfo.contentId.equals(rec.contentId) &&
                   recInfo.title.equals(rec.title) &&
                   recInfo.duration.equals(rec.duration) &&
                   recInfo.contMngType.equals(rec.contMngType) &&
                   recInfo.input.equals(rec.input) &&
                   recInfo.subInput.equals(rec.subInput) &&
                   !recInfo.resumePoint.equals(rec.resumePoint)){
                    return;
                }
            }else if ("channel".equals(recInfo.contentSourceType)){
                if(recInfo.chNumber.equals(rec.chNumber) &&
                   recInfo.input.equals(rec.input) &&
                   recInfo.subInput.equals(rec.subInput) &&
                   recInfo.resumePoint.equals(rec.resumePoint) &&
                   recInfo.serviceName.equals(rec.serviceName) &&
                   recInfo.contMngType.equals(rec.contMngType) &&
                   !recInfo.duration.equals(rec.duration)){
                    return;
                }
            }else{
                return;
            }

            // length must parse as an int, or parseInt throws. With lookAhead 5 and a length of
            // 100, any position above 95 returns without changing the highlight.
            int recLength = Integer.parseInt(recInfo.duration) ;
            if(position + lookAhead > recLength)
                return;

            // highlight scene
            boolean found = false;
            // Walks from the end, so the last scene whose parsed resumePoint is below position
            // becomes current and every other scene is cleared. For resume points 0, 60 and 120 at
            // position 90, the loop clears 120, marks 60 and clears 0. A non-numeric resumePoint
            // makes parseInt throw.
            for (int i = items.size() - 1 ; i >= 0; --i) {
                Object object = items.get(i);
                if(!(object instanceof SceneItem))
                    continue;
                SceneItem item = (SceneItem)object;
                int scenePosition = Integer.parseInt(item.scene.getDevice().resumePoint);
                if (!found && position > scenePosition) {
                    // current item
                    if(!item.current)
                        item.current = true;
                    found = true;
                }
                else {
                    item.current = false;
                }
            }

            // When position is at or below every scene's resume point, for example 0, the first
            // scene in the list is marked current. The loop has already cleared the others.
            if(!found){
                for (Object obj : items){
                    if(obj instanceof SceneItem){
                        SceneItem item = (SceneItem)obj;
                        item.current = true;
                        break;
                    }
                }
            }
        }


        /**
         * current controls the play icon, and contextVisible true means the context text is
         * collapsed behind its overlay.
         */
        private class SceneItem{
            public Category.Item scene;
            public boolean current = false;
            public boolean contextVisible = true;
        }

        /**
         * Expands every scene's context text, then scrolls back to the first visible row at its
         * old top offset so the expansion does not shift the view. The offset is measured before
         * the new layout runs, so it reflects what was on screen.
         */
        public void resetAndScroll() {
            for (Object object : items) {
                if(!(object instanceof SceneItem))
                    continue;
                SceneItem item = (SceneItem) object;
                if (item.contextVisible)
                    item.contextVisible = false;
            }

            notifyDataSetChanged();

            View v = sceneRecycler.getChildAt(0);
            int offset = (v == null) ? 0 : (v.getTop() - sceneRecycler.getPaddingTop());
            layoutManager.scrollToPositionWithOffset(layoutManager.findFirstVisibleItemPosition(), offset);
        }
    }
    /**
     * Common type for the adapter's holders; bindItem casts it to the subtype that matches the
     * view type.
     */
    public class SceneViewHolder extends RecyclerView.ViewHolder {
        public SceneViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * All view references are looked up once when the holder is created and reused on every bind.
     */
    public class TopicViewHolder extends SceneViewHolder {
        public TopicViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            timeText = (TextView)itemView.findViewById(R.id.time_text);
            topicText = (TextView)itemView.findViewById(R.id.topic_text);
            playIcon = (ImageView)itemView.findViewById(R.id.play_icon);
            contextLayout = (ConstraintLayout)itemView.findViewById(R.id.contextlayout);
            contextOverlay = (FrameLayout)itemView.findViewById(R.id.context_overlay);
            contextText = (TextView)itemView.findViewById(R.id.context_text);
        }

        View rootView;
        TextView timeText;
        TextView topicText;
        ConstraintLayout contextLayout;
        FrameLayout contextOverlay;
        TextView contextText;
        ImageView playIcon;
    }

    public class CornerViewHolder extends SceneViewHolder {
        public CornerViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            cornerText = (TextView)itemView.findViewById(R.id.corner_text);
        }

        View rootView;
        TextView cornerText;
    }

    public class TitleViewHolder extends SceneViewHolder {
        public TitleViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            programDateInfo = (TextView)itemView.findViewById(R.id.program_date_info);
            submenuButton = (ImageView)itemView.findViewById(R.id.submenu_button);
            programTitle = (TextView)itemView.findViewById(R.id.program_title);
        }

        View rootView;
        TextView programDateInfo;
        TextView programTitle;
        ImageView submenuButton;
    }


    /**
     * Uses the same codes as getItemViewType: 1 for title, 3 for category, 2 for scene. Any other
     * code returns null.
     */
    private SceneViewHolder inflateViewHolder(ViewGroup parent, final int layoutType){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        switch(layoutType){
            case 1:
                return new TitleViewHolder(inflater.inflate(R.layout.scene_list_title_cell, parent, false));

            case 3:
                return new CornerViewHolder(inflater.inflate(R.layout.scene_list_corner_cell_pgmdetail, parent, false));

            case 2:
                return new TopicViewHolder(inflater.inflate(R.layout.scene_list_topic_cell_pgmdetail, parent, false));

        }
        return null;
    }

    /**
     * True only when the focused view is a TextView with an active selection. The touch forwarders
     * use it so that selecting text does not also press the row.
     */
    private boolean hasTextSelection(){
        View currentFocus = getActivity().getCurrentFocus();
        if(currentFocus instanceof TextView && ((TextView) currentFocus).hasSelection()){
            return true;
        }
        return false;
    }

    /**
     * Clearing focus removes the selection. Returning true tells click handlers the tap was used
     * up.
     */
    private boolean clearTextSelection(){
        View currentFocus = getActivity().getCurrentFocus();
        if(currentFocus instanceof TextView && ((TextView) currentFocus).hasSelection()){
            currentFocus.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Changes the views directly, whereas the callback's other view changes are posted through
     * runOnMainThread.
     */
    private void showNoScenes(){
        progressBar.setVisibility(View.GONE);
        ((TextView)rootView.findViewById(R.id.no_scene_description)).setVisibility(View.VISIBLE);
    }

    /**
     * isMh is "1" when an mhProgram exists. In that case its title is the keyword. Otherwise
     * unitInfo.program's title is. With no title at all, the empty state is shown and no
     * request is made.
     */
    private void requestScenes(){

        String isMh = unitInfo.mhProgram != null ? "1" : "0";
        String keyword = "";
        if(unitInfo.mhProgram != null){
            keyword = unitInfo.mhProgram.title;
        }else if(unitInfo.program != null && unitInfo.program.title != null){
            keyword = unitInfo.program.title;
        }else{
            showNoScenes();
            return;
        }

        // The callback may arrive after the fragment has lost its activity or been detached, so
        // both are checked before any view is touched. Status 1 shows either the list or the empty
        // state, 2 shows the empty state, and 3 returns with the progress bar still showing. Other
        // values are ignored.
        sceneRequest = sceneRequester.startSceneTask(
                        isMh.equals("1"),
                        requestId,
                        keyword,
                        unitInfo.deviceId,
                        new RequestManager.CourseCallback() {
                            @Override
                            public void onScenesLoaded(int statusCode, String resultStatus, String errorCode, String errorMessage, int itemCount, ArrayList<Category> categories) {
                                if(DetailSceneListFragment.this.isDetached())
                                    return;

                                if ( getActivity() == null ) {
                                    return;
                                }

                                if( statusCode == 1){
                                    // An item count of 0 or an empty category list counts as
                                    // empty. The footer is shown because there is nothing to
                                    // scroll.
                                    if(itemCount == 0 || categories.size() == 0 ){
                                        showNoScenes();
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                unmovableFooter.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }else{
                                        // The adapter update runs in the callback itself, while
                                        // showing the list is posted to the main thread.
                                        updateSceneList(categories);
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                sceneRecycler.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }else if(statusCode == 3){
                                    return;
                                }else if(statusCode == 2){
                                    showNoScenes();
                                }
                            }
                        });

    }

    /**
     * Appends the categories after the rows already present and redraws every row.
     */
    private void updateSceneList(final ArrayList<Category> categories) {
        adapter.addScenes(categories);
        adapter.notifyDataSetChanged();
    }

    /**
     * Host callbacks. startPlayback receives the content, params built from its string form, and a
     * download id that is 0 when none was found.
     */
    public interface SceneActionListener{
        void startPlayback(ContentInfo data, JsonParams params, int downloadID);
        /**
         * Its return value decides whether the list or scene row also handles the event.
         */
        boolean handleTouchEvent(MotionEvent event);
        /**
         * The finish Runnable is supplied by the caller. The favorite entry passes one that
         * reports an analytics event.
         */
        void showConfirmDialog(boolean keywordParam, String title, String message, Runnable finish);
    }
}
