/*
 * Runs one channel crawl at a time and reports its progress to the registered listeners. start
 * posts the crawl request to a background handler. On an OK reply, commandCallback keeps the
 * transaction id, reports 0% and begins polling record status. progressCallback looks for the
 * record with that id and job "090", reports its progress and polls again 10 seconds later until
 * it reads "100%", then completeCrawl runs. The running flag stays set through all of this and
 * acts as the lock that keeps start from beginning a second crawl. lastStatus keeps the latest
 * progress or error text for callers that ask later.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.ContentInfo;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// チャンネルクロール管理シングルトン
// CrawlManager: Channel crawl management singleton
public class CrawlManager {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static CrawlManager instance = new CrawlManager();

    /**
     * All crawl and poll requests are posted here, so stop can drop a pending delayed poll with
     * one flush.
     */
    private BackgroundHandler worker = new BackgroundHandler("Crawling");
    /**
     * Holds only the most recent status poll task; stop uses it to cancel that request.
     */
    private AsyncRequestTask crawlRequest = null;

    /**
     * Set by start and passed to every listener callback as the channel argument.
     */
    private String channelId = null;
    /**
     * Cleared by start and set from the start reply; status records are matched against it, so
     * records from other transactions are ignored.
     */
    private String tranId = null;
    private RequestManager api = RequestManager.getInstance();

    private ArrayList<CrawlListener> listeners = new ArrayList<>();
    // with multiple subscribers use lock functionality
    // 複数チャンネル購読時ロック機能使用
    private boolean running = false;

    /**
     * Progress and error notifications overwrite this with their message; start, complete and
     * cancel notifications clear it to null.
     */
    private String lastStatus = null;
    private final String statusKey = "status";
    private final String errorCodeKey = "error_code";
    private final String errorMsgKey = "error_msg";
    private final String tranIdKey = "tranId";
    private final String jobKey = "job";
    private final String recordKey = "record";
    private final String resultKey = "result";
    private final String okValue = "OK";
    private final String ngValue = "NG";
    private final String crawlJobValue = "090";
    private final String progressKey = "progress";
    private final String startProgress = "0%";
    private final String completeProgress = "100%";

    public interface CrawlListener {
        void onStart(String channel);
        void onProgress(String channel, String text);
        void onError(String channel, String text);
        // crawling complete
        // クロール完了
        void onComplete(String channel);
        void onCancel(String channel);
    }

    public static CrawlManager getInstance() {
        return instance;
    }

    private void notifyProgress(String msg) {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onProgress(channelId, msg);
        }
        lastStatus = msg;
    }

    private void notifyError(String msg) {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onError(channelId, msg);
        }
        lastStatus = msg;
    }

    private void notifyStart() {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStart(channelId);
        }
        lastStatus = null;
    }

    private void notifyComplete() {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onComplete(channelId);
        }
        lastStatus = null;
    }

    private void notifyCancel() {
        for(int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCancel(channelId);
        }
        lastStatus = null;
    }

    /**
     * Handles the reply to the start request. On status 1 with "OK", it stores tranId, reports 0%
     * and posts the first poll while running stays set. Any other status value clears running
     * after an error is reported. A JSONException in case 1 falls through into case 2, which
     * reports the generic crawl error. Status 3 reports completion.
     */
    private RequestManager.ResponseListener commandCallback = new RequestManager.ResponseListener() {
        @Override
        public void onResponse(int httpStatus, JSONObject result) {
            switch (httpStatus) {
                case 1:
                    try {
                        if (okValue.equals(result.getString(statusKey))) {
                            tranId = result.getString(tranIdKey);
                            String msg = ForDigaApplication.getInstance().getString(R.string.wal_crawling_progress, startProgress);
                            notifyProgress(msg);

                            worker.post(new Runnable() {
                                @Override
                                public void run() {
                                    startPolling();
                                }
                            });
                            // Returns here so that running is not cleared, because polling
                            // continues.
                            return;
                        }
                        else {
                            String str = null;
                            if (result.has(errorMsgKey)) {
                                str = result.getString(errorMsgKey);
                            }
                            notifyError(str);
                        }
                        running = false;
                        return;
                    } catch (JSONException e) {
                        // no processing
                        // 処理なし
                    }
                case 2:
                    String str = ForDigaApplication.getInstance().getString(R.string.wal_crawling_error);
                    notifyError(str);
                    running = false;
                    break;
                case 3:
                    notifyComplete();
                    running = false;
                    break;
                default:
                    // no processing
                    // 処理なし
                    break;
            }
        }
    };

    /**
     * Handles each record status poll. Among the records, it finds the first one whose tranId and
     * job match this crawl. An OK result reports its progress; any other result is passed to
     * onError as is. A progress of "100%" finishes the crawl. Any other progress value schedules
     * the next poll in 10 s. If no matching record has an OK result, or the reply is not OK,
     * running is cleared and polling stops. As in commandCallback, a JSONException falls through
     * into case 2.
     */
    private RequestManager.RecordStatusListener progressCallback = new RequestManager.RecordStatusListener() {
        @Override
        public void onResponse(int httpStatus, JSONObject result) {
            String progress = null;

            switch (httpStatus) {
                case 1:
                    try {
                        if (okValue.equals(result.getString(statusKey))) {
                            JSONArray records = result.getJSONArray(recordKey);
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.getJSONObject(i);
                                String stamp = record.getString(tranIdKey);
                                String job = record.getString(jobKey);
                                // tranId is checked for null first, since a poll can only match
                                // after the start reply has set it.
                                if (tranId != null && tranId.equals(stamp) && job.equals(crawlJobValue)) {
                                    String recordResult = record.getString(resultKey);
                                    if (okValue.equals(recordResult)) {
                                        // dedicated progress
                                        // 専用プログレス
                                        progress = record.getString(progressKey);
                                        String msg = ForDigaApplication.getInstance().getString(R.string.wal_crawling_progress, progress);
                                        notifyProgress(msg);
                                    }
                                    else {
                                        notifyError(recordResult);
                                    }
                                    // Stops at the first matching record, so only one progress or
                                    // error is reported per poll.
                                    break;
                                }

                            }
                            if (progress != null) {
                                // check completeness
                                // 完了を確認
                                if(completeProgress.equals(progress)) {
                                    completeCrawl();
                                    return;
                                }
                                else {
                                    // Polling goes back through the worker with a delay, so stop's
                                    // flushPending can drop it before it runs.
                                    worker.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startPolling();
                                        }
                                    }, 10000); // 10s
                                    return;
                                }
                            }
                        }
                        else {
                            String msg = null;
                            if (result.has(errorMsgKey)) {
                                msg = result.getString(errorMsgKey);
                            }
                            notifyError(msg);
                        }
                        running = false;
                        return;
                    } catch (JSONException e) {
                        // no processing
                        // 処理なし
                    }
                case 2:
                    String str = ForDigaApplication.getInstance().getString(R.string.wal_crawling_error);
                    notifyError(str);
                    running = false;
                    break;
                case 3:
                    notifyComplete();
                    running = false;
                    break;
                default:
                    // no processing
                    // 処理なし
                    break;
            }
        }
    };

    /**
     * Keeps the returned task in crawlRequest so that a later stop can cancel it.
     */
    private void startPolling() {
        crawlRequest = api.startRecordStatusTask(progressCallback);
    }

    /**
     * Each path ends the same way: listeners get onStart, a notifier event is posted and running
     * is cleared. Only a usable home-paired device first asks for the recording count and updates
     * the first-run flag.
     */
    private void completeCrawl() {
        // set first
        // ファーストセットセット
        final DeviceSettings ds = DeviceHistory.getSelectedDevice();
        if (ds != null && ds.isHomePairing()) {
            if (ds.isUsable()) {
                // firstrun is exclusively set with home device
                // first runの設定はホーム機器専用
                RequestManager.getInstance().requestRecordingCount(new RequestManager.ListResultListener() {
                    @Override
                    public void onListResponse(int result, String s_range, String e_range, ArrayList<ContentInfo> contents) {
                        // completes to [All Contents]. Change first launch flag by total number.
                        // [すべてのコンテンツ]を完結します。 総数で初回起動フラグを変更する。
                        for (int i = 0; contents != null && i < contents.size(); i++) {
                            // Each description is parsed as a count. The first count of 3 or less
                            // sets first-run true and stops the loop; otherwise each count sets it
                            // false. For example, counts 5 then 2 leave it true.
                            int total = Integer.parseInt(contents.get(i).description);
                            if (total <= 3) {
                                ForDigaApplication.getInstance().setFirstRun(true);
                                break;
                            }
                            else {
                                ForDigaApplication.getInstance().setFirstRun(false);
                            }
                        }

                        notifyStart();
                        FordNotifier.getInstance().postNotification(128);
                        // Cleared inside the callback, so running stays true until the recording
                        // count reply arrives.
                        running = false;
                    }
                }, ds.getDeviceIdentifier());
            } else {
                notifyStart();
                FordNotifier.getInstance().postNotification(128);
                running = false;
            }
        } else {
            notifyStart();
            FordNotifier.getInstance().postNotification(128);
            running = false;
        }

    }

    /**
     * Duplicate registrations are ignored, so each listener is notified at most once per event.
     */
    public void addListener(CrawlListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Ignored while running; running becomes true at this call.
     */
    public void start(String chId) {
        // While a crawl is running, a call for another channel is silently dropped, not queued.
        if (running) {
            // with multiple subscribers use lock functionality
            // 複数チャンネル購読時ロック機能使用
            return;
        }
        channelId = chId;
        tranId = null;
        lastStatus = null;
        // Set right away, before the posted task runs, so a second start made before the worker
        // runs is rejected too.
        running = true;

        worker.post(new Runnable() {
            @Override
            public void run() {
                running = true;
                api.startCrawlTask(channelId, commandCallback);
            }
        });
    }

    /**
     * Drops pending worker tasks such as a delayed poll and clears running. Listeners are not
     * notified.
     */
    public void stop() {
        // Flushing first keeps a queued start or poll from running after running has been cleared.
        worker.flushPending();
        running = false;
        if (crawlRequest != null) {
            crawlRequest.requestCancel();
        }

        lastStatus = null;
    }

    public void removeListener(CrawlListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Only notifies the listeners with onCancel and clears lastStatus; the crawl and its requests
     * go on unless stop is also called.
     */
    public void cancel() {
        notifyCancel();
    }

    public boolean isRunning() { return running; }

    public String getLastStatus() { return lastStatus; }

}
