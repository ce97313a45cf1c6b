package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.HostSurfaceView;
import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.player.MediaPlayerManager;
import com.zennolor.ap.hebd.ford.player.RecordingStreamTest;
import com.zennolor.ap.hebd.ford.ui.utility.LoadingDialog;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.dokodemodiga.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * Recordings screens (part 7) as the app hosts them: the main screen's recordings tab with its pages
 * (recordings list, watch later, play history), against the cloud stand-in.
 * Spinners report their selection after layout, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurfaceView.class)
public class RecordingScreensTest {

    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void pairedAndOnTheRecordingsTab() throws Exception {
        ShadowChoreographer.setPaused(true);
        CloudServer.stop();
        CloudServer.start();
        Object[] login = CloudJobsTest.login("viewer@example.com", "secret-1");
        assertEquals("logged in", 1, login == null ? "no reply" : login[0]);
        pairedRecorderWithCapabilities();
        AppPreferences.setLastFooterFunction(1);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    /** The stand-in recorder, paired at home and selected, as pairing leaves it. */
    public static void pairedRecorderWithCapabilities() throws Exception {
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8));
        recorder.setPairingType("0");
        recorder.setDtcpExpireDate("20991231");
        // Its capabilities as the cloud lists them, with the take-out qualities (watch later names the first).
        recorder.setDeviceCapabilityJson("{\"enabled\":true,\"active\":true,\"recordable\":true,\"playable\":true,\"downloadable\":true,"
                + "\"channels\":[{\"name\":\"Standard\",\"number\":0,\"id\":\"0\",\"default\":true},{\"name\":\"TVGA1500\",\"number\":1,\"id\":\"VGA 1.5Mbps\"}]}");
        DeviceHistory.recordDevice(recorder);
        DeviceHistory.selectDevice(recorder);
    }

    /**
     * The screen closes as on a phone, so that the app's singletons (device sessions, transaction
     * monitor) let it go. Left open, earlier methods' screens kept working in the same JVM; the next
     * login could then outlast its wait, and the list request went out without its key and failed.
     */
    @After
    public void closeTheScreen() {
        screen.pause().stop().destroy();
    }

    /** Runs the app's clock until the condition holds (replies come on background threads). */
    static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity activity, Class<T> type) throws Exception {
        until(() -> find(activity.getSupportFragmentManager(), type) != null);
        return (T) find(activity.getSupportFragmentManager(), type);
    }

    private static Fragment find(FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
            Fragment inner = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The rows of a list as laid out on a phone's screen. */
    static RecyclerView laidOut(View page, int listId) {
        RecyclerView list = page.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    static String texts(RecyclerView list, int textId) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) {
                texts.append(text.getText()).append(';');
            }
        }
        return texts.toString();
    }

    private String recordings() throws Exception {
        View page = page(activity, ReclistFragment.class).getView();
        until(() -> texts(laidOut(page, R.id.recycler_view), R.id.wal_text_title).contains("Morning news"));
        return texts(laidOut(page, R.id.recycler_view), R.id.wal_text_title);
    }

    /** The row of a list that shows this text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Opens the overflow menu of a recording's row and taps one of its entries. */
    private void menu(String title, int entry) throws Exception {
        row(laidOut(page(activity, ReclistFragment.class).getView(), R.id.recycler_view), title).findViewById(R.id.wal_overflow_img).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.findViewById(entry).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theRecordingsTabListsTheRecordersRecordingsNewestFirstAndATitleIsEdited() throws Exception {
        assertEquals("Evening drama;Morning news;", recordings());

        menu("Evening drama", R.id.overflow_edit_title);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.edittitle)).setText("Late drama");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View page = page(activity, ReclistFragment.class).getView();
        until(() -> "Late drama;Morning news;".equals(texts(laidOut(page, R.id.recycler_view), R.id.wal_text_title)));
        assertEquals("Late drama;Morning news;", recordings());
        assertEquals("Late drama", CloudServer.start().state().recordings.getJSONObject(1).getString("title"));
    }

    @Test
    public void theRecordingsAreListedInTheOrderPickedFromTheSortMenu() throws Exception {
        recordings();
        View page = page(activity, ReclistFragment.class).getView();
        // The sort menu's oldest first, title ascending and title descending, one after another.
        String[][] cases = {{"1", "Morning news;Evening drama;"}, {"3", "Evening drama;Morning news;"}, {"2", "Morning news;Evening drama;"}};
        for (String[] c : cases) {
            ((android.widget.Spinner) page.findViewById(R.id.broadcast_or_title_sort_select_spinner)).setSelection(Integer.parseInt(c[0]));
            until(() -> c[1].equals(texts(laidOut(page, R.id.recycler_view), R.id.wal_text_title)));
            assertEquals(c[1], texts(laidOut(page, R.id.recycler_view), R.id.wal_text_title));
        }
    }

    @Test
    public void aDeletedRecordingLeavesTheServersList() throws Exception {
        recordings();
        menu("Morning news", R.id.overflow_delete_content);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudServer server = CloudServer.start();
        until(() -> server.state().recordings.length() == 2);
        assertEquals(2, server.state().recordings.length());
    }

    /** The user leaves the app before the delete's reply: the screen's stop closes the row's menu, and the reply comes without it. */
    @Test
    public void aDeleteAnsweredAfterTheUserLeftTheAppIsTakenWithoutTheClosedMenu() throws Exception {
        recordings();
        menu("Morning news", R.id.overflow_delete_content);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof LoadingDialog); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // The spinner shows: the user leaves before the reply comes, and comes back.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        screen.pause().stop();
        until(() -> !loading.isShowing());
        assertEquals(false, loading.isShowing());
        screen.restart().resume();
    }

    /** A pull down the recordings list has the recorder read its programme data again: the banner shows the crawl's progress until it is done. */
    @Test
    public void aPullDownTheRecordingsListShowsTheCrawlBannerUntilTheCrawlIsDone() throws Exception {
        recordings();
        ViewGroup pulled = page(activity, ReclistFragment.class).getView().findViewById(R.id.swipe_refresh);
        pulled.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pulled.layout(0, 0, 1080, 1920);
        long now = SystemClock.uptimeMillis();
        for (int y = 100; y <= 1100; y += 100) {
            pulled.dispatchTouchEvent(MotionEvent.obtain(now, now, y == 100 ? MotionEvent.ACTION_DOWN : y == 1100 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        // The spinner (beside the list) settles: the framework ends its animation in a drawn frame, which Robolectric does not draw.
        Method settled = View.class.getDeclaredMethod("onAnimationEnd");
        settled.setAccessible(true);
        settled.invoke(pulled.getChildAt(1));
        // The banner is shown with each progress the crawl reports, and hidden once it is done.
        View banner = activity.findViewById(R.id.crawling_status);
        TextView progress = banner.findViewById(R.id.wal_crawling_progress);
        String done = activity.getString(R.string.wal_crawling_progress, "100%");
        until(() -> done.equals(progress.getText().toString()) && banner.getVisibility() == View.GONE);
        assertEquals(done, progress.getText().toString());
        assertEquals(View.GONE, banner.getVisibility());
    }

    private ArrayList<View> play(String title) throws Exception {
        recordings();
        return play(laidOut(page(activity, ReclistFragment.class).getView(), R.id.recycler_view), title);
    }

    /** Taps a recording's row of a list, at home on the recorder's network, and waits until the phone's player plays it; gives the title views shown. */
    private ArrayList<View> play(RecyclerView list, String title) throws Exception {
        // The player's HDMI monitor keeps an earlier test's router, whose shared state Robolectric
        // clears after each test; this test's own router sets it up again.
        activity.getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);
        // The phone at home, on the recorder's network: the recording streams from the recorder itself.
        RecordingStreamTest.selectRecorder();
        View row = row(list, title);
        (row.hasOnClickListeners() ? row : row.findViewById(R.id.linearLayout)).performClick();
        View player = page(activity, PlayerFragment.class).getView();
        assertEquals("playing", 6, RecordingStreamTest.runUntil(() -> MediaPlayerManager.getInstance().getState() == 6));
        ArrayList<View> shown = new ArrayList<View>();
        until(() -> {
            player.findViewsWithText(shown, title, View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        });
        return shown;
    }

    @Test
    public void tappingARecordingPlaysItOnThePhonesPlayerWhichOffersItsScenes() throws Exception {
        // Back pressed right after the tap, while the player still loads the recording: the player closes and the app goes on.
        recordings();
        activity.getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);
        RecordingStreamTest.selectRecorder();
        row(laidOut(page(activity, ReclistFragment.class).getView(), R.id.recycler_view), "Morning news").findViewById(R.id.linearLayout).performClick();
        PlayerFragment loading = (PlayerFragment) find(activity.getSupportFragmentManager(), PlayerFragment.class);
        // The key comes as soon as the player is handed the recording, before it has selected it.
        for (int i = 0; i < 5000 && !loading.isPlayerActive(); i++) {
            Thread.sleep(1);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("closed", 1, RecordingStreamTest.runUntil(() -> MediaPlayerManager.getInstance().getState() == 1 && !loading.isAdded()));
        Thread.sleep(510);  // the list takes no second tap within 500 ms
        assertEquals("the title is shown", 1, play("Morning news").size());
        // The player's scene list, as the TV player's: its corners listed; a scene plays for premium members only.
        View player = page(activity, PlayerFragment.class).getView();
        ArrayList<View> control = new ArrayList<View>();
        until(() -> {
            player.findViewsWithText(control, activity.getString(R.string.player_scene_list), View.FIND_VIEWS_WITH_TEXT);
            return !control.isEmpty();
        });
        control.get(0).performClick();
        View scenes = page(activity, PlaySceneListFragment.class).getView();
        until(() -> texts(laidOut(scenes, R.id.scene_recycler_list), R.id.corner_text).contains("Headlines"));
        assertEquals("Headlines;Sports;", texts(laidOut(scenes, R.id.scene_recycler_list), R.id.corner_text));
        row(laidOut(scenes, R.id.scene_recycler_list), "Headlines").performClick();
        ShadowLooper.idleMainLooper();
        TextView premium = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.induction_premium_member_message);
        assertEquals(activity.getString(R.string.to_play_scene), premium.getText().toString());
    }

    @Test
    public void aSeriesOfTheGroupedListListsItsRecordingsAndOnePlays() throws Exception {
        recordings();
        View page = page(activity, ReclistFragment.class).getView();
        page.findViewById(R.id.rec_changelist_control_button).performClick();
        until(() -> texts(laidOut(page, R.id.recycler_view), R.id.count).contains("1 recordings"));
        row(laidOut(page, R.id.recycler_view), "Morning news").findViewById(R.id.linearLayout).performClick();
        View series = page(activity, RecordSummaryDetailFragment.class).getView();
        until(() -> texts(laidOut(series, R.id.summary_record_list), R.id.wal_text_title).contains("Morning news"));
        assertEquals("1 recordings", ((TextView) series.findViewById(R.id.summary_count_text)).getText().toString());
        assertEquals(1, play(laidOut(series, R.id.summary_record_list), "Morning news").size());
    }

    @Test
    public void aRecordingsDetailOpensFromItsRowAndItsSceneTabListsTheRecordingsScenes() throws Exception {
        recordings();
        row(laidOut(page(activity, ReclistFragment.class).getView(), R.id.recycler_view), "Morning news").findViewById(R.id.wal_detail_img).performClick();
        TabHost tabs = page(activity, RecordedProgramTopFragment.class).getView().findViewById(R.id.tabHost);
        // The scene tab switches on a touch released inside it.
        View sceneTab = tabs.getTabWidget().getChildTabViewAt(1);
        sceneTab.layout(0, 0, 200, 100);
        long now = SystemClock.uptimeMillis();
        sceneTab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        sceneTab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 50, 0));
        View scenes = page(activity, DetailSceneListFragment.class).getView();
        until(() -> texts(laidOut(scenes, R.id.scene_recycler_list), R.id.corner_text).contains("Headlines"));
        assertEquals("Headlines;Sports;", texts(laidOut(scenes, R.id.scene_recycler_list), R.id.corner_text));
        assertEquals(true, texts(laidOut(scenes, R.id.scene_recycler_list), R.id.topic_text).startsWith("Top stories;Weather;"));
    }

    /** Opens a page of the recordings tab the way its tab strip does. */
    static View openTab(MainActivity activity, String label, Class<? extends Fragment> type) throws Exception {
        TabHost tabs = page(activity, MainTabFragment.class).getView().findViewById(android.R.id.tabhost);
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            View tab = tabs.getTabWidget().getChildTabViewAt(i);
            ArrayList<View> found = new ArrayList<View>();
            tab.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                tab.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        return page(activity, type).getView();
    }

    /** A row's overflow menu, one of its entries, then yes in the confirmation. */
    private static void deleteRow(RecyclerView list, String title) {
        row(list, title).findViewById(R.id.wal_overflow_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.overflow_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aRecordingAddedToWatchLaterIsListedThereWhereItPlaysAndIsDeleted() throws Exception {
        recordings();
        menu("Evening drama", R.id.overflow_add_wal);
        CloudServer server = CloudServer.start();
        until(() -> server.state().watchLater.length() == 1);

        View page = openTab(activity, activity.getString(R.string.menu_watchlater), WatchLaterFragment.class);
        until(() -> texts(laidOut(page, R.id.wal_program_list), R.id.wal_text_title).contains("Evening drama"));
        assertEquals("Evening drama;", texts(laidOut(page, R.id.wal_program_list), R.id.wal_text_title));
        // At home on the recorder's network, the row plays the recording on the phone's player; the back key closes it.
        activity.getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);
        RecordingStreamTest.selectRecorder();
        row(laidOut(page, R.id.wal_program_list), "Evening drama").findViewById(R.id.linearLayout).performClick();
        page(activity, PlayerFragment.class);
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        assertEquals("playing", 6, RecordingStreamTest.runUntil(() -> manager.getState() == 6 && "Evening drama".equals(manager.getCurrentItem().title)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("closed", 1, RecordingStreamTest.runUntil(() -> manager.getState() == 1));
        Thread.sleep(510);  // the list takes no second tap within 500 ms
        deleteRow(laidOut(page, R.id.wal_program_list), "Evening drama");
        until(() -> server.state().watchLater.length() == 0);
        until(() -> texts(laidOut(page, R.id.wal_program_list), R.id.wal_text_title).isEmpty());
        assertEquals("", texts(laidOut(page, R.id.wal_program_list), R.id.wal_text_title));
    }

    @Test
    public void playedRecordingsAreInThePlayHistoryTabNewestFirstUntilDeleted() throws Exception {
        CloudServer server = CloudServer.start();
        for (String title : new String[] {"Morning news", "Evening drama"}) {
            Thread.sleep(510);  // the list takes no second tap within 500 ms
            play(title);
            // The back key closes the player, and the play goes to the history.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            until(() -> find(activity.getSupportFragmentManager(), PlayerFragment.class) == null);
            assertEquals(null, find(activity.getSupportFragmentManager(), PlayerFragment.class));
        }
        // Each play is kept, the last first (a player left open by an earlier test closes on the first play and may add an older one).
        until(() -> server.state().playHistory.toString().contains("REC0002"));
        assertEquals("REC0002", server.state().playHistory.getJSONObject(0).getString("requestid"));
        assertEquals("REC0001", server.state().playHistory.getJSONObject(1).getString("requestid"));

        View page = openTab(activity, activity.getString(R.string.play_history_list), PlayHistoryFragment.class);
        until(() -> texts(laidOut(page, R.id.play_history_program_list), R.id.wal_text_title).startsWith("Evening drama;Morning news;"));
        assertEquals(true, texts(laidOut(page, R.id.play_history_program_list), R.id.wal_text_title).startsWith("Evening drama;Morning news;"));
        int kept = server.state().playHistory.length();
        deleteRow(laidOut(page, R.id.play_history_program_list), "Evening drama");
        until(() -> server.state().playHistory.length() == kept - 1);
        assertEquals("REC0001", server.state().playHistory.getJSONObject(0).getString("requestid"));
    }

    @Test
    public void aTitleTooLongOrWithACharacterTheRecorderCannotShowIsRefusedOnTheSpot() throws Exception {
        recordings();
        menu("Evening drama", R.id.overflow_edit_title);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        TextView error = edit.findViewById(R.id.edit_title_error_message);
        String[][] cases = {
            {new String(new char[511]).replace('\0', 'a'), activity.getString(R.string.edit_title_over_limit)},
            {"Drama\u00e9", activity.getString(R.string.edit_title_containing_irregular_character, "6")},
        };
        for (String[] c : cases) {
            ((EditText) edit.findViewById(R.id.edittitle)).setText(c[0]);
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(c[1], error.getText().toString());
            assertEquals(View.VISIBLE, error.getVisibility());
        }
        assertEquals(true, edit.isShowing());
        assertEquals("Evening drama", CloudServer.start().state().recordings.getJSONObject(1).getString("title"));
    }

    /** A recording deleted, then the list read again in another order: the row that held it shows another recording across the list's width. */
    @Test
    public void aRowThatHeldADeletedRecordingShowsTheNextAcrossTheListsWidth() throws Exception {
        recordings();
        menu("Evening drama", R.id.overflow_delete_content);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View page = page(activity, ReclistFragment.class).getView();
        until(() -> row(laidOut(page, R.id.recycler_view), "Evening drama").getVisibility() == View.GONE);
        ((android.widget.Spinner) page.findViewById(R.id.broadcast_or_title_sort_select_spinner)).setSelection(1);
        until(() -> "Morning news;".equals(texts(laidOut(page, R.id.recycler_view), R.id.wal_text_title)));
        assertEquals(1080, row(laidOut(page, R.id.recycler_view), "Morning news").getWidth());
    }

    /** The scene tab's submenu open when the system recreates the screen (a turn, a restore): the screen comes back, the submenu closed. */
    @Test
    public void theSceneTabsSubmenuOpenWhenTheScreenIsRecreatedCloses() throws Exception {
        aRecordingsDetailOpensFromItsRowAndItsSceneTabListsTheRecordingsScenes();
        View scenes = page(activity, DetailSceneListFragment.class).getView();
        laidOut(scenes, R.id.scene_recycler_list).findViewById(R.id.submenu_button).performClick();
        page(activity, DetailSceneListFragment.SubmenuDialog.class);
        android.os.Bundle state = new android.os.Bundle();
        screen.pause().stop().saveInstanceState(state).destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = screen.get();
        ShadowLooper.idleMainLooper();
        assertEquals(null, find(activity.getSupportFragmentManager(), DetailSceneListFragment.SubmenuDialog.class));
    }
}
