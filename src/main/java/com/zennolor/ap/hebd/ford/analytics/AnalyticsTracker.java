/*
 * Builds analytics hits for screen views, events and operation results, and hands all of them to
 * one AnalyticsDispatcher owned by the single static instance. Screen names are assembled from
 * bracketed head words, localized resource text, parenthesized qualifiers and mode suffixes, then
 * sent through sendScreen, which drops a name equal to the previous one. Result hits collect
 * key-value lists into a JSON object with contents, result and environment parts and send it
 * through trackResult as the event label. Static state shared by every call holds five dimension
 * entries, a changed flag, the last screen name, and the started, resetOnChange and chase flags.
 */
package com.zennolor.ap.hebd.ford.analytics;

import android.os.Build;

import com.zennolor.app.hebd.ford.ActivityTracker;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.activity.AlbumListFragment;
import com.zennolor.ap.hebd.ford.activity.AppUpdateActivity;
import com.zennolor.ap.hebd.ford.activity.CheckHddRemainFragment;
import com.zennolor.ap.hebd.ford.activity.DataCommSettingFragment;
import com.zennolor.ap.hebd.ford.activity.DetailProgramFragment;
import com.zennolor.ap.hebd.ford.activity.DetailSceneListFragment;
import com.zennolor.ap.hebd.ford.activity.DiskBackupNotificationFragment;
import com.zennolor.ap.hebd.ford.activity.FavoriteSearchConditionFragment;
import com.zennolor.ap.hebd.ford.activity.FavoriteWordRegistrationFragment;
import com.zennolor.ap.hebd.ford.activity.InformationActivity;
import com.zennolor.ap.hebd.ford.activity.InformationFragment;
import com.zennolor.ap.hebd.ford.activity.InitializeFragment;
import com.zennolor.ap.hebd.ford.activity.LimitNotificationFragment;
import com.zennolor.ap.hebd.ford.activity.LoginActivity;
import com.zennolor.ap.hebd.ford.activity.LoginSelectFragment;
import com.zennolor.ap.hebd.ford.activity.MusicPlayerFragment;
import com.zennolor.ap.hebd.ford.activity.MusicPlayerFragment2;
import com.zennolor.ap.hebd.ford.activity.MusicRendererPlayerFragment;
import com.zennolor.ap.hebd.ford.activity.MusicRendererPlayerFragment2;
import com.zennolor.ap.hebd.ford.activity.MusicSettingFragment;
import com.zennolor.ap.hebd.ford.activity.NoticeHistoryFragment;
import com.zennolor.ap.hebd.ford.activity.P2pCheckExecFragment;
import com.zennolor.ap.hebd.ford.activity.P2pCheckResultFragment;
import com.zennolor.ap.hebd.ford.activity.P2pCheckTopFragment;
import com.zennolor.ap.hebd.ford.activity.PairingDeviceRegistFragment;
import com.zennolor.ap.hebd.ford.activity.PairingInductionFragment;
import com.zennolor.ap.hebd.ford.activity.PhotoListFragment;
import com.zennolor.ap.hebd.ford.activity.PhotoPlayerFragment;
import com.zennolor.ap.hebd.ford.activity.PhotoRendererPlayerFragment;
import com.zennolor.ap.hebd.ford.activity.PlayHistoryFragment;
import com.zennolor.ap.hebd.ford.activity.PushSettingFragment;
import com.zennolor.ap.hebd.ford.activity.ReclistFragment;
import com.zennolor.ap.hebd.ford.activity.RecordedProgramDetailFragment;
import com.zennolor.ap.hebd.ford.activity.RendererPlayerFragment;
import com.zennolor.ap.hebd.ford.activity.ReserveListFragment;
import com.zennolor.ap.hebd.ford.activity.SettingTopFragment;
import com.zennolor.ap.hebd.ford.activity.TvRecommendRootFragment;
import com.zennolor.ap.hebd.ford.activity.WatchLaterFragment;
import com.zennolor.ap.hebd.ford.api2.MatomeListingRequest;
import com.zennolor.ap.hebd.ford.api2.RelatedProgramRequest;
import com.zennolor.ap.hebd.ford.api2.TransactionMonitor;
import com.zennolor.ap.hebd.ford.dlna.DeviceDescription;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader.DownloadState;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader.PhotoDownload;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.connection.DeviceSession;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one instance exists because the constructor is private and the instance is created during
 * class initialization, so the entries list and the dispatcher are each created once for the whole
 * process.
 */
public class AnalyticsTracker {

    /**
     * Has no initializer, so it is 0. trackPlaybackTarget matches only the current values of the
     * two fields below, so 0 or any other value returns without a hit.
     */
    public static int PLAYBACK_TARGET_NONE;
    /**
     * These fields are public, static and not final, so any caller can reassign them.
     * trackPlaybackTarget compares against whatever they hold at call time, not against the
     * literals 1 and 2.
     */
    public static int PLAYBACK_TARGET_PLAYER = 1;
    public static int PLAYBACK_TARGET_DEVICE = 2;

    /**
     * initTracking sets up the dimensions only while this is false. Only markStarted sets it, and
     * nothing in this class clears it again.
     */
    private static boolean started = false;
    /**
     * Starts as an empty string, not null, so the first sendScreen compares against empty text and
     * sends any non-empty name. A null value here would make sendScreen drop every screen until
     * setLastScreen is given a non-null name.
     */
    private static String lastScreen = "";
    /**
     * updateEntry sets this to true only when an entry value really changes. Only setChanged
     * clears it, so callers can tell whether dimension values moved since they last reset it.
     */
    private static boolean changed = false;
    /**
     * Static, but filled by the instance constructor. This works because exactly one instance is
     * ever built. The list holds one Entry per id in entryIds, in that order.
     */
    private static ArrayList<Entry> entries; //設定・変更があるdimension元値を保持する

    /**
     * Static initializers run in textual order, so the constructor runs before resetOnChange and
     * chase below get their initial values. If the constructor ever set either field, those later
     * initializers would overwrite it with false.
     */
    private static AnalyticsTracker instance = new AnalyticsTracker();
    // 値の変更時に送信処理をflushするかのフラグ
    private static boolean resetOnChange = false;

    /**
     * Every screen hit, event, identifier update and flush in this class goes through this one
     * dispatcher.
     */
    private AnalyticsDispatcher sender; //解析用送信処理クラスのポインタ

    /**
     * Ids matched by updateEntry. From the callers below: 1 is member status, 2 is the login
     * label, 3 is the feature-flag bit string, 4 is the device name and 5 is the external-storage
     * yes/no text. An id missing from this array is ignored by updateEntry.
     */
    private int[] entryIds = new int[] {
            1,
            2,
            3,
            4,
            5
    };

    /**
     * レンダラー再生がチェイス再生かのフラグ
     */
    private static boolean chase = false;

    /**
     * Tracker生成
     */
    private AnalyticsTracker() {
        // The dispatcher is created before the entries. Both exist by the time getInstance can
        // hand out the instance.
        sender = new AnalyticsDispatcher();
        entries = new ArrayList<Entry>();
        // Each entry starts with empty text and sent false. After this loop the list is never
        // resized in this class, so updateEntry always searches these five entries.
        for (int id = 0; id < entryIds.length; id++) {
            Entry entry = new Entry(entryIds[id], "");
            entries.add(entry);
        }
    }

    /**
     * インスタンス取得
     */
    public static AnalyticsTracker getInstance() {
        // Always returns the object created at class initialization. There is no lazy creation and
        // no locking.
        return instance;
    }

    /**
     * チェイス再生フラグ設定
     */
    public static void setChaseFlag() {
        // Only sets the flag. trackRendererPlayer reads it for a JsonParams target and clears it
        // for any non-null target, so one call marks at most the next renderer hit.
        chase = true;
    }

    /**
     * 変換機能用のビット計算
     *
     * @param media メディアアイテム
     */
    private String encodeFlags(MediaItem media) {
        // Bit 0 is set when the rotation is anything other than the string "0", null included. Bit
        // 1 is set when isHevc is true. Example: rotation "90" on an HEVC item gives 0x0001 |
        // 0x0002 = 3.
        long value = 0;
        // 回転
        value |= "0".equals(media.getRotation()) ? 0 : 0x0001;
        // HEVC
        value |= !media.isHevc() ? 0 : 0x0002;
        // フラグの割り当てはここまで
        //
        // 2進文字列を生成
        String binary = String.format("%8s", Long.toBinaryString(value));
        // 左詰めのスペースを0に
        return binary.replace(" ", "0");
    }

    /**
     * Dimensionの元値を更新
     *
     * @param index index番号
     * @param newValue 更新値
     */
    private void updateEntry(int index, String newValue) {

        // 指定したインデックスのエントリの元値と異なる場合
        // 元値を更新する
        for (int id = 0; id < entries.size(); id++) {
            // Entries are found by their id, not by list position. newValue must not be null,
            // because equals is called on it.
            Entry entry = entries.get(id);

            // If the value is unchanged, neither the entry nor the changed flag is touched, so
            // repeated calls with the same text are free and never flush.
            if (index == entry.getId()) {
                if (!newValue.equals(entry.getValue())) {

                    // Note: フラグ指定があれば値が変わったときにdispatch
                    if (resetOnChange && (index == 1
                        || index == 2)) {
                        // Once resetOnChange is set, a real change to member status (1) or login
                        // label (2) flushes the dispatcher before the new value is stored. Changes
                        // to ids 3 to 5 never flush.
                        sender.flush();
                    }

                    // 値を設定する
                    entry.setValue(newValue);
                    // 値を変更されたフラグをたてる
                    changed = true;
                    // Stops at the first matching id. Entry.setValue has already marked the entry
                    // as sent and changed is set, so isChanged reports true until
                    // setChanged(false).
                    break;
                }
            }
        }

    }

    /**
     * LastScreenを設定する
     *
     * @param lastScreen 一回前の画面クラス名.
     */
    public static void setLastScreen(final String lastScreen) {
        // sendScreen also calls this after each hit it sends. Passing null makes sendScreen drop
        // every later screen until a non-null name is set again.
        AnalyticsTracker.lastScreen = lastScreen;
    }

