/*
 * Runs a day-by-day program guide. It fetches one day's listings at a time through ListingLoader,
 * turns each day's program start and end stamps into row indexes, lays the programs out in pixels,
 * and hands the result to an EpgListener on the UI thread. Days are ServiceColumn slots keyed by
 * an int day number, created when the first, forward fetch returns; after each day loads,
 * fetchNextSlot loads one unloaded neighbour of startIndex, guarded by fetchLock and fetchPending.
 * Each loaded day is queued for a reservation fetch through slotQueue and slotFetchHandler.
 * Programs given a transaction id are polled for recording status every 60 seconds, while a
 * separate DeviceSettings queue is requested one item at a time and polled every 10 seconds for
 * progress.
 */
package com.zennolor.ap.hebd.ford.epg;

import android.app.Activity;
import android.os.Handler;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeSet;

public class EpgController {
    /**
     * Supplies the zoomed line height and scroll width; setLayoutConfig must run before any day
     * loads, because loadDimensions and cacheAndLoad both read it.
     */
    private EpgMetrics layoutConfig;

    private Activity activity = null;
    private EpgListener listener = null;
    private PlayStateCallback playStateCallback = null;

    /**
     * groupCode, hasFlag and token are set by startLoading and passed unchanged to every listing
     * and reservation request.
     */
    private String groupCode = null;
    private boolean hasFlag = false;
    private String token = null;
    /**
     * Stays 0 until the first forward result arrives; reloadOrResume uses 0 to decide between a
     * fresh start and a resume.
     */
    private int startDay = 0;
    /**
     * Number of slots placed before and after startDay by createSlots.
     */
    private int daysBefore = 0;
    private int daysAfter = 0;
    /**
     * Holds the endDate argument of the most recent listing result.
     */
    private String channelId;
    private ArrayList<EpgInfo> channels;
    /**
     * True for the fetch issued by startFetch and false for neighbour fetches from fetchNextSlot;
     * it decides whether a result creates the slots and whether the listener is asked to scroll.
     */
    private boolean forwardLoading = false;

    /**
     * currentFetch and fetchGeneration drop stale listing results: each FetchResultHandler
     * captures the generation when it is built, and startLoading increments it.
     */
    private AsyncRequestTask currentFetch = null;
    private volatile int fetchGeneration = 0;
    /**
     * True while a listing fetch is outstanding; fetchNextSlot returns early while it is set, so
     * at most one listing request runs at a time.
     */
    private boolean fetchPending = false;
    /**
     * Set by cancelFetch and cleared by startFetch and resumeFetch; while it is set, the queue and
     * schedule helpers return without doing anything.
     */
    private boolean cancelled = false;
    private Object fetchLock = new Object();
    /**
     * Union of the time keys of all loaded days. It is read on the UI thread and written on worker
     * threads, so every access holds its monitor.
     */
    private TreeSet<TimeKey> allKeys = new TreeSet<TimeKey>();
    /**
     * The TimeKey flagged true that marks the current moment; reloadDay removes the previous one
     * before adding its replacement.
     */
    private TimeKey currentKey = null;

    /**
     * Both caches are keyed by the 8-character day string and are filled only in cacheAndLoad;
     * reloadDay can redraw only days found here.
     */
    private HashMap<String, ArrayList<ArrayList<Program>>> slotCache = new HashMap<String, ArrayList<ArrayList<Program>>>();
    private HashMap<String, TreeSet<TimeKey>> keyCache = new HashMap<String, TreeSet<TimeKey>>();

    /**
     * Slots in creation order, one per day, starting daysBefore days before startDay.
     */
    private ArrayList<ServiceColumn> timeSlots = new ArrayList<ServiceColumn>();
    /**
     * The slot at startIndex, then the next slot, then the previous one, rebuilt by
     * updateSlotWindow.
     */
    private ArrayList<ServiceColumn> visibleSlots = new ArrayList<ServiceColumn>();
    private int startIndex;

    /**
     * Reservation queue state: the head of slotQueue is the day being fetched, and slotBusy stays
     * true while the handler chain is working through the queue.
     */
    private AsyncRequestTask slotFetch = null;
    private Object slotLock = new Object();
    private boolean slotBusy = false;
    private ArrayList<Integer> slotQueue = new ArrayList<Integer>();;

    /**
     * Recording-status queue: programs whose imageUrl holds a transaction id wait in
     * pendingUpdates until a status job for that id returns a result.
     */
    private AsyncRequestTask programFetch = null;
    private ArrayList<Program> pendingUpdates = new ArrayList<Program>();;
    private Object programLock = new Object();
    private boolean programBusy = false;
    /**
     * Pixel height of one time-index row, taken from epg_line_default_size.
     */
    private int lineSize;
    /**
     * Pixel width given to each row of programs, taken from layoutConfig.getScrollWidth.
     */
    private int lineCount;

    /**
     * State for the recording queue: the request in flight, the waiting devices, the device being
     * processed, and the transaction id being polled.
     */
    private AsyncRequestTask playbackFetch = null;
    private AsyncRequestTask statusFetch = null;
    private ArrayList<DeviceSettings> pendingRecordings = null;
    private DeviceSettings currentRecording = null;
    private String currentId = null;
    /**
     * Prevents a second status polling chain while one is already scheduled.
     */
    private boolean statusScheduled = false;

    /**
     * The Handler fields are created during construction with the no-argument constructor, so this
     * must run on a thread that has a Looper, normally the UI thread.
     */
    public EpgController(Activity act) {
        activity = act;
    }

    /**
     * Linear search by day number. It returns null when no slot matches, for example before the
     * first forward result or after releaseSlots.
     */
    private ServiceColumn findSlot(int slotId) {
        for (int i = 0; i < timeSlots.size(); ++i) {
            if (timeSlots.get(i).getServiceId() == slotId) {
                return timeSlots.get(i);
            }
        }

        return null;
    }

