/*
 * Drives MainActivity against a recorder that each test first finds, logs into through a newly
 * restarted cloud server, and pairs. The tests then check the downloaded-content list, an
 * auto-download job, the local proxy's shutdown, the settings' HDD time, and cast playback with
 * its scene list. Screens are opened through open, which keeps the controller in screen for
 * closeTheScreen; tests that end the activity themselves set it to null. Download tests register a
 * DownloadTaskManager listener, and the waits poll a listener map, a view's texts or a manager's
 * state through until.
 */
package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.laidOut;
import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.texts;
import static com.zennolor.ap.hebd.ford.activity.RecordingScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import com.zennolor.ap.hebd.ford.HostSurfaceView;
import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.auth.DevicePrefs;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest;
import com.zennolor.ap.hebd.ford.download.DownloadTaskManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.player.RecordingStreamTest;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cloud.CloudServer;

/**
 * Screens of part 7 that reach the recorder itself, found on Wi-Fi and paired at home: the
 * downloaded content list of the recordings tab, the recorder's HDD time left in the settings, and a
 * recording played on the TV with cast on, and its scene list opened from the player.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderScreensTest {

    /**
     * The steps run in order. Storage and its folder are readied before anything writes there, the
     * recorder is found before the cloud login, and pairing comes last, after the login type is
     * set.
     */
    @Before
    public void pairedRecorder() throws Exception {
        // Pausing Robolectric's choreographer keeps frame callbacks from running on their own
        // during the test.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        RecorderPairingTest.findRecorder();
        CloudServer.stop();
        // Stopping before starting gives each test a newly started cloud server.
        CloudServer.start();
        Object[] login = CloudJobsTest.login("viewer@example.com", "secret-1");
        // A null reply becomes "no reply", so a failed login shows in the message. A reply must
        // hold 1 first.
        assertEquals("logged in", 1, login == null ? "no reply" : login[0]);
        AppPreferences.setLoginType(false);  // as LoginActivity leaves it
        RecordingScreensTest.pairedRecorderWithCapabilities();
    }

    /**
     * Null when no activity is open or a test has already destroyed it; closeTheScreen checks
     * this.
     */
    private ActivityController<MainActivity> screen;

    private MainActivity open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    /** The screen closed as on a phone (see RecordingScreensTest). */
    @After
    public void closeTheScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** A recording taken out, then the take-out page of the recordings tab with the user's "downloaded" filter; the take-out's id. */
    private int takenOutAndListed() throws Exception {
        // Maps each task id to the state it ended in. until reads this map while the listener
        // fills it.
        Map<Integer, Integer> ended = new ConcurrentHashMap<Integer, Integer>();
        DownloadTaskManager.getInstance().addTaskListener((id, info, state, progress, message) -> {
            // States 3 and 4 are the two counted as ended; the take-out is expected to end in 3.
            if (state == 3 || state == 4) ended.put(id, state);
        });
        ContentInfo info = RecordingStreamTest.recording();
        // The take-out is queued with quality "Standard", and its id keys the listener's map.
        int id = DownloadTaskManager.getInstance().enqueueDownload("1", "0", info, "Standard", false, false, false);
        // Waits for the listener to see this task end, in either end state, before checking that
        // it was 3.
        until(() -> ended.containsKey(id));
        assertEquals(Integer.valueOf(3), ended.get(id));

        // Stored before open, so MainActivity finds it as it starts.
        AppPreferences.setLastFooterFunction(1);
        MainActivity activity = open();
        View page = RecordingScreensTest.openTab(activity, activity.getString(R.string.menu_exportlist), DownloadContentsFragment.class);
        ((Spinner) page.findViewById(R.id.dlc_filter_spinner)).setSelection(1);  // the user picks "downloaded"
        until(() -> texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title).contains("Evening News"));
        // The id lets a caller find the take-out's folder and record.
        return id;
    }

    @Test
    public void aTakenOutRecordingIsInTheDownloadedContentListBesideTheRecordersList() throws Exception {
        takenOutAndListed();
        // The page is taken from the screen that takenOutAndListed left open.
        View page = RecordingScreensTest.page(screen.get(), DownloadContentsFragment.class).getView();
        // Once only: the finished take-out is a stored row, its kept task adds no second one.
        assertEquals(1, java.util.Collections.frequency(java.util.Arrays.asList(texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title).split(";")), "Evening News"));
        // The recorder's own list was read (no "recorder not found" banner, no error).
        assertEquals(View.GONE, page.findViewById(R.id.dlc_warning).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.loading_progress).getVisibility());
        // Under "all" too: the recorder's row of it (same disk) gives way to it; "Creating" and "Created" show the recorder's take-out files by status.
        String[] shown = {"Nature Documentary;Saturday Movie;", "", "Saturday Movie;", "Nature Documentary;"};
        // Filters run 2, 3 then 0, each indexing shown. Index 1 is never visited, and ending on 0
        // leaves "all" selected for the final count.
        for (int filter : new int[] {2, 3, 0}) {
            ((Spinner) page.findViewById(R.id.dlc_filter_spinner)).setSelection(filter);
            // The wait needs only the expected titles at the front; the next line then checks the
            // whole list.
            until(() -> texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title).startsWith(shown[filter]));
            // Removing every "Evening ...;" title leaves only the recorder's rows; under filter 3,
            // for example, just "Nature Documentary;" remains.
            assertEquals(shown[filter], texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title).replaceAll("Evening [^;]*;", ""));
        }
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of matches. For example, "Evening News;X;" splits into 2 parts, giving 1.
        assertEquals(1, texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title).split("Evening News", -1).length - 1);
    }

    @Test
    public void withAutoDownloadOnItsJobTakesOutTheTakeOutFilesTheRecorderHasMade() throws Exception {
        // Keyed by title, so the assertions can tell the two recorder files apart.
        Map<String, Integer> ended = new ConcurrentHashMap<String, Integer>();
        DownloadTaskManager.getInstance().addTaskListener((id, info, state, progress, message) -> {
            if (state == 3 || state == 4) ended.put(info.title, state);
        });
        MainActivity activity = open();
        AutoDownloadSettingFragment setting = new AutoDownloadSettingFragment();
        activity.showFragment(setting);
        // The setting's view exists only after the fragment is shown, so the wait comes before the
        // click.
        until(() -> setting.getView() != null);
        setting.getView().findViewById(R.id.auto_download_setting_on_layout).performClick();
        // Clicking the on row stores setting 1 at once.
        assertEquals(1, AppPreferences.getAutoDownloadSetting());
        // The activity is only paused and stopped here; it is destroyed at the end of this test.
        screen.pause().stop();  // the user leaves the app; the job that the switch scheduled comes, as JobScheduler starts it
        android.os.PersistableBundle job = new android.os.PersistableBundle();
        job.putString("jobdispatcher_tag", "MOJAutoDownloadTask");
        // The job is started by hand on a service Robolectric sets up, with the tag in the extras
        // bundle.
        Robolectric.setupService(com.zennolor.ap.hebd.ford.download.FordJobService.class).onStartJob(
                new android.app.job.JobParameters(null, null, 0, job, null, null, 0, false, false, false, null, null, null));
        // Waits for Nature Documentary to end and for no download to be running. This way, the
        // absence of Saturday Movie is checked only after downloading stops.
        until(() -> ended.containsKey("Nature Documentary") && !DownloadTaskManager.getInstance().isDownloadInProgress());
        // The made take-out file, not Saturday Movie's, which is still being made (and its last copy).
        assertEquals(Integer.valueOf(3), ended.get("Nature Documentary"));
        assertEquals(false, ended.containsKey("Saturday Movie"));
        screen.destroy();
        // Set to null so closeTheScreen does not close it a second time.
        screen = null;
    }

    @Test
    public void theMainScreenClosesWhileItsProxyIsStillServingAConnection() throws Exception {
        open();
        String root = com.zennolor.ap.hebd.ford.jni.HttpdProxyManager.getInstance().getRootUrl();
        // The port is cut from the proxy's root URL; a URL ending in :8080/a/ gives 8080. The
        // regex needs a slash after the port.
        try (java.net.Socket waiting = new java.net.Socket("127.0.0.1", Integer.parseInt(root.replaceAll(".*:(\\d+)/.*", "$1")))) {
            Thread.sleep(200);  // taken by the proxy, its request not yet come
            // A helper thread closes the waiting socket after 5 s, so a shutdown that waited on
            // this connection would take at least that long.
            new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    waiting.close();
                } catch (Exception e) {
                }
            }).start();
            long closing = System.currentTimeMillis();
            screen.pause().stop().destroy();
            screen = null;
            // Under 4 s shows that destroy did not wait for the 5 s close.
            assertEquals(true, System.currentTimeMillis() - closing < 4000);
            // The proxy is stopped by the time destroy returns.
            assertEquals(false, com.zennolor.ap.hebd.ford.jni.HttpdProxyManager.getInstance().isRunning());
        }
    }

    @Test
    public void theTakeOutPageListsTheRecordersRecordingsUnderAllAndOneTakenOutFromItsRowIsDeleted() throws Exception {
        AppPreferences.setLastFooterFunction(1);
        MainActivity activity = open();
        View page = RecordingScreensTest.openTab(activity, activity.getString(R.string.menu_exportlist), DownloadContentsFragment.class);
        ((Spinner) page.findViewById(R.id.dlc_filter_spinner)).setSelection(0);  // the user picks "all"
        // split drops the trailing empty part, so "A;B;C;" counts 3 rows.
        until(() -> texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title).split(";").length == 3);
        assertEquals("Evening News;Nature Documentary;Saturday Movie;", texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title));
        assertNotEquals("no \"no content\" notice", View.VISIBLE, page.findViewById(R.id.dlc_program_list_nocontents).getVisibility());

        // A recording taken out from its row's icon is marked downloaded there; deleted from its menu, the row stays without the mark; and so again.
        String downloaded = activity.getString(R.string.downloaded);
        // Two rounds show that a row whose take-out was deleted can be taken out again.
        for (int round = 0; round < 2; round++) {
            Thread.sleep(510);
            RecordingScreensTest.row(laidOut(page, R.id.dlc_program_list), "Evening News").findViewById(R.id.dlc_download_img).performClick();
            until(() -> texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_program_stat).startsWith(downloaded));
            // Only the first row, Evening News, carries the downloaded mark; the other two keep
            // the recorder's statuses.
            assertEquals(downloaded + ";Created;Creating;", texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_program_stat));
            Thread.sleep(510);
            RecordingScreensTest.row(laidOut(page, R.id.dlc_program_list), "Evening News").findViewById(R.id.dlc_overflow_img).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_delete).performClick();
            // The overflow menu's delete opens a confirm dialog, and its positive button carries
            // out the delete.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // An empty first status means the downloaded mark is gone.
            until(() -> texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_program_stat).equals(";Created;Creating;"));
            assertEquals(";Created;Creating;", texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_program_stat));
            assertEquals("Evening News;Nature Documentary;Saturday Movie;", texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title));
        }
    }

    @Test
    public void aTakeOutDeletedFromItsMenuLeavesTheListAndThePhone() throws Exception {
        int id = takenOutAndListed();
        // Each take-out's folder is named by its id as eight hex digits; id 26 gives 0000001a.
        File folder = new File(DownloadTaskManager.getInstance().getExternalDirPath(), String.format("%08x", id));
        assertEquals(true, folder.exists());
        View page = RecordingScreensTest.page(screen.get(), DownloadContentsFragment.class).getView();
        RecordingScreensTest.row(laidOut(page, R.id.dlc_program_list), "Evening News").findViewById(R.id.dlc_overflow_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until both the row and the folder are gone.
        until(() -> texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title).isEmpty() && !folder.exists());
        assertEquals("", texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title));
        // The stored record of the take-out is gone as well.
        assertEquals(null, DownloadTaskManager.getInstance().getDownloadRecord(id));
        assertEquals(false, folder.exists());
    }

    @Test
    public void theSettingsShowTheRecordersHddTimeLeft() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.setting_button).performClick();
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // The HDD row can be found only once the settings screen is shown.
        until(() -> activity.findViewById(R.id.hdd_remain_setting) != null);
        assertEquals(true, activity.findViewById(R.id.hdd_remain_setting).isEnabled());
        Thread.sleep(510);
        MusicJobsTest.tap(decor, "Hdd remain setting");
        // The expected text fills the HDD string with 1000 and with the pushed recording mode
        // stored for M0001.
        String left = activity.getString(R.string.hdd_remain_text, "1000", DevicePrefs.getInstance().getHddPushRecMode("M0001"));
        // Polls the decor view until some view shows exactly that text.
        assertNotNull(SettingJobsTest.await(() -> MusicJobsTest.text(decor, left)));
    }

    @Test
    public void withCastOnARecordingPlaysOnTheTvAndItsScenesOpenFromThePlayer() throws Exception {
        AppPreferences.setDispDeviceId("00112233aabbccdd");
        AppPreferences.setLastFooterFunction(1);
        DeviceHistory.selectRenderer(DeviceHistory.getSelectedDevice());  // the recorder drives the TV, as pairing leaves it
        MainActivity activity = open();
        // Cast is tapped only after the session with the home recorder is connected.
        until(() -> DeviceSessionManager.getInstance().isSelectedConnectedHome());
        activity.findViewById(R.id.cast_img).performClick();
        View page = RecordingScreensTest.page(activity, ReclistFragment.class).getView();
        until(() -> texts(laidOut(page, R.id.recycler_view), R.id.wal_text_title).contains("Morning news"));
        // Tapping the row with cast on is expected to open RendererPlayerFragment, which the next
        // line looks up.
        RecordingScreensTest.row(laidOut(page, R.id.recycler_view), "Morning news").findViewById(R.id.linearLayout).performClick();
        View player = RecordingScreensTest.page(activity, RendererPlayerFragment.class).getView();
        // The recording's scenes reach the player's panel; a tap opens them grouped by corner.
        until(() -> player.findViewById(R.id.no_scene_text).getVisibility() == View.INVISIBLE);
        player.findViewById(R.id.scene_list_layout).performClick();
        View scenes = RecordingScreensTest.page(activity, PlaySceneListFragment.class).getView();
        until(() -> texts(laidOut(scenes, R.id.scene_recycler_list), R.id.corner_text).contains("Headlines"));
        // Corners are listed once each, in order, and the topic texts begin with the first
        // corner's topics.
        assertEquals("Headlines;Sports;", texts(laidOut(scenes, R.id.scene_recycler_list), R.id.corner_text));
        assertEquals(true, texts(laidOut(scenes, R.id.scene_recycler_list), R.id.topic_text).startsWith("Top stories;Weather;"));
    }

    @Test
    @Config(shadows = HostSurfaceView.class)  // the player's picture, which it plays once it has (see RecordingScreensTest)
    public void aRecordingTakenOutFromItsDownloadIconIsInTheDownloadedListAndPlaysOffline() throws Exception {
        Map<Integer, Integer> ended = new ConcurrentHashMap<Integer, Integer>();
        DownloadTaskManager.getInstance().addTaskListener((id, info, state, progress, message) -> {
            if (state == 3 || state == 4) ended.put(id, state);
        });
        AppPreferences.setLastFooterFunction(1);
        MainActivity activity = open();
        View list = RecordingScreensTest.page(activity, ReclistFragment.class).getView();
        until(() -> texts(laidOut(list, R.id.recycler_view), R.id.wal_text_title).contains("Evening drama"));
        RecordingScreensTest.row(laidOut(list, R.id.recycler_view), "Evening drama").findViewById(R.id.wal_download_img).performClick();
        // Waits for the quality dialog to be shown with its TVGA1500 choice.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quality_TVGA1500) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quality_TVGA1500).performClick();
        until(() -> !ended.isEmpty() && !DownloadTaskManager.getInstance().isDownloadInProgress());
        // "[3]" means exactly one task ended, and it ended in state 3.
        assertEquals("taken out", "[3]", ended.values().toString());

        View page = RecordingScreensTest.openTab(activity, activity.getString(R.string.menu_exportlist), DownloadContentsFragment.class);
        ((Spinner) page.findViewById(R.id.dlc_filter_spinner)).setSelection(1);  // the user picks "downloaded"
        // Under "downloaded", only this take-out is listed.
        until(() -> texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title).equals("Evening drama;"));
        assertEquals("Evening drama;", texts(laidOut(page, R.id.dlc_program_list), R.id.dlc_text_title));
        activity.getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);  // the player's router, as the play test sets it up
        ForDigaApplication.getInstance().syncStoredValues();  // the playback method, as the splash sets it on each start
        // A tap on the saved take-out plays it on the phone's player.
        RecordingScreensTest.row(laidOut(page, R.id.dlc_program_list), "Evening drama").findViewById(R.id.linearLayout).performClick();
        // The tap adds PlayerFragment at once, before playback starts.
        assertEquals(true, RecordingScreensTest.page(activity, PlayerFragment.class).isAdded());
        // It opens the take-out kept on the phone (in the quality it was taken out in), not the recorder's stream.
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        String stream = MusicJobsTest.await(() -> player.getCurrentItem() != null ? player.getCurrentItem().contentUrl : null);
        // String.valueOf turns a null URL into "null", so a missing item fails this check instead
        // of throwing.
        assertEquals(true, String.valueOf(stream).contains("/VIDEO-TVGA1500-0-"));
        PlayerFragment shown = RecordingScreensTest.page(activity, PlayerFragment.class);
        assertEquals("playing", 6, RecordingStreamTest.runUntil(() -> player.getState() == 6));
        // The back key closes the player, and the take-out kept on the phone is found to mark its play.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> !shown.isAdded());
        assertEquals(false, shown.isAdded());
    }
}
