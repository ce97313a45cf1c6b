package com.zennolor.ap.hebd.ford.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.ui.utility.Callbacks;
import com.zennolor.ap.hebd.ford.ui.utility.CrawlManager;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Host activity for the tab pager, the header and the footer. It implements the callback
 * interfaces of the fragments it shows, so each fragment can reach it as its host.
 */
public class MainActivity extends BaseActivity implements EpgFragment.EpgListener,
        FavoriteSearchConditionFragment.OnCloseListener, FavoriteSearchFragment.FragmentCallback,
        PlaySceneListFragment.PlaySceneListener,
        RecommendFragment.Callback, InformationTabsFragment.TabHostListener,
        LauncherMenuFragment.LauncherMenuListener, PlayerFragment.PlayerCallback,
        MusicListFragment.MusicListListener,
        MusicPlayerFragment.PlayerCallback, MusicPlayerFragment2.PlayerCallbacks,
        MusicRendererPlayerFragment.PlayerListener, MusicRendererPlayerFragment2.PlayerCallback,
        MusicSettingFragment.SettingListener,
        ListenerFragment.Callback, ProgramListFragment.ProgramListListener, LimitNotificationFragment.LimitNotificationListener,
        PhotoAlbumContentListFragment.AlbumActionListener, AlbumListFragment.AlbumOperationListener, PhotoListFragment.PhotoActionCallback,
        ArticleDetailFragment.ArticleDetailCallback, PhotoMessageCreateFragment.PhotoMessageListener, PhotoMessageEditFragment.EditCallback,
        NetworkPrintDialog.Listener, ArticleListFragment.OnArticleSelectedListener, PhotoPlayerFragment.PlayerHost,
        RelatedPgmFragment.RelatedPgmListener,
        PhotoRendererPlayerFragment.PhotoRendererCallback,
        PhotoSettingFragment.PhotoSettingListener, PushSettingFragment.PushSettingListener,
        RecordSettingFragment.RecordSettingListener, AttentionSettingFragment.AttentionSettingListener,
        RecordRecommendSettingFragment.RecordRecommendListener,
        RecommendFragment2.ContentHost,
        RemotePairingNotificationFragment.RemotePairingListener,
        RendererPlayerFragment.RendererPlayerListener, ReserveListFragment.ReserveListListener, SettingTopFragment.SettingActionListener, SmaphoPhotoListFragment.UploadListener,
        TvRecordArticleFragment.ArticleListener, DramaListFragment.OnProgramActionListener, DramaSummaryFragment.DramaSummaryHost, DownloadContentsFragment.DownloadContentsListener, FavoriteWordRegistrationFragment.FavoriteWordListener,
        PlayHistoryFragment.PlayHistoryListener,
        ReclistFragment.ReclistListener, RecordSummaryDetailFragment.FragmentCallback, WatchLaterFragment.WatchLaterListener, VpaSettingFragment.OnVpaSelectedListener, BaseFragment.Listener, CheckHddRemainFragment.Listener,
        DataCommSettingFragment.Host, DetailProgramFragment.DetailProgramListener, ProgramDetailFragment.ProgramDetailListener, RecordedProgramDetailFragment.ProgramActionListener,
        RecordedProgramTopFragment.OnMiniPlayerListener,
        DetailSceneListFragment.SceneActionListener, DiskBackupNotificationFragment.NotificationListener,
        Callbacks.StringRequester, MessageDialogFragment.CheckedChangeListener, MessageDialogFragment.ButtonClickListener
{
    // Two-way answer from a confirmation: exactly one of these is expected per prompt.
    public interface ActionCallback
    {
        void onConfirm();

        void onCancel();
    }

    // Extends Parcelable so an instance can be handed over wherever a Parcelable is required. The
    // anonymous implementations below write nothing, so no state travels through a parcel.
    private interface ResultCallback extends Parcelable
    {
        void onResult(int result);
    }

    // Fades out the cast start notice after it has been shown
    class FadeOutTask extends TimerTask
    {
        @Override
        public void run()
        {
            // TimerTask runs on the Timer's own thread. The animator and the view change are
            // posted through the handler instead of being done here.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // 200 ms fade from fully opaque to transparent.
                    fadeAnimator2 = ObjectAnimator.ofFloat(castElement, "alpha", 1f, 0f).setDuration(200);
                    fadeAnimator2.addListener(new Animator.AnimatorListener()
                    {

                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // Alpha is left at 0 after this. That is why showing the notice again
                            // first resets alpha to 1.
                            castElement.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {
                        }
                    });
                    fadeAnimator2.start();
                }
            });
        }
    }
    // Show, hide and reset notifications for a panel.
    public interface PanelListener
    {
        void onShow();
        void onHide();
        void onReset();
    }

    private static String ACTION_RECONNECT_LAUNCHER_EPG = "reconnectLauncherEpgTapped";
    private static String epgAppealAction = "epgAppeal";

    private ImageView logoImage = null;
    private RelativeLayout headerLayout2 = null;
    private ImageView submenuButton = null;
    private ImageView searchButton = null;
    private ImageView castButton = null;
    private ImageView menuIcon = null;
    private RelativeLayout searchContainer = null;
    private Spinner deviceSpinner = null;
    private ArrayAdapter<KeyValue> deviceAdapter;
    private RelativeLayout footerLayout = null;
    private FrameLayout castElement = null;
    private LinearLayout controlsPanel = null;
    private LinearLayout footerLayout2 = null;
    private LinearLayout deviceSelectLayout = null;
    private TextView statusText = null;
    private RelativeLayout backKeyLayout = null;
    private RelativeLayout transactionStatusLayout = null;

    // Stays -1 until the header has been measured in its pre-draw pass.
    private int currentTabIndex = -1;
    // Stays -1 until the footer has been measured in its pre-draw pass.
    private int footerHeight = -1;

    private Context appContext = null;
    private TabPagerAdapter pagerAdapter = null;

    private ForDigaApplication application = ForDigaApplication.getInstance();
    private DeviceSessionManager deviceManager = null;

    private boolean isBusy = false;

    private RendererManager castSession = null;
    private ForDigaApplication.ChangeListener appListener = null;

    private String idParam = null;
    private String albumIdParam = null;
    private String lastMediaUri = null;
    private String lastMediaType = null;
    private String helpUrlParam = null;
    private String authorityParam = null;
    private LauncherKnobFragment bottomBar = null;
    private ObjectAnimator fadeAnimator2 = null;

    private Timer hideNoticeTimer;

    private boolean castPending = false;

    private RemotePairingNotificationFragment detailFragment2 = null;

    // Holds a string resource id in first and a drawable resource id in second.
    private class IntPair
    {
        private int first;
        private int second;

        public IntPair(int first, int second)
        {
            this.first = first;
            this.second = second;
        }

    }
    // Sub-menu entries as (label string, icon drawable), in dropdown order. Actions are chosen by
    // the label id, not the position, so reordering keeps each action.
    private final IntPair[] menuItems = {new IntPair(R.string.epg_submenu_program_search, R.drawable.btn_search), new IntPair(R.string.epg_submenu_update, R.drawable.btn_update)};
    private Object selectedItem = null;
    private FavoriteSearchConditionFragment menuFragment = null;
    private String pendingTag = null;
    private int pendingId = -1;

    private FordNotifier.Registration orientationListener = null;
    private MessageDialogFragment dialogFragment = null;
    // Resolved at construction from the application context, so the application instance must
    // already exist when the activity is created.
    private int menuGrayColor = ContextCompat.getColor(application,R.color.menu_gray);
    private int whiteColor = ContextCompat.getColor(application,R.color.white);
    private void initHeaderViews()
    {
        controlsPanel = (LinearLayout) findViewById(R.id.main_header);
        deviceSelectLayout = (LinearLayout) findViewById(R.id.device_select);
        statusText = (TextView) findViewById(R.id.header_title);
        backKeyLayout = (RelativeLayout) findViewById(R.id.crawling_status);
        backKeyLayout.findViewById(R.id.crawling_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CrawlManager.getInstance().cancel();
            }
        });

        // The crawl-cancel button starts hidden.
        backKeyLayout.findViewById(R.id.crawling_close).setVisibility(View.GONE);

        transactionStatusLayout = (RelativeLayout) findViewById(R.id.transaction_status);
        transactionStatusLayout.findViewById(R.id.error_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String transactionId = (String) transactionStatusLayout.getTag();
                TransactionMonitor.getInstance().clearTransaction(transactionId);
            }
        });

        TransactionMonitor.LastResult lastTranResult = TransactionMonitor.getInstance().getLastResult();
        // The error banner is restored only when both the transaction id and the message are
        // non-empty. Otherwise it is hidden.
        if (lastTranResult.tranId.isEmpty() == false && lastTranResult.message.isEmpty() == false)
        {
            ((TextView) transactionStatusLayout.findViewById(R.id.error_text)).setText(lastTranResult.message);
            // The tag carries the transaction id that the close button clears.
            transactionStatusLayout.setTag(lastTranResult.tranId);
            transactionStatusLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            transactionStatusLayout.setVisibility(View.GONE);
        }

        footerLayout = (RelativeLayout) findViewById(R.id.view_main_header);
        logoImage = (ImageView) findViewById(R.id.back_img);
        logoImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = pagerAdapter.getCurrentFragment();
                // With no current fragment, back does nothing.
                if (fragment != null)
                {
                    if (fragment instanceof PhotoFragment)
                    {
                        // On the photo tab a confirmation may be shown first. If one is shown,
                        // back stops here and the dialog decides what happens next.
                        boolean hasDialog = requestConfirm(backHandler);
                        if (hasDialog)
                        {
                            return;
                        }
                    }
                    // Entries on the activity's back stack are popped first. Only when it is empty
                    // does the tab fragment handle back itself. It must be a BaseFragment for the
                    // cast to succeed.
                    if (fm.getBackStackEntryCount() > 0)
                    {
                        fm.popBackStack();
                    }
                    else
                    {
                        ((BaseFragment) fragment).goBack();
                    }
                }

            }

        });
        headerLayout2 = (RelativeLayout) findViewById(R.id.submenu_img);
        submenuButton = (ImageView) findViewById(R.id.submenu_button);

        final Spinner submenuSpinner = (Spinner) headerLayout2.findViewById(R.id.submenu_spinner);

        headerLayout2.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                submenuSpinner.performClick();
            }
        });

        // The adapter gets its own list, built from the fixed array.
        ArrayList<IntPair> navItems = new ArrayList<>(Arrays.asList(menuItems));

        submenuSpinner.setAdapter(new MenuAdapter(this, R.layout.epg_spinner_dropdown_item_submenu, navItems));
        // Not focusable marks "first selection not yet seen". The first onItemSelected only flips
        // it. Without this, the initial selection of position 0 would open search on startup.
        submenuSpinner.setFocusable(false);

        // Set up item selection listener
        submenuSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The first selection event comes from the initial layout, not from the user
                if (submenuSpinner.isFocusable() == false)
                {
                    submenuSpinner.setFocusable(true);
                }
                else
                {
                    // Positions beyond the menu entries are ignored.
                    if (position >= menuItems.length)
                    {
                        return;
                    }
                    if (menuItems[position].first == R.string.epg_submenu_program_search)
                    {
                        openSearch();
                    }
                    else if (menuItems[position].first == R.string.epg_submenu_update)
                    {
                        requestEpgUpdate();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        searchButton = (ImageView) findViewById(R.id.search_img);
        searchButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openSearch();
            }
        });

        castButton = (ImageView) findViewById(R.id.cast_img);
        castButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Toggles cast mode. Turning it off also hides the notice and cancels its pending
                // fade.
                if (application.isPlaybackAllowed())
                {
                    application.setPlaybackAllowedRaw(false);
                    castElement.setVisibility(View.GONE);
                    if (hideNoticeTimer!=null){
                        // Timer.cancel discards the scheduled fade, so it cannot run after the
                        // notice was hidden here.
                        hideNoticeTimer.cancel();
                        hideNoticeTimer=null;
                    }

                }
                else
                {
                    boolean isCurrentConnectedHome = DeviceSessionManager.getInstance().isSelectedConnectedHome();
                    // Cast mode can only be turned on with a connected home device selected.
                    // Otherwise onCastRequired handles it, and the early return leaves the icon
                    // and colors untouched.
                    if (isCurrentConnectedHome == false)
                    {
                        onCastRequired();
                        return;
                    }
                    else
                    {
                        application.setPlaybackAllowed(true);
                        castElement.setVisibility(View.VISIBLE);
                        // Zero duration sets alpha to 1 at once, undoing the 0 left by an earlier
                        // fade-out.
                        fadeAnimator2 = ObjectAnimator.ofFloat(castElement, "alpha", 0f, 1f).setDuration(0);
                        fadeAnimator2.start();
                        // Daemon timer, so a pending fade does not keep the process alive. The
                        // notice fades out 5000 ms after being shown.
                        hideNoticeTimer = new Timer(true);
                        hideNoticeTimer.schedule(new FadeOutTask(), 5000);
                    }
                }
                // The icon and tint follow the flag as it stands after the toggle.
                if (application.isPlaybackAllowed()){
                    castButton.setImageResource(R.drawable.btn_control_cast_smapho);
                    castButton.setColorFilter(whiteColor);
                }else {
                    castButton.setImageResource(R.drawable.icon_cast);
                    castButton.setColorFilter(menuGrayColor);
                }
                updateCastModeColors();
            }
        });
        // Initial icon state matches the current application flag.
        if (application.isPlaybackAllowed() ){
            castButton.setImageResource(R.drawable.btn_control_cast_smapho);
            castButton.setColorFilter(whiteColor );
        }else {
            castButton.setImageResource(R.drawable.icon_cast);
            castButton.setColorFilter(menuGrayColor);
        }

        castElement = (FrameLayout) findViewById(R.id.notice_start_cast);
        // Tapping the notice dismisses it early and drops the pending fade.
        castElement.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                castElement.setVisibility(View.GONE);
                if (hideNoticeTimer!=null){
                    hideNoticeTimer.cancel();
                    hideNoticeTimer=null;
                }
            }
        });

        searchContainer = (RelativeLayout) findViewById(R.id.update_img);
        searchContainer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               requestEpgUpdate();
            }
        });

        /*SELECT CONTROL*/
        menuIcon = (ImageView) findViewById(R.id.drop_down_image);
        deviceSpinner = (Spinner) findViewById(R.id.device_select_spinner);
        deviceSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // While a player is showing, the touch is consumed (true) so the dropdown does not
                // open. It opens only after the user confirms the device change. Returning false
                // lets the spinner handle the touch normally.
                if (shouldShowPlayer())
                {
                    showDeviceChangeDialog(new ResultCallback()
                    {
                        @Override
                        public void onResult(int result)
                        {
                            // Confirm stops background tasks, releases the media connection if a
                            // URI is streaming and the renderer connection if a cast is pending,
                            // then opens the spinner programmatically. Any other button leaves
                            // everything as it was.
                            if (result == DialogInterface.BUTTON_POSITIVE)
                            {
                                stopAllBackgroundTasks();
                                if(castSession.isStreamingUri())
                                {
                                    releaseMediaPlayerConnection();
                                }
                                if(castPending)
                                {
                                    releaseRendererConnection();
                                }
                                deviceSpinner.performClick();
                            }

                        }

                        @Override
                        public int describeContents()
                        {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags)
                        {
                        }

                    });
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        deviceAdapter = new ArrayAdapter<KeyValue>(this, R.layout.layout_main_spinner_item)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                // Item values must be Strings, or this cast fails.
                view.setText((String) getItem(position).getValue());
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView view = (TextView) super.getView(position, convertView, parent);

                view.setText((String) getItem(position).getValue());
                // The selected-item text is white only in cast mode with the cast button visible,
                // and black otherwise. Dropdown rows keep the layout's color.
                int textColor = ContextCompat.getColor(ForDigaApplication.getInstance(), application.isPlaybackAllowed()&& castButton.getVisibility() == View.VISIBLE ? R.color.white : R.color.black);

                view.setTextColor(textColor);
                return view;
            }

        };
        deviceAdapter.setDropDownViewResource(R.layout.layout_main_spinner_dropdown_item);
        // Taps anywhere on the device area open the spinner.
        findViewById(R.id.device_select).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deviceSpinner.performClick();
            }
        });
        // Same guard as on the spinner itself, so a touch on the surrounding area cannot bypass
        // the device-change confirmation.
        findViewById(R.id.device_select).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (shouldShowPlayer())
                {
                    showDeviceChangeDialog(new ResultCallback()
                    {
                        @Override
                        public void onResult(int result)
                        {
                            if (result == DialogInterface.BUTTON_POSITIVE)
                            {

                                stopAllBackgroundTasks();
                                if(castSession.isStreamingUri())
                                {
                                    releaseMediaPlayerConnection();
                                }
                                if(castPending)
                                {
                                    releaseRendererConnection();
                                }
                                deviceSpinner.performClick();
                            }

                        }

                        @Override
                        public int describeContents()
                        {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags)
                        {
                        }

                    });
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        /*SELECT CONTROL*/
        deviceSpinner.setAdapter(deviceAdapter);
        controlsPanel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {

            @Override
            public boolean onPreDraw()
            {
                // Removed on first call, so the measurement runs only once. Returning true lets
                // that first frame draw.
                controlsPanel.getViewTreeObserver().removeOnPreDrawListener(this);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // Unspecified specs give the header's natural content height, not its laid-out
                // height.
                controlsPanel.measure(widthSpec, measureSpec);
                // The measured header height is kept in currentTabIndex.
                currentTabIndex = controlsPanel.getMeasuredHeight();
                return true;
            }
        });
        updateCastModeColors();
    }
    private void openSearch(){
        Fragment baseFragment = pagerAdapter.getCurrentFragment();

        // Search is only opened from the TV guide or main tab. On other tabs the tap does nothing.
        if (baseFragment instanceof TvGuideFragment ||  baseFragment instanceof MainTabFragment){
            ((BaseFragment)baseFragment).onResumeFragment();
        }
    }
    private void requestEpgUpdate(){
        Fragment baseFragment = pagerAdapter.getCurrentFragment();

        // An update starts only when the TV guide shows an EpgFragment in its EPG container and
        // the selected device exists and is home-paired. Otherwise nothing happens and nothing is
        // reported.
        if (baseFragment instanceof TvGuideFragment){
            Fragment progFragment = baseFragment.getChildFragmentManager().findFragmentById(R.id.epg_container);
            if (progFragment != null && progFragment instanceof EpgFragment)
            {
                DeviceSettings device = DeviceHistory.getSelectedDevice();
                if (device != null && device.isHomePairing())
                {
                    CrawlManager.getInstance().start(device.getDeviceIdentifier());
                }
            }
        }
    }
    private void initFooterViews()
    {
        footerLayout2 = (LinearLayout) findViewById(R.id.main_footer);
        // Tabs are built before the pager is synced to them.
        setupTabs();
        syncPagerToTab();
        footerLayout2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {

            @Override
            public boolean onPreDraw()
            {
                // One-shot measurement, as for the header: the listener removes itself and the
                // frame still draws.
                footerLayout2.getViewTreeObserver().removeOnPreDrawListener(this);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                footerLayout2.measure(widthSpec, measureSpec);
                // Natural height of the footer, measured with unspecified specs.
                footerHeight = footerLayout2.getMeasuredHeight();
                return true;
            }
        });
    }
}