    /**
     * Builds the 24 hour labels for a day from a timeIndex that already contains the day's program
     * boundaries, so each label can span as many rows as its hour holds.
     */
    private ArrayList<EpgItem> buildTimeItems(String date,
                                              HashMap<String, Integer> timeIndex, ServiceColumn ch) {

        ArrayList<EpgItem> timeList = new ArrayList<EpgItem>();
        // The 25 stamps run from hour 0 of the day to hour 0 of the next day; the last one only
        // closes the final hour. Each stamp is the 8-digit day, the 2-digit hour, then 0000, so
        // hour 7 ends in 070000.
        String[] times = new String[25];
        // Only the first 8 characters of date are used, so date must be at least 8 characters
        // long.
        Calendar date24hours = AppUtils.parseCalendar(date.substring(0, 8));

        for (int i = 0; i <= 24; i++) {
            times[i] = String.format("%04d", date24hours.get(Calendar.YEAR));
            times[i] += String.format("%02d", date24hours.get(Calendar.MONTH) + 1);
            times[i] += String.format("%02d", date24hours.get(Calendar.DATE));
            times[i] += String.format("%02d", date24hours.get(Calendar.HOUR_OF_DAY));
            times[i] += "0000";
            date24hours.add(Calendar.HOUR_OF_DAY, 1);
        }

        for (int i = 0; i < times.length - 1; ++i) {
            String currentTime = times[i];
            String nextTime = times[i + 1];
            // Unboxing fails if a stamp is missing, but buildTimeIndex puts all 25 hour stamps for
            // the same day into the map, and every caller passes the same day to both methods.
            int block = timeIndex.get(currentTime);
            // Counts the index rows from this hour to the next. An hour that holds two extra
            // program boundaries, for example, spans 3 rows.
            int diff = timeIndex.get(nextTime) - block;
            // This local shadows the field: the label's top pixel is its row index times the row
            // height, so row 3 at 40 pixels starts at 120.
            int lineSize = timeIndex.get(currentTime) * this.lineSize;
            // Pixel height of the hour, the row count times the row height.
            int mode = this.lineSize * diff;
            int channelWidth = (int) activity.getResources().getDimension(
                    R.dimen.epg_time_scroll_width);
            // Characters 8 and 9 are the two hour digits, followed by a line break and the hour
            // string resource.
            String dateStr = currentTime.substring(8, 10)
                    + "\n" + activity.getResources().getString(R.string.hour);
            EpgItem epg = new EpgItem();
            epg.setTitle(dateStr);
            epg.setStartTime(AppUtils.parseLong(currentTime));
            // setTop receives a row count, not pixels; totalWidth and the scroll computation in
            // cacheAndLoad read it back as rows.
            epg.setTop(diff);
            epg.setBlockHeight(lineSize);
            epg.setHeight(channelWidth);
            epg.setDuration(mode);
            epg.setGroup(ch);
            timeList.add(epg);
        }

        return timeList;
    }

    /**
     * Mutates the listings in place and returns the same list. Each inner list is one row, and
     * programs within a row are expected in start order.
     */
    private ArrayList<ArrayList<Program>> assignTimes(ArrayList<ArrayList<Program>> listings,
                                                      HashMap<String, Integer> timeIndex) {

        for (int i = 0; i < listings.size(); i++) {
            for (int j = 0; j < listings.get(i).size(); j++) {
                Program epg = listings.get(i).get(j);

                // An unknown end is taken from the start of the next program in the same row. The
                // last program keeps its unknown end until updateSlotPositions links it to the
                // next day.
                if (epg.isEndUnknown()) {
                    if (j < listings.get(i).size() - 1) {
                        epg.setEndTime(listings.get(i).get(j + 1).getStartTime());
                        epg.setEndUnknown(false);
                    }
                }

                String eventStart = epg.getStartTime();
                String eventEnd = epg.getEndTime();
                // Both the start and end stamps must be keys of timeIndex. The row span is the
                // difference of their indexes, so a start at index 4 and an end at 7 gives 3.
                int block = timeIndex.get(eventStart);
                int diff = timeIndex.get(eventEnd) - block;
                epg.setRowSpan(diff);
            }
        }

        return listings;
    }

    /**
     * Adds the 25 hour stamps of the day to the caller's timeKeys, so the set passed in is
     * changed, then numbers every key from 0 in the set's iteration order.
     */
    private HashMap<String, Integer> buildTimeIndex(String date, TreeSet<TimeKey> timeKeys) {
        HashMap<String, Integer> timeIndex = new HashMap<String, Integer>();
        String[] times = new String[25];
        Calendar date24hours = AppUtils.parseCalendar(date.substring(0, 8));

        for (int j = 0; j <= 24; j++) {
            times[j] = String.format("%04d", date24hours.get(Calendar.YEAR));
            times[j] += String.format("%02d", date24hours.get(Calendar.MONTH) + 1);
            times[j] += String.format("%02d", date24hours.get(Calendar.DATE));
            times[j] += String.format("%02d", date24hours.get(Calendar.HOUR_OF_DAY));
            times[j] += "0000";
            date24hours.add(Calendar.HOUR_OF_DAY, 1);
        }

        for (int i = 0; i < times.length; i++) {
            TimeKey event = new TimeKey(times[i], false);
            timeKeys.add(event);
        }

        int k = 0;
        // If two keys share a time stamp, the later put overwrites the earlier one, and that index
        // number goes unused.
        for (TimeKey timeKey : timeKeys) {
            timeIndex.put(timeKey.getTimeStamp(), k++);
        }

        return timeIndex;
    }

    /**
     * Appends before + after slots, each with a page-based starting offset.
     */
    private void createSlots(int baseTime, int before,
                             int after) {

        Calendar temp = AppUtils.toCalendar(baseTime);
        // Steps back before + 1 days because the loop adds one day before each use. With before 2
        // and after 3, the slots cover baseTime - 2 through baseTime + 2.
        temp.add(Calendar.DATE, before * -1 - 1);
        for (int i = 0; i < before + after; i++) {
            temp.add(Calendar.DATE, 1);
            int beforeSlotTime = AppUtils.toDateNumber(temp);
            // Each slot's initial offset is page × 24 × its position, so with page 3 the third
            // slot starts at 144. updateSlotPositions later replaces these offsets with ones based
            // on columnCount.
            int slotCount = ForDigaApplication.getInstance().getSelectedPage() * 24;
            ServiceColumn serviceSlot = new ServiceColumn(beforeSlotTime, slotCount);
            serviceSlot.setCurrentIndex(slotCount * i);
            timeSlots.add(serviceSlot);
        }

    }

    /**
     * Setting visible stops fetchNextSlot from queueing the same slot again. Queueing alone starts
     * nothing; callers follow it with scheduleSlotFetch.
     */
    private void queueSlotFetch(ServiceColumn slot) {
        if (cancelled)
            return;

        slot.visible = true;
        synchronized (slotLock) {
            slotQueue.add(slot.getServiceId());
        }
    }

    /**
     * Adds to the list the recording-status poll works through; callers follow it with
     * scheduleProgramFetch.
     */
    private void queuePendingProgram(Program program) {
        if (cancelled)
            return;

        synchronized (programLock) {
            pendingUpdates.add(program);
        }
    }

