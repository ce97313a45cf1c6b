/*
 * Tracks transaction ids that are waiting for a server job result, and polls their status on a
 * background handler until none remain or the retry schedule runs out. addTransaction queues an id
 * and starts polling when the monitor is idle. Each poll's callback matches the returned records
 * against the pending list, removes matched entries, stores the first message as the last result,
 * posts a notification and informs listeners and analytics. It then schedules the next poll or
 * ends the phase. The phase, retry counter, interval and limit are plain fields shared by the
 * public methods and the callbacks; the pending list, listener list and last result are each
 * guarded by locking on the object itself.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.util.Log;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.ui.utility.BackgroundHandler;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionMonitor {
    /**
     * Single shared instance, created when the class loads.
     */
    public static TransactionMonitor sInstance = new TransactionMonitor();
    private RequestManager requestManager = null;
    private BackgroundHandler monitorTimer = null;
    private AsyncRequestTask pollTask = null;
    /**
     * Poll phases: ACTIVE polls every 10 s, RETRY every 30 s and BACKOFF every 60 s. IDLE means no
     * poll is scheduled.
     */
    public final int PHASE_IDLE = 0;
    public final int PHASE_ACTIVE = 1;
    public final int PHASE_RETRY = 2;
    public final int PHASE_BACKOFF = 3;
    private int phase = PHASE_IDLE;
    private int retryCount = 0;
    /**
     * Current delay between polls, and the number of retries allowed before moving to the next
     * phase. Both return to the defaults below whenever the monitor starts, stops or finishes a
     * phase.
     */
    private int intervalMs = 10000;
    private int maxRetries = 6;
    private int lastPhase = PHASE_IDLE;
    private int lastRetryCount = 0;
    private int defaultIntervalMs = 10000;
    private int defaultMaxRetries = 6;
    private final long retentionMs = 24 * 60 * 60 * 1000;
    /**
     * Message of the most recent finished transaction that carried one. Polls update this object
     * in place, so callers holding the returned object see later changes.
     */
    private LastResult lastResult = new LastResult("", "", "");
    private ArrayList<PendingTransaction> pendingTransactions = new ArrayList<PendingTransaction>();
    private ArrayList<TransactionListener> listeners = new ArrayList<TransactionListener>();

    /**
     * Callbacks run on the thread that runs the poll callback or calls clearTransaction, while the
     * listener list lock is held.
     */
    public interface TransactionListener {
        void onTransactionsUpdated(ArrayList<TransactionUpdate> updates);
        void onTransactionCleared(String tranId);
    }

    public class LastResult {
        public String tranId = "";
        public String message = "";
        public String code = "";
        public LastResult(String t, String m, String c) {
            tranId = t;
            message = m;
            code = c;
        }
    }

    /**
     * A queued id together with the time it was added, in epoch milliseconds.
     */
    public class PendingTransaction {
        public String tranId = "";
        public long addedAt = 0;
        public PendingTransaction(String t, long s) {
            tranId = t;
            addedAt = s;
        }
    }

    public class TransactionUpdate {
        public String tranId = "";
        public String job = "";
        public String result = "";
        public String message = "";
        public String title = "";
        public boolean oldFlag = false;
        public TransactionUpdate(String tid, String j, String r, String m, String tt, boolean o){
            tranId = tid;
            job = j;
            result = r;
            message = m;
            title = tt;
            oldFlag = o;
        }
    }

    public class JobResult {
        public String job = "";
        public String result = "";
        public String message = "";
        public String code = "";
        public JobResult(String j, String r, String m, String c) {
            job = j;
            result = r;
            message = m;
            code = c;
        }
    }

    private TransactionMonitor() {
        requestManager = RequestManager.getInstance();
    }

    public static TransactionMonitor getInstance() {
        return sInstance;
    }

    /**
     * Duplicate ids are ignored, so each id is queued once. The monitor starts only from idle, so
     * adding an id during an active phase does not reset the schedule.
     */
    public void addTransaction(final String tranId) {

        synchronized (pendingTransactions) {
            final long startTime = new Date().getTime();
            boolean hit = false;
            for (int i = 0; i < pendingTransactions.size(); ++i) {
                PendingTransaction p = pendingTransactions.get(i);
                if (p.tranId.equals(tranId)) {
                    hit = true;
                }
            }
            if (!hit) {
                pendingTransactions.add(new PendingTransaction(tranId, startTime));
            }
            if (phase == PHASE_IDLE) {
                startMonitor();
            }
        }
    }

    /**
     * Stops polling, then drops every queued id. Listeners are not told.
     */
    public void reset() {
        stopMonitor();
        synchronized (pendingTransactions) {
            pendingTransactions.clear();
        }
    }

    /**
     * A null id is reported as not pending.
     */
    public boolean hasTransaction(String tranId) {
        if (tranId == null) {
            return false;
        }
        synchronized (pendingTransactions) {
            for (int i = 0; i < pendingTransactions.size(); ++i) {
                PendingTransaction p = pendingTransactions.get(i);
                if (tranId.equals(p.tranId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Duplicates, judged by equals, are ignored, so a listener is called once per event.
     */
    public void addListener(TransactionListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
    }

    public void removeListener(TransactionListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                return;
            }
            listeners.remove(listener);
        }
    }

    /**
     * Does nothing unless ids are queued and the monitor is idle. Each start creates a fresh
     * handler, and the first poll runs after the default 10 s delay.
     */
    public void startMonitor() {

        if (pendingTransactions.size() > 0 && phase == PHASE_IDLE) {
            Log.d("TRAN","startTransactionMonitor");
            retryCount = 0;
            phase = PHASE_ACTIVE;
            intervalMs = defaultIntervalMs;
            maxRetries = defaultMaxRetries;
            monitorTimer = new BackgroundHandler(TransactionMonitor.class.getSimpleName());
            monitorTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryTransactionStatus();
                }
            }, intervalMs);
        }
    }

    /**
     * Cancels any in-flight poll, flushes the handler and drops it. Dropping the handler lets a
     * late poll callback see that the monitor was stopped or restarted. Queued ids are kept.
     */
    public void stopMonitor() {

        if (phase != PHASE_IDLE) {
            Log.d("TRAN","stopTransactionMonitor");
            if (pollTask != null) {
                pollTask.requestCancel();
            }
            if (monitorTimer != null) {
                monitorTimer.flushPending();
                monitorTimer = null;
            }
            retryCount = 0;
            phase = PHASE_IDLE;
            intervalMs = defaultIntervalMs;
            maxRetries = defaultMaxRetries;
        }
    }

    public LastResult getLastResult() {

        synchronized (lastResult) {
            return lastResult;
        }
    }

    /**
     * Empties the shared result in place rather than replacing it, so references returned earlier
     * by getLastResult see the cleared values.
     */
    public void clearLastResult() {

        synchronized (lastResult) {
            lastResult.tranId = "";
            lastResult.message = "";
            lastResult.code = "";
        }
    }

    /**
     * Clears the last result only if it belongs to this id. It then tells every listener, whether
     * or not the id was still queued. The pending list is not changed.
     */
    public void clearTransaction(final String tranId) {

        if (tranId == null) {
            return;
        }

        synchronized (lastResult) {
            if (lastResult.tranId.equals(tranId)) {
                lastResult.tranId = "";
                lastResult.message = "";
                lastResult.code = "";
            }
        }

        synchronized (listeners) {
            for (int index = 0; index < listeners.size(); ++index) {
                listeners.get(index).onTransactionCleared(tranId);
            }
        }
    }

    /**
     * Sends one job status request. In the callback, a status of 1 means there is a JSON payload
     * to process, 3 ends the phase, and any other value schedules a retry.
     */
    private void queryTransactionStatus() {

        Log.d("TRAN","PHASE="+phase+" Retry="+retryCount);

        // Handler as it was when this poll started. If the callback finds a different handler,
        // stopMonitor or a restart has replaced it, and no retry is scheduled.
        final BackgroundHandler timer = monitorTimer;
        pollTask = requestManager.requestJobStatus(new RequestManager.PinCallback() {
            @Override
            public void onResult(int status, final String message) {

                if (status == 1) {
                    try {
                        JSONObject payload = new JSONObject(message);

                        String ret = payload.getString("status");
                        // A non-OK status or a missing record array counts as a failed poll and
                        // moves the retry schedule on.
                        if (!ret.equals("OK")) {
                            scheduleRetry();
                            return;
                        }

                        if (!payload.has("record")) {
                            scheduleRetry();
                            return;
                        }

                        JSONArray array = payload.getJSONArray("record");
                        // Required fields are read for every record first, so a bad record fails
                        // the poll before any entry is removed.
                        for (int index = 0; index < array.length(); ++index) {
                            JSONObject check = array.getJSONObject(index);
                            check.getString("tranId");
                            check.getString("job");
                            check.getString("result");
                            check.getInt("oldflg");
                        }
                        ArrayList<TransactionUpdate> updates = new ArrayList<TransactionUpdate>();
                        ArrayList<JobResult> jobs = new ArrayList<JobResult>();
                        int notificationFlags = 0;
                        boolean lastResultReplaced = false;

                        for (int index = 0; index < array.length(); ++index) {

                            JSONObject obj = array.getJSONObject(index);

                            final String tranId = obj.getString("tranId");
                            final String job = obj.getString("job");
                            final String result = obj.getString("result");
                            // results other than OK/NG are reported as the message themselves
                            final String resultMsgDecoded;
                            // Example: result "OK" with resultmsg "done" and resultcode "E1" gives
                            // msg built from the format resource with both values. Result "X" with
                            // no resultcode gives msg "X".
                            if (!"OK".equals(result) && !"NG".equals(result))
                                resultMsgDecoded = result;
                            else
                                resultMsgDecoded = obj.has("resultmsg") ? obj.getString("resultmsg") : null;
                            final String resultCode = obj.has("resultcode") ?
                                    obj.getString("resultcode") : null;
                            final String msg;
                            if (resultMsgDecoded != null && resultCode != null)
                                msg = ForDigaApplication.getInstance().getString(
                                        R.string.transaction_result_code_message,
                                        resultMsgDecoded, resultCode);
                            else
                                msg = resultMsgDecoded;
                            final String title;

                            // Only job 031 carries a title, which defaults to empty. Other jobs
                            // get null.
                            if(job.equals("031"))
                                title = obj.has("title")
                                    ? obj.getString("title") : "";
                            else
                                title = null;

                            final boolean oldFlag = obj.getInt("oldflg") == 1;

                            // Records for ids that are not queued are skipped, so ids that were
                            // never added, or were already removed, reach no listener.
                            synchronized (pendingTransactions) {
                                boolean hit = false;
                                int hitIndex = 0;
                                for (hitIndex = 0; hitIndex < pendingTransactions.size(); ++hitIndex) {
                                    PendingTransaction p = pendingTransactions.get(hitIndex);
                                    if (p.tranId.equals(tranId)) {
                                        hit = true;
                                        break;
                                    }
                                }
                                if (!hit) {
                                    continue;
                                }

                                updates.add(new TransactionUpdate(tranId, job, result, msg, title, oldFlag));
                                jobs.add(new JobResult(job, result, resultMsgDecoded, resultCode));

                                // Only the first record in this poll that has a message replaces
                                // the last result.
                                if (msg != null) {
                                    if (!lastResultReplaced) {
                                        lastResultReplaced = true;
                                        synchronized (lastResult) {
                                            lastResult.tranId = tranId;
                                            lastResult.message = msg;
                                            lastResult.code = resultCode;
                                        }
                                    }
                                }

                                pendingTransactions.remove(hitIndex);

                                // OK results add bit 2 for jobs 010, 020, 021 and 022, and bit 8
                                // for jobs 030 and 031. For example, an OK 020 and an OK 031 in
                                // one poll give 10, which is posted as one notification.
                                switch (job) {
                                    case "010":
                                    case "020":
                                    case "021":
                                    case "022":
                                        if (result.equals("OK")) {
                                            notificationFlags |= 2;
                                        }
                                        break;
                                    case "030":
                                    case "031":
                                        if (result.equals("OK")) {
                                            notificationFlags |= 8;
                                        }
                                        break;
                                }
                            }
                        }

                        if (notificationFlags != 0) {
                            FordNotifier.getInstance().postNotification(notificationFlags);
                        }

                        // The notification is posted even if the monitor was stopped meanwhile.
                        // Listeners and analytics are skipped in that case.
                        if (phase == PHASE_IDLE) {
                            return; // stopped
                        }

                        if (updates.size() > 0) {
                            synchronized (listeners) {
                                for (int index = 0; index < listeners.size(); ++index) {
                                    listeners.get(index).onTransactionsUpdated(updates);
                                }
                            }
                        }

                        if (jobs.size() > 0) {
                            for (int i = 0; i < jobs.size(); ++i) {
                                notifyJobResult(jobs.get(i));
                            }
                        }

                        // Ids still queued after a successful poll go through scheduleRetry, so
                        // such polls count toward the phase limits. An empty queue ends the phase.
                        if (phase == PHASE_IDLE) {
                            return; // stopped
                        } else {
                         synchronized (pendingTransactions) {
                             if (pendingTransactions.size() > 0) {
                                 scheduleRetry();
                             } else {
                                 finishPhase();
                             }
                         }
                        }

                        return;
                    } catch (Exception e) {
                    }
                } else if (status != 3) {
                    if (timer != monitorTimer) {
                        return;
                    }
                    scheduleRetry();
                    return;
                }

                // Reached for status 3 and for any exception while reading the payload. It ends
                // the phase and leaves the queued ids in place.
                finishPhase();
            }
        });
    }

    private void notifyJobResult(final JobResult job) {
        AnalyticsTracker.getInstance().trackTransaction(job);
    }

    /**
     * Each call counts one retry. Reaching the phase limit resets the count and moves ACTIVE to
     * RETRY (30 s, 20 retries) or RETRY to BACKOFF (60 s, 10 retries). From ACTIVE, the first poll
     * plus five retries run 10 s apart, and the sixth poll switches phase. A limit reached in
     * BACKOFF sets IDLE and schedules nothing.
     */
    private void scheduleRetry() {

        ++retryCount;
        if (retryCount >= maxRetries) {
            retryCount = 0;
            if (phase == PHASE_ACTIVE) {
                phase = PHASE_RETRY;
                intervalMs = 30000;
                maxRetries = 20;
            } else if (phase == PHASE_RETRY) {
                phase = PHASE_BACKOFF;
                intervalMs = 60000;
                maxRetries = 10;
            } else {
                phase = PHASE_IDLE;
                intervalMs = defaultIntervalMs;
                maxRetries = defaultMaxRetries;
                return;
            }
        }

        // Uses the handler created by startMonitor. The next poll runs after the interval of the
        // phase just set.
        monitorTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                queryTransactionStatus();
            }
        }, intervalMs);
    }

    /**
     * Returns to IDLE with default timing. The handler is kept until the next startMonitor
     * replaces it.
     */
    private void finishPhase() {
        Log.d("TRAN","finishTransactionPhase");
        phase = PHASE_IDLE;
        intervalMs = defaultIntervalMs;
        maxRetries = defaultMaxRetries;
        retryCount = 0;
    }
}