    /**
     * プッシュ通知の開封を送信する
     */
    private void sendPushNotice(String messageCode, int open) {
        // Message codes are compared as strings. Codes 8 to 11 and 13 all map to the disk backup
        // action. Any code not listed leaves key null, and no hit is sent.
        String key = null;
        String data = "";
        // Example: code "6" with open 1 sends the push-notice category, the new-photo action and
        // the from-history label.
        if ("2".equals(messageCode)) {
            // HDD容量通知
            key = ForDigaApplication.getInstance().getString(R.string.hdd_remaining_notification);
        } else if ("3".equals(messageCode)) {
            // ペアリングアップデート通知
            key = ForDigaApplication.getInstance().getString(R.string.pairing_update);
        } else if ("6".equals(messageCode)) {
            // 新着写真配信通知
            key = ForDigaApplication.getInstance().getString(R.string.ga_action_push_new_photo);
        } else if ("5".equals(messageCode)) {
            // 見たよ返信通知
            key = ForDigaApplication.getInstance().getString(R.string.ga_action_push_mitayo);
        } else if ("7".equals(messageCode)) {
            // 送ったよ受信通知
            key = ForDigaApplication.getInstance().getString(R.string.ga_action_push_okuttayo);
        } else if ("8".equals(messageCode) || "9".equals(messageCode) || "10".equals(messageCode) || "11".equals(messageCode)) {
            // ディスクバックアップ通知
            key = ForDigaApplication.getInstance().getString(R.string.disk_backup);
        } else if ("12".equals(messageCode)) {
            // お知らせ通知
            key = ForDigaApplication.getInstance().getString(R.string.setting_information);
        } else if ("13".equals(messageCode)) {
            key = ForDigaApplication.getInstance().getString(R.string.disk_backup);
        }

        // 開封元
        if (open == 0) {
            // open 0 labels the hit as opened from the service and 1 as opened from history. Any
            // other value keeps the label empty but still sends if the code is known.
            data = ForDigaApplication.getInstance().getString(R.string.ga_label_push_from_service);
        } else if (open == 1) {
            data = ForDigaApplication.getInstance().getString(R.string.ga_label_push_from_history);
        }

        // 通知種別が特定できた場合に送信
        if (key != null) {
            // The label here is a plain String, while most other callers of sendEventWithLabel
            // pass a JSONObject. The label parameter accepts any Object.
            sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_push_notice), key, data);
        }
    }

    /**
     * 通知から開いたプッシュ通知を送信
     *
     * @param messageCode メッセージコード
     */
    public void trackPushFromService(String messageCode) {
        // Opened from the notification itself, so the label uses the from-service text.
        sendPushNotice(messageCode, 0);
    }

    /**
     * 履歴から開いたプッシュ通知を送信
     *
     * @param messageCode メッセージコード
     */
    public void trackPushFromHistory(String messageCode) {
        // Opened from the notice history list, so the label uses the from-history text.
        sendPushNotice(messageCode, 1);
    }

    /**
     * LastScreenをブランクにします
     */
    /**
     * Starts a new analytics session, for the app coming back after a long time in the
     * background: the next hit of each tracker opens it.
     */
    public static void startNewSession() {
        // Neither call returns anything that is used here. This method leaves lastScreen, the
        // entries and the flags untouched, so the next screen is still compared with the last one
        // sent.
        GoogleTracker.getInstance().markSessionEnd();
        TreasureDataTracker.getInstance().markSessionEnd();
    }

    public static void resetLastScreen() {
        // After this, sendScreen treats any non-empty name as new, so the screen currently shown
        // is sent again the next time it is reported.
        lastScreen = "";
    }

    /**
     * 計測開始フラグをセット
     */
    public static void markStarted() {
        // Nothing in this class calls this, and initTracking checks the flag without setting it.
        // initTracking therefore keeps reinitializing the dimensions on every call until some
        // caller marks tracking as started.
        started = true;
    }

    /**
     * 計測開始フラグを返す
     */
    public static boolean isStarted() {
        // Static, so initTracking's this.isStarted() reads the same class-wide flag.
        return started;
    }

    /**
     * 値変更時にflushするフラグをセット
     */
    public static void setResetOnChange() {
        // One-way. No method here clears it, so once it is set every later change to entry 1 or 2
        // triggers a flush.
        resetOnChange = true;
    }

    /**
     * Dimensionの元値が変化されたかのフラグを返す
     */
    public static boolean isChanged() {
        // Class-wide. It covers changes to any of the five entries since the flag was last
        // cleared.
        return changed;
    }

    /**
     * Dimensionの元値が変化されたかのフラグをセットする
     *
     * @param changed true|falseの値.
     */
    public static void setChanged(boolean changed) {
        // updateEntry only ever sets the flag to true, so this setter is the only way back to
        // false.
        AnalyticsTracker.changed = changed;
    }

    /**
     * Dimensionの元値を格納するentriesを返す
     */
    public static ArrayList<Entry> getEntries() {
        // Returns the live list, not a copy. Callers can read values and call clearSent on the
        // shared entries directly, and any change they make to the list changes what updateEntry
        // can find.
        return entries;
    }

    /**
     * 表示する画面から文字列を生成
     *
     * @param className 表示画面のクラス名.
     * @param isOffline オフラインか.
     * @param isDLNA DLNAモードか.
     */
    private String buildScreenLabel(
            final String className,
            final boolean isOffline,
            final boolean isDLNA) {

        // title stays null for any class name not matched below. The method then returns null,
        // which sendScreen ignores, so unlisted screens produce no hit.
        String title = null;
        // className must be a simple class name, because every branch compares against
        // getSimpleName(). A fully qualified name matches nothing.
        if (className.equals(ReserveListFragment.class.getSimpleName())) {
            // 録画予約一覧
            title = bracketResource(R.string.ga_epg_head_wording) + ForDigaApplication.getInstance().getString(R.string.menu_reserve);
        } else if (className.equals(ReclistFragment.class.getSimpleName())) {
            // 録画リスト
            title = bracketResource(R.string.ga_rec_head_wording) + ForDigaApplication.getInstance().getString(R.string.menu_recordlist);
        } else if (className.equals(FavoriteWordRegistrationFragment.class.getSimpleName())) {
            // お気に入り一覧
            title = bracketResource(R.string.ga_rec_head_wording) + ForDigaApplication.getInstance().getString(R.string.favorite);
        } else if (className.equals(FavoriteSearchConditionFragment.class.getSimpleName())) {
            // お気に入り登録
            title = bracketResource(R.string.ga_rec_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_favorite_regist);
        } else if (className.equals(WatchLaterFragment.class.getSimpleName())) {
            // 見て・送ってリスト
            title = bracketResource(R.string.ga_rec_head_wording) + ForDigaApplication.getInstance().getString(R.string.menu_watchlater);
        } else if (className.equals(PlayHistoryFragment.class.getSimpleName())) {
            // 再生履歴リスト
            title = bracketResource(R.string.ga_rec_head_wording) + ForDigaApplication.getInstance().getString(R.string.play_history_list);
        } else if (className.equals(PhotoListFragment.class.getSimpleName())) {
            // 写真とびらリスト
            title = bracketResource(R.string.ga_photo_head_wording) + ForDigaApplication.getInstance().getString(R.string.photo_tab_list);
        } else if (className.equals(AlbumListFragment.class.getSimpleName())) {
            // アルバムリスト
            title = bracketResource(R.string.ga_photo_head_wording) + ForDigaApplication.getInstance().getString(R.string.photo_tab_album);
        } else if (className.equals(SettingTopFragment.class.getSimpleName())) {
            // The settings top screen pairs the setting head word with the middle_setting text.
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.middle_setting);
        } else if (className.equals(InformationFragment.class.getSimpleName())) {
            // InformationFragment and InformationActivity share the menu_information text but use
            // different head words, setting versus initialize, so the two screens stay separate in
            // reports.
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.menu_information);
        } else if (className.equals(InformationActivity.class.getSimpleName())) {
            title = bracketResource(R.string.ga_initialize_head_wording) + ForDigaApplication.getInstance().getString(R.string.menu_information);
        } else if (className.equals(NoticeHistoryFragment.class.getSimpleName())) {
            // お知らせ一覧
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_notice_list_wording);
        } else if (className.equals(DetailProgramFragment.class.getSimpleName())) {
            // 番組詳細
            title = currentHeadWording() + ForDigaApplication.getInstance().getString(R.string.ga_pgm_detail_head_wording)
                + resolveWrappedText(R.string.ga_broadcast_future);
        } else if (className.equals(RecordedProgramDetailFragment.class.getSimpleName())) {
            // 録画済み番組詳細
            title = currentHeadWording() + ForDigaApplication.getInstance().getString(R.string.ga_pgm_detail_head_wording)
                + resolveWrappedText(R.string.ga_broadcast_past);
        } else if (className.equals(DetailSceneListFragment.class.getSimpleName())) {
            // シーンリスト画面
            title = currentHeadWording() + ForDigaApplication.getInstance().getString(R.string.ga_pgm_detail_head_wording)
                + resolveWrappedText(R.string.tab_scene);
        } else if (className.equals(PhotoPlayerFragment.class.getSimpleName())) {
            // 写真プレイヤー
            title = bracketResource(R.string.ga_photo_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_start_player_wording);
        } else if (className.equals(MusicPlayerFragment.class.getSimpleName()) || className.equals(MusicPlayerFragment2.class.getSimpleName())) {
            // 音楽プレイヤー
            title = bracketResource(R.string.ga_music_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_start_player_wording);
        } else if (className.equals(RendererPlayerFragment.class.getSimpleName())
                || className.equals(MusicRendererPlayerFragment.class.getSimpleName())
                || className.equals(MusicRendererPlayerFragment2.class.getSimpleName())
                || className.equals(PhotoRendererPlayerFragment.class.getSimpleName())) {
            // 再生先機器動画をおく
            title = currentHeadWording() + ForDigaApplication.getInstance().getString(R.string.playback_on_playback_device);
        } else if (className.equals(PairingInductionFragment.class.getSimpleName())) {
            // ペアリング登録案内用
            title = bracketResource(R.string.ga_initialize_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_welcome_to_app);
        } else if (className.equals(AppUpdateActivity.class.getSimpleName())) {
            // アプリケーションアップデート
            title = bracketResource(R.string.ga_initialize_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_induction_ver_up);
        } else if (className.equals(P2pCheckTopFragment.class.getSimpleName())) {
            // P2Pお接続チェック
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.p2pcheck);
        } else if (className.equals(P2pCheckExecFragment.class.getSimpleName())) {
            // P2Pお接続チェック実行する
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.p2pcheck)
                            + resolveWrappedText(R.string.start);
        } else if (className.equals(P2pCheckResultFragment.class.getSimpleName())) {
            // P2Pお接続チェック結果表示
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.p2pcheck)
                                        + resolveWrappedText(R.string.check_result);
        } else if (className.equals(PairingDeviceRegistFragment.class.getSimpleName())) {
            // ペアリング機器登録
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.menu_device_regist);
        } else if (className.equals(LoginSelectFragment.class.getSimpleName())) {
            // IDログイン選択
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_induction_login);
        } else if (className.equals(LoginActivity.class.getSimpleName())) {
            // IDログイン
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.login_str);
        } else if (className.equals(CheckHddRemainFragment.class.getSimpleName())) {
            // ライト録りHDD空き容量のお知らせ
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.hdd_remain_confirmation);
        } else if (className.equals(DiskBackupNotificationFragment.class.getSimpleName())) {
            // ディスクバックアップ通知
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.disk_backup);
        } else if (className.equals(LimitNotificationFragment.class.getSimpleName())) {
            // 制限通知
            title = bracketResource(R.string.ga_initialize_head_wording) + ForDigaApplication.getInstance().getString(R.string.pairing_update);
        } else if (className.equals(InitializeFragment.class.getSimpleName())) {
            // ローディングエラー
            title = bracketResource(R.string.ga_initialize_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_launch_error);
        } else if (className.equals(PushSettingFragment.class.getSimpleName())) {
            // プッシュ通知
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_push_setting);
        } else if (className.equals(MusicSettingFragment.class.getSimpleName())) {
            // 音楽機能設定
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_music_setting);
        } else if (className.equals(DataCommSettingFragment.class.getSimpleName())) {
            // データ通信設定
            title = bracketResource(R.string.ga_setting_head_wording) + ForDigaApplication.getInstance().getString(R.string.ga_data_setting);
        }

        // Every matched screen gets the mode suffix. Example: ReclistFragment offline and in DLNA
        // mode becomes the bracketed rec head word + menu_recordlist + (offline wording) + (remote
        // wording). With both flags false, the title is returned unchanged.
        if (title != null) {
            // オフライン専用・リモート専用フラグから(オフライン専用)、(リモート専用)を付与する
            return appendModeSuffix(title, isOffline, isDLNA);
        }

        return null;
    }

    /**
     * 未対応機能の画面文字列を生成
     *
     * @param functionTitle 機能タイトル.
     * @param isOffline オフラインか.
     * @param isDLNA DLNAモードか.
     */
    private String buildUnsupportedLabel(final String functionTitle, final boolean isOffline, final boolean isDLNA) {
        // functionTitle is compared with localized resource text, so it must be the displayed
        // title string and must not be null, because equals is called on it. Only the TV guide, TV
        // record, music and photo titles match.
        if (functionTitle.equals(ForDigaApplication.getInstance().getString(R.string.function_title_tv_guide))
                            || functionTitle.equals(ForDigaApplication.getInstance().getString(R.string.function_title_tv_record))
                                                    || functionTitle.equals(ForDigaApplication.getInstance().getString(R.string.function_title_music))
                                                                           || functionTitle.equals(ForDigaApplication.getInstance().getString(R.string.function_title_photo))) {
            // The head word comes from the last footer function, not from functionTitle. Any of
            // the four matched titles therefore gives the same label when the same footer tab was
            // last used.
            String title = currentHeadWording() + ForDigaApplication.getInstance().getString(R.string.ga_unsupport_wording);
            return appendModeSuffix(title, isOffline, isDLNA);
        }
        return null;
    }

    /**
     * オフライン専用・リモート専用フラグから文字列を生成
     *
     * @param className 表示画面のクラス名.
     * @param isOffline オフラインか.
     * @param isDLNA DLNAモードか.
     */
    private String appendModeSuffix(final String className, final boolean isOffline, final boolean isDLNA) {
        // Works on any label, not only class names. The offline suffix comes first and the remote
        // suffix second. Example: "X" with both flags true gives X(offline wording)(remote
        // wording), and with neither flag it gives "X".
        String modeWord = "";
        // オフライン専用と登録
        if (isOffline) {
            modeWord = resolveWrappedText(R.string.ga_offlinemode_wording);
        }
        if (isDLNA) {
            // DLNAモードの場合は文字列を追加
            modeWord += resolveWrappedText(R.string.ga_remotemode_wording);
        }
        return className + modeWord;
    }

    /**
     * 表示画面を送信する
     *
     * @param currtentScreen クラス名.
     */
    private void sendScreen(String currtentScreen) {
        // 現在のScreenがnullの場合強制リターンする
        if (currtentScreen == null) {
            // Null comes from the label builders when nothing matched, so unmatched screens end
            // here without a hit.
            return;
        }

        // 一回前のScreenNameがnullの場合強制リターンする
        if (lastScreen == null) {
            // lastScreen is null only after setLastScreen(null). While it stays null, no screen is
            // sent and lastScreen is never updated by this method.
            return;
        }

        //Note: 同じスクリーン名に遷移しようとする場合、何もしない
        if (!lastScreen.equals(currtentScreen)) {
            // EULAの更新が必要な場合は送信しない
            if (ForDigaApplication.getInstance().isEulaUpdateNeeded()) {
                // This return also skips setLastScreen. Once the EULA no longer needs an update,
                // the same screen still counts as new and is sent.
                return;
            }

            //キーを設定
            KeyValue value = new KeyValue<String>("screen", currtentScreen);
            // The hit is a single pair under the key "screen". setLastScreen runs only after the
            // dispatcher call returns, so an exception thrown by track leaves the previous name in
            // place.
            sender.track(value);
            AnalyticsTracker.setLastScreen(currtentScreen);
        }
    }

    /**
     * 文字を[]に包む
     *
     * @param textId 文字リソースID.
     */
    private String bracketResource(int textId) {
        // The bracket pattern itself is the format resource ga_brackets_wording. The inner text is
        // resolved first and substituted as its single format argument.
        return ForDigaApplication.getInstance().getString(R.string.ga_brackets_wording, ForDigaApplication.getInstance().getString(textId));
    }

    /**
     * 文字を()に包む
     *
     * @param text 包まれる文字
     */
    private String parenthesize(String text) {
        // Takes already-resolved text. It is used directly for composed strings such as the search
        // tab names in trackSearchTab.
        return ForDigaApplication.getInstance().getString(R.string.ga_parentheses_wording, text);
    }

    /**
     * 文字を()に包む
     *
     * @param textId 文字リソースID.
     */
    private String resolveWrappedText(int textId) {
        // Resource-id variant of parenthesize. Most qualifiers that follow screen labels are built
        // this way.
        return parenthesize(ForDigaApplication.getInstance().getString(textId));
    }

    /**
     * 最後に選択されたフッター機能の見出し文字列を返す
     */
    private String currentHeadWording() {
        // The -1 starting value is never used, because the default case returns before
        // bracketResource.
        int wordId = -1;
        // Footer function indices 0 to 4 map to the EPG, recording, music, photo and setting head
        // words. Any other stored value returns empty text, so the label simply starts without a
        // head word.
        switch (AppPreferences.getLastFooterFunction()) {
        case 0:
            wordId = R.string.ga_epg_head_wording;
            break;
        case 1:
            wordId = R.string.ga_rec_head_wording;
            break;
        case 2:
            wordId = R.string.ga_music_head_wording;
            break;
        case 3:
            wordId = R.string.ga_photo_head_wording;
            break;
        case 4:
            wordId = R.string.ga_setting_head_wording;
            break;
        default:
            return "";
        }

        return bracketResource(wordId);
    }

    /**
     * お気に入り登録イベントカウント
     *
     * @param favoriteActionType 登録種別
     */
    public void trackFavoriteAction(int favoriteActionType) {
        // カテゴリ
        String category = ForDigaApplication.getInstance().getString(R.string.ga_category_favorite);
        // アクション
        String action = null;

        // Types 1 to 6 choose the action text. Any other type leaves action null and no hit is
        // sent. The event carries only category and action, with no label or value.
        switch (favoriteActionType) {
        case 1:
            // 新規登録
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_regist_new);
            break;
        case 2:
            // 履歴から登録
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_regist_history);
            break;
        case 3:
            // 番組から登録
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_regist_program);
            break;
        case 4:
            // 出演者から登録
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_regist_cast);
            break;
        case 5:
            // アーティストから登録
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_regist_artist);
            break;
        case 6:
            // 特集から登録
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_regist_article);
            break;
        default:
            action = null;
            break;
        }
        if (action == null) {
            // アクションが特定できない場合、何もしない
            return;
        }

        // 送信
        sendEvent(category, action);
    }

    /**
     * SNS投稿
     *
     * @param imageCount    画像選択数
     * @param videoCount    動画選択数
     * @param result        結果
     * @param log           SNSログ文
     * @param errorCode     エラーコード
     */
    public void trackSnsShare(int imageCount, int videoCount, int result, String log, String errorCode) {
        // params stays null if building the JSON throws at any step. The hit is still sent through
        // trackResult, with a null label.
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            KeyValue value = new KeyValue<String>("num_image", String.valueOf(imageCount));
            contents.add(value);
            value = new KeyValue<String>("num_video", String.valueOf(videoCount));
            contents.add(value);
            // エラーコード
            String error = (result != 0) ? "" : errorCode;
            value = new KeyValue<String>("error", error);
            contents.add(value);

            // エラーメッセージ
            String message = (result != 0) ? "" : log;
            value = new KeyValue<String>("message", message);
            // The message goes into the result list while the error code stays in contents. The
            // final JSON keeps the code under contents and the text under result.
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            // The finished object has three keys: contents, result and environment. The
            // environment list is rebuilt from current state on each call.
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));

            // 処理結果追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));

            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);
        } catch (Exception e) {
        }

        // 送信
        trackResult(ForDigaApplication.getInstance().getString(R.string.ga_category_sns_share), result, params);
    }

    /**
     *外部写真アプリ連携
     *
     * @param deviceCount    送信機器台数
     * @param selectCount    選択数
     * @param isPrivate      非公開フラグ
     */
    public void trackTransmission(int deviceCount, int selectCount, boolean isPrivate) {
        // Same pattern as the other builders: a failure while building leaves params null, and the
        // event is still sent.
        JSONObject params = null;
        try {
            ArrayList<KeyValue> information = new ArrayList<KeyValue>();

            KeyValue value = new KeyValue<String>("num_device", String.valueOf(deviceCount));
            information.add(value);
            value = new KeyValue<String>("num_once", String.valueOf(selectCount));
            information.add(value);
            // ON/OFF
            String onOff = (isPrivate) ? ForDigaApplication.getInstance().getString(R.string.ga_jsondata_on) :
                                        ForDigaApplication.getInstance().getString(R.string.ga_jsondata_off);
            // The private field records the localized on/off text, not a boolean.
            value = new KeyValue<String>("private", onOff);
            information.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            // Only an information part is built, without result or environment. It goes out as a
            // plain event whose category is the transmission category and whose action is the
            // photo upload category text, so no success or failure action is involved.
            jsonMap.put("information", AnalyticsJson.listToJson(information));

            params = AnalyticsJson.mapToJson(jsonMap);
        } catch (Exception e) {
        }

        // 送信
        sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_transmission_info)
                , ForDigaApplication.getInstance().getString(R.string.ga_category_photo_upload)
                , params);
    }

    /**
     * 会員状態
     *
     * @param status 会員状態
     * @param userId ユーザーID
     * @param accountId アカウントID
     */
    public void trackMemberStatus(int status, String userId, String accountId) {
        // ラベル
        String label = null;
        // Statuses 0 to 4 map to a label. Any other status leaves the label null, and the member
        // status entry keeps its value.
        switch (status) {
        // Example: status 3 stores the trial-member text in dimension 1, while status 7 leaves
        // dimension 1 as it was.
        case 0:
            label = ForDigaApplication.getInstance().getString(R.string.ga_custom_member_no_login);
            break;
        case 1:
            label = ForDigaApplication.getInstance().getString(R.string.ga_custom_member_not);
            break;
        case 2:
            label = ForDigaApplication.getInstance().getString(R.string.ga_custom_member_free);
            break;
        case 3:
            label = ForDigaApplication.getInstance().getString(R.string.ga_custom_member_trial);
            break;
        case 4:
            label = ForDigaApplication.getInstance().getString(R.string.ga_custom_member_premium);
            break;
        default:
            break;
        }

        // 元値保持クラスの設定値を更新する
        if (label != null) {
            // Dimension 1 changes only for a recognized status, and updateEntry may flush first
            // when resetOnChange is set. The identifiers below are handed to the dispatcher on
            // every call, even for an unknown status. trackDefaultCategory passes null for both.
            updateEntry(1, label);
        }
        // UserId, AccountIdの設定
        sender.setIdentifiers(userId, accountId);
    }

    /**
     * 有料機能利用
     *
     * @param type 種別
     * @param key キー
     * @param value 値
     */
    public void trackPremiumAction(int type, String key, boolean value) {
        // アクション
        String action = null;
        // Types 1 to 16 map to action text. Several reuse strings from screens and settings, such
        // as type 6 favorite, 8 HDD confirmation, 10 search and 16 playback speed, so those
        // actions share text with other hits.
        switch (type) {
        case 1:
            // 録画プレイヤーのシーン再生
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_rec_player_scene);
            break;
        case 2:
            // 録画プレイヤーのシーン検索再生
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_rec_player_scene_search);
            break;
        case 3:
            // 録画プレイヤーのチェイス再生
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_rec_player_chase);
            break;
        case 4:
            // 再生機器動画をおくからシーン再生開始
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_playback_player_scene);
            break;
        case 5:
            // 再生機器動画をおくからシーン選択で自動再生開始
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_playback_player_scene_search);
            break;
        case 6:
            // お気に入り
            action = ForDigaApplication.getInstance().getString(R.string.favorite);
            break;
        case 7:
            // プレミアム機能のタップ
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_tap_premium);
            break;
        case 8:
            // HDD空き容量確認
            action = ForDigaApplication.getInstance().getString(R.string.hdd_remain_confirmation);
            break;
        case 9:
            // プッシュ設定
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_tap_push_setting);
            break;
        case 10:
            // 検索
            action = ForDigaApplication.getInstance().getString(R.string.menu_search);
            break;
        case 11:
            // ミュージック機能
            action = ForDigaApplication.getInstance().getString(R.string.ga_music_setting);
            break;
        case 12:
            // 音楽再生
            action = ForDigaApplication.getInstance().getString(R.string.ga_category_music_player);
            break;
        case 13:
            // 変換機能
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_rec_convert);
            break;
        case 14:
            // 一括操作
            action = ForDigaApplication.getInstance().getString(R.string.ga_action_bulk_delete);
            break;
        case 15:
            // 音楽ダウンロード
            action = ForDigaApplication.getInstance().getString(R.string.ga_category_music_download);
            break;
        case 16:
            // 再生速度調整
            action = ForDigaApplication.getInstance().getString(R.string.playback_speed_title);
            break;
        default:
            action = null;
            break;
        }
        if (action == null) {
            // アクションが特定できない場合、何もしない
            return;
        }

        // 送信
        if (key == null || key.isEmpty()) {
            // Without a key, the event carries category, action and a value of 1 for true or 0 for
            // false, with no label. With a key, the key becomes the label. Example:
            // trackPremiumDescription(1, true) sends the tap-premium action, the genre-search
            // description as label, and value 1.
            sendEventWithValue(ForDigaApplication.getInstance().getString(R.string.ga_category_premium_user),
                    action, value ? 1 : 0);
        } else {
            sendEventWithLabelValue(ForDigaApplication.getInstance().getString(R.string.ga_category_premium_user),
                    action, key, value ? 1 : 0);

        }
    }

    /**
     * 有料機能利用フラグ
     *
     * @param type 種別
     * @param value 値
     */
    public void trackPremiumFlag(int type, boolean value) {
        // A null key forces the category-action-value form with no label.
        trackPremiumAction(type, null, value);
    }

    /**
     * プレミアム機能説明のタップ
     *
     * @param type 説明の種別
     * @param value 値
     */
    public void trackPremiumDescription(int type, boolean value) {
        String label = null;
        // Types 0 to 2 choose a description text. Any other type sends nothing.
        switch (type) {
        case 0:
            label = ForDigaApplication.getInstance().getString(R.string.premium_keyword_addition_description);
            break;
        case 1:
            label = ForDigaApplication.getInstance().getString(R.string.premium_genre_search_description);
            break;
        case 2:
            label = ForDigaApplication.getInstance().getString(R.string.premium_auto_record_reserve_description);
            break;
        default:
            label = null;
            break;
        }
        if (label != null) {
            // Always uses premium type 7, the premium tap action, with the description text as the
            // key.
            trackPremiumAction(7, label, value);
        }
    }

    /**
     * 一括削除のカウント
     *
     * @param count    削除数
     */
    public void trackBulkDelete(int count) {
        // The count goes into the value field as a long, with no label. A count of 0 is still
        // sent.
        sendEventWithValue(ForDigaApplication.getInstance().getString(R.string.ga_category_bulk_operate),
                ForDigaApplication.getInstance().getString(R.string.ga_action_bulk_delete), count);
    }

    /**
     * 音楽再生の結果カウント
     *
     * @param content           コンテンツ
     * @param streamingUrl      ストリーミングURL
     * @param isSuccessful      成功可否
     * @param errorMessage      エラーメッセージ
     * @param errorCode         エラーコード
     */
    public void trackMusicPlayer(AudioContent content, String streamingUrl, boolean isSuccessful ,String errorMessage, String errorCode) {
        // A failure anywhere in the outer try leaves params null, and trackResult still sends the
        // hit.
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // コンテンツ種別

            String contentType = "";
            // The inner try keeps a failure while reading the content type from discarding the
            // whole JSON. The type then falls back to empty text, and a null result is also turned
            // into empty text.
            try {
                if(content.isSelectedLocal()) {
                    contentType = content.getLocalContentType();
                } else {
                    contentType = content.getMimeType(true);
                }
                contentType = (contentType == null) ? "" : contentType;
            } catch(Exception e) {
                contentType = "";
            }
            KeyValue value = new KeyValue<String>("type", contentType);
            contents.add(value);
            // コンテンツのURLを元に音楽のデータを取得
            String frequency;
            String bit;
            String channel;
            // Audio details come from the resource matching the streaming URL. When none matches,
            // the frequency, bit and channel fields are left out instead of being sent as empty
            // text.
            ResourceInfo info = content.findItemByUrl(streamingUrl);
            if (info != null) {
            	// サンプリング周波数
            	frequency = "0".equals(info.getSamplingFrequency()) ? "---" : info.getSamplingFrequency();
                value = new KeyValue<String>("frequency", frequency);
                contents.add(value);
                // ビット
                bit = "0".equals(info.getBitDepth()) ? "---" : info.getBitDepth();
                value = new KeyValue<String>("bit", bit);
                contents.add(value);
                // チャンネル
                channel = "0".equals(info.getChannels()) ? "---" : info.getChannels();
                value = new KeyValue<String>("channel", channel);
                contents.add(value);
            }

            // 再生
            boolean isLocal = (content != null && content.isSelectedLocal() && content.getLocalUrl().equals(streamingUrl));
            String playback = isLocal ? ForDigaApplication.getInstance().getString(R.string.ga_jsondata_local) :
                                        ForDigaApplication.getInstance().getString(R.string.ga_jsondata_stream);
            value = new KeyValue<String>("playback", playback);
            contents.add(value);

            // エラーコード
            String errorCodeValue = (isSuccessful) ? "" : errorCode;
            // On success, both the error code and the message are empty. Only failures carry the
            // caller's code and text.
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String message = (isSuccessful) ? "" : errorMessage;

            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));
            // 処理結果追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));
            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        // 送信
        if (isSuccessful) {
            // Success maps to status 1 and failure to 0, so a music playback hit is never reported
            // as a cancel.
            trackResult(
                ForDigaApplication.getInstance().getString(R.string.ga_category_music_player),
                1, params);
        } else {
            trackResult(
                ForDigaApplication.getInstance().getString(R.string.ga_category_music_player),
                0, params);
        }
    }

    /**
     * 写真の結果カウント
     *
     * @param downloadEntry     ダウンロードエントリ
     * @param isSuccessful      成功可否
     * @param errorMessage      エラーメッセージ
     * @param errorCode         エラーコード
     */
    public void trackPhotoPlayer(DownloadEntry downloadEntry, boolean isSuccessful ,String errorMessage, String errorCode) {
        // downloadEntry and its content must not be null. Otherwise the outer catch leaves params
        // null and the hit is sent with a null label.
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // コンテンツ種別
            String contentType = downloadEntry.getContent().getMimeType();
            KeyValue value = new KeyValue<String>("type", contentType);
            contents.add(value);
            // 写真含むか
            String binaryPath = downloadEntry.getContent().getResourceUrl();
            // Any non-empty resource URL marks the photo as having a binary message. Null or empty
            // counts as false.
            String photoMessage = (binaryPath != null && !binaryPath.isEmpty()) ?
                    ForDigaApplication.getInstance().getString(R.string.ga_jsondata_binary_true) :
                        ForDigaApplication.getInstance().getString(R.string.ga_jsondata_binary_false);
            value = new KeyValue<String>("photo_message", photoMessage);
            contents.add(value);

            // エラーコード
            String errorCodeValue = (isSuccessful) ? "" : errorCode;
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String message = (isSuccessful) ? "" : errorMessage;
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));
            // 結果追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));
            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        // 送信
        if (isSuccessful) {
            // Status 1 for success and 0 for failure, the same split as the music player hit.
            trackResult(
                    ForDigaApplication.getInstance().getString(R.string.ga_category_photo_player),
                    1, params);
        } else {
            trackResult(
                    ForDigaApplication.getInstance().getString(R.string.ga_category_photo_player),
                    0, params);
        }
    }

    /**
     * 外部写真アプリ連携の結果カウント
     * @param digamaItem        投稿対象アイテム
     * @param digamaDevice      対象デバイス
     * @param isBinaryTarget    バイナリメッセージ処理対象か
     * @param targetServiceInfo 追加先アルバム（タブ区切り）
     * @param isOfferCreate     変換エラーか
     * @param isPrivateChecked  プライベート設定ON/OFF
     * @param deviceModel       環境情報を取得する端末のmodel
     * @param result            結果
     * @param errorMessage      エラーメッセージ
     * @param errorCode         エラーコード
     * @param convertErrorCode  変換エラーコード
     */
    public void trackPhotoUpload(MediaItem digamaItem, DeviceDescription digamaDevice, boolean isBinaryTarget, String targetServiceInfo,
            boolean isOfferCreate, boolean isPrivateChecked, String deviceModel, int result, String errorMessage, String errorCode, String convertErrorCode) {
        // Builds up to three lists. contents and information become elements of one JSON array,
        // and jsonResult holds the message.
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> information = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // アップロードするコンテンツ種別
            String contentType = "";
            // A null item, or one that is none of image, audio or video, gives an empty type.
            if (digamaItem != null) {
                if (digamaItem.isImage()) {
                    // 画像の場合
                    contentType = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_image);
                } else if (digamaItem.isAudio()) {
                    // 音声の場合
                    contentType = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_audio);
                } else if (digamaItem.isVideo()) {
                    // 動画の場合
                    contentType = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_video);
                } else {
                    contentType = "";
                }
            }
            KeyValue value = new KeyValue<String>("type", contentType);
            contents.add(value);
            // The same type pair goes into both contents and information. information is sent only
            // when the conversion branch below runs.
            information.add(value);
            // 変換機能
            int binary =  0;
            // contents always reports convert as eight zeros: binary is 0, and %08d pads it to
            // width 8, giving "00000000". The converted bits appear only in information.
            String convertValue = String.format("%08d", Long.valueOf(binary));
            value = new KeyValue<String>("convert", convertValue);

            contents.add(value);
            // 写真含むか
            String photoMessage = (isBinaryTarget) ? ForDigaApplication.getInstance().getString(R.string.ga_jsondata_binary_true) :
                            ForDigaApplication.getInstance().getString(R.string.ga_jsondata_binary_false);
            value = new KeyValue<String>("photo_message", photoMessage);
            contents.add(value);
            information.add(value);
            // アルバム数
            int countAlbum = (targetServiceInfo != null) ? targetServiceInfo.split("\t").length : 0;
            // The album count is the number of tab-separated fields. Example: "A\tB\tC" gives 3.
            // An empty string gives 1, because split returns the single empty field, and split
            // drops trailing empty fields, so "A\t" also gives 1. A null string gives 0.
            value = new KeyValue<String>("add_album", String.valueOf(countAlbum));
            contents.add(value);
            information.add(value);

            // エラーコード
            String errorCodeValue = (result == 0) ? errorCode : "";
            // error keeps errorCode only when result is 0, the failed status in trackResult. Other
            // results, cancel (2) included, send an empty code.
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // contents becomes the first element of an array. A second element is added only for a
            // processed item on a device that supports multi-video upload, so the array holds one
            // or two objects.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(AnalyticsJson.listToJson(contents));

            // 変換対象の場合
            if (digamaDevice != null
                    && digamaDevice.supportsMultiVideoUpload()
                    && digamaItem != null
                    && digamaItem.isProcessed()) {

                // 変換フラグ
                convertValue = encodeFlags(digamaItem);
                // information gets the flags from encodeFlags instead of the zero string. Example:
                // an unrotated HEVC item, rotation "0", gives "00000010".
                value = new KeyValue<String>("convert", convertValue);
                information.add(value);

                // エラーコード(変換時）
                errorCodeValue = result == 0 && !convertErrorCode.equals("") ? convertErrorCode
                        : digamaItem.isUnsupported() ? "4103"
                        : isOfferCreate ? "4102"
                        : "";
                // The conversion error is chosen in order: a non-empty convertErrorCode when
                // result is 0, then "4103" if the item is unsupported, then "4102" if
                // isOfferCreate, else empty. Example: result 1 with an unsupported item still
                // yields "4103". convertErrorCode must not be null when result is 0, because
                // equals is called on it.
                value = new KeyValue<String>("error", errorCodeValue);
                information.add(value);

                // 変換情報追加
                jsonArray.put(AnalyticsJson.listToJson(information));
            }

            // プライベート状態
            String onOff = (isPrivateChecked) ? ForDigaApplication.getInstance().getString(R.string.ga_jsondata_on) :
                            ForDigaApplication.getInstance().getString(R.string.ga_jsondata_off);

            // エラーメッセージ
            // メッセージが未指定の場合は、デフォルトメッセージを格納する
            errorMessage = (errorMessage != null && !errorMessage.isEmpty()) ? errorMessage :
                            ForDigaApplication.getInstance().getString(R.string.upload_photo_connect);
            // An empty or null errorMessage has already been replaced by the upload_photo_connect
            // text, so a failure always carries a message. Any non-zero result sends an empty one.
            String message = (result != 0) ? "" : errorMessage;
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            // コンテンツ情報追加
            jsonMap.put("contents", jsonArray);

            // プライベート状態追加
            jsonMap.put("private", onOff);

            // 情報追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));
            // 環境情報追加(指定した端末のmodelを元に取得する）
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment(deviceModel)));

            // The environment part is looked up for deviceModel, not for the selected device, so
            // the connection field reflects the session found for that model.
            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        // result is passed straight through: 0, 1 and 2 give failed, success and cancel, and any
        // other value sends nothing.
        trackResult(ForDigaApplication.getInstance().getString(R.string.ga_category_photo_upload), result, params);
    }

    /**
     * 音楽のダウンロードの結果カウント
     *
     * @param task          ダウンロードタスク
     * @param status        ステータス
     * @param errorCode     エラーコード
     */
    public void trackMusicDownload(DownloadManager.DownloadTask task, int status, String errorCode) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();
            // task and its item must not be null. Otherwise params stays null, and trackResult
            // still sends the status.
            AudioContent audioContent = task.getItem();
            // Audio details come from the resource matching the current download quality setting,
            // not from a URL as in trackMusicPlayer.
            ResourceInfo info = audioContent.findResourceByQuality(AppPreferences.getDownloadQuality());

            // コンテンツ種別
            KeyValue value = new KeyValue<String>("type", audioContent.getMimeType(false));
            // getMimeType is called with false here, while trackMusicPlayer passes true for a
            // streamed item.
            contents.add(value);

            if (info != null) {
                // サンプリング周波数
                String frequency = "0".equals(info.getSamplingFrequency()) ? "---" : info.getSamplingFrequency();
                value = new KeyValue<String>("frequency", frequency);
                contents.add(value);
                // ビット
                String bit = "0".equals(info.getBitDepth()) ? "---" : info.getBitDepth();
                value = new KeyValue<String>("bit", bit);
                contents.add(value);
                // チャンネル
                String channel = "0".equals(info.getChannels()) ? "---" : info.getChannels();
                value = new KeyValue<String>("channel", channel);
                contents.add(value);
            }
            // エラーコード
            String errorCodeValue = task.getState() == DownloadManager.TaskState.ERROR ? errorCode : "";
            // The error code and the message are filled only when the task is in the ERROR state,
            // independently of status. Example: status 0 for a task in another state sends the
            // failed action with empty error fields.
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String errorMessage = DownloadManager.getInstance().getErrorMessage(task.getErrorCode());
            // The message text is looked up from the task's own error code, while the error field
            // uses the errorCode argument.
            String message = task.getState() == DownloadManager.TaskState.ERROR ? errorMessage : "";
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));
            // 実行結果追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));
            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        trackResult(ForDigaApplication.getInstance().getString(R.string.ga_category_music_download), status, params);
    }

    /**
     *録画ダウンロードの結果カウント
     *
     * @param task          ダウンロードタスク
     * @param status        ステータス
     * @param errorCode     エラーコード
     */
    public void trackRecDownload(final DownloadTaskManager.DownloadTask task, int status, String errorCode) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();
            // 操作種別
            String operation;
            // A summary download wins over an auto download when both are set. A task that is
            // neither is reported as single.
            if (task.isSummaryDownload()) {
                operation = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_multi);
            } else if (task.isAutoDownload()) {
                operation = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_auto);
            } else {
                operation = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_single);
            }

            KeyValue value = new KeyValue<String>("operation", operation);
            contents.add(value);

            // コンテンツ種別
            String contentType = task.isChannelDownload() ? ForDigaApplication.getInstance().getString(R.string.ga_jsondata_channel)
                    : ForDigaApplication.getInstance().getString(R.string.ga_jsondata_rec);
            value = new KeyValue<String>("type", contentType);
            contents.add(value);

            // 品質
            String quality = task.getTitle() != null ? task.getTitle() : "";
            // The quality field carries the task title, or empty text when the title is null.
            value = new KeyValue<String>("quality", quality);
            contents.add(value);

            // エラーコード
            String errorCodeValue = task.getState() == 4 ? errorCode : "";
            // The error code and the message are kept only when getState() returns 4. Any other
            // state sends both as empty text.
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String errorMessage = task.getMessage();
            // A null or empty task message is replaced by the download_error text before the state
            // test, so a state-4 hit always has a message.
            errorMessage = (errorMessage != null && !errorMessage.isEmpty()) ? errorMessage : ForDigaApplication.getInstance().getString(R.string.download_error);
            String message = task.getState() == 4 ? errorMessage : "";
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));
            // 実行結果追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));
            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        trackResult(ForDigaApplication.getInstance().getString(R.string.ga_category_rec_download), status, params);
    }

    /**
     * 写真のダウンロードの結果カウント
     *
     * @param download      ダウンロードステータス
     * @param status        ステータス
     * @param errorCode     エラーコード
     */
    public void trackPhotoDownload(final PhotoDownload download, int status, String errorCode) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // コンテンツ種別
            String contentType = download.getPhoto().getContent().getMimeType();
            KeyValue value = new KeyValue<String>("type", contentType);
            contents.add(value);

            // エラーコード
            String errorCodeValue = download.getState() == DownloadState.ERROR ? errorCode : "";
            // Only the ERROR download state keeps the code and the message. Otherwise both are
            // empty, whatever status is passed.
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String errorMessage = download.getErrorMessage();
            // A null or empty download message falls back to the download_error text, as in
            // trackRecDownload.
            errorMessage = (errorMessage != null && !errorMessage.isEmpty()) ? errorMessage : ForDigaApplication.getInstance().getString(R.string.download_error);
            String message = download.getState() == DownloadState.ERROR ? errorMessage : "";
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));
            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        trackResult(ForDigaApplication.getInstance().getString(R.string.ga_category_photo_download), status, params);
    }

    /**
     * 関連番組リスト表示
     *
     * @param listType          リストタイプ
     */
    public void trackRelatedList(RelatedProgramRequest.RelatedListType listType) {
        String title = bracketResource(R.string.ga_rec_head_wording) +
                ForDigaApplication.getInstance().getString(R.string.relatedpgmlist);

        // Only RECORD and FUTURE produce a screen. Any other list type returns without a hit.
        // Example: RECORD yields the bracketed rec head word + relatedpgmlist + (past broadcast
        // wording). No mode suffix is added.
        switch (listType) {
        case RECORD:
            title += resolveWrappedText(R.string.ga_broadcast_past);
            break;
        case FUTURE:
            title += resolveWrappedText(R.string.ga_broadcast_future);
            break;
        default:
            return;
        }
        sendScreen(title);
    }

    /**
     * 通信結果カウント
     *
     * @param result        結果
     */
    public void trackTransaction(TransactionMonitor.JobResult result) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // コンテンツ種別はJobの種別
            KeyValue value = new KeyValue<String>("type", result.job);
            // The job name from the result is used directly as the content type.
            contents.add(value);

            // エラーコード
            String errorCodeValue = (ForDigaApplication.getInstance().getString(R.string.ok).equals(result.result)) ? "" : result.code;
            // Success means result.result equals the localized ok string. Any other text, null
            // included, counts as failure, and the code and message are recorded.
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String message = (ForDigaApplication.getInstance().getString(R.string.ok).equals(result.result)) ? "" : result.message;
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));

            // 情報追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));

            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        // 送信
        if (ForDigaApplication.getInstance().getString(R.string.ok).equals(result.result)) {
            // The same ok comparison picks success (1) or failure (0), so a transaction hit is
            // never reported as a cancel.
            trackResult(
                ForDigaApplication.getInstance().getString(R.string.ga_category_transaction),
                1, params);
        } else {
            trackResult(
                ForDigaApplication.getInstance().getString(R.string.ga_category_transaction),
                0, params);
        }
    }

    /**
     * Webページ起動のカウント
     *
     * @param name          ページ名
     * @param url           URL
     */
    public void trackWebLaunch(String name, String url) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> information = new ArrayList<KeyValue>();

            // The name and URL go into an information part only. The hit is a click action under
            // the web launch category with that JSON as its label, and no environment is attached.
            KeyValue value = new KeyValue<String>("web_name", name);
            information.add(value);
            value = new KeyValue<String>("web_url", url);
            information.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("information", AnalyticsJson.listToJson(information));

            params = AnalyticsJson.mapToJson(jsonMap);
        } catch (Exception e) {
        }

        // 送信
        sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_web_launch),
                ForDigaApplication.getInstance().getString(R.string.ga_action_click), params);
    }

    /**
     * 録画プレイヤーの結果カウント
     *
     * @param playbackItem      PlaybackItem
     * @param isSuccessful      成功可否
     * @param errorMessage      エラーメッセージ
     * @param errorCode         エラーコード
     */
    public void trackRecPlayer(MediaPlayerManager.PlaybackItem playbackItem, boolean isSuccessful, String errorMessage, String errorCode) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // Starts true and is cleared for chase and restart playback, which are reported with
            // fixed type strings instead of item data.
            boolean isbroadcast = true;

            // コンテンツ種別
            String contentType = "";
            // The type is decided in this order: a tuner player gives the tuner text. Otherwise
            // chase gives the chase text, restarting gives the local text, and anything else gives
            // the item's contentSourceType, or empty text when there is no item.
            if (!MediaPlayerManager.getInstance().isTunerPlayer()) {
                /**
                 * チューナープレイヤー経由ではない場合
                 */
                if (MediaPlayerManager.getInstance().isChasePlay()) {
                     /**
                     * チェイス再生の場合
                     */
                    contentType = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_chase);
                    // 4K判定はしない
                    isbroadcast = false;
                } else if (MediaPlayerManager.getInstance().isRestarting()) {
                    contentType = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_local);
                    // 4K判定はしない
                    isbroadcast = false;
                } else {
                    contentType = (playbackItem != null) ? playbackItem.params.get("contentSourceType") : "";
                }
            } else {
                /**
                 * チューナープレイヤーの場合
                 */
                contentType = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_tuner);
            }

            if(isbroadcast && playbackItem != null) {
                // 4K判定（結果は使用しない）
                "arib_4k".equals(playbackItem.params.get("subInput"));
            }

            KeyValue value = new KeyValue<String>("type", contentType);
            contents.add(value);

            // 再生方法
            String playbackValue = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_local).equals(contentType)
                    ? ForDigaApplication.getInstance().getString(R.string.ga_jsondata_local)
                    : ForDigaApplication.getInstance().getString(R.string.ga_jsondata_stream);
            // playback is local only when the type text equals the local text. That happens for a
            // restart, or when contentSourceType holds that same text. Every other case is
            // reported as stream.
            value = new KeyValue<String>("playback", playbackValue);
            contents.add(value);

            // 開始地点
            String adsorbValue = (playbackItem != null) ? String.valueOf(playbackItem.resumeSeconds) : "0";
            // With no item, the start point defaults to "0" and speed to "1.0". Values from an
            // item are turned into text with String.valueOf.
            value = new KeyValue<String>("adsorb", adsorbValue);
            contents.add(value);

            // 再生速度
            String speedValue = (playbackItem != null) ? String.valueOf(playbackItem.playbackSpeed) : "1.0";
            value = new KeyValue<String>("speed", speedValue);
            contents.add(value);

            // 画質
            String qualityValue = (playbackItem != null) ? playbackItem.resolvedUrl : "";
            // The quality field records the item's resolved URL, or empty text with no item.
            value = new KeyValue<String>("quality", qualityValue);
            contents.add(value);

            // エラーコード
            String errorCodeValue = (isSuccessful) ? "" : errorCode;
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String message = "";
            // The inner try keeps a null errorMessage on failure from discarding the whole JSON,
            // and the message stays empty instead. Full-width ampersands are turned into ASCII
            // ones.
            try {
                message = (isSuccessful) ? "" : errorMessage.replace("＆", "&");
            } catch (Exception e) {
            }

            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));

            // 情報追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));

            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }
        // 送信
        if (isSuccessful) {
            // Status 1 for success and 0 for failure, under the rec player category.
            trackResult(
                ForDigaApplication.getInstance().getString(R.string.ga_category_rec_player),
                1, params);
        } else {
            trackResult(
                ForDigaApplication.getInstance().getString(R.string.ga_category_rec_player),
                0, params);
        }
    }

    /**
     * 再生機器動画をおく
     *
     * @param targetObject     再生対象
     * @param adsorb     開始地点
     * @param isSuccessful      成功可否
     * @param errorMessage      エラーメッセージ
     * @param errorCode         エラーコード
     */
    public void trackRendererPlayer(Object targetObject, int adsorb, boolean isSuccessful, String errorMessage , String errorCode) {
        // A null target returns before any hit is sent and before chase is reset, so a pending
        // chase flag survives to the next call.
        if (targetObject == null) {
            return;
        }
        // type is 1 for JsonParams, 2 for AudioContent and 3 for DownloadEntry, and stays -1 for
        // any other object. A -1 target still sends a hit, with an empty type and the plain
        // category.
        int type = -1;
        if (targetObject != null) {
            if (targetObject instanceof JsonParams) {
                type = 1;
            } else if (targetObject instanceof AudioContent) {
                type = 2;
            } else if (targetObject instanceof DownloadEntry) {
                type = 3;
            }
        }

        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // 遷移種別
            String contentType = "";
            if (type == 1) {
                // For a JsonParams target, a pending chase flag overrides the item's
                // contentSourceType.
                if (chase) {
                    contentType = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_chase);
                } else {
                    contentType = ((JsonParams) targetObject).get("contentSourceType");
                    // 4K判定（結果は使用しない）
                    if ("tuner".equals(contentType)) {
                        "arib_4k".equals(((JsonParams) targetObject).get("subInput"));
                    }
                }
            } else if (type == 2) {
                try {
                    AudioContent audio = (AudioContent) targetObject;
                    // Audio uses the first resource's MIME type unless a local copy is selected. A
                    // failure here, such as an empty resource list, is caught and leaves the type
                    // empty.
                    contentType = audio.isSelectedLocal() ? audio.getLocalContentType() : audio.getResources().get(0).getMimeType();
                    contentType = (contentType == null) ? "" : contentType;
                } catch(Exception e) {
                    contentType = "";
                }
            } else if (type == 3) {
                DownloadEntry entry = (DownloadEntry)targetObject;
                contentType = entry.getContent().getMimeType();
            }

            // Cleared for every non-null target, so a chase flag set before a music, photo or
            // unknown target is used up without being reported.
            chase = false;

            KeyValue value = new KeyValue<String>("type", contentType);
            contents.add(value);

            if (type == 1) {
                // 開始地点
                if (adsorb >= 0) {
                    // The start point is stored as an Integer here, not as text as in
                    // trackRecPlayer, and only when it is 0 or more. A negative value leaves the
                    // field out.
                    value = new KeyValue<Integer>("adsorb", Integer.valueOf(adsorb));
                    contents.add(value);
                }
            } else if (type == 2) {
                // Details come from the first resource, with "0" reported as "---" as in the other
                // audio hits.
                ResourceInfo info = ((AudioContent)targetObject).getResources().get(0);
                if (info != null) {
                    // サンプリング周波数
                    String frequency = "0".equals(info.getSamplingFrequency()) ? "---" : info.getSamplingFrequency();
                    value = new KeyValue<String>("frequency", frequency);
                    contents.add(value);
                    // ビット
                    String bit = "0".equals(info.getBitDepth()) ? "---" : info.getBitDepth();
                    value = new KeyValue<String>("bit", bit);
                    contents.add(value);
                    // チャンネル
                    String channel = "0".equals(info.getChannels()) ? "---" : info.getChannels();
                    value = new KeyValue<String>("channel", channel);
                    contents.add(value);
                }
            }

            // エラーコード
            String errorCodeValue = (isSuccessful) ? "" : errorCode;
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String message = (isSuccessful) ? "" : errorMessage.replace("＆", "&");
            // Full-width ampersands in the failure message are replaced with ASCII ones before
            // sending.
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));

            // 情報追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));

            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);
        } catch (Exception e) {
        }

        // 送信
        String event = ForDigaApplication.getInstance().getString(R.string.ga_category_renderer_player);
        // Music and photo targets add a parenthesized head word to the category, e.g. renderer
        // category + (music head wording). JsonParams and unknown targets use the plain category.
        if (type == 2) {
            event += resolveWrappedText(R.string.ga_music_head_wording);
        } else if (type == 3) {
            event += resolveWrappedText(R.string.ga_photo_head_wording);
        }
        if (isSuccessful) {
            trackResult(event, 1, params);
        } else {
            trackResult(event, 0, params);
        }
    }

    /**
     * ネットプリント連携カウント
     *
     * @param service           サービス
     * @param numOfImage        対象画像ファイル数
     * @param result            結果
     * @param errorMessage      エラーメッセージ
     * @param errorCode         エラーコード
     */
    public void trackNetPrint(final String service, int numOfImage, int result ,String errorMessage, String errorCode) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // サービス
            String val = (service == null) ? "" : service;
            // A null service is sent as empty text.
            KeyValue value = new KeyValue<String>("service", val);
            contents.add(value);

            // 画像ファイル数
            value = new KeyValue<String>("num_image", String.valueOf(numOfImage));
            contents.add(value);

            // エラーコード
            String errorCodeValue = (errorCode == null) ? "" : errorCode;
            // Unlike the other result hits, the error code is kept whatever the result, with only
            // null turned into empty text. The message is still cleared whenever result is not 0.
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String message = (result != 0) ? "" : errorMessage;
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));

            // 情報追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));

            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        // 送信
        trackResult(ForDigaApplication.getInstance().getString(R.string.ga_category_net_print), result, params);
    }

    /**
     * アルバムに関するカウント
     *
     * @param action        Action種別
     * @param result        実行結果
     * @param errorMessage  エラーメッセージ
     * @param errorCode     エラーコード
     */
    public void trackAlbumUpdate(final String action, int result, String errorMessage ,String errorCode) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // エラーコード
            String errorCodeValue = (result != 0) ? "" : errorCode;
            // There is no type or other content field here. contents holds only the error code,
            // which is kept when result is 0.
            KeyValue value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String message = (result != 0) ? "" : errorMessage;
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));

            // 情報追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));

            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        // カテゴリ
        String category = null;
        // Action names are matched exactly and case-sensitively. An unknown action still builds
        // the JSON but sends nothing, because category stays null.
        if ("UpdateItemMessage".equals(action)) {
            // アルバム内の写真メッセージ更新
            category = ForDigaApplication.getInstance().getString(R.string.ga_category_update_message);
        } else if ("CreateAlbum".equals(action)) {
            // アルバムを新規に作成する
            category = ForDigaApplication.getInstance().getString(R.string.ga_category_create_album);
        } else if ("DestroyAlbum".equals(action)) {
            // アルバムを削除する
            category = ForDigaApplication.getInstance().getString(R.string.ga_category_destroy_album);
        } else if ("UpdateAlbumTitle".equals(action)) {
            // アルバムのタイトルを更新する
            category = ForDigaApplication.getInstance().getString(R.string.ga_category_update_title);
        } else if ("UpdateAlbumCreateChildItem".equals(action)) {
            // アルバムに写真を追加する
            category = ForDigaApplication.getInstance().getString(R.string.ga_category_create_child);
        } else if ("UpdateAlbumDestroyChildItem".equals(action)) {
            // アルバムから写真を削除する
            category = ForDigaApplication.getInstance().getString(R.string.ga_category_destroy_child);
        }

        // 送信
        if (category != null) {
            trackResult(category, result, params);
        }
    }

    /**
     * 成功・失敗・キャンセルを送信する
     *
     * @param category  category
     * @param status    実行結果
     * @param params    パラメータ
     */
    public void trackResult(String category, int status, JSONObject params) {
        String action = null;
        // Status 0 is failed, 1 is success and 2 is cancel. Any other status drops the hit, so
        // callers that pass their own result codes must stay within these three values.
        switch(status) {
            case 0:
                action = ForDigaApplication.getInstance().getString(R.string.ga_action_failed);
                break;
            case 1:
                action = ForDigaApplication.getInstance().getString(R.string.ga_action_success);
                break;
            case 2:
                action = ForDigaApplication.getInstance().getString(R.string.ga_action_cancel);
                break;
            default:
                return;
        }

        // The JSON object, which may be null, is sent as the label.
        sendEventWithLabel(category, action, params);
    }

    /**
     * [汎用]カテゴリ-アクションでのみ送信
     */
    public void sendEvent(String category, String action) {

        // Every event is an ordered list of key-value pairs handed to trackAll in one call. The
        // key names category, action, label and value are fixed across the sendEvent methods.
        ArrayList<KeyValue> list = new ArrayList<KeyValue>();

        //キーを設定
        KeyValue value = new KeyValue<String>("category", category);
        list.add(value);

        value = new KeyValue<String>("action", action);
        list.add(value);

        // EULAの更新が必要な場合は、イベント計測しない
        if (!ForDigaApplication.getInstance().isEulaUpdateNeeded()) {
            // While the EULA needs updating, the list is dropped, not kept for later. Unlike
            // sendScreen, this path never touches lastScreen or the entries.
            sender.trackAll(list);
        }
    }

    /**
     * [汎用]カテゴリー-アクション-値でのみ送信
     */
    public void sendEventWithValue(String category, String action, long value) {

        ArrayList<KeyValue> list = new ArrayList<KeyValue>();

        //キーを設定
        KeyValue keyValue = new KeyValue<String>("category", category);
        list.add(keyValue);

        keyValue = new KeyValue<String>("action", action);
        list.add(keyValue);

        // The value is boxed as a Long, so int counts such as trackBulkDelete's are widened before
        // sending.
        keyValue = new KeyValue<Long>("value", Long.valueOf(value));
        list.add(keyValue);

        // EULAの更新が必要な場合は、イベント計測しない
        if (!ForDigaApplication.getInstance().isEulaUpdateNeeded()) {
            sender.trackAll(list);
        }
    }

    /**
     * [汎用]カテゴリ-アクション-ラベルでのみ送信
     */
    public void sendEventWithLabel(String category, String action, Object label) {

        ArrayList<KeyValue> list = new ArrayList<KeyValue>();

        //キーを設定
        KeyValue value = new KeyValue<String>("category", category);
        list.add(value);

        value = new KeyValue<String>("action", action);
        list.add(value);

        // label is stored as an Object, so strings, JSONObjects and null all pass through
        // unchanged.
        value = new KeyValue<Object>("label", label);
        list.add(value);

        // EULAの更新が必要な場合は、イベント計測しない
        if (!ForDigaApplication.getInstance().isEulaUpdateNeeded()) {
            sender.trackAll(list);
        }
    }

    /**
     * [汎用]カテゴリ-アクション-ラベル-値で送信
     */
    public void sendEventWithLabelValue(String category, String action, Object label, long v) {

        ArrayList<KeyValue> list = new ArrayList<KeyValue>();

        //キーを設定
        KeyValue value = new KeyValue<String>("category", category);
        list.add(value);

        value = new KeyValue<String>("action", action);
        list.add(value);

        value = new KeyValue<Object>("label", label);
        list.add(value);

        // Same layout as sendEventWithLabel, with a fourth pair holding the boxed long.
        value = new KeyValue<Long>("value", Long.valueOf(v));
        list.add(value);

        // EULAの更新が必要な場合は、イベント計測しない
        if (!ForDigaApplication.getInstance().isEulaUpdateNeeded()) {
            sender.trackAll(list);
        }
    }

    /**
     * 写真プレイヤーの結果カウント
     *
     * @param type          コンテンツ種別
     * @param isSuccessful  成功可否
     * @param errorMessage  エラーメッセージ
     * @param errorCode     エラーコード
     */
    public void trackPhotoPlayerStatus(final String type, boolean isSuccessful ,String errorMessage, String errorCode) {
        JSONObject params = null;
        try {
            ArrayList<KeyValue> contents = new ArrayList<KeyValue>();
            ArrayList<KeyValue> jsonResult = new ArrayList<KeyValue>();

            // コンテンツ種別
            String contentType = type;
            // The type text comes straight from the caller, whereas trackPhotoPlayer reads it from
            // the download entry. The JSON layout and the category are the same.
            KeyValue value = new KeyValue<String>("type", contentType);
            contents.add(value);

            // エラーコード
            String errorCodeValue = (isSuccessful) ? "" : errorCode;
            value = new KeyValue<String>("error", errorCodeValue);
            contents.add(value);

            // エラーメッセージ
            String message = (isSuccessful) ? "" : errorMessage;
            value = new KeyValue<String>("message", message);
            jsonResult.add(value);

            // push用のjson情報を作成
            HashMap<String, Object> jsonMap = new HashMap<String, Object>();
            jsonMap.put("contents", AnalyticsJson.listToJson(contents));
            // 実行結果追加
            jsonMap.put("result", AnalyticsJson.listToJson(jsonResult));
            // 環境情報追加
            jsonMap.put("environment", AnalyticsJson.listToJson(currentEnvironment()));

            params = AnalyticsJson.mapToJson(jsonMap);

        } catch (Exception e) {
        }

        // Status 1 for success and 0 for failure, under the photo player category.
        if (isSuccessful) {
            trackResult(
                ForDigaApplication.getInstance().getString(R.string.ga_category_photo_player),
                1, params);
        } else {
            trackResult(
                ForDigaApplication.getInstance().getString(R.string.ga_category_photo_player),
                0, params);
        }
    }

    /**
     * モード付き画面遷移
     *
     * @param className 表示画面のクラス名.
     * @param isOffline オフラインか.
     * @param isDLNA DLNAモードか.
     */
    public void sendModeScreen(String className, boolean isOffline, boolean isDLNA) {
        // A class name missing from buildScreenLabel yields null, which sendScreen drops without a
        // hit.
        String screenName = buildScreenLabel(className, isOffline, isDLNA);
        sendScreen(screenName);
    }

    /**
     * 未対応機能の画面遷移
     *
     * @param functionTitle 機能タイトル.
     * @param isOffline オフラインか.
     * @param isDLNA DLNAモードか.
     */
    public void sendUnsupportedScreen(String functionTitle, boolean isOffline, boolean isDLNA) {
        // An unrecognized function title also yields null, and no hit is sent.
        sendScreen(buildUnsupportedLabel(functionTitle, isOffline, isDLNA));
    }

    /**
     * 番組検索タブの変更時処理
     *
     * @param isSearch 検索から遷移してきた場合true.
     * @param tabPosition タブ順序
     */
    public void trackSearchTab(boolean isSearch, int tabPosition) {
        String stringTabPosition = "";
        // Tab 0 is the program tab and never gets the search prefix. Tabs 1 and 2 get the
        // scene-search hint text in front when isSearch is true. Example: tab 2 from search gives
        // head word + search head word + (hint + channel text).
        if (tabPosition == 0) {
            stringTabPosition = ForDigaApplication.getInstance().getString(R.string.tab_program);
        } else if (tabPosition == 1) {
            stringTabPosition = ForDigaApplication.getInstance().getString(R.string.tab_rec);
            if (isSearch) {
                stringTabPosition
                        = ForDigaApplication.getInstance().getString(R.string.allreclist_scene_search_hint) + stringTabPosition;
            }
        } else if (tabPosition == 2) {
            stringTabPosition = ForDigaApplication.getInstance().getString(R.string.tab_channel);
            if (isSearch) {
                stringTabPosition
                        = ForDigaApplication.getInstance().getString(R.string.allreclist_scene_search_hint) + stringTabPosition;
            }
        }

        // A tab position other than 0 to 2 leaves the variable as the initial empty literal, so no
        // screen is sent.
        if (stringTabPosition != "") {
            String className = currentHeadWording() +
                    ForDigaApplication.getInstance().getString(R.string.ga_pgm_search_head_wording) + parenthesize(stringTabPosition);
            sendScreen(className);
        }
    }

    /**
     * 音楽リスト画面の変更時処理
     *
     * @param isOffline オフラインか.
     * @param isExportList 外部書き出しリスト.
     */
    public void trackMusicList(boolean isOffline, boolean isExportList) {
        String className = bracketResource(R.string.ga_music_head_wording);
        // The plain music list gets no mode suffix at all. The export list gets only the offline
        // suffix, because isDLNA is passed as false.
        if (!isExportList) {
            className +=  ForDigaApplication.getInstance().getString(R.string.music_tab_list);
        } else {
            // 外部書き出しリストはオフライン専用のみ付与する
            className += appendModeSuffix(ForDigaApplication.getInstance().getString(R.string.music_tab_exportlist), isOffline, false);
        }
        sendScreen(className);
    }

    /**
     * 外部保存の設定判定
     *
     * @param isSelectExternal true=外部、false=本体
     */
    public void trackCustomYesNo(boolean isSelectExternal) {
        String stringTabPosition = isSelectExternal ? ForDigaApplication.getInstance().getString(R.string.ga_custom_yes)
                                                    : ForDigaApplication.getInstance().getString(R.string.ga_custom_no);
        // Dimension 5 holds the localized yes or no text. initTracking sets it from whether an
        // external directory path exists.
        updateEntry(5, stringTabPosition);
    }

    /**
     * 録画出力画面変更時処理
     *
     * @param isOffline オフラインか.
     * @param tabPosition タブ順序
     */
    public void trackRecExportList(boolean isOffline, int tabPosition) {
        String className = bracketResource(R.string.ga_rec_head_wording);
        className += ForDigaApplication.getInstance().getString(R.string.menu_exportlist);
        // Tabs 0 to 3 pick all, created, creating or downloaded, and other tabs send nothing. Only
        // the offline suffix can follow, after the tab qualifier, e.g. (all)(offline wording).
        switch (tabPosition) {
            case 0:
                className += resolveWrappedText(R.string.filter_all);
                break;
            case 1:
                className += resolveWrappedText(R.string.created);
                break;
            case 2:
                className += resolveWrappedText(R.string.creating);
                break;
            case 3:
                className += resolveWrappedText(R.string.downloaded);
                break;
            default:
                return;
        }
        className = appendModeSuffix(className, isOffline, false);
        sendScreen(className);
    }

    /**
     * 放送中/録画済みの変更時処理
     *
     * @param sort 選択した項目
     */
    public void trackRecommendNotice(int sort) {
        String className = bracketResource(R.string.ga_rec_head_wording);
        className +=  ForDigaApplication.getInstance().getString(R.string.menu_recommend);
        // A sort value matching neither constant still sends the screen, just without a qualifier.
        if(TvRecommendRootFragment.BROADCAST_SORT == sort) {
            className += resolveWrappedText(R.string.broadcasting_notification);
        } else if (TvRecommendRootFragment.RECORD_SORT == sort) {
            className += resolveWrappedText(R.string.record_notification);
        }
        sendScreen(className);
    }

    /**
     * ニュース一覧選択時処理
     *
     * @param type セレクトしたアイテムID
     */
    public void trackNewsType(int type) {
        String newsType = bracketResource(R.string.ga_rec_head_wording);
        newsType +=  ForDigaApplication.getInstance().getString(R.string.menu_news);
        // Only 0 selects drama news. Every other value, negative ones included, is reported as
        // anime news.
        if (type == 0) {
            newsType += resolveWrappedText(R.string.article_drama_news);
        } else {
            newsType += resolveWrappedText(R.string.article_anime_news);
        }
        sendScreen(newsType);
    }

    /**
     * お気に入り検索結果タブの変更時処理
     *
     * @param tabPosition タブ順序
     */
    public void trackFavoriteResult(int tabPosition) {
        String className = bracketResource(R.string.ga_rec_head_wording);
        className += ForDigaApplication.getInstance().getString(R.string.ga_favorite_result);
        // Positions outside 0 to 2 return without a hit.
        if (tabPosition == 0) {
            className += resolveWrappedText(R.string.tab_program);
        } else if (tabPosition == 1) {
            className += resolveWrappedText(R.string.tab_rec);
        } else if (tabPosition == 2) {
            className += resolveWrappedText(R.string.tab_channel);
        } else {
            return;
        }
        sendScreen(className);
    }

    /**
     * Webサービス利用登録画面の表示
     *
     * @param step 表示した画面
     */
    public void trackWebServiceSetting(int step) {
        String className = bracketResource(R.string.ga_setting_head_wording);
        // Steps 0 to 3 choose the page text. The text is appended directly, with no parentheses,
        // and other steps send nothing.
        switch (step) {
            case 0:
                className += ForDigaApplication.getInstance().getString(R.string.dimora_service_member_registration);
                break;
            case 1:
                className += ForDigaApplication.getInstance().getString(R.string.tvprogram_info_webservice_usage_agreement);
                break;
            case 2:
                className += ForDigaApplication.getInstance().getString(R.string.tvprogram_info_webservice_usage_setting);
                break;
            case 3:
                className += ForDigaApplication.getInstance().getString(R.string.complete_webservice_usage_registration);
                break;
            default:
                return;
        }
        sendScreen(className);
    }

    /**
     * 機器登録（リモート）画面の表示
     *
     * @param step 表示した画面
     */
    public void trackPairingRegistStep(int step) {
        String className = bracketResource(R.string.ga_setting_head_wording);
        className += ForDigaApplication.getInstance().getString(R.string.device_regist);
        // Unlike the similar step methods, an unknown step falls through default and still sends
        // the bare device registration screen.
        switch (step) {
            case 0:
                className += resolveWrappedText(R.string.ga_pairingregist_remote_restriction);
                break;
            case 1:
                className += resolveWrappedText(R.string.ga_pairingregist_remote_number);
                break;
            case 2:
                className += resolveWrappedText(R.string.ga_pairingregist_remote_nickname);
                break;
            case 3:
                className += resolveWrappedText(R.string.ga_pairingregist_remote_check);
                break;
            case 4:
                className += resolveWrappedText(R.string.ga_pairingregist_remote_apply);
                break;
            default:
                break;
        }
        sendScreen(className);
    }

    /**
     * ドラマ・アニメ一覧選択時処理
     *
     * @param genre 選択したジャンル
     */
    public void trackDramaSeries(String genre) {
        String noticeList = bracketResource(R.string.ga_rec_head_wording);
        noticeList +=  ForDigaApplication.getInstance().getString(R.string.menu_drama_series);
        // An unknown genre still sends the screen, without a qualifier.
        if(MatomeListingRequest.defaultGenre.equals(genre)) {
            noticeList += resolveWrappedText(R.string.filter_all);
        } else if (MatomeListingRequest.genreDrama.equals(genre)) {
            noticeList += resolveWrappedText(R.string.genre_drama);
        } else if(MatomeListingRequest.genreAnime.equals(genre)) {
            noticeList += resolveWrappedText(R.string.genre_anime);
        }
        sendScreen(noticeList);
    }

    /**
     * 端末名の設定
     *
     * @param name 端末名.
     */
    public void trackNoticeCategory(String name) {
        // Stores the given text in dimension 4. initTracking passes the manufacturer and model
        // joined by a space. A null name would throw inside updateEntry.
        updateEntry(4, name);
    }

    /**
     * EPGチューナーの追加
     *
     * @param name チューナー名.
     */
    public void trackEpgTuner(String name) {
        String tunerList = bracketResource(R.string.ga_epg_head_wording);
        tunerList +=  ForDigaApplication.getInstance().getString(R.string.epg_title);
        // OTD, BS, CS and 4K add a tuner qualifier, compared case-sensitively. Any other name
        // still sends the EPG screen without one.
        if("OTD".equals(name)){
            tunerList += resolveWrappedText(R.string.tuner_td);
        } else if ("BS".equals(name)) {
            tunerList += resolveWrappedText(R.string.tuner_bs);
        } else if("CS".equals(name)) {
            tunerList += resolveWrappedText(R.string.tuner_cs);
        } else if("4K".equals(name)) {
            tunerList += resolveWrappedText(R.string.tuner_4k);
        }
        sendScreen(tunerList);
    }

    /**
     * 番組系で再生タイプを送信
     *
     * @param isChase 放送中番組の再生のフラグ
     */
    public void trackPlayerType(boolean isChase) {
        String screen = currentHeadWording() + ForDigaApplication.getInstance().getString(R.string.ga_start_player_wording);
        // isChase picks the broadcast wording, and false picks the recorded wording, after the
        // player head text.
        if(isChase) {
            screen += resolveWrappedText(R.string.ga_player_type_broadcast_wording);
        } else {
            screen += resolveWrappedText(R.string.ga_player_type_record_wording);
        }
        sendScreen(screen);
    }

    /**
     * カスタムディメンション初期化
     */
    public void initTracking() {
        // Guarded by the started flag, which this method does not set, so it runs again on every
        // call until markStarted is called. The dimensions are set in the order 1, 3, 4, 2, 5,
        // each through updateEntry. The member-status and no-login steps also clear the
        // dispatcher's identifiers and device id.
        if (!this.isStarted()) {
            // 会員状態初期化
            this.trackDefaultCategory();

            // 有料機能チェック初期化
            this.trackFeatureFlags();

            // 端末名設定
            this.trackNoticeCategory(Build.MANUFACTURER + " " + Build.MODEL);

            // 未ログイン設定
            this.trackNoLogin();
            // External storage counts as selected whenever getExternalDirPath returns a non-null
            // value, even an empty one.
            boolean isExternal = DownloadTaskManager.getInstance().getExternalDirPath() != null
                                                ? true : false;
            this.trackCustomYesNo(isExternal);
        }
    }

    /**
     * シーン再生選択ガイド表示処理
     *
     * @param type チェイス再生/リモート再生
     */
    public void trackPlaybackTarget(int type) {
        String screen = "";
        // Compares against the public static fields. Types other than their current values return
        // without a hit. Both targets end with the scene tab qualifier.
        if(type == PLAYBACK_TARGET_PLAYER) {
            screen = currentHeadWording() + ForDigaApplication.getInstance().getString(R.string.ga_start_player_wording);
        } else if (type == PLAYBACK_TARGET_DEVICE) {
            screen = currentHeadWording() + ForDigaApplication.getInstance().getString(R.string.playback_on_playback_device);
        } else {
            return;
        }
        screen += resolveWrappedText(R.string.tab_scene);
        sendScreen(screen);
    }

    /**
     * デフォルトのカスタムディメンションの設定
     */
    public void trackDefaultCategory() {

        // 会員状態を未ログインで設定
        this.trackMemberStatus(0, null, null);
    }

    /**
     * ログインしていない場合の設定
     */
    public void trackNoLogin() {
        // APP連携ログイン初期化用設定
        updateEntry(2, ForDigaApplication.getInstance().getString(R.string.ga_custom_no));
        // The dispatcher's device id is cleared together with setting dimension 2 to the no text.
        sender.setDeviceId(null);
    }

    /**
     * ログインした場合の設定
     *
     * @param id ログインID
     */
    public void trackLogin(String id) {
        // When the application returns no label for the id, neither dimension 2 nor the device id
        // changes, so the previous login or the no-login state stays in place.
        String label = ForDigaApplication.getInstance().getAccountLabel(id);
        if (label != null) {
            updateEntry(2, label);
            sender.setDeviceId(id);
        }
    }

    /**
     * 有料機能チェック
     */
    public void trackFeatureFlags() {
        // Five preference checks fill bits 0 to 4: audio streaming 1, audio download 2, video
        // streaming 4, video download 8, video share 16. Example: only video streaming and video
        // share on gives 20, binary 10100. %64s pads this to 64 characters, so dimension 3 always
        // holds a 64-digit string, wider than the eight digits from encodeFlags.
        long value = 0;

        value |= !AppPreferences.isAudioStreamingMobile() ? 0 : 0x0001;
        value |= !AppPreferences.isAudioDownloadMobile() ? 0 : 0x0002;
        value |= !AppPreferences.isVideoStreamingMobile() ? 0 : 0x0004;
        value |= !AppPreferences.isVideoDownloadMobile() ? 0 : 0x0008;
        value |= !AppPreferences.isVideoShareMobile() ? 0 : 0x0010;
        // フラグの割り当てはここまで

        // 2進文字列を生成
        String binary = String.format("%64s", Long.toBinaryString(value));
        // 左詰めのスペースを0に
        binary = binary.replace(" ", "0");

        // 有料機能チェック
        updateEntry(3, binary);

    }

    /**
     * ランチャーの番組表ボタン
     */
    public void trackLauncherEpg() {
        // Each launcher button sends the same category and button action, and only the label text
        // differs.
        sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_launcher),
                ForDigaApplication.getInstance().getString(R.string.ga_action_button),
                ForDigaApplication.getInstance().getString(R.string.epg_title));
    }

    /**
     * ランチャーの録画ボタン
     */
    public void trackLauncherRec() {
        // The label is the rec_title text.
        sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_launcher),
                ForDigaApplication.getInstance().getString(R.string.ga_action_button),
                ForDigaApplication.getInstance().getString(R.string.rec_title));
    }

    /**
     * ランチャーの写真を見るボタン
     */
    public void trackLauncherWatchPhoto() {
        // The label is the watch-photo text.
        sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_launcher),
                ForDigaApplication.getInstance().getString(R.string.ga_action_button),
                ForDigaApplication.getInstance().getString(R.string.ga_label_watch_photo));
    }

    /**
     * ランチャーの写真を送るボタン
     */
    public void trackLauncherUploadPhoto() {
        // The label is the upload-photo text.
        sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_launcher),
                ForDigaApplication.getInstance().getString(R.string.ga_action_button),
                ForDigaApplication.getInstance().getString(R.string.ga_label_upload_photo));
    }

    /**
     * ランチャーの音楽ボタン
     */
    public void trackLauncherMusic() {
        // The label is the music_title text.
        sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_launcher),
                ForDigaApplication.getInstance().getString(R.string.ga_action_button),
                ForDigaApplication.getInstance().getString(R.string.music_title));
    }

    /**
     * ランチャーの設定ボタン
     */
    public void trackLauncherSetting() {
        // The label is the middle_setting text.
        sendEventWithLabel(ForDigaApplication.getInstance().getString(R.string.ga_category_launcher),
                ForDigaApplication.getInstance().getString(R.string.ga_action_button),
                ForDigaApplication.getInstance().getString(R.string.middle_setting));
    }

    /**
     * ランチャーの戻る操作
     */
    public void trackLauncherBack() {
        // Back carries no label, only category and action.
        sendEvent(ForDigaApplication.getInstance().getString(R.string.ga_category_launcher),
                ForDigaApplication.getInstance().getString(R.string.ga_action_back));
    }

    /**
     * 現在の環境を返す
     */
    private ArrayList<KeyValue> currentEnvironment() {
        // Uses the model version of the selected device. Callers run this inside their try blocks,
        // so any exception here leaves their params null while the hit is still sent.
        return currentEnvironment(DeviceHistory.getSelectedDevice().getModelVersion());
    }

    /**
     * 現在の環境を返す(指定した端末のmodelを元に環境を取得する）
     */
    private ArrayList<KeyValue> currentEnvironment(String model) {
        // 接続状態
        DeviceSession session = DeviceSessionManager.getInstance().getSession(model);
        String status;
        // Session status 1 is reported as local and 3 as internet. Any other status, or no session
        // for the model, is reported as none.
        if (session != null) {
            int connectionState = session.getStatus();
            if (connectionState == 1) {
                status = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_local);
            } else if (connectionState == 3) {
                status = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_internet);
            } else {
                status = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_none);
            }
        } else {
            status = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_none);
        }

        // The environment pairs are always connection, network and status, in that order.
        ArrayList<KeyValue> environments = new ArrayList<KeyValue>();
        KeyValue value = new KeyValue<String>("connection", status);
        environments.add(value);

        // ネットワーク情報
        String networkState;
        // Network type 1 is wifi and 2 is wwan. Anything else, 0 included, is reported as offline.
        switch (NetworkMonitor.getInstance().getNetworkType()) {
        case 1:
            networkState = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_wifi);
            break;
        case 2:
            networkState = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_wwan);
            break;
        default:
            networkState = ForDigaApplication.getInstance().getString(R.string.ga_jsondata_offline);
        }
        value = new KeyValue<String>("network", networkState);
        environments.add(value);

        // アプリ状態
        // フォアグランドの時true
        String appStatus = ActivityTracker.getInstance().isInForeground() ?
                            ForDigaApplication.getInstance().getString(R.string.ga_jsondata_foreground) :
                                ForDigaApplication.getInstance().getString(R.string.ga_jsondata_background);
        // Foreground or background is read from ActivityTracker when the hit is built, not when
        // the tracked operation started.
        value = new KeyValue<String>("status", appStatus);
        environments.add(value);

        return environments;
    }

    /**
     * An inner, non-static class, so each Entry holds a reference to the tracker instance. Here
     * entries are created only in the tracker's constructor.
     */
    public class Entry {
        private int id;
        private String value;
        private boolean sent;

        public Entry(int id, String value) {
            this.id = id;
            // Null is stored as empty text in both the constructor and setValue, so getValue never
            // returns null.
            this.value = (value == null) ? "" : value;
            this.sent = false;
        }

        public int getId() {
            return id;
        }

        public void setValue(String value) {
            this.value = (value == null) ? "" : value;
            // setValue marks the entry as sent, the constructor leaves it false, and clearSent
            // sets it back. updateEntry calls setValue only when the value really changes.
            this.sent = true;
        }

        public String getValue() {
            return value;
        }

        public boolean isSent() {
            return sent;
        }

        public void clearSent() {
            sent = false;
        }
    }
}