    /**
     * Finishes a day's listing on a worker thread: it builds the index, sets spans and layout,
     * attaches the programs to the slot, tells the listener, and then starts the reservation fetch
     * and the next neighbour load.
     */
    private void cacheAndLoad(final String startDate, final String endDate,
                              ArrayList<ArrayList<Program>> listings, TreeSet<TimeKey> timeKeys) {
        final int startKey = AppUtils.parseDateInt(startDate);
        // Only days not earlier than the day number of endDate are cached, so reloadDay can redraw
        // only those days.
        if (startKey >= AppUtils.parseDateInt(endDate)) {
            slotCache.put(startDate, listings);
            keyCache.put(startDate, timeKeys);
        }
        final ArrayList<ArrayList<Program>> allListings = listings;
        final TreeSet<TimeKey> keys = timeKeys;

        new Thread(new Runnable() {
            public void run() {
                String date = startDate;
                String timeKey = endDate.substring(0, 8);
                // When the loaded day is the day of endDate, a TimeKey flagged true for endDate is
                // added as a row boundary and becomes currentKey.
                if (date.equals(timeKey)) {
                    TimeKey key = new TimeKey(endDate, true);
                    keys.add(key);
                    currentKey = key;
                }

                // allKeys is updated before buildTimeIndex adds the hour keys to keys. Those hour
                // keys reach keyCache's set but not allKeys.
                // buildAllIndex iterates allKeys on the UI thread meanwhile: each use holds its lock.
                synchronized (allKeys) {
                    allKeys.addAll(keys);
                }

                HashMap<String, Integer> timeIndex = buildTimeIndex(startDate, keys);
                // assignTimes must run before layoutPrograms, because layout heights come from the
                // row spans it sets.
                assignTimes(allListings, timeIndex);
                layoutPrograms(allListings, timeIndex);
                ServiceColumn service = findSlot(startKey);
                if (service == null)
                    return;

                boolean blank = false;
                // Neighbour slots were already marked loaded in fetchNextSlot; this marks the
                // forward slot so it is not fetched again, and asks the listener to scroll.
                if (forwardLoading) {
                    service.loaded = true;
                    blank = true;
                }

                final ArrayList<EpgItem> timeList = buildTimeItems(startDate, timeIndex, service);
                // Pixel height of the day, rows × lineSize. It is stored as columnCount, which
                // updateSlotPositions uses to shift neighbouring offsets.
                int programRange = totalWidth(timeList);

                for (int i = 0; i < allListings.size(); ++i) {
                    for (int j = 0; j < allListings.get(i).size(); ++j) {
                        Program program = allListings.get(i).get(j);
                        program.setServiceColumn(service);
                    }
                }

                service.columnCount = programRange;
                service.programLists = allListings;
                final boolean didScroll = blank;

                // For neighbour days, the scroll amount is the sum of zoomed row heights minus
                // page × 24, truncated after each addition. With 24 one-row hours, scale 30 and
                // page 3, that gives 720 − 72 = 648; a forward load passes 0.
                int expandSize = 0;
                if (!forwardLoading) {
                    float scale = layoutConfig.getZoomedLineHeight();
                    int count = ForDigaApplication.getInstance().getSelectedPage();
                    expandSize = -count * 24;
                    for (int i = 0; i < timeList.size(); ++i) {
                        expandSize = (int) (expandSize + timeList.get(i).getTop() * scale);
                    }
                }

                final int eventSize = expandSize;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // release clears the listener, so the null check drops results that arrive
                        // after it.
                        if (listener != null) {
                            listener.onSlotLoaded(true, startDate, didScroll, eventSize,
                                    allListings, timeList, endDate,
                                    buildAllIndex());
                        }
                    }
                });

                // The slot is queued before resumeFetch, so it is already visible when
                // fetchNextSlot scans for focused but invisible slots and is not queued twice.
                service.focused = true;
                queueSlotFetch(service);
                scheduleSlotFetch();
                // Clears fetchPending, which was set when this day's request was issued, so the
                // next unloaded neighbour can load.
                resumeFetch();
            }
        }).start();
    }

    /**
     * Redraws a cached day with a new current-time key at the tapped stamp. It reports completed
     * false when the day was never cached.
     */
    private void reloadDay(String date, boolean forward) {
        final boolean forwarding = forward;
        final String tappedDay = date;

        new Thread(new Runnable() {
            public void run() {

                String int_date = tappedDay.substring(0, 8);
                final ArrayList<ArrayList<Program>> programs = getCachedPrograms(int_date);
                final TreeSet<TimeKey> timeKeys = getCachedKeys(int_date);
                if (programs == null || timeKeys == null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onSlotReloaded(false, null, null,
                                        null, forwarding);
                            }
                        }
                    });

                    return;
                }

                // TreeSet.remove(null) throws under natural ordering, for example before any
                // currentKey exists; the empty catch lets the reload continue in that case.
                try {
                    timeKeys.remove(currentKey);
                    synchronized (allKeys) {
                        allKeys.remove(currentKey);
                    }
                } catch (Exception ex) {
                }

                TimeKey key = new TimeKey(tappedDay, true);
                timeKeys.add(key);
                synchronized (allKeys) {
                    allKeys.add(key);
                }
                currentKey = key;
                final HashMap<String, Integer> timeIndex = buildTimeIndex(int_date, timeKeys);
                // assignDurations replaces assignTimes here because the cached programs already
                // received their end times when the day first loaded.
                assignDurations(programs, timeIndex);
                layoutPrograms(programs, timeIndex);
                int timeKey = AppUtils.parseDateInt(int_date);
                // The slot can be null if it was released; it is then passed as the labels' group
                // unchanged.
                final ServiceColumn service = findSlot(timeKey);
                final ArrayList<EpgItem> timeList = buildTimeItems(int_date, timeIndex, service);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onSlotReloaded(true, timeList, tappedDay,
                                    buildAllIndex(), forwarding);
                        }
                    }
                });

                // Stores the modified set back under its day; it is the same object the cache
                // returned.
                keyCache.put(int_date, timeKeys);
            }
        }).start();
    }

    /**
     * Returns the slot's position in timeSlots, or -1 when no slot has that day number.
     */
    private int indexOfSlot(int slotId) {
        for (int i = 0; i < timeSlots.size(); ++i) {
            if (timeSlots.get(i).getServiceId() == slotId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recomputes row spans from existing start and end times without filling unknown ends; both
     * stamps must be keys of timeIndex.
     */
    private ArrayList<ArrayList<Program>> assignDurations(ArrayList<ArrayList<Program>> listings,
                                                          HashMap<String, Integer> timeIndex) {

        for (int i = 0; i < listings.size(); i++) {
            for (int j = 0; j < listings.get(i).size(); j++) {
                Program epg = listings.get(i).get(j);
                String eventStart = epg.getStartTime();
                String eventEnd = epg.getEndTime();
                int block = timeIndex.get(eventStart);
                int diff = timeIndex.get(eventEnd) - block;
                epg.setRowSpan(diff);
            }
        }

        return listings;
    }

    /**
     * The order matters: fetchNextSlot loads the first unloaded slot in this list, so the next day
     * is tried before the previous one.
     */
    private void updateSlotWindow(int slotId) {
        visibleSlots.clear();
        int index = -1;
        for (int i = 0; i < timeSlots.size(); ++i) {
            if (timeSlots.get(i).getServiceId() == slotId) {
                index = i;
                visibleSlots.add(timeSlots.get(i));
                break;
            }
        }

        // If no slot matched, index stays -1 and only the first slot of timeSlots is added.
        if (index < timeSlots.size() - 1) {
            visibleSlots.add(timeSlots.get(index + 1));
        }

        if (index > 0) {
            visibleSlots.add(timeSlots.get(index - 1));
        }
    }

    /**
     * Positions every program: x gives the row's column, y the start row in pixels, width one
     * column, and height the row span in pixels. Row spans must already be set.
     */
    private void layoutPrograms(ArrayList<ArrayList<Program>> listings, HashMap<String, Integer> timeIndex) {
        int ticks = 0;
        for (int row = 0; row < listings.size(); ++row) {
            ArrayList<Program> allEvents = listings.get(row);
            for (int i = 0; i < allEvents.size(); ++i) {
                Program epg = allEvents.get(i);
                String time = epg.getStartTime();
                int lineSize = (int) activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
                // The value given to setLayoutX is the time column width plus lineCount per row.
                // With a width of 60 and lineCount 100, row 2 gets 260.
                epg.setLayoutX(lineSize + ticks);
                // A start at index 5 with 40-pixel rows gives y = 200.
                int layoutY = (timeIndex.get(time)) * this.lineSize;
                epg.setLayoutY(layoutY);
                epg.setLayoutWidth(lineCount);
                epg.setLayoutHeight(epg.getRowSpan() * this.lineSize);
            }
            // Advancing by one column width per row places the rows side by side.
            ticks += lineCount;
        }
    }

    /**
     * Receives listing results. A result counts only when it belongs to the current generation and
     * currentFetch is still set.
     */
    public class FetchResultHandler implements ListingLoader.ListingCallback {
        private final int generation = fetchGeneration;

        @Override
        public void onListingLoaded(int error, String errorCode, String errorMsg,
                                    ArrayList<ArrayList<Program>> listings,
                                    ArrayList<EpgInfo> channels, String startDate, String endDate,
                                    TreeSet<TimeKey> timeKeys) {
            // cancelFetch nulls currentFetch and startLoading increments the generation; either
            // one makes a late result return here.
            if (currentFetch == null || generation != fetchGeneration) {
                return;
            }
            // Cleared before processing so a repeated callback for the same request is ignored.
            currentFetch = null;

            // Error 2 returns without further action, while error 1 reports to playStateCallback
            // and then stops listing fetches through cancelFetch.
            if (error == 2) {
                return;
            } else if (error == 1) {
                if (playStateCallback != null) {
                    playStateCallback.onPlayState(forwardLoading, errorCode);
                }
                cancelFetch();
                return;
            }

            // For neighbour fetches, errorMsg names the day under which the result is placed.
            String day = errorMsg;

            channelId = endDate;
            // Only the forward result creates the slots and stores channels. startIndex centres on
            // startDay, or on the errorMsg day when one is given, in which case the listing is
            // also placed under that day.
            if (forwardLoading) {
                day = startDate.substring(0, 8);
                startDay = AppUtils.parseDateInt(day);
                createSlots(startDay, daysBefore, daysAfter);
                EpgController.this.channels = channels;
                if (errorMsg == null)
                    startIndex = startDay;
                else {
                    startIndex = AppUtils.parseDateInt(errorMsg);
                    day = errorMsg;
                }
            }

            // The listing's startDate becomes cacheAndLoad's endDate, which is the stamp used for
            // the current-time key and the cache test.
            cacheAndLoad(day, startDate, listings, timeKeys);
        }
    }

    /**
     * Handles the head of slotQueue, one reservation request at a time, and re-sends itself until
     * the queue is empty, then clears slotBusy.
     */
    private Handler slotFetchHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            if (slotQueue.size() > 0) {
                int slotId = slotQueue.get(0);
                final ServiceColumn column = findSlot(slotId);
                // When the slot is gone, the head is dropped and the chain moves on without
                // issuing a request.
                if (column == null) {
                    synchronized (slotLock) {
                        if (slotQueue.size() != 0)
                            slotQueue.remove(0);

                        if (slotQueue.size() != 0)
                            slotFetchHandler.sendEmptyMessage(0);
                        else
                            slotBusy = false;
                    }
                    return;
                }

                String date = AppUtils.formatDateInt(slotId);
                ReservationLoader task = new ReservationLoader(activity.getApplicationContext());
                slotFetch = task.fetchReservations(date, groupCode, token, new ReservationLoader.ReservationCallback() {
                    @Override
                    public void onReservationsLoaded(final int error, final String channelDate,
                                                     final ArrayList<ReservationItem> lists) {
                        // Matching runs on a separate thread; listener updates go back through
                        // deliverHandler.
                        new Thread(new Runnable() {
                            public void run() {
                                ServiceColumn slot = getSlotForTime(channelDate);
                                if (slot == null) {
                                    return;
                                }

                                // slotFetch is null after cancelSlotFetch or resetSlotQueue, so
                                // this result is dropped.
                                if (slotFetch == null) {
                                    return;
                                }
                                slotFetch = null;

                                // Error 2 leaves the queue unchanged, while error 1 drops the head
                                // and continues with the next day.
                                if (error == 2) {
                                    return;
                                } else if (error == 1) {
                                    synchronized (slotLock) {
                                        if (slotQueue.size() != 0)
                                            slotQueue.remove(0);

                                        if (slotQueue.size() != 0)
                                            slotFetchHandler.sendEmptyMessage(0);
                                        else
                                            slotBusy = false;
                                    }

                                    return;
                                }

                                // The first pass clears the reservation fields on every program
                                // that had any and collects them, so programs whose reservation
                                // disappeared are redrawn too.
                                ArrayList<Program> reservationPrograms = new ArrayList<Program>();

                                ArrayList<ArrayList<Program>> programLists = slot.programLists;

                                for (int i = 0; i < programLists.size(); ++i) {
                                    ArrayList<Program> programs = programLists.get(i);
                                    for (int j = 0; j < programs.size(); ++j) {
                                        Program program = programs.get(j);

                                        if (program.getExtra() != null || program.getSummary() != null ||
                                                program.getImageUrl() != null) {
                                            program.setExtra(null);
                                            program.setSummary(null);
                                            program.setImageUrl(null);
                                            reservationPrograms.add(program);
                                        }
                                    }
                                }

                                for (int lists_index = 0; lists_index < lists.size(); ++lists_index) {
                                    ReservationItem item = lists.get(lists_index);

                                    String currentEventId = item.getEventId();
                                    String currentChannelId = item.getChannelGcn();

                                    boolean located = false;
                                    // Each reservation item updates only the first program whose
                                    // event id matches ignoring case and whose channel gcn matches
                                    // exactly. A program cleared in the first pass can appear
                                    // twice in the collected list.
                                    for (int i = 0; i < programLists.size() && !located; ++i) {
                                        ArrayList<Program> programs = programLists.get(i);
                                        for (int j = 0; j < programs.size(); ++j) {
                                            Program program = programs.get(j);

                                            String eventId = program.getEventId();
                                            String channelId = program.getChannelGcn();
                                            if (eventId != null && eventId.equalsIgnoreCase(currentEventId) &&
                                                    channelId != null && channelId.equals(currentChannelId)) {

                                                reservationPrograms.add(program);

                                                program.setSummary(item.getReserveFlag());
                                                program.setExtra(item.getRecFlag());

                                                // The transaction id is stored in imageUrl when the
                                                // summary is NN11 or RR11, or when there is no
                                                // summary and extra is TR11. A non-null summary with
                                                // any other value skips the extra check.
                                                boolean hasReservation = false;
                                                if (program.getSummary() != null) {
                                                    hasReservation = program.getSummary().equals("NN11") ||
                                                            program.getSummary().equals("RR11");
                                                } else if (program.getExtra() != null) {
                                                    hasReservation = program.getExtra().equals("TR11");
                                                }

                                                if (hasReservation) {
                                                    program.setImageUrl(item.getTranId());
                                                }

                                                // Programs carrying a transaction id are handed to
                                                // the recording-status poll.
                                                if (program.getImageUrl() != null) {
                                                    queuePendingProgram(program);
                                                    scheduleProgramFetch();
                                                }

                                                if (item.getTitle() != null) {
                                                    program.setTitle(item.getTitle());
                                                }

                                                if (item.getContentKind() != null) {
                                                    program.setNote(item.getContentKind());
                                                }

                                                located = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (reservationPrograms.size() != 0) {
                                    android.os.Message msg = android.os.Message.obtain();
                                    msg.obj = reservationPrograms;
                                    deliverHandler.sendMessage(msg);
                                }

                                // Removing the head only after processing keeps it in place while
                                // its request is in flight.
                                synchronized (slotLock) {
                                    if (slotQueue.size() != 0)
                                        slotQueue.remove(0);

                                    if (slotQueue.size() != 0)
                                        slotFetchHandler.sendEmptyMessage(0);
                                    else
                                        slotBusy = false;
                                }
                            }
                        }).start();
                    }
                });
            }
        }
    };

    /**
     * Delivers reservation updates to the listener on the Handler's thread.
     */
    private Handler deliverHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            final ArrayList<Program> programs = AppUtils.castTo(msg.obj);
            if (listener != null) {
                listener.onProgramsUpdated(programs);
            }
        }
    };

    /**
     * Fetches all recording jobs and settles each pending program whose transaction id has a job
     * with a result, re-polling every 60 seconds while any program remains pending.
     */
    private Handler programFetchHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            if (pendingUpdates.size() > 0) {
                RecordingStatusLoader task = new RecordingStatusLoader(
                        activity.getApplicationContext());
                programFetch = task.fetchRecords(new RecordingStatusLoader.RecordingCallback() {
                    @Override
                    public void onRecordsLoaded(int error, String errorCode, String errorMsg,
                                                ArrayList<RecordingStatusLoader.RecordingJob> jobs) {
                        if (programFetch == null) {
                            return;
                        }
                        programFetch = null;

                        // Error 2 stops the chain with programBusy still set, while error 1
                        // retries after 60 seconds if anything is still pending.
                        if (error == 2) {
                            return;
                        } else if (error == 1) {
                            synchronized (programLock) {
                                if (pendingUpdates.size() != 0)
                                    programFetchHandler.sendEmptyMessageDelayed(0,
                                            60000);
                                else
                                    programBusy = false;
                            }
                            return;
                        }

                        ArrayList<Program> updates = new ArrayList<Program>();
                        synchronized (programLock) {
                            // Walking backwards lets remove(i) work without shifting entries not
                            // yet visited.
                            for (int i = pendingUpdates.size() - 1; i >= 0; --i) {
                                Program program = pendingUpdates.get(i);
                                for (int j = 0; j < jobs.size(); ++j) {
                                    RecordingStatusLoader.RecordingJob job = jobs.get(j);
                                    if (program.getImageUrl().equals(job.tranId)) {
                                        // A matching job with no result stops the scan for this
                                        // program, which stays pending for the next poll.
                                        if (job.result == null) {
                                            break;
                                        }

                                        updates.add(program);

                                        // With result OK, NN11 becomes RR00 and RR11 becomes null;
                                        // with any other result, NN11 becomes null and RR11
                                        // becomes RR00. For extra, TR11 becomes null on OK and
                                        // TR00 otherwise.
                                        if (program.getSummary() != null) {
                                            if (program.getSummary().equals("NN11")) {
                                                if (job.result.equals("OK")) {
                                                    program.setSummary("RR00");
                                                } else {
                                                    program.setSummary(null);
                                                }
                                            } else if (program.getSummary().equals(
                                                    "RR11")) {
                                                if (job.result.equals("OK")) {
                                                    program.setSummary(null);
                                                } else {
                                                    program.setSummary("RR00");
                                                }
                                            }
                                        }

                                        if (program.getExtra() != null
                                                && program.getExtra().equals(
                                                "TR11")) {
                                            if (job.result.equals("OK")) {
                                                program.setExtra(null);
                                            } else {
                                                program.setExtra("TR00");
                                            }
                                        }

                                        // Clearing imageUrl detaches the program from the job
                                        // before it leaves the pending list.
                                        program.setImageUrl(null);
                                        pendingUpdates.remove(i);
                                        break;
                                    }
                                }
                            }
                        }

                        if (updates.size() != 0) {
                            if (listener != null) {
                                listener.onProgramsUpdated(updates);
                            }
                        }

                        synchronized (programLock) {
                            if (pendingUpdates.size() != 0)
                                programFetchHandler.sendEmptyMessageDelayed(0,
                                        60000);
                            else
                                programBusy = false;
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs processRecordQueue, used for the one-second delay after a recording finishes.
     */
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            processRecordQueue();
        }
    };

    /**
     * Polls the job for currentId every 10 seconds while currentId is set; a message that arrives
     * after currentId is cleared does nothing.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (currentId != null) {
                RecordingStatusLoader loader = new RecordingStatusLoader(
                        activity.getApplicationContext());

                statusFetch = loader.fetchRecords(new RecordingStatusLoader.RecordingCallback() {
                    @Override
                    public void onRecordsLoaded(int error, String errorCode, String errorMsg,
                                                ArrayList<RecordingStatusLoader.RecordingJob> jobs) {
                        if (statusFetch == null) {
                            return;
                        }
                        statusFetch = null;

                        if (error == 2) {
                            return;
                        } else if (error == 1) {
                            if (currentId != null) {
                                statusHandler.sendEmptyMessageDelayed(0, 10000);
                            } else {
                                statusScheduled = false;
                            }

                            return;
                        }

                        if (currentId != null) {
                            // Scans from the end of the list, so the last job with the id is the
                            // one reported.
                            for (int i = jobs.size() - 1; i >= 0; --i) {
                                if (jobs.get(i).tranId
                                        .equals(currentId)) {
                                    String progress = jobs.get(i).progress;
                                    String result = jobs.get(i).result;

                                    if (listener != null) {
                                        listener.onRecordProgress(currentRecording,
                                                progress);
                                    }

                                    // && binds tighter than ||, so the recording finishes on
                                    // progress 100% or on any non-null result other than OK; the
                                    // next queued device starts one second later.
                                    if (progress.equals("100%")
                                            || result != null
                                            && !result.equals("OK")) {
                                        currentRecording = null;
                                        currentId = null;
                                        recordHandler.sendEmptyMessageDelayed(0,
                                                1000);
                                    }
                                    break;
                                }
                            }
                        }

                        if (currentId != null) {
                            statusHandler.sendEmptyMessageDelayed(0, 10000);
                        } else {
                            statusScheduled = false;
                        }
                    }
                });
            }
        }
    };

    /**
     * Maps a date string to its slot through its day number; returns null when no slot has that
     * day.
     */
    public ServiceColumn getSlotForTime(String date) {
        int time = AppUtils.parseDateInt(date);
        ServiceColumn slot = findSlot(time);
        return slot;
    }

    /**
     * Returns null when the day was never cached or the lookup throws.
     */
    private ArrayList<ArrayList<Program>> getCachedPrograms(String day) {
        try {
            return slotCache.get(day);
        } catch (Exception ex) {
            return null;
        }
    }

    private TreeSet<TimeKey> getCachedKeys(String day) {
        try {
            return keyCache.get(day);
        } catch (Exception ex) {
            return null;
        }
    }

    public ArrayList<EpgInfo> getChannels() {
        return channels;
    }

    /**
     * Must run after layoutConfig is set; lineSize and lineCount feed every layout computation.
     */
    private void loadDimensions() {
        lineSize = (int) activity.getResources().getDimension(
                R.dimen.epg_line_default_size);
        lineCount = (int) layoutConfig.getScrollWidth();

    }

    public void setLayoutConfig(EpgMetrics config) {
        layoutConfig = config;
        loadDimensions();
    }

    // Shifts the offsets of the neighbouring slots and links the programs across slot borders.
    public void updateSlotPositions(int to, int from) {
        // When moving forward, slots up to the from slot take their successor's offset minus their
        // own columnCount, so a successor at 1000 and a columnCount of 960 give 40. Otherwise,
        // slots after it take their predecessor's offset plus its columnCount.
        int toIndex = to;
        int fromIndex = from;

        int index = indexOfSlot(fromIndex);

        if (toIndex > fromIndex) {
            for (int i = index; i >= 0; --i) {
                int previous = timeSlots.get(i + 1).getCurrentIndex() - timeSlots.get(i).columnCount;
                timeSlots.get(i).setCurrentIndex(previous);
            }
        } else {
            for (int i = index + 1; i < timeSlots.size(); ++i) {
                int previous = timeSlots.get(i - 1).getCurrentIndex()
                        + timeSlots.get(i - 1).columnCount;
                timeSlots.get(i).setCurrentIndex(previous);
            }
        }

        // Rows correspond by position across days, and the slot at index must have programLists
        // set. Each row's last program on the previous day becomes the previous of this day's
        // first program, and gives it an end time if its own was unknown.
        if (index > 0) {
            ServiceColumn slot = timeSlots.get(index);
            ServiceColumn previous = timeSlots.get(index - 1);
            if (previous.programLists != null) {
                for (int i = 0; i < slot.programLists.size(); ++i) {
                    ArrayList<Program> prevChannel = previous.programLists.get(i);
                    ArrayList<Program> currChannel = slot.programLists.get(i);
                    if (prevChannel.size() == 0 || currChannel.size() == 0) {
                        continue;
                    }
                    Program prevProg = prevChannel.get(prevChannel.size() - 1);
                    Program currProg = currChannel.get(0);

                    currProg.setPrevious(prevProg);

                    if (prevProg.isEndUnknown()) {
                        prevProg.setEndTime(currProg.getStartTime());
                    }
                }
            }
        }

        // Does the same linking towards the next day, giving this day's last program an end time
        // from the next day's first start.
        if (index < timeSlots.size() - 1) {
            ServiceColumn slot = timeSlots.get(index);
            ServiceColumn next = timeSlots.get(index + 1);

            if (next.programLists != null) {
                for (int i = 0; i < slot.programLists.size(); ++i) {
                    ArrayList<Program> nextChannel = next.programLists.get(i);
                    ArrayList<Program> currChannel = slot.programLists.get(i);
                    if (nextChannel.size() == 0 || currChannel.size() == 0) {
                        continue;
                    }

                    Program nextProg = nextChannel.get(0);
                    Program currProg = currChannel.get(currChannel.size() - 1);

                    nextProg.setPrevious(currProg);

                    if (currProg.isEndUnknown()) {
                        currProg.setEndTime(nextProg.getStartTime());
                    }
                }
            }
        }
    }

    public void setPlayStateCallback(PlayStateCallback callback) {
        playStateCallback = callback;
    }

    /**
     * Cancels each slot's outstanding serviceInfo request before dropping all slots.
     */
    private void releaseSlots() {
        for (int i = 0; i < timeSlots.size(); ++i) {
            ServiceColumn slot = timeSlots.get(i);
            if (slot.serviceInfo != null) {
                slot.serviceInfo.requestCancel();
                slot.serviceInfo = null;
            }
        }

        timeSlots.clear();
        visibleSlots.clear();
    }

    public void setListener(EpgListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the token from checkAndLoad, or null when none was obtained.
     */
    public interface ResultCallback {
        public void onResult(String token);
    }

    /**
     * Stops the recording queue and status polling; a status message already posted does nothing
     * once currentId is null.
     */
    public void cancelAll() {
        if (playbackFetch != null)
            playbackFetch.requestCancel();

        playbackFetch = null;

        if (statusFetch != null)
            statusFetch.requestCancel();

        statusFetch = null;

        if (pendingRecordings != null)
            pendingRecordings.clear();

        pendingRecordings = null;
        currentRecording = null;
        currentId = null;
        statusScheduled = false;
    }

    /**
     * On error 1 with a non-null token, the token is passed to the callback and used as the day
     * stamp for reloadDay. Error 3 returns silently; any other outcome reports null and an
     * unsuccessful reload.
     */
    public void checkAndLoad(final ResultCallback callback, final boolean forward) {
        RequestManager.getInstance().requestServerTime(new RequestManager.RegisterCallback() {
            public void onRegistered(int error, String errorCode, String errorMsg, String token) {
                if (error == 3) {
                    return;
                } else if (error == 1) {
                    if (token != null) {
                        if (callback != null) {
                            callback.onResult(token);
                        }

                        reloadDay(token, forward);
                        return;
                    }
                }

                if (callback != null) {
                    callback.onResult(null);
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onSlotReloaded(false, null, null,
                                    null, forward);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels any outstanding listing request and increments the generation so its late result is
     * dropped. Both queues are reset: their requests are not cancelled, but their callbacks return
     * once the stored task is null.
     */
    public void startLoading(String startDate, int before, int after, String group, boolean enableFlag,
                             String baseToken) {
        groupCode = group;
        hasFlag = enableFlag;
        token = baseToken;
        daysBefore = before;
        daysAfter = after;
        if (currentFetch != null)
            currentFetch.requestCancel();
        fetchGeneration++;
        currentFetch = null;
        resetProgramQueue();
        resetSlotQueue();
        startFetch(startDate);
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Re-centres the window on the given day and loads its next unloaded neighbour, unless a fetch
     * is pending.
     */
    public void setBaseTime(String dayStr) {
        startIndex = AppUtils.parseDateInt(dayStr);
        fetchNextSlot();
    }

    /**
     * Sums each label's row count times lineSize, so 30 rows at 40 pixels gives 1200.
     */
    public int totalWidth(ArrayList<EpgItem> time) {
        int minutes = 0;
        for (int i = 0; i < time.size(); i++) {
            minutes += time.get(i).getTop() * lineSize;
        }
        return minutes;
    }

    /**
     * Builds hour labels without a timeIndex, using the selected page number for every hour. Page
     * 3 with lineSize 40 gives top 3 / 40 = 0 by integer division, block height 3 × i, and
     * duration 3.
     */
    public ArrayList<EpgItem> buildSlotItems(String date) {
        ArrayList<EpgItem> timeList = new ArrayList<EpgItem>();
        String[] times = new String[25];
        Calendar date24hours = AppUtils.parseCalendar(date.substring(0, 8));
        ServiceColumn ch = findSlot(AppUtils.parseDateInt(date));

        for (int i = 0; i <= 24; i++) {
            times[i] = String.format("%04d", date24hours.get(Calendar.YEAR));
            times[i] += String.format("%02d", date24hours.get(Calendar.MONTH) + 1);
            times[i] += String.format("%02d", date24hours.get(Calendar.DATE));
            times[i] += String.format("%02d", date24hours.get(Calendar.HOUR_OF_DAY));
            times[i] += "0000";
            date24hours.add(Calendar.HOUR_OF_DAY, 1);
        }

        for (int i = 0; i < times.length - 1; ++i) {
            String startTime = times[i];
            int channelWidth = (int) activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
            int diff = ((ForDigaApplication) activity.getApplicationContext()).getSelectedPage();
            // This still reads the field, because the local of the same name is declared only
            // after it.
            int size = diff / lineSize;
            int lineSize = diff * i;
            String dateStr = startTime.substring(8, 10)
                    + "\n" + activity.getResources().getString(R.string.hour);
            EpgItem epg = new EpgItem();
            epg.setTitle(dateStr);
            epg.setStartTime(AppUtils.parseLong(startTime));
            epg.setTop(size);
            epg.setBlockHeight(lineSize);
            epg.setHeight(channelWidth);
            epg.setDuration(diff);
            epg.setGroup(ch);
            timeList.add(epg);
        }

        return timeList;
    }

    /**
     * dayStr may be null, as reloadOrResume passes it. fetchPending keeps fetchNextSlot idle until
     * cacheAndLoad calls resumeFetch.
     */
    private void startFetch(String dayStr) {
        synchronized (fetchLock) {
            cancelled = false;
            forwardLoading = true;
            ListingLoader task = new ListingLoader(activity);
            FetchResultHandler callback = new FetchResultHandler();
            currentFetch = task.fetchListing(dayStr, token, groupCode, hasFlag, callback);

            fetchPending = true;
        }
    }

    /**
     * Called when a day finishes loading, and by reloadOrResume, to continue with the next
     * neighbour.
     */
    private void resumeFetch() {
        synchronized (fetchLock) {
            cancelled = false;
            fetchPending = false;
            fetchNextSlot();
        }
    }

    /**
     * Issues at most one listing request per call. It also requeues reservation fetches for
     * focused slots that cancelSlotFetch made invisible again.
     */
    private void fetchNextSlot() {
        synchronized (fetchLock) {
            if (fetchPending) {
                return;
            }
            if (cancelled) {
                return;
            }

            updateSlotWindow(startIndex);

            for (int i = 0; i < visibleSlots.size(); ++i) {
                ServiceColumn slot = visibleSlots.get(i);
                if (slot.focused && !slot.visible) {
                    queueSlotFetch(slot);
                    scheduleSlotFetch();
                }
            }

            for (int i = 0; i < visibleSlots.size(); ++i) {
                ServiceColumn slot = visibleSlots.get(i);
                if (slot.loaded) {
                    continue;
                }

                // The slot's service name is sent as the listing day; marking loaded first keeps
                // the slot from being requested twice.
                String next = slot.getServiceName();
                slot.loaded = true;
                forwardLoading = false;
                ListingLoader task = new ListingLoader(activity);
                FetchResultHandler callback = new FetchResultHandler();
                currentFetch = task.fetchListing(next, token, groupCode, hasFlag, callback);
                fetchPending = true;
                break;
            }
        }
    }

    /**
     * Setting cancelled makes the queue helpers and fetchNextSlot return until startFetch or
     * resumeFetch clears it.
     */
    private void cancelFetch() {
        synchronized (fetchLock) {
            cancelled = true;
            fetchPending = false;
            if (currentFetch != null) {
                currentFetch.requestCancel();
                currentFetch = null;
            }
        }
    }

    /**
     * Drops the queue and the reference to the request in flight without cancelling it, so its
     * callback finds slotFetch null and returns.
     */
    private void resetSlotQueue() {
        synchronized (slotLock) {
            slotBusy = false;
            slotQueue.clear();
            slotFetch = null;
        }
    }

    /**
     * Also cancels the request and clears visible and expanded, so fetchNextSlot queues focused
     * slots again after a resume.
     */
    private void cancelSlotFetch() {
        synchronized (slotLock) {
            slotBusy = false;
            slotQueue.clear();

            if (slotFetch != null) {
                slotFetch.requestCancel();
                slotFetch = null;
            }
            for (int i = 0; i < timeSlots.size(); ++i) {
                ServiceColumn slot = timeSlots.get(i);
                slot.visible = false;
                slot.expanded = false;
            }
        }
    }

    /**
     * Takes slotLock on a separate thread and sends a message only when the chain is idle; the
     * handler then keeps the chain going by itself.
     */
    private void scheduleSlotFetch() {
        if (cancelled) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (slotLock) {
                    if (!slotBusy) {
                        slotFetchHandler.sendEmptyMessage(0);
                        slotBusy = true;
                    }
                }

            }
        }).start();
    }

    /**
     * Same as resetSlotQueue, for the recording-status poll.
     */
    private void resetProgramQueue() {
        synchronized (programLock) {
            programBusy = false;
            pendingUpdates.clear();
            programFetch = null;
        }
    }

    private void cancelProgramFetch() {
        synchronized (programLock) {
            programBusy = false;
            pendingUpdates.clear();

            if (programFetch != null) {
                programFetch.requestCancel();
                programFetch = null;
            }
        }
    }

    /**
     * Starts the 60-second status chain only when it is not already running.
     */
    private void scheduleProgramFetch() {
        if (cancelled) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (programLock) {
                    if (!programBusy) {
                        programFetchHandler.sendEmptyMessage(0);

                        programBusy = true;
                    }
                }
            }
        }).start();
    }

    /**
     * Cancels all three request chains; recording processing is left to cancelAll.
     */
    public void stopAll() {
        cancelFetch();
        cancelSlotFetch();
        cancelProgramFetch();
    }

    /**
     * After release, the listener is null, so callbacks still in flight make no listener calls.
     */
    public void release() {
        stopAll();
        releaseSlots();
        listener = null;
    }

    /**
     * startDay 0 means no forward result has arrived, so loading restarts from the server's
     * default day.
     */
    public void reloadOrResume() {
        if (startDay == 0) {
            resetProgramQueue();
            resetSlotQueue();
            startFetch(null);
        } else {
            resumeFetch();
        }
    }

    /**
     * Takes the next device when none is current, then issues its request. A null request skips to
     * the next device, while error 0 stores the transaction id and starts status polling.
     */
    private void processRecordQueue() {
        if (currentRecording == null) {
            if (pendingRecordings.size() == 0) {
                if (listener != null) {
                    listener.onQueueEmpty();
                }
                return;
            }

            currentRecording = pendingRecordings.get(0);
            pendingRecordings.remove(0);
        }

        EpgRequester task = new EpgRequester(activity.getApplicationContext());
        playbackFetch = task.request(currentRecording.dlnaDevice.getId(),
                new EpgRequester.Callback() {
                    @Override
                    public void onResult(int error, String errorCode, String errorMsg, String tranId) {
                        if (playbackFetch == null) {
                            return;
                        }
                        playbackFetch = null;

                        if (error == 2) {
                            return;
                        } else if (error == 0) {
                            currentId = tranId;
                            scheduleStatusFetch();
                        } else {
                            currentRecording = null;
                            processRecordQueue();
                        }
                    }
                });

        // A null task result moves on to the next device right away; otherwise progress starts at
        // 0%.
        if (playbackFetch == null) {
            currentRecording = null;
            processRecordQueue();
        } else {
            listener.onRecordProgress(currentRecording, "0%");
        }
    }

    /**
     * statusScheduled is cleared by statusHandler when polling ends, which allows the next
     * recording to schedule a new chain.
     */
    private void scheduleStatusFetch() {
        if (!statusScheduled) {
            statusHandler.sendEmptyMessage(0);
            statusScheduled = true;
        }
    }

    /**
     * onSlotLoaded fires once per loaded day; onSlotReloaded reports reloadDay and failed
     * checkAndLoad; onProgramsUpdated carries reservation and status changes; the last two follow
     * the recording queue.
     */
    public interface EpgListener {
        void onSlotLoaded(boolean completed, String date, boolean scrollRequested,
                          int scrollIndex, ArrayList<ArrayList<Program>> listings,
                          ArrayList<EpgItem> time, String bookmarkDate, HashMap<String, Integer> timeIndex);

        void onSlotReloaded(boolean completed, ArrayList<EpgItem> time,
                            String bookmarkDate, HashMap<String, Integer> timeIndex, boolean scrollRequested);

        void onProgramsUpdated(ArrayList<Program> programs);

        void onQueueEmpty();

        void onRecordProgress(DeviceSettings device, String progress);
    }

    /**
     * Receives whether the failing fetch was the forward load, and the server's error code.
     */
    public interface PlayStateCallback {
        void onPlayState(boolean firstTime, String errorCode);
    }

    // Maps every known time stamp to its position in sorted order.
    private HashMap<String, Integer> buildAllIndex() {
        // Builds a fresh map on each call. Positions count keys across every loaded day, so they
        // differ from the per-day indexes that buildTimeIndex returns.
        HashMap<String, Integer> keysMap = new HashMap<String, Integer>();
        int ndx = 0;
        synchronized (allKeys) {
            for (TimeKey timeKey : allKeys) {
                keysMap.put(timeKey.getTimeStamp(), ndx++);
            }
        }
        return keysMap;
    }
}
