/*
 * Hosts a scrollable program guide for the selected recorder device. The screen has a program
 * grid, a time column, a row of channel headers, a strip of day tabs, and floating buttons for
 * now, one week back and one week forward, plus an optional ad image. An EpgController owned by
 * the fragment loads channels, time slots and programs and reports back through onSlotLoaded and
 * onSlotReloaded, which fill the adapters and position the scroll views. reloadEpg, refreshOnShow
 * and the tuner spinner tear that controller down and start a new one. Tapping a program picks
 * live playback, recorded playback or a detail screen by comparing currentDateTime with the
 * program's times, while the long-press submenu reserves, dubs or adds to watch later after first
 * fetching program detail. Results the fragment does not handle itself go to the hosting activity
 * through EpgListener, and currentDateTime, currentDayKey and viewInitialized are the shared state
 * that most of these paths read.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.api3.OnAirListingRequest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.auth.DevicePrefs;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.epg.DayTabScrollView;
import com.zennolor.ap.hebd.ford.epg.EPGAdImageView;
import com.zennolor.ap.hebd.ford.epg.EPGLayoutManager;
import com.zennolor.ap.hebd.ford.epg.EPGRecyclerView;
import com.zennolor.ap.hebd.ford.epg.EpgAdapter;
import com.zennolor.ap.hebd.ford.epg.EpgController;
import com.zennolor.ap.hebd.ford.epg.EpgInfo;
import com.zennolor.ap.hebd.ford.epg.EpgItem;
import com.zennolor.ap.hebd.ford.epg.EpgMetrics;
import com.zennolor.ap.hebd.ford.epg.Program;
import com.zennolor.ap.hebd.ford.epg.ProgramAdapter;
import com.zennolor.ap.hebd.ford.epg.ProgramSubMenuDialog;
import com.zennolor.ap.hebd.ford.epg.ServiceImageView;
import com.zennolor.ap.hebd.ford.epg.ServiceScrollView;
import com.zennolor.ap.hebd.ford.epg.TimeScrollLayoutManager;
import com.zennolor.ap.hebd.ford.epg.TimeScrollRecyclerView;
import com.zennolor.ap.hebd.ford.util.Logger;
import com.zennolor.ap.hebd.ford.model.Catalog;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.model.Tag;
import com.zennolor.ap.hebd.ford.model2.ChannelInfo;
import com.zennolor.ap.hebd.ford.model2.EventRecord;
import com.zennolor.ap.hebd.ford.model2.OnAirChannel;
import com.zennolor.ap.hebd.ford.model2.UnitInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.dokodemodiga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;

public class EpgFragment extends BaseFragment implements RecyclerView.OnItemTouchListener, EPGRecyclerView.OnDayChangeListener, ProgramAdapter.ProgramClickListener, EpgController.PlayStateCallback, EpgController.EpgListener, ProgramSubMenuDialog.ProgramSubMenuListener, MessageDialogFragment.ButtonClickListener
{
    // Header layout
    private Spinner tunerSpinner;

    // Footer layout
    private TextView reserveListView;

    // Main program reservation list layout
    private ProgramAdapter programAdapter;
    private EPGLayoutManager programLayoutManager;
    private EPGRecyclerView programRecycler;
    /**
     * Backs the time column; filled with one batch of slot items per day in the loaded range and
     * refreshed by updateItems on each slot result.
     */
    private EpgAdapter timeLineAdapter;
    private TimeScrollLayoutManager timeLayoutManager;
    private TimeScrollRecyclerView timeRecycler;
    private View epgMargin;

    private DayTabScrollView dayTabScroll;
    private ServiceScrollView serviceScroll;
    private View scrollDummyView;
    private EPGAdImageView adImage;
    /**
     * Shown whenever a loader starts; its touch listener consumes every event, so the grid
     * underneath cannot be used until the first slot arrives or loading fails.
     */
    private FrameLayout loadingView;
    /**
     * Null until onCreateView creates it, which is why showProgress checks it before use.
     */
    private LoadingDialog progressDialog;
    /**
     * Parent of the day tabs. Each child is a TextView whose tag is its date as an eight-digit
     * yyyyMMdd string, which highlightDayTab and findDayTab parse back to an int.
     */
    private ViewGroup dayTabTrack;

    /**
     * Holds one header view per channel from the loader; resetEpg empties it and the next initial
     * load in onSlotLoaded rebuilds it.
     */
    private ViewGroup serviceContainer;
    private FrameLayout nowButton;
    private FrameLayout agoButton;
    private FrameLayout laterButton;

    /**
     * Overlay whose listeners are removed and which is hidden by hideCrawlingScreen and
     * onQueueEmpty; crawlingProgress shows per-device messages from onRecordProgress.
     */
    private FrameLayout crawlingScreen;
    private TextView crawlingProgress;
    private TextView crawlingCancel;

    // EPG loader (channel, time slots, program data)
    private EpgController programLoader;

    // EPG layout metrics
    private EpgMetrics layoutMetrics;

    private RequestManager dataService;

    /**
     * Set after the first initial load builds the day tabs. While it is false, the next initial
     * load rebuilds them, resetEpg also clears the tabs and date flags, and refreshOnShow always
     * does a full reload.
     */
    private boolean viewInitialized = false;

    /**
     * The current time from the last initial load or reload, in the yyyyMMddHHmmss form that the
     * substring and parse calls here rely on. Program taps, the submenu and reportCurrentState
     * measure against it.
     */
    private String currentDateTime;
    /**
     * Static tag passed to showDialog for error dialogs, so onDialogButton can recognise them and
     * dismiss the progress dialog.
     */
    private static String errorDialogTag = "ERROR";
    /**
     * Time the grid scrolls to after the next initial load. startLoaderWithDate sets it, resetEpg
     * clears it, and onSlotLoaded defaults it to the start of the current hour.
     */
    private String pendingDate;

    // Event listener
    private EpgListener epgListener = null;

    // Click debounce
    private long lastClickTime = 0;

    /**
     * Last raw screen coordinates seen by the dummy overlay's touch listener; its click listener
     * uses them to find the channel header under the finger.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Raw position of the last ACTION_DOWN on the overlay, reset to zero on each ACTION_UP, used
     * to tell a tap from a drag.
     */
    private int downX = 0;
    private int downY = 0;

    // Settings change tracking
    private String lastTuner;
    /**
     * lastTuner actually holds AppPreferences.getEpgTextSize(). With this flag and the next, it
     * forms the baseline that onSettingsChanged compares the current preferences against.
     */
    private boolean lastOptionFlag;
    private boolean lastAbFlag;

    private boolean pendingReload = false;
    /**
     * True from a touch-down that hides the floating controls until showControlsTask brings them
     * back; onDayChanged reads it so the week buttons are not re-shown in between.
     */
    boolean isHiding = false;

    /**
     * Written by updateDateRange; while one of these is true, setAgoVisibility or
     * setLaterVisibility keeps the matching button GONE whatever visibility is requested.
     */
    private boolean agoAvailable = false;
    private boolean laterAvailable = false;

    /**
     * Points at one of the two arrays below; getTunerType compares by reference to know whether
     * the 4K tab is offered.
     */
    private TunerTab[] tunerTabs;
    /**
     * The first three keys are always offered; fullTunerTabs adds "4K" and is picked in
     * onCreateView when the device's service config reports 4K support.
     */
    private final TunerTab[] defaultTunerTabs = new TunerTab[]{new TunerTab("OTD", R.string.tuner_td), new TunerTab("BS", R.string.tuner_bs), new TunerTab("CS", R.string.tuner_cs)};
    private final TunerTab[] fullTunerTabs = new TunerTab[]{new TunerTab("OTD", R.string.tuner_td), new TunerTab("BS", R.string.tuner_bs), new TunerTab("CS", R.string.tuner_cs), new TunerTab("4K", R.string.tuner_4k)};
    /**
     * yyyyMMdd of the day the grid is showing. onDayChanged uses it to ignore repeated reports for
     * the same day, and reloadEpg passes it as the base date of the new loader.
     */
    private String currentDayKey = null;

    /**
     * Created in onCreateView; it only carries the delayed showControlsTask, so hideControls can
     * clear it wholesale.
     */
    private Handler handler;
    private Runnable showControlsTask;
    /**
     * Shows the ad only when the request reports result 1; the first string is the image source
     * and the second the page opened on tap.
     */
    private RequestManager.AdImageCallback tunerCallback = new RequestManager.AdImageCallback()
    {
        @Override
        public void onResult(int i, String imgPath, String url)
        {
            if (i == 1)
            {
                showAdImage(imgPath, url);
            }
        }
    };

    /**
     * Saves the chosen tuner, restarts polling and rebuilds the guide for the new tuner.
     */
    private AdapterView.OnItemSelectedListener tunerSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            Spinner spinner = (Spinner)parent;
            // onCreateView leaves the spinner unfocusable, so the selection callback fired by the
            // initial setSelection is ignored; from the second call on, real user choices pass
            // this check. The length check keeps the index inside tunerTabs.
            if (spinner.isFocusable() && position < tunerTabs.length)
            {
                String selected = tunerTabs[position].getName();
                saveTunerType(selected);
                resumePolling();
                reloadEpg();
            }
            // Set on every call, which arms the listener after the first, ignored callback.
            spinner.setFocusable(true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    // Time of the last refresh check, 0 until the first check
    private long lastRefreshTime = 0L;

    public EpgFragment()
    {
    }

    /**
     * Clears both week-navigation limits so the ago and later buttons follow the requested
     * visibility again.
     */
    private void resetDateFlags()
    {
        agoAvailable = false;
        laterAvailable = false;
    }

    /**
     * Removing pending callbacks first keeps a queued showControlsTask from making the controls
     * visible again right after they are hidden.
     */
    private void hideControls()
    {
        handler.removeCallbacksAndMessages(null);
        setNavVisibility(View.GONE);
    }

    /**
     * The controls fade back in three seconds after this is called, unless hideControls or a new
     * touch-down removes the task first.
     */
    private void scheduleShowControls()
    {
        handler.postDelayed(showControlsTask, 3000L);
    }

    private void removeServiceViews()
    {
        serviceContainer.removeAllViews();
    }

    private void removeDayTabs()
    {
        dayTabTrack.removeAllViews();
    }

    /**
     * hideCrawlingScreen runs first because it cancels the loader's work through programLoader,
     * which releaseLoader then nulls. stopCrawling cancels any ad request, and hideControls drops
     * the pending fade-in so it cannot touch views after detach.
     */
    private void cleanUp()
    {
        hideCrawlingScreen();
        releaseLoader();
        stopCrawling();
        hideControls();
    }

    /**
     * Stops all loader work without releasing it; refreshOnShow follows this with resumeLoader
     * when no full reload is needed.
     */
    private void pauseLoader()
    {
        if (programLoader != null)
        {
            programLoader.stopAll();
        }
    }

    private void resumeLoader()
    {
        if (programLoader != null)
        {
            programLoader.reloadOrResume();
        }
    }

    /**
     * After this, programLoader is null until startLoader or startLoaderWithDate builds a new
     * controller.
     */
    private void releaseLoader()
    {
        if (programLoader != null)
        {
            programLoader.release();
            programLoader = null;
        }
    }

    /**
     * Asks for an ad image for the loader's channel id; the answer arrives in tunerCallback.
     * Nothing is requested while no loader exists or it has no id.
     */
    private void requestLoaderData()
    {
        if (programLoader != null)
        {
            String channelId = programLoader.getChannelId();
            if (channelId != null)
            {
                dataService.requestAdImage(tunerCallback, channelId);
            }
        }
    }

    /**
     * Grays the channel header strip and puts both recyclers into error mode; resetEpg calls
     * timeRecycler.clearError when a new load begins.
     */
    private void showError()
    {
        serviceScroll.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.epg_grayout));
        programRecycler.setIsError(true);
        timeRecycler.setIsError(true);
    }

    /**
     * Normalises the stored tuner preference to one of the tab keys.
     */
    private String getTunerType()
    {
        String tunerType = AppPreferences.getEpgTunerType();
        if (tunerType.equals("OTD")) {
            tunerType = "OTD";
        } else if (tunerType.equals("BS")) {
            tunerType = "BS";
        } else if (tunerType.equals("CS")) {
            tunerType = "CS";
        } else if (tunerType.equals("4K")) {
            // "4K" survives only while the full tab set is active; otherwise the preference is
            // rewritten to "OTD" so later reads agree with the spinner.
            if (fullTunerTabs == tunerTabs)
            {
                tunerType = "4K";
            }
            else
            {
                AppPreferences.setEpgTunerType("OTD");
                tunerType = "OTD";
            }
        }
        else
        {
            // Any other stored value reads as "OTD" but, unlike the 4K case, is not written back.
            tunerType = "OTD";
        }
        return tunerType;
    }

    /**
     * Cancels the loader's pending work before hiding, and removes the listeners so the hidden
     * overlay no longer reacts to touches.
     */
    private void hideCrawlingScreen()
    {
        if (programLoader != null)
        {
            programLoader.cancelAll();
        }
        crawlingCancel.setOnTouchListener(null);
        crawlingCancel.setOnClickListener(null);
        crawlingScreen.setOnTouchListener(null);
        crawlingScreen.setVisibility(View.GONE);
    }

    /**
     * Returns early when polling is already active, so a second onCreateView does not replace the
     * timer. Otherwise it configures BaseFragment's polling state, creates the timer and installs
     * a fresh RefreshTask.
     */
    private void initLoad()
    {
        if (isPollingActive())
        {
            return;
        }
        setState(1);
        setActive(true);
        setTargetId(getClass().getSimpleName());
        createTimer();
        setPollTask(new RefreshTask());
    }

    /**
     * Scrolls the grid to the start of the current hour, then moves the day strip.
     */
    private void scrollToToday()
    {
        // Keeps the first ten characters of currentDateTime (year through hour) and appends "0000"
        // for zero minutes and seconds.
        String dayStart = currentDateTime.substring(0, 10) + "0000";
        programRecycler.scrollToService(dayStart);
        int tabWidth = (int)getResources().getDimension(R.dimen.epg_day_tab_width);
        // addDayTabs lays out 30 past days before today, so today is tab index 30; an offset of 29
        // tab widths puts the day before today at the left edge, the same offset addDayTabs passes
        // to setTargetScroll.
        dayTabScroll.scrollTo(tabWidth * 29, 0);
    }

    /**
     * Rate-limits reloads to one per minute. The first call after lastRefreshTime is zeroed
     * returns true and stamps the time. Later calls return true, and restamp, only when more than
     * 60000 ms have passed: with a stamp at 1,000,000 ms, a call at 1,050,000 returns false and
     * one at 1,061,000 returns true.
     */
    private boolean shouldRefresh()
    {
        long currentTime = AppUtils.getNowMillis();
        if (lastRefreshTime == 0L)
        {
            lastRefreshTime = currentTime;
            return true;
        }
        boolean elapsed = false;
        try
        {
            if (lastRefreshTime + 60000L < currentTime)
            {
                elapsed = true;
            }
            if (elapsed)
            {
                lastRefreshTime = currentTime;
            }
        }
        catch (Exception e)
        {
            elapsed = true;
        }
        return elapsed;
    }

    /**
     * Returns how far the day strip must scroll so that the tab is fully on screen, or 0 if it
     * already is.
     */
    private int computeTabScrollX(View tabView)
    {
        int[] location = new int[2];
        tabView.getLocationOnScreen(location);
        int x = location[0];
        int width = (int)getResources().getDimension(R.dimen.epg_day_tab_width);
        int right = location[0] + width;
        int screenWidth = ForDigaApplication.getInstance().getDisplayMetrics(getActivity()).widthPixels;
        // If the tab's left edge lies past screen width minus one tab width, scroll by the
        // overflow: with a 100 px tab on a 1000 px screen, x = 950 gives 950 - 1000 + 100 = 50.
        int scrollX = x > screenWidth - getResources().getDimension(R.dimen.epg_day_tab_width)  ? x - screenWidth + (int)getResources().getDimension(R.dimen.epg_day_tab_width) : 0;
        // A tab whose right edge is left of one tab width starts off screen to the left, so scroll
        // by its negative x: x = -40 gives right = 60 < 100 and a scroll of -40, overriding the
        // first result.
        scrollX = right < getResources().getDimension(R.dimen.epg_day_tab_width)  ? x : scrollX;
        return scrollX;
    }

    /**
     * The dialog gets this fragment as its target, and the tag is kept so onDialogButton can tell
     * the dialogs apart.
     */
    private void showDialog(Bundle args, String tag)
    {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), tag);
    }

    /**
     * Calls back only when the request succeeds with result 1 and status "OK"; every other outcome
     * is silent, so callers simply stop.
     */
    private void requestChannelList(final ChannelListCallback callback)
    {
        dataService.requestRecorderList(new RequestManager.AccountCallback()
        {
            @Override
            public void onResult(int result, String status, String error, String time, ArrayList<Catalog> catalogList)
            {
                if (result == 1)
                {
                    if ("OK".equals(status))
                    {
                        callback.onChannelsLoaded(catalogList);
                    }
                }
            }
        });
    }

    /**
     * Loads channel and recording units for a program from the selected device and hands them to
     * callback. With no selected device it returns at once and the callback never runs.
     */
    private void fetchProgramDetail(final Program program, final ProgramDetailCallback callback)
    {
        DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
        String devicePath = deviceSettings != null ? deviceSettings.dlnaDevice.getDeviceId() : null;
        if (devicePath == null)
        {
            return;
        }

        int networkId = -1;
        // The guide's ids are hexadecimal strings, so "1A" becomes 26; a missing or malformed id
        // becomes -1 instead of throwing.
        try { networkId = Integer.parseInt(program.getNetworkId(), 16); } catch (Exception e) { }
        int tsId = -1;
        try { tsId = Integer.parseInt(program.getTsId(), 16); } catch (Exception e) { }
        int serviceId = -1;
        try { serviceId = Integer.parseInt(program.getServiceId(), 16); } catch (Exception e) { }

        // Program times go through formatIcalTimestamp and then parseTimestampMillis to become
        // epoch milliseconds for the request.
        long startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getStartTime()));
        long endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getEndTime()));

        dataService.requestProgramDetail(networkId, tsId, serviceId,
                startTime, endTime, null,
                program.getEventId(), devicePath,
                new RequestManager.DetailCallback()
        {
            @Override
            public void onResult(int responseCode, String status, String errorCode, String errorMsg, ChannelInfo channelInfo, ArrayList<UnitInfo> unitList)
            {
                String message = null;
                // Result 1 means a reply arrived. A status other than "OK" shows the server's
                // message, or the generic connection error when it sends none. Result 2 is handled
                // the same way below, and any other code shows nothing.
                if (responseCode == 1)
                {
                    // The callback can arrive after the fragment has left its activity; returning
                    // here avoids getString and dialogs without a host.
                    if (getActivity() == null)
                    {
                        return;
                    }
                    if (isDetached())
                    {
                        return;
                    }
                    if ("OK".equals(status))
                    {
                        callback.onDetailLoaded(channelInfo, unitList);
                    }
                    else if (errorMsg == null)
                    {
                        message = getString(R.string.error_message_connect_err);
                    }
                    else
                    {
                        message = errorMsg;
                    }
                }
                else if (responseCode == 2)
                {
                    if (errorMsg == null)
                    {
                        message = getString(R.string.error_message_connect_err);
                    }
                    else
                    {
                        message = errorMsg;
                    }
                }

                if (message != null)
                {
                    showErrorDialog(message);
                }
            }
        });
    }

    /**
     * Adds already-recorded or channel content to the watch-later list. contentSourceType "rec"
     * maps to "0" and "channel" to "1"; null or any other type returns without a request.
     */
    private void addWatchLater(ContentInfo contentInfo)
    {
        String contentType;
        if (contentInfo.contentSourceType == null)
        {
            return;
        }
        if ("rec".equals(contentInfo.contentSourceType))
        {
            contentType = "0";
        }
        else if ("channel".equals(contentInfo.contentSourceType))
        {
            contentType = "1";
        }
        else
        {
            contentType = null;
        }
        if (contentType == null)
        {
            return;
        }

        // resumePoint must parse as an int, or Integer.parseInt throws NumberFormatException here;
        // a negative value such as -5 is sent as 0.
        int resumePoint = Integer.parseInt(contentInfo.resumePoint);
        resumePoint = resumePoint < 0 ? 0 : resumePoint;

        dataService.addWatchLater(contentType, contentInfo.requestId, contentInfo.title, resumePoint, contentInfo.deviceId16, new RequestManager.JsonCallback()
        {
            @Override
            public void onResult(int result, JSONObject json)
            {
                String message = null;
                // On status "OK" the server's watchlater_msg, if any, is shown as a dialog.
                // Otherwise error_msg is shown, or the generic failure text when it is empty. A
                // missing field throws inside the try and also falls back to the generic text.
                if (result == 1)
                {
                    try
                    {
                        String status = json.getString("status");
                        if (status.equals("OK"))
                        {
                            if (json.has("watchlater_msg"))
                            {
                                message = json.getString("watchlater_msg");
                            }
                        }
                        else
                        {
                            String errorMsg = json.getString("error_msg");
                            message = (errorMsg == null || errorMsg.isEmpty()) ? getString(R.string.add_watch_later_failed) : errorMsg;
                        }
                    }
                    catch (Exception e)
                    {
                        message = getString(R.string.add_watch_later_failed);
                    }
                }
                else if (result == 2)
                {
                    message = getString(R.string.add_watch_later_failed);
                }

                if (message != null)
                {
                    showErrorDialog(message);
                }
            }
        });
    }

    /**
     * Builds one tab per day in the loaded window, wires each to scroll the grid, then highlights
     * currentDate and sets the strip's initial offset.
     */
    private void addDayTabs(String currentDate, int loadDays, int preloadDays)
    {
        int[] dayNames = new int[]{R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Calendar cal = AppUtils.parseCalendar(currentDate);
        // Start from oldest date
        cal.add(Calendar.DATE, loadDays * -1 - 1);

        // With loadDays 30 and preloadDays 8, the calendar starts 31 days back and moves forward
        // one day before each tab, giving 38 tabs from 30 days before currentDate to 7 days after
        // it.
        for (int i = 0; i < loadDays + preloadDays; i++)
        {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
            // dayNames, which starts at Sunday.
            String dayName = getActivity().getResources().getString(dayNames[cal.get(Calendar.DAY_OF_WEEK) - 1]);

            TextView tabView = (TextView)inflater.inflate(R.layout.epg_tab_item, dayTabTrack, false);
            // The zero-padded yyyyMMdd tag is what highlightDayTab and findDayTab parse back with
            // Integer.parseInt.
            tabView.setTag(String.format("%04d%02d%02d", new Object[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)}));
            tabView.setText((cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE) + "(" + dayName + ")");
            final String tabDate = AppUtils.formatDateInt(AppUtils.toDateNumber(cal));
            tabView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String currentTime = programRecycler.getCurrentTopTime();
                    // Keeps the time of day now at the top of the grid (characters 8 to 14,
                    // HHmmss) and swaps in the tab's date, so switching days preserves the visible
                    // hour; getCurrentTopTime must return at least 14 characters.
                    String targetTime = tabDate.substring(0, 8) + currentTime.substring(8, 14);
                    programRecycler.scrollToService(targetTime);
                    // Also re-requests the ad image when ads are enabled.
                    refreshOnForeground();
                }
            });
            dayTabTrack.addView(tabView);
        }
        // Highlights the starting day and records it in currentDayKey; onDayChanged uses
        // programLoader, so the loader must already exist when this runs.
        onDayChanged(currentDate);
        // An offset of 29 tab widths, the same one scrollToToday uses, is set as the strip's
        // target, and the strip learns whether the view is already initialised.
        dayTabScroll.setTargetScroll(((int)getResources().getDimension(R.dimen.epg_day_tab_width)) * (loadDays - 1), 0);
        dayTabScroll.setmIsViewInit(viewInitialized);
    }

    /**
     * Does nothing for a null image; otherwise loads the image and opens the link page in a viewer
     * intent when tapped, skipping the tap when no link is set.
     */
    private void showAdImage(String url, String linkUrl)
    {
        if (url != null)
        {
            adImage.setImageUrl(url);
            adImage.setWebUrl(linkUrl);
            adImage.loadImage();
            adImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String webUrl = adImage.getWebUrl();
                    if (webUrl != null)
                    {
                        startActivity(AppUtils.createViewIntent(webUrl));
                    }
                }
            });
        }
    }

    /**
     * Starts a new loader with this fragment as both listener and play-state callback; results
     * arrive in onSlotLoaded and onSlotReloaded, and the loading overlay blocks touches until
     * then.
     */
    private void startLoader(String tunerType, boolean includeTerrestrial, String channelId)
    {
        programLoader = new EpgController(getActivity());
        programLoader.setListener(this);
        programLoader.setPlayStateCallback(this);
        programLoader.setLayoutConfig(layoutMetrics);
        // A null base date, where startLoaderWithDate passes one; 30 and 8 are the same past and
        // future day counts that addDayTabs and buildDateList use for the window.
        programLoader.startLoading(null, 30, 8, tunerType, includeTerrestrial, channelId);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns 38 formatted dates for loadDays 30 and preloadDays 8, covering the same window as
     * addDayTabs and in the same order, so list index i matches tab index i.
     */
    private ArrayList<String> buildDateList(String currentDate, int loadDays, int preloadDays)
    {
        ArrayList<String> dateList = new ArrayList<String>();
        Calendar cal = AppUtils.parseCalendar(currentDate);
        // Start from oldest date
        cal.add(Calendar.DATE, loadDays * -1 - 1);

        for (int i = 0; i < loadDays + preloadDays; i++)
        {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            dateList.add(AppUtils.formatDateInt(AppUtils.toDateNumber(cal)));
        }
        return dateList;
    }

    /**
     * Sets agoAvailable and laterAvailable from how far the selected day lies from today; a date
     * that fails to parse leaves both flags as they were.
     */
    private void updateDateRange(String selectedDate, String currentDate)
    {
        SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        try
        {
            Date selectedMillis = parser.parse(selectedDate + " 00:00:00");
            Date currentMillis = parser.parse(currentDate + " 00:00:00");
            // Both dates are parsed at midnight, so dividing each epoch value by 86400000 ms and
            // subtracting gives the gap in whole days, positive when the selected day is later.
            long dayDiff = selectedMillis.getTime() / 86400000L - currentMillis.getTime() / 86400000L;
            if (dayDiff > 0L)
            {
                agoAvailable = false;
                // For any future day, 8 minus the gap is at most 7, so this test fails and
                // laterAvailable becomes true: a gap of 3 gives 5.
                if (8L - dayDiff > 7L)
                {
                    laterAvailable = false;
                }
                else
                {
                    laterAvailable = true;
                }
            }
            else
            {
                laterAvailable = false;
                // For today or a past day, agoAvailable turns true only when fewer than 7 days of
                // history are left in the 30-day window: a gap of -20 gives 10 and stays false,
                // while -25 gives 5 and becomes true.
                if (30L - Math.abs(dayDiff) >= 7L)
                {
                    agoAvailable = false;
                }
                else
                {
                    agoAvailable = true;
                }
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * The ad is only shown when the ad preference is on; otherwise it is forced GONE whatever was
     * requested.
     */
    private void setAdVisibility(int visibility)
    {
        if (AppPreferences.isEpgAdDisplay())
        {
            adImage.setVisibility(visibility);
        }
        else
        {
            adImage.setVisibility(View.GONE);
        }
    }

    /**
     * Applies one visibility to all three buttons and, through setAdVisibility, to the ad; unlike
     * showControlsTask, it ignores the ago and later limits.
     */
    private void setNavVisibility(int visibility)
    {
        nowButton.setVisibility(visibility);
        agoButton.setVisibility(visibility);
        laterButton.setVisibility(visibility);
        setAdVisibility(visibility);
    }

    /**
     * Gives the tab whose tagged date equals selectedDay the blue divider and the darker text, and
     * resets every other tab.
     */
    private void highlightDayTab(int selectedDay)
    {
        int i = 0;
        while (i < dayTabTrack.getChildCount())
        {
            View tabView = dayTabTrack.getChildAt(i);
            int tabDay = Integer.parseInt((String)tabView.getTag());
            if (tabDay == selectedDay)
            {
                tabView.setBackgroundResource(R.drawable.day_tab_blue_divider);
                ((TextView)tabView).setTextColor(ContextCompat.getColor(getActivity(), R.color.menu_gray2));
                // Auto-scrolling waits until the first initial load is done, so building the tabs
                // does not animate the strip.
                if (viewInitialized)
                {
                    int scrollX = computeTabScrollX(tabView);
                    dayTabScroll.smoothScrollBy(scrollX, 0);
                }
            }
            else
            {
                tabView.setBackgroundResource(0);
                ((TextView)tabView).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
            }
            i++;
        }
    }

    /**
     * Returns the first tab whose tag equals targetDay, or null when the day is outside the built
     * range.
     */
    private View findDayTab(int targetDay)
    {
        for (int i = 0; i < dayTabTrack.getChildCount(); i++)
        {
            View tabView = dayTabTrack.getChildAt(i);
            int tabDay = Integer.parseInt((String)tabView.getTag());
            if (tabDay == targetDay)
            {
                return tabView;
            }
        }
        return null;
    }

    /**
     * The device id is stored under "deviceId16", which onCreateView reads back; a fragment made
     * with the plain constructor has no arguments there.
     */
    public static EpgFragment newInstance(String deviceId)
    {
        Bundle args = new Bundle();
        args.putString("deviceId16", deviceId);
        EpgFragment fragment = new EpgFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * While agoAvailable is true the button stays GONE; otherwise it takes the requested
     * visibility.
     */
    private void setAgoVisibility(int visibility)
    {
        if (agoAvailable)
        {
            agoButton.setVisibility(View.GONE);
        }
        else
        {
            agoButton.setVisibility(visibility);
        }
    }

    /**
     * Chooses what a tap does by where currentDateTime falls relative to the program.
     */
    private void handleProgramTap(Program program)
    {
        long currentTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(currentDateTime));
        long startTime = 0;
        long endTime = 0;

        try
        {
            startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getStartTime()));
        }
        catch (Exception e) { }
        try
        {
            endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getEndTime()));
        }
        catch (Exception e) { }

        // Live programs, where now is at or after the start and before the end, play from the
        // tuner. Ended programs play the recording. Programs that have not started open the detail
        // screen. A time that fails to parse stays 0, so a program with an unreadable end time
        // counts as ended.
        if (currentTime >= startTime && currentTime < endTime)
        {
            playTuner(program, true);
        }
        else if (currentTime >= endTime)
        {
            playRec(program);
        }
        else
        {
            showProgress(false);
            showDetail(program);
        }
    }

    /**
     * Mirrors setAgoVisibility for the forward-a-week button.
     */
    private void setLaterVisibility(int visibility)
    {
        if (laterAvailable)
        {
            laterButton.setVisibility(View.GONE);
        }
        else
        {
            laterButton.setVisibility(visibility);
        }
    }

    /**
     * When a refresh is due, checkAndLoad asks for the time and the menu is shown on the UI
     * thread, falling back to currentDateTime when no date comes back; a fragment gone by then
     * shows none.
     */
    private void showSubmenu(final Program program)
    {
        if (getActivity() != null)
        {
            if (isDetached())
            {
                return;
            }
            if (shouldRefresh() && programLoader != null)
            {
                        programLoader.checkAndLoad(new EpgController.ResultCallback()
                        {
                            @Override
                            public void onResult(String date)
                            {
                                if (getActivity() == null || isDetached())
                                {
                                    return;
                                }
                                String resultTime = date;
                                if (resultTime == null)
                                {
                                    resultTime = currentDateTime;
                                }
                                final long alignedTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(resultTime));
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        DialogFragment menu = ProgramSubMenuDialog.newInstance(program, alignedTime);
                                        if (menu == null)
                                        {
                                            return;
                                        }
                                        menu.setTargetFragment(EpgFragment.this, 0);
                                        menu.show(getFragmentManager(), "EPG_SUBMENU");
                                    }
                                });
                            }
                        }, true);
            }
            else
            {
                // With no refresh due, the menu opens at once using the stored currentDateTime.
                DialogFragment menu = ProgramSubMenuDialog.newInstance(program, AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(currentDateTime)));
                if (menu == null)
                {
                    return;
                }
                menu.setTargetFragment(this, 0);
                menu.show(getFragmentManager(), "EPG_SUBMENU");
            }
        }
    }

    /**
     * Tells the program adapter the reference time so it can tell past, live and future programs
     * apart.
     */
    private void setSelectedDate(String dateTime)
    {
        programAdapter.setCurrentTime(dateTime);
    }

    /**
     * Adds a guide event that has no recording yet to watch later. Unlike fetchProgramDetail, a
     * missing device sends an empty device path instead of stopping.
     */
    private void addProgramToWatchLater(Program program)
    {
        DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
        String devicePath = deviceSettings != null ? deviceSettings.dlnaDevice.getDeviceId() : "";
        String eventName = program.getTitle();
        String contentId = program.getEventId();

        int networkId = -1;
        // Same hexadecimal parsing as fetchProgramDetail, with -1 for a bad or missing id.
        try { networkId = Integer.parseInt(program.getNetworkId(), 16); } catch (Exception e) { }
        int tsId = -1;
        try { tsId = Integer.parseInt(program.getTsId(), 16); } catch (Exception e) { }
        int serviceId = -1;
        try { serviceId = Integer.parseInt(program.getServiceId(), 16); } catch (Exception e) { }

        long startTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getStartTime()));
        long endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(program.getEndTime()));

        dataService.addEventWatchLater(eventName, contentId, startTime, endTime, networkId, tsId, serviceId, devicePath, new RequestManager.JsonCallback()
        {
            @Override
            public void onResult(int result, JSONObject json)
            {
                String message = null;
                if (result == 1)
                {
                    try
                    {
                        String status = json.getString("status");
                        if (status.equals("OK"))
                        {
                            if (json.has("watchlater_msg"))
                            {
                                message = json.getString("watchlater_msg");
                            }
                            // When the server returns a tranId, it is handed to TransactionMonitor
                            // and a notification is posted, besides any watchlater_msg dialog.
                            if (json.has("tranId"))
                            {
                                String tranId = json.getString("tranId");
                                TransactionMonitor.getInstance().addTransaction(tranId);
                                FordNotifier.getInstance().postNotification(64);
                            }
                        }
                        else
                        {
                            // getString throws when error_code is absent, which sends the flow to
                            // the catch and the generic failure text.
                            json.getString("error_code");
                            String errorMsg = json.getString("error_msg");
                            message = (errorMsg == null || errorMsg.isEmpty()) ? getString(R.string.add_watch_later_failed) : errorMsg;
                        }
                    }
                    catch (Exception e)
                    {
                        message = getString(R.string.add_watch_later_failed);
                    }
                }
                else
                {
                    message = getString(R.string.add_watch_later_failed);
                }

                if (message != null)
                {
                    showErrorDialog(message);
                }
            }
        });
    }

    /**
     * Stores one of the four known tab keys, writing "OTD" for anything else.
     */
    private void saveTunerType(String tunerType)
    {
        String savedTuner;
        if (tunerType.equals("OTD"))
        {
            savedTuner = "OTD";
        }
        else if (tunerType.equals("BS"))
        {
            savedTuner = "BS";
        }
        else if (tunerType.equals("CS"))
        {
            savedTuner = "CS";
        }
        else if (tunerType.equals("4K"))
        {
            savedTuner = "4K";
        }
        else
        {
            savedTuner = "OTD";
        }
        AppPreferences.setEpgTunerType(savedTuner);
    }

    /**
     * Shows or dismisses the loading dialog. It does nothing when the fragment has no activity, is
     * detached, or has not yet created the dialog in onCreateView.
     */
    private void showProgress(boolean showDialog)
    {
        if (getActivity() == null)
        {
            return;
        }
        if (isDetached())
        {
            return;
        }
        if (progressDialog == null)
        {
            return;
        }
        if (showDialog)
        {
            progressDialog.show();
        }
        else
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Error dialogs always carry a null title, the given message, an OK button and type 1, under
     * errorDialogTag.
     */
    private void showErrorDialog(String message)
    {
        Bundle args = new Bundle();
        args.putSerializable(MessageDialogFragment.titleKey, null);
        args.putSerializable(MessageDialogFragment.messageKey, message);
        args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
        args.putInt(MessageDialogFragment.typeKey, 1);
        showDialog(args, errorDialogTag);
    }

    /**
     * When the loader reports an empty queue, the overlay is hidden and the guide is rebuilt.
     */
    @Override
    public void onQueueEmpty()
    {
        crawlingScreen.setOnTouchListener(null);
        crawlingScreen.setVisibility(View.GONE);
        reloadEpg();
    }

    /**
     * Compares the current preferences with the baseline from onCreateView or the previous call. A
     * text-size change reloads the metrics, and a text-size or subchannel change rebuilds the
     * guide. Toggling ads on re-requests and shows the image, and toggling them off hides it. The
     * baseline is updated last.
     */
    public void onSettingsChanged()
    {
        String currentTuner = AppPreferences.getEpgTextSize();
        boolean currentOpt = AppPreferences.isEpgSubchDisplay();
        boolean currentAb = AppPreferences.isEpgAdDisplay();

        boolean tunerChanged = !currentTuner.equals(lastTuner);
        boolean optChanged = currentOpt != lastOptionFlag;
        boolean abChanged = currentAb != lastAbFlag;

        if (tunerChanged)
        {
            layoutMetrics.reloadTextSizeSetting();
        }
        if (tunerChanged || optChanged)
        {
            reloadEpg();
        }
        if (abChanged)
        {
            if (currentAb)
            {
                refreshOnForeground();
                setAdVisibility(View.VISIBLE);
            }
            else
            {
                setAdVisibility(View.GONE);
            }
        }

        lastTuner = currentTuner;
        lastOptionFlag = currentOpt;
        lastAbFlag = currentAb;
    }

    /**
     * Reports to the host whether the time at the top of the grid lies at or before the current
     * hour: 2 when it does and the device is playable, 1 when it does but is not playable, and 0
     * when the top is later.
     */
    public void reportCurrentState()
    {
        DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
        String devicePath = "";
        if (deviceSettings != null)
        {
            devicePath = deviceSettings.dlnaDevice.getDeviceId();
        }
        Date now = new Date();
        Date fallbackDate = new Date();
        Date topDate;
        Date currentDate;
        // A non-positive value from the time column means nothing is shown yet, so the device's
        // current clock stands in for the top time.
        long currentTimeMillis = timeRecycler.getCurrentTopDateTimeVal();
        if (currentTimeMillis > 0L)
        {
            topDate = AppUtils.parseDate(AppUtils.longToString(currentTimeMillis), "yyyyMMddHHmmss");
        }
        else
        {
            topDate = now;
        }
        if (currentDateTime != null)
        {
            // currentDateTime cut to its hour, as in scrollToToday; before the first load, when it
            // is null, the current clock is used instead.
            currentDate = AppUtils.parseDate(currentDateTime.substring(0, 10) + "0000", "yyyyMMddHHmmss");
        }
        else
        {
            currentDate = fallbackDate;
        }
        int state;
        if (topDate.compareTo(currentDate) <= 0)
        {
            ServiceConfig serviceConfig = ForDigaApplication.getInstance().getDeviceDetails(devicePath);
            boolean playable = serviceConfig.isPlayable();
            state = playable ? 2 : 1;
        }
        else
        {
            state = 0;
        }
        epgListener.onSubmitReserve(devicePath, state, "");
    }

    /**
     * Shows the reporting device's name and message on the progress line and makes the line
     * visible.
     */
    @Override
    public void onRecordProgress(DeviceSettings deviceSettings, String message)
    {
        crawlingProgress.setText(deviceSettings.dlnaDevice.getName() + " : " + message);
        crawlingProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Debounced tap on a program cell. With touch-play on, it shows progress and resolves the
     * action through handleProgramTap; with it off, it opens the detail screen through the host.
     */
    @Override
    public void onProgramClick(final Program program)
    {
        if (!isDebounceElapsed(lastClickTime))
        {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (AppPreferences.isEpgTouchPlay())
        {
            showProgress(true);
            // When a refresh is due, the loader re-checks the date first; a non-null answer
            // replaces currentDateTime so the live, past or future decision uses the fresh time.
            if (shouldRefresh() && programLoader != null)
            {
                programLoader.checkAndLoad(new EpgController.ResultCallback()
                {
                    @Override
                    public void onResult(String date)
                    {
                        if (getActivity() == null || isDetached())
                        {
                            return;
                        }
                        if (date != null)
                        {
                            currentDateTime = date;
                        }
                        handleProgramTap(program);
                    }
                }, true);
            }
            else
            {
                handleProgramTap(program);
            }
        }
        else
        {
            EventRecord event = EventRecord.fromEpgProgram(program);
            epgListener.openProgramDetail(event);
        }
    }

    /**
     * Starts live playback: fetches the on-air list for the stored tuner type and hands the host a
     * channel list focused on the selected program's channel. With no device it only dismisses the
     * progress dialog.
     */
    @Override
    public void playTuner(final Program selected, final boolean clicked)
    {
        DeviceSettings matched = DeviceHistory.getSelectedDevice();
        String devicePath;
        if (matched != null)
        {
            devicePath = matched.dlnaDevice.getDeviceId();
        }
        else
        {
            devicePath = null;
        }
        if (devicePath == null)
        {
            showProgress(false);
            return;
        }

        String tunerType = AppPreferences.getEpgTunerType();
        dataService.requestOnAirList(devicePath, tunerType, new RequestManager.CategoryCallback()
        {
            @Override
            public void onResult(int result, String status, String error, ArrayList<OnAirChannel> channelList)
            {
                if (getActivity() == null)
                {
                    return;
                }
                if (isDetached())
                {
                    return;
                }
                showProgress(false);
                String message = null;
                if (result == 1)
                {
                    // Result 1 with an empty list, or with no buildable entry, falls through with
                    // no message, so the user sees only the progress dialog close.
                    if (channelList.size() > 0)
                    {
                        int focusIndex = 0;
                        ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>();
                        ArrayList<JsonParams> params = new ArrayList<JsonParams>();
                        for (int i = 0; i < channelList.size(); i++)
                        {
                            OnAirChannel channel = channelList.get(i);
                            String serviceId = selected.getServiceId();
                            String networkId = selected.getNetworkId();
                            String tsId = selected.getTsId();
                            String channelNum = selected.getChannel();
                            // A channel matches only when service id, network id, transport stream
                            // id and channel number all equal the program's values.
                            if (serviceId.equals(channel.serviceId) && networkId.equals(channel.networkId) && tsId.equals(channel.tsId) && channelNum.equals(channel.channel))
                            {
                                String channelJson = OnAirListingRequest.buildChannelJson(channel);
                                if (channelJson != null)
                                {
                                    ContentInfo tempContentInfo = new ContentInfo();
                                    tempContentInfo.fromJson(channelJson);
                                    JsonParams tempParams = new JsonParams(channelJson);
                                    contentInfoList.add(tempContentInfo);
                                    params.add(tempParams);
                                    // focusIndex is the list position indexOf finds for the
                                    // matched entry, so the host opens on the tapped channel; it
                                    // stays 0 when nothing matched.
                                    focusIndex = contentInfoList.indexOf(tempContentInfo);
                                }
                            }
                            else if (channel.channelFlag == 0)
                            {
                                // Other channels join the list only when their channelFlag is 0;
                                // the rest are left out.
                                String channelJson = OnAirListingRequest.buildChannelJson(channel);
                                if (channelJson != null)
                                {
                                    ContentInfo tempContentInfo = new ContentInfo();
                                    tempContentInfo.fromJson(channelJson);
                                    JsonParams tempParams = new JsonParams(channelJson);
                                    contentInfoList.add(tempContentInfo);
                                    params.add(tempParams);
                                }
                            }
                        }

                        if (contentInfoList.size() > 0)
                        {
                            String startTimeStr = AppUtils.formatIcalTimestamp(selected.getStartTime());
                            // The program's start in epoch milliseconds goes along with the list,
                            // and clicked is passed on as the host's forceLocalRecord flag.
                            epgListener.onProgramListReady(AppUtils.parseTimestampMillis(startTimeStr), contentInfoList, params, focusIndex, clicked);
                            return;
                        }
                    }
                }
                else if (result == 2)
                {
                    showProgress(false);
                    if (error == null)
                    {
                        message = getString(R.string.error_message_connect_err);
                    }
                    else
                    {
                        message = error;
                    }
                }
                if (message != null)
                {
                    showErrorDialog(message);
                }
            }
        });
    }

    /**
     * -1, -2 and -3 are Android's positive, negative and neutral button ids. A positive press on
     * the error dialog also dismisses the progress dialog, all three dismiss the dialog, and any
     * other id leaves it open.
     */
    @Override
    public void onDialogButton(String dialogTag, Dialog dialog, int buttonId, Object extra)
    {
        if (buttonId == -1)
        {
            if (errorDialogTag.equals(dialogTag))
            {
                showProgress(false);
            }
        }
        else if (buttonId != -2 && buttonId != -3)
        {
            return;
        }
        dialog.dismiss();
    }

    /**
     * Same as startLoader but with a base date, and viewTimeStr becomes the position the grid
     * scrolls to once the initial load completes.
     */
    public void startLoaderWithDate(String viewTimeStr, String baseDate, String tuner, boolean includeOption, String serviceId)
    {
        pendingDate = viewTimeStr;
        programLoader = new EpgController(getActivity());
        programLoader.setListener(this);
        programLoader.setPlayStateCallback(this);
        programLoader.setLayoutConfig(layoutMetrics);
        programLoader.startLoading(baseDate, 30, 8, tuner, includeOption, serviceId);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Like playTuner but started from a channel header: it matches only on the channel number, the
     * start time is sent as 0, and no progress dialog is involved.
     */
    public void loadAndAddToList(final String serviceId, final boolean clicked)
    {
        DeviceSettings matched = DeviceHistory.getSelectedDevice();
        String devicePath;
        if (matched != null)
        {
            devicePath = matched.dlnaDevice.getDeviceId();
        }
        else
        {
            devicePath = null;
        }
        if (devicePath == null)
        {
            return;
        }

        String tunerType = AppPreferences.getEpgTunerType();
        dataService.requestOnAirList(devicePath, tunerType, new RequestManager.CategoryCallback()
        {
            @Override
            public void onResult(int result, String status, String error, ArrayList<OnAirChannel> channelList)
            {
                if (getActivity() == null)
                {
                    return;
                }
                if (isDetached())
                {
                    return;
                }

                String message = null;
                if (result == 1)
                {
                    if (channelList.size() > 0)
                    {
                        ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>();
                        ArrayList<JsonParams> params = new ArrayList<JsonParams>();
                        int focusIndex = 0;
                        for (int i = 0; i < channelList.size(); i++)
                        {
                            OnAirChannel channel = channelList.get(i);
                            // Here serviceId holds the header's channel number, so the comparison
                            // is against channel and not against the service id.
                            if (serviceId.equals(channel.channel))
                            {
                                String channelJson = OnAirListingRequest.buildChannelJson(channel);
                                if (channelJson != null)
                                {
                                    ContentInfo tempContentInfo = new ContentInfo();
                                    tempContentInfo.fromJson(channelJson);
                                    JsonParams tempParams = new JsonParams(channelJson);
                                    contentInfoList.add(tempContentInfo);
                                    params.add(tempParams);
                                    focusIndex = contentInfoList.indexOf(tempContentInfo);
                                }
                            }
                            else if (channel.channelFlag == 0)
                            {
                                String channelJson = OnAirListingRequest.buildChannelJson(channel);
                                if (channelJson != null)
                                {
                                    ContentInfo tempContentInfo = new ContentInfo();
                                    tempContentInfo.fromJson(channelJson);
                                    JsonParams tempParams = new JsonParams(channelJson);
                                    contentInfoList.add(tempContentInfo);
                                    params.add(tempParams);
                                }
                            }
                        }

                        if (contentInfoList.size() > 0)
                        {
                            epgListener.onProgramListReady(0L, contentInfoList, params, focusIndex, clicked);
                            return;
                        }
                    }
                }
                else if (result == 2)
                {
                    if (error == null)
                    {
                        message = getString(R.string.error_message_connect_err);
                    }
                    else
                    {
                        message = error;
                    }
                }
                if (message != null)
                {
                    showErrorDialog(message);
                }
            }
        });
    }

    @Override
    public void onProgramsUpdated(ArrayList<Program> programItems)
    {
        programAdapter.notifyProgramsChanged(programItems);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    /**
     * Runs only when the last footer function is 0. When isPlaying is true, it shows the
     * connection error dialog with recommendKey -1 and hides the loading overlay.
     */
    @Override
    public void onPlayState(boolean isPlaying, String dateTime)
    {
        if (AppPreferences.getLastFooterFunction() != 0)
        {
            return;
        }
        if (isPlaying)
        {
            Bundle args = new Bundle();
            args.putSerializable(MessageDialogFragment.titleKey, null);
            args.putSerializable(MessageDialogFragment.messageKey, getString(R.string.error_message_connect_err));
            args.putInt(MessageDialogFragment.positiveKey, R.string.ok);
            args.putInt(MessageDialogFragment.typeKey, 1);
            args.putInt(MessageDialogFragment.recommendKey, -1);
            showDialog(args, errorDialogTag);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Main loader result. A failure grays the screen and stops. Otherwise an initial load sets up
     * the whole screen, and each result updates the time column, the program grid and the scroll
     * position.
     */
    @Override
    public void onSlotLoaded(boolean success, String loadedDate, boolean isInitialLoad, int totalSlots, ArrayList<ArrayList<Program>> programGrid, ArrayList<EpgItem> items, String fullDate, HashMap<String, Integer> rowHeightMap)
    {
        if (!success)
        {
            showError();
            epgMargin.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            return;
        }
        else if (programAdapter == null)
        {
            return;
        }
        // Set when every row of the grid is empty
        boolean dataEmpty = false;
        // An empty grid and a grid whose rows are all empty both show the error state, but
        // processing still continues below.
        if (programGrid.size() != 0)
        {
            dataEmpty = true;
            for (int i = 0; i < programGrid.size(); i++)
            {
                if (programGrid.get(i).size() != 0)
                {
                    dataEmpty = false;
                    break;
                }
            }
        }
        else
        {
            epgMargin.setVisibility(View.VISIBLE);
            showError();
        }
        if (dataEmpty)
        {
            epgMargin.setVisibility(View.VISIBLE);
            showError();
        }
        Logger.write(getActivity(), "TEST", "TEST onGetDailyPGList " + loadedDate);
        // Captured before the adapters change, so a later slot for the same day can restore this
        // position at the end.
        String visibleTime = programRecycler.getCurrentTopTime();
        // Initial load: take the loader's time as currentDateTime, schedule the controls to fade
        // in, and build the day tabs once. The buttons, time column and channel headers are then
        // rebuilt.
        if (isInitialLoad)
        {
            currentDateTime = fullDate;
            setSelectedDate(currentDateTime);
            scheduleShowControls();
            if (!viewInitialized)
            {
                currentDayKey = null;
                currentDayKey = null;
                addDayTabs(currentDateTime, 30, 8);
                viewInitialized = true;
            }

            // The now button reloads with keepPosition false when a refresh is due, and
            // onSlotReloaded then scrolls to today; otherwise it scrolls to today straight away.
            nowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (shouldRefresh())
                    {
                        reloadData(false);
                    }
                    else
                    {
                        scrollToToday();
                    }
                }
            });

            // Moves the grid seven days back from the time at the top, then reloads keeping that
            // position if a minute has passed since the last refresh.
            agoButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String visibleTime = programRecycler.getCurrentTopTime();
                    Calendar cal = AppUtils.parseCalendar(visibleTime);
                    cal.add(Calendar.DAY_OF_MONTH, -7);
                    String targetDate = AppUtils.toDateTimeString(cal);
                    programRecycler.scrollToService(targetDate);
                    if (shouldRefresh())
                    {
                        reloadData(true);
                    }
                }
            });

            // Same as the back button but seven days forward.
            laterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String visibleTime = programRecycler.getCurrentTopTime();
                    Calendar cal = AppUtils.parseCalendar(visibleTime);
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                    String targetDate = AppUtils.toDateTimeString(cal);
                    programRecycler.scrollToService(targetDate);
                    if (shouldRefresh())
                    {
                        reloadData(true);
                    }
                }
            });

            // One batch of time-slot items per date in the 38-day window, appended in date order,
            // so the time column lines up with the day tabs.
            ArrayList<String> dateList = buildDateList(currentDateTime, 30, 8);
            for (int i = 0; i < dateList.size(); i++)
            {
                ArrayList<EpgItem> slotItems = programLoader.buildSlotItems(dateList.get(i));
                timeLineAdapter.addItems(slotItems);
            }
            programAdapter.setTimeSlots(dateList);

            // Initialize service scroll views
            String baseTime = currentDateTime.substring(0, 10) + "0000";
            // With no pending position from startLoaderWithDate, the first load scrolls to the
            // start of the current hour.
            if (pendingDate == null)
            {
                pendingDate = baseTime;
            }
            ArrayList<EpgInfo> channelItems = programLoader.getChannels();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < channelItems.size(); i++)
            {
                final EpgInfo channelInfo = channelItems.get(i);
                LinearLayout scrollItem = (LinearLayout)inflater.inflate(R.layout.epg_service_scroll_item, serviceContainer, false);
                ViewGroup.LayoutParams params = scrollItem.getLayoutParams();
                params.width = (int)layoutMetrics.getScrollWidth();
                params.height = (int)getResources().getDimension(R.dimen.epg_service_scroll_height);
                scrollItem.setLayoutParams(params);
                ((TextView)scrollItem.findViewById(R.id.service_channel)).setText(channelInfo.getChannel());
                ((TextView)scrollItem.findViewById(R.id.service_name)).setText(channelInfo.getName());
                ((TextView)scrollItem.findViewById(R.id.service_name)).setTextSize(0, layoutMetrics.getTextSize());
                ServiceImageView imageView = (ServiceImageView)scrollItem.findViewById(R.id.service_image);
                imageView.setActivity(getActivity());

                // The fallback logo depends on the tuner in use; because getTunerType only returns
                // the four keys, logoRes is always set by the switch.
                int logoRes = -1;
                String currentTuner = getTunerType();
                switch (currentTuner)
                {
                    case "OTD":
                        logoRes = R.drawable.icn_chid;
                        break;
                    case "BS":
                        logoRes = R.drawable.icn_bs;
                        break;
                    case "CS":
                        logoRes = R.drawable.icn_cs;
                        break;
                    case "4K":
                        logoRes = R.drawable.icn_4k;
                        break;
                }

                // A non-empty logo URL is loaded with the tuner logo and white as placeholder;
                // otherwise the placeholder is shown on its own.
                int placeholderColor = ContextCompat.getColor(ForDigaApplication.getInstance(), R.color.white);
                String imageUrl = channelInfo.getLogoUrl();
                if (imageUrl != null && !imageUrl.isEmpty())
                {
                    imageView.loadImage(imageUrl, logoRes, placeholderColor);
                }
                else
                {
                    imageView.setPlaceholder(logoRes, placeholderColor);
                }
                // Tapping a header starts live playback of that channel through loadAndAddToList.
                scrollItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        loadAndAddToList(channelInfo.getChannel(), false);
                    }
                });
                serviceContainer.addView(scrollItem);
            }
            refreshOnForeground();
            programRecycler.setupColumns();
            epgMargin.setVisibility(View.VISIBLE);
            // Zeroing the stamp makes the next shouldRefresh return true, so the first navigation
            // after a load always re-checks the date.
            lastRefreshTime = 0L;
        }
        timeLineAdapter.updateItems(items);
        // The day being shown and the day just loaded, as ints from AppUtils.parseDateInt, tell
        // the loader where the new slot sits relative to the view.
        int visibleTimeMs = AppUtils.parseDateInt(currentDayKey);
        int loadedTimeMs = AppUtils.parseDateInt(loadedDate);
        programLoader.updateSlotPositions(visibleTimeMs, loadedTimeMs);
        if (isInitialLoad)
        {
            programAdapter.setPrograms(programGrid);
        }
        else
        {
            programAdapter.addPrograms(programGrid);
        }
        // An initial load clears the overlay and scrolls to pendingDate. A later slot for the day
        // being shown restores the top time captured above, since adding programs can shift
        // content.
        if (isInitialLoad)
        {
            loadingView.setVisibility(View.GONE);
            programRecycler.scrollToTopLeft();
            programRecycler.scrollToService(pendingDate);
        }
        else if (AppUtils.parseDateInt(currentDayKey) == AppUtils.parseDateInt(loadedDate))
        {
            programRecycler.scrollToService(visibleTime);
        }
        // When the loaded day is today, the offset within the current hour is the row height at
        // the exact time minus the height at the hour's start. A missing key throws when unboxed
        // and is ignored, leaving the position unchanged.
        if (loadedDate.equals(fullDate.substring(0, 8)))
        {
            try
            {
                int baseHeight = (rowHeightMap.get(fullDate.substring(0, 10) + "0000")).intValue();
                int currentHeight = (rowHeightMap.get(fullDate)).intValue();
                int heightDiff = currentHeight - baseHeight;
                programRecycler.setInitialPosition(fullDate.substring(0, 10) + "0000", heightDiff);
            }
            catch (Exception ignored) { }
        }
        if (rowHeightMap != null)
        {
            programAdapter.updateAllSpans(rowHeightMap);
        }
    }

    /**
     * Result of checkAndLoad. On success it refreshes the time column, re-anchors the grid at the
     * current hour and updates currentDateTime; any exception is ignored.
     */
    @Override
    public void onSlotReloaded(boolean success, final ArrayList<EpgItem> items, final String fullDate, final HashMap<String, Integer> rowHeightMap, final boolean keepPosition)
    {
        if (getActivity() == null)
        {
            return;
        }
        else if (isDetached())
        {
            return;
        }
        try
        {
            if (success)
            {
                timeLineAdapter.updateItems(items);
                int baseHeight = rowHeightMap.get(fullDate.substring(0, 10) + "0000").intValue();
                int currentHeight = rowHeightMap.get(fullDate).intValue();
                int heightDiff = currentHeight - baseHeight;
                programRecycler.setInitialPosition(fullDate.substring(0, 10) + "0000", heightDiff);
                programLayoutManager.releaseOffscreenItems();
                currentDateTime = fullDate;
            }
        }
        catch (Exception ignored) { }
        finally
        {
            // Runs whether or not the block above succeeded: the grid goes back to today unless
            // keepPosition was asked for, and the progress dialog is closed.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!keepPosition)
                    {
                        scrollToToday();
                    }
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Watches touches on the grid without consuming them, since it returns false; it hides the
     * floating controls on touch-down and re-schedules them on release.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A second touch-down cancels the pending fade-in, so the controls stay hidden
                // while the user keeps interacting.
                handler.removeCallbacksAndMessages(null);
                if (!isHiding)
                {
                    // Each fade runs from 0.1 to 0 alpha over one second, and the views are set
                    // GONE at once after starting it. isHiding keeps this from repeating until
                    // showControlsTask resets it.
                    ObjectAnimator adFadeOut = ObjectAnimator.ofFloat(adImage, "alpha", 0.1F, 0.0F);
                    adFadeOut.setDuration(1000L);
                    adFadeOut.start();
                    ObjectAnimator nowFadeOut = ObjectAnimator.ofFloat(nowButton, "alpha", 0.1F, 0.0F);
                    nowFadeOut.setDuration(1000L);
                    nowFadeOut.start();
                    ObjectAnimator agoFadeOut = ObjectAnimator.ofFloat(agoButton, "alpha", 0.1F, 0.0F);
                    agoFadeOut.setDuration(1000L);
                    agoFadeOut.start();
                    ObjectAnimator laterFadeOut = ObjectAnimator.ofFloat(laterButton, "alpha", 0.1F, 0.0F);
                    laterFadeOut.setDuration(1000L);
                    laterFadeOut.start();
                    adImage.setVisibility(View.GONE);
                    nowButton.setVisibility(View.GONE);
                    setAgoVisibility(View.GONE);
                    setLaterVisibility(View.GONE);
                    isHiding = true;
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                // Three seconds after the finger lifts, showControlsTask fades the controls back
                // in.
                handler.postDelayed(showControlsTask, 3000L);
                break;
            }
        }
        return false;
    }

    /**
     * Cancels any running poll, clears the sent flag and schedules a fresh RefreshTask, so the
     * tuner can be reported again.
     */
    @Override
    public void resumePolling()
    {
        cancelPolling();
        setSent(false);
        setPollTask(new RefreshTask());
        schedulePolling();
    }

    /**
     * Makes the next initial load rebuild the day tabs, and makes resetEpg clear them.
     */
    public void resetInitFlag()
    {
        viewInitialized = false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event)
    {
    }

    /**
     * Shares the debounce with taps, so a long-press soon after a tap is ignored.
     */
    @Override
    public void onProgramLongClick(Program program)
    {
        if (!isDebounceElapsed(lastClickTime))
        {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        showSubmenu(program);
    }

    /**
     * Back closes the crawling overlay only while it is visible and does nothing otherwise.
     */
    @Override
    public void goBack()
    {
        if (crawlingScreen.getVisibility() == View.VISIBLE)
        {
            hideCrawlingScreen();
        }
    }

    /**
     * Plays an ended program's recording. It needs a top-level unit with content whose id starts
     * with "CR" or "TR", and shows "not recorded yet" when none exists.
     */
    @Override
    public void playRec(Program program)
    {
        fetchProgramDetail(program, new ProgramDetailCallback()
        {
            @Override
            public void onDetailLoaded(ChannelInfo channelInfo, List<UnitInfo> unitList)
            {
                if (getActivity() == null)
                {
                    return;
                }
                if (isDetached())
                {
                    return;
                }
                showProgress(false);

                ContentInfo contentInfo = null;
                boolean isEmptyList = unitList == null || unitList.size() == 0;
                if (isEmptyList)
                {
                    showErrorDialog(getString(R.string.detail_program_not_record_yet));
                    return;
                }
                for (int i = 0; i < unitList.size(); i++)
                {
                    UnitInfo unitInfo = unitList.get(i);
                    // The first qualifying unit wins, because of the break.
                    if (unitInfo.parentId == null &&
                            unitInfo.unitId != null &&
                            (unitInfo.unitId.startsWith("CR") || unitInfo.unitId.startsWith("TR")))
                    {
                        if (unitInfo.content != null)
                        {
                            contentInfo = unitInfo.content;
                            break;
                        }
                    }
                }
                if (contentInfo == null)
                {
                    showErrorDialog(getString(R.string.detail_program_not_record_yet));
                    return;
                }
                JsonParams jsonParams = new JsonParams(contentInfo.toString());
                ServiceConfig config = DeviceHistory.getSelectedDevice().getServiceConfig();
                // When the device supports dubbing, the download id of the first dubbing target
                // with a non-zero queued download is passed to the host; it stays 0 otherwise.
                // getSelectedDevice is not null-checked here.
                int queueId = 0;
                if (config != null && (config.isDubbingSupported() || config.isRecDubbingSupported()))
                {
                    for (int i = 0; i < config.dubbingTargets.size(); i++)
                    {
                        String targetId = config.dubbingTargets.get(i).deviceId;
                        if (targetId != null)
                        {
                            queueId = DownloadTaskManager.getInstance().queryDownloadIdByRecord(contentInfo, targetId, 2);
                            if (queueId != 0)
                            {
                                break;
                            }
                        }
                    }
                }
                epgListener.onRecordWithDetail(contentInfo, jsonParams, queueId);
            }
        });
    }

    /**
     * Requests dubbing of a recorded program. Each step, from detail and recording unit to catalog
     * entry and selected device, returns silently if its data is missing, except for the "not
     * recorded yet" dialog.
     */
    @Override
    public void dubbing(Program program)
    {
        fetchProgramDetail(program, new ProgramDetailCallback()
        {
            @Override
            public void onDetailLoaded(final ChannelInfo channelInfo, final List<UnitInfo> unitList)
            {
                if (getActivity() == null)
                {
                    return;
                }
                else if (isDetached())
                {
                    return;
                }
                else if (channelInfo == null)
                {
                    return;
                }
                else if (unitList == null || unitList.size() == 0)
                {
                    return;
                }

                UnitInfo.ChannelRecordInfo channelRecInfo = null;
                // There is no break, so the last top-level unit whose id starts with "CR" supplies
                // the record info.
                for (int i = 0; i < unitList.size(); i++)
                {
                    if (unitList.get(i).parentId == null &&
                            unitList.get(i).unitId != null &&
                            unitList.get(i).unitId.startsWith("CR"))
                    {
                        channelRecInfo = unitList.get(i).channelRecord;
                    }
                }
                if (channelRecInfo == null)
                {
                    showErrorDialog(getString(R.string.detail_program_not_record_yet));
                    return;
                }

                final String recId = channelRecInfo.titleId;
                requestChannelList(new ChannelListCallback()
                {
                    @Override
                    public void onChannelsLoaded(ArrayList<Catalog> categories)
                    {
                        if (getActivity() == null)
                        {
                            return;
                        }
                        else if (isDetached())
                        {
                            return;
                        }
                        else if (categories == null)
                        {
                            return;
                        }
                        else if (categories.size() == 0)
                        {
                            return;
                        }

                        DeviceSettings dlnaDevice = DeviceHistory.getSelectedDevice();
                        String id16 = null;
                        ServiceConfig serviceConfig = null;
                        if (dlnaDevice != null)
                        {
                            id16 = dlnaDevice.dlnaDevice.getDeviceId();
                            serviceConfig = dlnaDevice.getServiceConfig();
                        }
                        if (id16 == null)
                        {
                            return;
                        }
                        else if (serviceConfig == null)
                        {
                            return;
                        }

                        List<Catalog.Entry> entries = null;
                        for (int i = 0; i < categories.size(); i++)
                        {
                            if (id16.equals(categories.get(i).id))
                            {
                                entries = categories.get(i).entries;
                            }
                        }
                        if (entries == null)
                        {
                            return;
                        }
                        else if (entries.size() == 0)
                        {
                            return;
                        }

                        // The device's own record type is kept only when some catalog entry has a
                        // matching count. A negative type, or one with no match, falls back to the
                        // first entry's count.
                        int recDeviceId = dlnaDevice.getRecordDeviceType();
                        if (recDeviceId >= 0)
                        {
                            boolean matched = false;
                            for (int i = 0; i < entries.size(); i++)
                            {
                                if (recDeviceId == entries.get(i).count)
                                {
                                    matched = true;
                                    break;
                                }
                            }
                            if (!matched)
                            {
                                recDeviceId = -1;
                            }
                        }
                        else
                        {
                            recDeviceId = entries.get(0).count;
                        }
                        if (recDeviceId < 0)
                        {
                            recDeviceId = entries.get(0).count;
                        }

                        int dubbingTarget;
                        int dubbingFlag;

                        // With recording dubbing supported, the saved export quality is used, -2
                        // falls back to the device default, and the flag is 1 only for a positive
                        // target. Without support, the flag is 0 and the target -1.
                        if (serviceConfig.isRecDubbingSupported())
                        {
                            dubbingTarget = DevicePrefs.getInstance().getDubbingExportQuality(id16);
                            if (dubbingTarget == -2)
                            {
                                dubbingTarget = serviceConfig.getDefaultDubbingTarget();
                            }
                            if (dubbingTarget > 0)
                            {
                                dubbingFlag = 1;
                            }
                            else
                            {
                                dubbingFlag = 0;
                            }
                        }
                        else
                        {
                            dubbingFlag = 0;
                            dubbingTarget = -1;
                        }
                        dataService.requestDubbing(recId, channelInfo.tsId, channelInfo.networkId, channelInfo.serviceId, channelInfo.startTime, channelInfo.endTime, id16, recDeviceId, dubbingFlag, 1, dubbingTarget, 0, new RequestManager.PlaybackCallback()
                        {
                            @Override
                            public void onResult(int result, String status, String error, String time, String transId)
                            {
                                if (getActivity() == null)
                                {
                                    return;
                                }
                                else if (isDetached())
                                {
                                    return;
                                }
                                // The transaction id is registered whatever the result code, once
                                // the fragment is still attached.
                                TransactionMonitor.getInstance().addTransaction(transId);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Called by the grid when scrolling crosses into another day, and by addDayTabs. Repeats for
     * the same yyyyMMdd are ignored.
     */
    @Override
    public void onDayChanged(String dateTime)
    {
        int selectedDay = Integer.parseInt(dateTime.substring(0, 8));
        if (currentDayKey != null && currentDayKey.equals(dateTime.substring(0, 8)))
        {
            return;
        }
        currentDayKey = dateTime.substring(0, 8);
        highlightDayTab(selectedDay);
        // programLoader is used without a null check, so a loader must exist whenever a day change
        // is reported.
        programLoader.setBaseTime(currentDayKey);
        if (viewInitialized)
        {
            // Once initialised, the week-button limits are recomputed against today, and the
            // buttons are re-shown only while the controls are not hidden.
            updateDateRange(currentDayKey, currentDateTime.substring(0, 8));
            if (!isHiding)
            {
                setAgoVisibility(View.VISIBLE);
                setLaterVisibility(View.VISIBLE);
            }
            else
            {
                setAgoVisibility(View.GONE);
                setLaterVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the grid, time column, headers, zoom and error state before a new load. Day tabs and
     * date limits survive unless viewInitialized is false, so a plain reload keeps the strip.
     */
    public void resetEpg()
    {
        pendingDate = null;
        removeServiceViews();
        if (!viewInitialized)
        {
            removeDayTabs();
            resetDateFlags();
        }
        epgMargin.setVisibility(View.GONE);
        programAdapter.clear();
        serviceScroll.initView();
        timeLineAdapter.reset();
        programRecycler.reset();
        layoutMetrics.resetZoom();
        programLayoutManager.recalculateSizes();
        timeRecycler.clearError();
    }

    @Override
    public void showDetail(Program program)
    {
        EventRecord event = EventRecord.fromEpgProgram(program);
        epgListener.openProgramDetail(event);
    }

    /**
     * After BaseFragment's handling, pending action flags are cleared. If the submenu flag was
     * among them, the ad is refreshed and the guide is rebuilt through refreshOnShow(true);
     * polling restarts in every case.
     */
    @Override
    public void onLeave()
    {
        super.onLeave();
        if (hasActionFlags())
        {
            boolean submenuClosed = hasSubmenuFlag();
            clearActionFlags();
            if (submenuClosed)
            {
                refreshOnForeground();
            }
            refreshOnShow(submenuClosed);
        }
        resumePolling();
    }

    /**
     * Reserves a recording of a program. It fetches detail and the device catalog, picks a
     * destination disk, recording mode and dubbing target from saved preferences, and falls back
     * to the first catalog entry when they do not resolve.
     */
    @Override
    public void reserve(Program program)
    {
        if (getActivity() == null)
        {
            return;
        }
        else if (isDetached())
        {
            return;
        }

        fetchProgramDetail(program, new ProgramDetailCallback()
        {
            @Override
            public void onDetailLoaded(final ChannelInfo channelInfo, List<UnitInfo> unitList)
            {
                if (getActivity() == null)
                {
                    return;
                }
                else if (isDetached())
                {
                    return;
                }

                requestChannelList(new ChannelListCallback()
                {
                    @Override
                    public void onChannelsLoaded(ArrayList<Catalog> categories)
                    {
                        if (getActivity() == null)
                        {
                            return;
                        }
                        else if (isDetached())
                        {
                            return;
                        }
                        else if (categories == null)
                        {
                            return;
                        }
                        else if (categories.size() == 0)
                        {
                            return;
                        }

                        DeviceSettings deviceSettings = DeviceHistory.getSelectedDevice();
                        String devicePath = null;
                        ServiceConfig dlnaSettings = null;
                        if (deviceSettings != null)
                        {
                            devicePath = deviceSettings.dlnaDevice.getDeviceId();
                            dlnaSettings = deviceSettings.getServiceConfig();
                        }
                        if (devicePath == null)
                        {
                            return;
                        }
                        else if (dlnaSettings == null)
                        {
                            return;
                        }

                        Catalog matchedDevice = null;
                        for (int i = 0; i < categories.size(); i++)
                        {
                            if (devicePath.equals(categories.get(i).id))
                            {
                                matchedDevice = categories.get(i);
                                break;
                            }
                        }
                        if (matchedDevice == null)
                        {
                            return;
                        }
                        else if (matchedDevice.entries == null)
                        {
                            return;
                        }
                        else if (matchedDevice.entries.size() == 0)
                        {
                            return;
                        }

                        Tag tag = deviceSettings.getTag();
                        DevicePrefs prefs = DevicePrefs.getInstance();

                        // Without a saved disk, the device tag's name is the destination to match.
                        String destination = prefs.getReserveDisk(devicePath);
                        if (destination == null)
                        {
                            destination = tag.name;
                        }

                        // Falls back to the first entry unless the saved destination and quality are both valid
                        boolean useDefault = true;
                        int deviceType = 0;
                        String subDeviceId = null;
                        String deviceName = null;
                        int dubbingFlag;
                        int dubbingTarget;

                        // The saved destination is compared with the localised label for each
                        // entry: count 0 uses the HDD label, count 1 the USB label, and any other
                        // count the not-registered label. A match takes that entry's count and id.
                        if (destination != null)
                        {
                            for (int i = 0; i < matchedDevice.entries.size(); i++)
                            {
                                int labelRes;
                                if (matchedDevice.entries.get(i).count == 0)
                                {
                                    labelRes = R.string.reserve_to_hdd;
                                }
                                else if (matchedDevice.entries.get(i).count == 1)
                                {
                                    labelRes = R.string.reserve_to_usb;
                                }
                                else
                                {
                                    labelRes = R.string.not_registered_device;
                                }
                                if (destination.equals(getString(labelRes)))
                                {
                                    deviceType = matchedDevice.entries.get(i).count;
                                    subDeviceId = matchedDevice.entries.get(i).id;
                                    break;
                                }
                            }
                        }

                        if (subDeviceId != null)
                        {
                            String recName;
                            // 4K channels on 4K-capable devices use the 4K mode preference and
                            // quality list; everything else uses the normal ones, with the tag's
                            // value when no mode is saved.
                            if (dlnaSettings.is4kSupported() && channelInfo.is4k())
                            {
                                recName = prefs.getReserveRecMode4k(devicePath);
                            }
                            else
                            {
                                recName = prefs.getReserveRecMode(devicePath);
                            }
                            if (recName == null)
                            {
                                recName = tag.value;
                            }
                            if (dlnaSettings.is4kSupported() && channelInfo.is4k())
                            {
                                for (int i = 0; i < dlnaSettings.recQualities4k.size(); i++)
                                {
                                    if (dlnaSettings.recQualities4k.get(i).name.equals(recName))
                                    {
                                        deviceName = recName;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                for (int i = 0; i < dlnaSettings.recQualities.size(); i++)
                                {
                                    if (dlnaSettings.recQualities.get(i).name.equals(recName))
                                    {
                                        deviceName = recName;
                                        break;
                                    }
                                }
                            }
                            // A mode found in the device's quality list resolves the reservation.
                            // The dubbing flag becomes 1 only when the saved or default target id
                            // is not -1 and appears in the device's dubbing targets.
                            if (deviceName != null)
                            {
                                dubbingTarget = prefs.getDubbingDiskType(devicePath);
                                if (dubbingTarget == -2)
                                {
                                    dubbingTarget = dlnaSettings.getDefaultDubbingTarget();
                                }
                                dubbingFlag = 0;
                                if (dubbingTarget != -1)
                                {
                                    for (int i = 0; i < dlnaSettings.dubbingTargets.size(); i++)
                                    {
                                        if (dlnaSettings.dubbingTargets.get(i).id == dubbingTarget)
                                        {
                                            dubbingFlag = 1;
                                            break;
                                        }
                                    }
                                }
                                useDefault = false;
                            }
                            else
                            {
                                dubbingFlag = 0;
                                dubbingTarget = 0;
                            }
                        }
                        else
                        {
                            dubbingFlag = 0;
                            dubbingTarget = 0;
                        }
                        // An unmatched disk or unknown mode falls back to the first catalog entry,
                        // its 4K or normal mode field, and no dubbing.
                        if (useDefault)
                        {
                            deviceType = matchedDevice.entries.get(0).count;
                            subDeviceId = matchedDevice.entries.get(0).id;
                            if (dlnaSettings.is4kSupported() && channelInfo.is4k())
                            {
                                deviceName = matchedDevice.entries.get(0).thumbnail;
                            }
                            else
                            {
                                deviceName = matchedDevice.entries.get(0).category;
                            }
                            dubbingFlag = 0;
                            dubbingTarget = 0;
                        }

                        dataService.requestReserve(channelInfo.channelId, deviceType, channelInfo.startTime,
                                channelInfo.endTime, channelInfo.title, deviceName, 0,
                                "00", null, dubbingFlag, 1, dubbingTarget, 0, subDeviceId,
                                devicePath, new RequestManager.ShareCallback()
                        {
                            @Override
                            public void onResult(int result, String status, String error, String time, String transId)
                            {
                                if (getActivity() == null)
                                {
                                    return;
                                }
                                else if (isDetached())
                                {
                                    return;
                                }
                                // Only result 1 registers the transaction and posts the
                                // notification; other results are silent.
                                if (result == 1)
                                {
                                    TransactionMonitor.getInstance().addTransaction(transId);
                                    FordNotifier.getInstance().postNotification(64);
                                    // After a 250 ms delay, onLeave is run on the UI thread, which
                                    // clears action flags and restarts polling.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            getActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    onLeave();
                                                }
                                            });
                                        }
                                    }, 250L);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Adds a program to watch later. A recorded program goes through the content path. A program
     * with no recording is added as an event only while currentDateTime is before its end, and
     * otherwise "not recorded yet" is shown.
     */
    @Override
    public void addWatchLater(Program program)
    {
        final Program contentProgram = program;
        fetchProgramDetail(program, new ProgramDetailCallback()
        {
            @Override
            public void onDetailLoaded(ChannelInfo channelInfo, List<UnitInfo> unitList)
            {
                ContentInfo contentInfo = null;
                // Uses the same "CR" or "TR" top-level unit selection as playRec, taking the first
                // with content.
                for (int i = 0; i < unitList.size(); i++)
                {
                    UnitInfo unitInfo = unitList.get(i);
                    if (unitInfo.parentId == null &&
                            unitInfo.unitId != null &&
                            (unitInfo.unitId.startsWith("CR") || unitInfo.unitId.startsWith("TR")))
                    {
                        if (unitInfo.content != null)
                        {
                            contentInfo = unitInfo.content;
                            break;
                        }
                    }
                }
                if (contentInfo == null)
                {
                    long programTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(currentDateTime));
                    long endTime = 0;
                    try
                    {
                        endTime = AppUtils.parseTimestampMillis(AppUtils.formatIcalTimestamp(contentProgram.getEndTime()));
                    }
                    catch (Exception e) { }
                    // An end time that fails to parse stays 0, so such a program always gets the
                    // error dialog.
                    if (programTime < endTime)
                    {
                        addProgramToWatchLater(contentProgram);
                    }
                    else
                    {
                        showErrorDialog(getString(R.string.detail_program_not_record_yet));
                    }
                }
                else
                {
                    addWatchLater(contentInfo);
                }
            }
        });
    }

    /**
     * A true argument, or an uninitialised view, tears everything down and starts a fresh loader
     * for the stored tuner and device; otherwise the current loader is stopped and resumed. The
     * full path requires a selected device.
     */
    public void refreshOnShow(boolean isVisible)
    {
        loadingView.setVisibility(View.GONE);
        if (isVisible || !viewInitialized)
        {
            hideControls();
            resetInitFlag();
            resetEpg();
            releaseLoader();
            String tunerType = getTunerType();
            boolean includeTerrestrial = AppPreferences.isEpgSubchDisplay();
            String deviceId = DeviceHistory.getSelectedDevice().dlnaDevice.getDeviceId();
            startLoader(tunerType, includeTerrestrial, deviceId);
        }
        else
        {
            pauseLoader();
            resumeLoader();
        }
    }

    /**
     * Asks the host to show the keyword confirmation with the program message; the analytics event
     * is tracked from the runnable the host receives.
     */
    @Override
    public void addFavorite(String keyword)
    {
        epgListener.showConfirmDialog(false, keyword, getString(R.string.input_keyword_dialog_message_for_program), new Runnable()
        {
            @Override
            public void run()
            {
                AnalyticsTracker.getInstance().trackFavoriteAction(3);
            }
        });
    }

    /**
     * Restarts polling when refresh is true and cancels it otherwise.
     */
    public void toggleRefresh(boolean refresh)
    {
        if (refresh)
        {
            resumePolling();
        }
        else
        {
            cancelPolling();
        }
    }

    /**
     * Does nothing without a loader. Otherwise it shows progress and asks the loader to re-check;
     * the answer comes back through onSlotReloaded, which closes the dialog and honours
     * keepPosition.
     */
    public void reloadData(boolean keepPosition)
    {
        if (programLoader != null)
        {
            showProgress(true);
            programLoader.checkAndLoad(null, keepPosition);
        }
    }

    /**
     * epgListener is kept only when the activity implements EpgListener; otherwise it stays null.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof EpgListener)
        {
            epgListener = (EpgListener)activity;
        }
    }

    /**
     * After rotation, the ad refreshes and the grid drops its decoration. The current day tab's
     * scroll offset is computed now but left to the strip as a pending scroll, to apply after its
     * new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        adImage.refresh();
        programRecycler.disableDecoration();
        if (currentDayKey != null)
        {
            View targetTab = findDayTab(Integer.parseInt(currentDayKey.substring(0, 8)));
            if (targetTab != null)
            {
                int scrollX = computeTabScrollX(targetTab);
                dayTabScroll.setPendingScroll(scrollX, 0);
                dayTabScroll.setIsRotated(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Chooses the tuner tabs, builds every view and adapter, links the grid with the time column
     * and channel headers, and starts polling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // tunerTabs must be set before getTunerType runs below, because getTunerType only keeps
        // "4K" when the full tab set is active.
        tunerTabs = defaultTunerTabs;
        String deviceId = getArguments().getString("deviceId16");
        ServiceConfig dlnaSettings = ForDigaApplication.getInstance().getDeviceDetails(deviceId);
        DeviceHistory.selectDevice(DeviceHistory.findByDeviceId(deviceId));
        if(dlnaSettings != null && dlnaSettings.is4kSupported())
        {
            tunerTabs = fullTunerTabs;
        }

        layoutMetrics = new EpgMetrics(getActivity());
        float lineHeight = layoutMetrics.getZoomedLineHeight();

        ForDigaApplication application = ForDigaApplication.getInstance();
        // Passes six zoomed line heights, truncated to an int, to the application's
        // setSelectedPage.
        int selectedPage = (int)(lineHeight * 6F);
        application.setSelectedPage(selectedPage);

        // Inflate fragment_epg.xml content
        FrameLayout layout = (FrameLayout)inflater.inflate(R.layout.fragment_epg, container, false);

        String tuner = getTunerType();

        // Setup tuner selector spinner
        tunerSpinner = (Spinner)layout.findViewById(R.id.tuner_select_spinner);
        ArrayAdapter<String> tunerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.epg_spinner_item);
        tunerAdapter.setDropDownViewResource(R.layout.layout_sort_spinner_dropdown_item);
        for (int i = 0; i < tunerTabs.length; i++)
        {
            String label = getActivity().getResources().getString(tunerTabs[i].getResId());
            tunerAdapter.add(label);
        }
        tunerSpinner.setAdapter(tunerAdapter);
        for (int i = 0; i < tunerTabs.length; i++)
        {
            String tabName = tunerTabs[i].getName();
            if (tuner.equals(tabName))
            {
                tunerSpinner.setSelection(i);
            }
        }
        // The listener ignores selections while the spinner is unfocusable, so making it
        // unfocusable before attaching the listener skips the callback caused by setSelection.
        tunerSpinner.setFocusable(false);
        tunerSpinner.setOnItemSelectedListener(tunerSelectedListener);

        // Setup main program grid recycler view
        programRecycler = (EPGRecyclerView)layout.findViewById(R.id.my_recycler_view);
        programRecycler.setEPGLayoutFactor(layoutMetrics);
        programRecycler.addOnItemTouchListener(this);
        programRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            // True only while a fling is settling; drag scrolls leave the header and footer as
            // they are.
            private boolean settling = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                settling = newState == RecyclerView.SCROLL_STATE_SETTLING;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                if (!settling)
                {
                    return;
                }
                // Settling upward shows the main header and footer, and settling downward hides
                // them.
                if (dy < 0)
                {
                    listener.setViewVisibility(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, true);
                    listener.setViewVisibility(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, true);

                }
                else if (dy > 0)
                {
                    listener.setViewVisibility(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
                    listener.setViewVisibility(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
                }
            }
        });

        programLayoutManager = new EPGLayoutManager(getActivity());
        serviceScroll = (ServiceScrollView)layout.findViewById(R.id.program_scroll);
        scrollDummyView = layout.findViewById(R.id.program_scroll_dummy_view);
        // Forwards drags on the overlay to the grid and separates taps from drags, so the click
        // listener below fires only for taps.
        scrollDummyView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                int currentX = (int)event.getRawX();
                int currentY = (int)event.getRawY();
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    int deltaX = currentX - touchX;
                    int deltaY = currentY - touchY;
                    // The finger's movement since the last event is applied inverted, so content
                    // follows the finger.
                    programRecycler.scrollBy(deltaX * -1, deltaY * -1);
                }
                touchX = currentX;
                touchY = currentY;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    downX = currentX;
                    downY = currentY;
                }
                // A release counts as a tap when it comes within 1000 ms and within 10 dp of the
                // press, for example 20 px at density 2, where a move of (12, 9) is 15 px.
                // Returning false lets the click listener run, and returning true consumes the
                // drag.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    long duration = event.getEventTime() - event.getDownTime();
                    if (duration <= 1000L)
                    {
                        double distance = Math.sqrt(Math.pow(downX - currentX, 2.0D) + Math.pow(downY - currentY, 2.0D));
                        if (distance <= getResources().getDisplayMetrics().density * 10.0F)
                        {
                            downX = 0;
                            downY = 0;
                            return false;
                        }
                    }
                    downX = 0;
                    downY = 0;
                    return true;
                }
                return false;
            }
        });

        // Clicks the channel header whose screen bounds contain the last touch point, so taps on
        // the overlay reach the header beneath it.
        scrollDummyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                for (int i = 0; i < serviceContainer.getChildCount(); i++)
                {
                    View childView = serviceContainer.getChildAt(i);
                    int[] location = new int[2];
                    childView.getLocationOnScreen(location);
                    if ((location[0] <= touchX) && (touchX <= location[0] + childView.getWidth()) && (location[1] <= touchY) && (touchY <= location[1] + childView.getHeight()))
                    {
                        childView.performClick();
                        break;
                    }
                }
            }
        });

        timeLineAdapter = new EpgAdapter(getActivity());
        timeLineAdapter.setZoom(layoutMetrics);
        timeLayoutManager = new TimeScrollLayoutManager(getActivity());
        timeRecycler = (TimeScrollRecyclerView)layout.findViewById(R.id.time_recycler_view);
        timeRecycler.init(getActivity());
        timeRecycler.setLayoutManager(timeLayoutManager);
        timeRecycler.setHasFixedSize(false);
        timeRecycler.setAdapter(timeLineAdapter);
        timeLayoutManager.resetLayout();
        timeLayoutManager.setTimeAdapter(timeLineAdapter);

        // The grid's layout manager drives the time column and the channel header strip, keeping
        // all three scrolled together.
        programLayoutManager.setScrollViews(timeRecycler, serviceScroll);
        programLayoutManager.setLayoutConfig(layoutMetrics);
        programRecycler.init(getActivity(), timeRecycler);
        programRecycler.setLayoutManager(programLayoutManager);
        programRecycler.setTimeScrollChangeDayListener(this);

        programAdapter = new ProgramAdapter(getActivity());
        programAdapter.setListener(this);
        programAdapter.setMetrics(layoutMetrics);
        programLayoutManager.setProgramAdapter(programAdapter);
        programRecycler.setAdapter(programAdapter);
        programRecycler.setHasFixedSize(false);

        reserveListView = (TextView)layout.findViewById(R.id.reserve_list);
        reserveListView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                epgListener.showReserveList();
            }
        });

        epgMargin = layout.findViewById(R.id.epg_margin);
        adImage = (EPGAdImageView)layout.findViewById(R.id.epg_ad);
        adImage.attachActivity(getActivity());
        loadingView = (FrameLayout)layout.findViewById(R.id.epg_loading);
        // Returning true consumes every touch while the loading overlay is visible.
        loadingView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                return true;
            }
        });
        progressDialog = new LoadingDialog(getActivity());
        dayTabTrack = (ViewGroup)layout.findViewById(R.id.track);
        dayTabScroll = (DayTabScrollView)layout.findViewById(R.id.day_tab_scroll);
        serviceContainer = (ViewGroup)layout.findViewById(R.id.service_scroll_content);
        nowButton = (FrameLayout)layout.findViewById(R.id.now_button_image);
        agoButton = (FrameLayout)layout.findViewById(R.id.ago_button_image);
        laterButton = (FrameLayout)layout.findViewById(R.id.later_button_image);
        crawlingScreen = (FrameLayout)layout.findViewById(R.id.crawling_screen);
        crawlingProgress = (TextView)layout.findViewById(R.id.crawling_progress);
        crawlingCancel = (TextView)layout.findViewById(R.id.crawling_cancel);

        dataService = RequestManager.getInstance();
        handler = new Handler();
        // Initialize navigation bar fade-in task
        showControlsTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Each control fades from 0 to 1 alpha over one second. Visibility is then
                // restored through the helpers, so a disabled ad or an exhausted week limit stays
                // hidden, and isHiding is cleared.
                ObjectAnimator adFadeIn = ObjectAnimator.ofFloat(adImage, "alpha", 0.0F, 1.0F);
                adFadeIn.setDuration(1000L);
                adFadeIn.start();
                ObjectAnimator nowFadeIn = ObjectAnimator.ofFloat(nowButton, "alpha", 0.0F, 1.0F);
                nowFadeIn.setDuration(1000L);
                nowFadeIn.start();
                ObjectAnimator agoFadeIn = ObjectAnimator.ofFloat(agoButton, "alpha", 0.0F, 1.0F);
                agoFadeIn.setDuration(1000L);
                agoFadeIn.start();
                ObjectAnimator laterFadeIn = ObjectAnimator.ofFloat(laterButton, "alpha", 0.0F, 1.0F);
                laterFadeIn.setDuration(1000L);
                laterFadeIn.start();
                setAdVisibility(View.VISIBLE);
                nowButton.setVisibility(View.VISIBLE);
                setAgoVisibility(View.VISIBLE);
                setLaterVisibility(View.VISIBLE);
                isHiding = false;
            }
        };
        // Initialize settings tracking and load state
        lastTuner = AppPreferences.getEpgTextSize();
        lastOptionFlag = AppPreferences.isEpgSubchDisplay();
        lastAbFlag = AppPreferences.isEpgAdDisplay();
        registerAction(194);
        // initLoad returns early if polling is already active. Polling is only scheduled while the
        // fragment is visible to the user.
        initLoad();
        if (getUserVisibleHint())
        {
            schedulePolling();
        }
        return layout;
    }

    /**
     * Loader and timers are torn down while the views still exist. epgListener is cleared after
     * super.
     */
    @Override
    public void onDetach()
    {
        cleanUp();
        super.onDetach();
        epgListener = null;
    }

    /**
     * Pending action flags found on start are cleared, and the ad and the whole guide are
     * reloaded.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (hasActionFlags())
        {
            clearActionFlags();
            refreshOnForeground();
            refreshOnShow(true);
        }
    }

    /**
     * Rebuilds the guide for the current preferences while keeping the user's place: the current
     * top time becomes pendingDate and currentDayKey the base date of the new loader. A device
     * must be selected.
     */
    public void reloadEpg()
    {
        releaseLoader();
        hideControls();
        resetEpg();
        String tuner = getTunerType();
        boolean includeOption = AppPreferences.isEpgSubchDisplay();
        String deviceId = DeviceHistory.getSelectedDevice().dlnaDevice.getDeviceId();

        String currentDateStr = programRecycler.getCurrentTopTime();
        startLoaderWithDate(currentDateStr, currentDayKey, tuner, includeOption, deviceId);
    }

    /**
     * Only with ads enabled: any ad request in flight is cancelled before a new one is made for
     * the loader's channel.
     */
    public void refreshOnForeground()
    {
        if (AppPreferences.isEpgAdDisplay())
        {
            stopCrawling();
            requestLoaderData();
        }
    }

    /**
     * Cancels any ad image request in flight through RequestManager.
     */
    public void stopCrawling()
    {
        dataService.cancelAdRequest();
    }

    /**
     * Receives the recorder catalog; it is only called after a successful "OK" response.
     */
    private interface ChannelListCallback
    {
        void onChannelsLoaded(ArrayList<Catalog> channelCategories);
    }

    /**
     * Receives program detail from fetchProgramDetail; it is only called for result 1 with status
     * "OK" while the fragment is attached.
     */
    private interface ProgramDetailCallback
    {
        void onDetailLoaded(ChannelInfo channelInfo, List<UnitInfo> unitInfoList);
    }

    /**
     * Reports the current tuner to analytics when BaseFragment's isPollingPending says a report is
     * due, then marks it sent so the next run skips it until resumePolling clears the flag.
     */
    private class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (isPollingPending())
            {
                AnalyticsTracker.getInstance().trackEpgTuner(getTunerType());
                setSent(true);
            }
        }
    }

    /**
     * Implemented by the host activity and captured in onAttach; every call here goes through
     * epgListener, which is null when the activity does not implement it.
     */
    public interface EpgListener
    {
        void onProgramListReady(long startTimeSlot, ArrayList<ContentInfo> contentList, ArrayList<JsonParams> jsonParamsList, int selectedIndex, boolean forceLocalRecord);

        void openProgramDetail(EventRecord event);

        void onRecordWithDetail(ContentInfo contentInfo, JsonParams jsonParams, int downloadId);

        void onSubmitReserve(String deviceId, int quotaState, String quotaMessage);

        void showConfirmDialog(boolean showServiceConfirm, String eventName, String message, Runnable callback);

        void showReserveList();
    }

    // Tuner tab model
    private class TunerTab
    {
        /**
         * name is the key saved by saveTunerType and compared in getTunerType; resId is the string
         * resource shown in the spinner.
         */
        private String name;
        private int resId;

        public TunerTab(String name, int resId)
        {
            this.name = name;
            this.resId = resId;
        }

        public String getName()
        {
            return name;
        }

        public int getResId()
        {
            return resId;
        }
    }
}
