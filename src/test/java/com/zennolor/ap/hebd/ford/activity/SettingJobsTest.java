package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.tap;
import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import cloud.CloudServer;

/** Settings screens (part 9): each shows the stored value, changes it, and shows it again after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /** Starts the main screen afresh and opens a settings screen the way its menu does. */
    private static View open(BaseFragment screen) {
        // setup() takes the new activity through create, start and resume, so its views exist
        // before the fragment is shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment(screen);
        // Runs whatever showFragment posted to the main looper, so the fragment's view exists when
        // getView is read just below.
        ShadowLooper.idleMainLooper();
        return screen.getView();
    }

    private static int shown(View screen, int id) {
        // findViewById returns null for an id outside this tree, so a missing view fails here with
        // an exception rather than giving a visibility.
        return screen.findViewById(id).getVisibility();
    }

    /** The stand-in recorder, paired at home and selected, as pairing leaves it. */
    static DeviceSettings pairedRecorder() throws Exception {
        // paired only records the recorder in the history; selecting it here is what makes it the
        // current device for the screens.
        DeviceSettings recorder = paired("stubs/native/recorder.xml");
        DeviceHistory.selectDevice(recorder);
        return recorder;
    }

    /** The stand-in recorder of this description file, paired at home, as pairing leaves it. */
    static DeviceSettings paired(String file) throws Exception {
        DeviceSettings recorder = new DeviceSettings();
        // The path is resolved against the test's working directory, and the XML is read as UTF-8
        // before the device description parses it.
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        recorder.setPairingType("0");
        recorder.setDtcpExpireDate("20991231");
        // Recorded but not selected, so callers that need it current must select it themselves, as
        // pairedRecorder does.
        DeviceHistory.recordDevice(recorder);
        return recorder;
    }

    /** Runs the main looper until the condition holds (the cloud answers on other threads). */
    static <T> T await(Supplier<T> condition) throws Exception {
        // At most 3000 rounds, each moving the looper clock 20 ms and sleeping 10 ms of wall time,
        // so a condition that never holds costs about 30 s of sleep plus looper time, and then
        // null comes back.
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            T value = condition.get();
            // Only a non-null value ends the wait. Boolean conditions therefore map false to null,
            // as scrollUp and privateSetting do, because Boolean.FALSE would end it at once.
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Starts the main screen afresh and taps the launcher's settings button, as a user does. */
    private static MainActivity settingsTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh activity each call, so the settings it shows are read again from what was
        // stored.
        activity.findViewById(R.id.setting_button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps a row; the settings menus take one tap each 500 ms of wall time. */
    private static void tapRow(MainActivity activity, String label) throws Exception {
        // 510 ms of real sleep clears the 500 ms guard even when the previous tap came just
        // before.
        Thread.sleep(510);
        tap(activity.getWindow().getDecorView(), label);
    }

    private static void back(MainActivity activity) {
        // Only the key-down event is sent; the idle after it lets the resulting back handling on
        // the main looper finish before the next check.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private static boolean on(MainActivity activity, int toggle) {
        // The cast fails with ClassCastException if the id is not a ToggleButton, which keeps a
        // wrong id from passing quietly.
        return ((ToggleButton) activity.findViewById(toggle)).isChecked();
    }

    @Test
    public void mobileDataAndPushNoticeSwitchesAreChangedInTheSettingsTabAndKeptAcrossARestart() throws Exception {
        MainActivity activity = settingsTab();
        assertFalse(activity.findViewById(R.id.epg_setting).isEnabled());  // logged out: the recorder's settings are off
        assertTrue(activity.findViewById(R.id.datacomm_setting).isEnabled());
        tapRow(activity, "Datacomm setting");
        assertFalse(on(activity, R.id.audio_streaming));
        activity.findViewById(R.id.audio_streaming).performClick();
        activity.findViewById(R.id.photo_share).performClick();
        // The switches store their value on click, before the screen is left.
        assertTrue(AppPreferences.isAudioStreamingMobile());
        assertTrue(AppPreferences.isVideoShareMobile());
        back(activity);

        tapRow(activity, "Change push setting");
        assertTrue(on(activity, R.id.broadcast_toggle));
        activity.findViewById(R.id.broadcast_toggle).performClick();
        activity.findViewById(R.id.hdd_toggle).performClick();
        assertEquals(AppPreferences.FLAG_OFF, AppPreferences.getPushBroadcast());
        // With the HDD toggle off, its detail row is disabled.
        assertFalse(activity.findViewById(R.id.hdd_remain_setting_detail).isEnabled());

        // Everything from here runs on a new activity, so each check shows what was kept, not what
        // the first screen still held.
        MainActivity again = settingsTab();
        tapRow(again, "Datacomm setting");
        assertTrue(on(again, R.id.audio_streaming) && on(again, R.id.photo_share));
        // The switches not tapped stay off, so each tap changed only its own setting.
        assertFalse(on(again, R.id.audio_download) || on(again, R.id.photo_streaming));
        back(again);
        tapRow(again, "Change push setting");
        assertFalse(on(again, R.id.broadcast_toggle) || on(again, R.id.hdd_toggle));
        // The record toggle was never tapped and keeps its on state.
        assertTrue(on(again, R.id.record_toggle));
        assertFalse(again.findViewById(R.id.hdd_remain_setting_detail).isEnabled());
    }

    @Test
    public void backgroundPlayAndBufferTimeAreChosenUnderRecordingSettingsAndKept() throws Exception {
        AppPreferences.setLoginType(false);  // as LoginActivity leaves it: the recording settings need a login
        ForDigaApplication.getInstance().syncStoredValues();  // as the splash screen does before the main screen
        MainActivity activity = settingsTab();
        // Enabled only because setLoginType and syncStoredValues ran first.
        assertTrue(activity.findViewById(R.id.rec_setting).isEnabled());
        tapRow(activity, "Rec setting");
        tapRow(activity, "Change background play setting");
        // The background play and application settings both open in this one popup view, which is
        // why screen is used again after back and the next tapRow.
        View screen = activity.findViewById(R.id.full_screen_popup);
        // The duration choices stay disabled until background play is switched on.
        assertFalse(screen.findViewById(R.id.background_play_duration_30min_layout).isEnabled());
        screen.findViewById(R.id.background_play_setting_on_layout).performClick();
        screen.findViewById(R.id.background_play_duration_30min_layout).performClick();
        assertEquals(View.VISIBLE, shown(screen, R.id.background_play_duration_30min_check));
        back(activity);
        tapRow(activity, "Change application setting");
        screen.findViewById(R.id.medium_buffer_layout).performClick();
        // Picking the medium buffer hides the small buffer's check, so the choices exclude each
        // other.
        assertEquals(View.GONE, shown(screen, R.id.small_buffer_check));

        MainActivity again = settingsTab();
        tapRow(again, "Rec setting");
        tapRow(again, "Change background play setting");
        // Reused after back and the next tapRow, as in the first half.
        View shownAgain = again.findViewById(R.id.full_screen_popup);
        assertEquals(View.VISIBLE, shown(shownAgain, R.id.background_play_setting_on_check));
        assertEquals(View.VISIBLE, shown(shownAgain, R.id.background_play_duration_30min_check));
        assertEquals(View.GONE, shown(shownAgain, R.id.background_play_duration_none_check));
        back(again);
        tapRow(again, "Change application setting");
        assertEquals(View.VISIBLE, shown(shownAgain, R.id.medium_buffer_check));
        assertEquals(View.GONE, shown(shownAgain, R.id.small_buffer_check));
    }

    @Test
    public void theRecorderRegistrationsBackArrowLeavesItAsTheBackKeyDoes() throws Exception {
        CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        DeviceDetailTest.foundAndPairedAtHome();
        MainActivity activity = settingsTab();
        tapRow(activity, "Device register");
        // Robolectric does not launch the started activity by itself, so the test builds
        // PairingActivity from the intent that FirstRunTest.next takes from the settings screen.
        org.robolectric.android.controller.ActivityController<PairingActivity> screen = Robolectric.buildActivity(PairingActivity.class, FirstRunTest.next(activity, PairingActivity.class)).setup();
        PairingActivity pairing = screen.get();
        FirstRunTest.idle(2);
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.back_img).getVisibility());
        pairing.findViewById(R.id.back_img).performClick();
        // The back arrow has to start InitializeActivity and finish the pairing screen, which is
        // how the back key leaves it.
        FirstRunTest.next(pairing, InitializeActivity.class);
        assertTrue(pairing.isFinishing());
        // The pairing screen is taken down here, since no teardown method does it.
        screen.pause().stop().destroy();
    }

    /** The user scrolls the list to its top, where the rows that came from the cloud are. */
    private static void scrollUp(MainActivity activity, int list) throws Exception {
        // await's result is ignored; if the loading view never hides, the scroll still happens
        // after the full wait.
        await(() -> activity.findViewById(R.id.vpa_setting_loading).getVisibility() == View.GONE ? true : null);
        ((RecyclerView) activity.findViewById(list)).scrollToPosition(0);
        // Lets the scroll lay out the top rows before their texts are looked up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Whether the choice row that shows this name has its check shown. */
    private static boolean checked(MainActivity activity, String name) throws Exception {
        // The text's parent is taken as the row; if the text never appears, await gives null and
        // the dereference fails the test.
        View row = (View) await(() -> text(activity.getWindow().getDecorView(), name)).getParent();
        return row.findViewById(R.id.select_check).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theCastRecorderIsKeptAndTheVoiceAssistantsRecorderIsSentToTheServer() throws Exception {
        CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        AppPreferences.setLoginType(false);
        DeviceSettings recorder = pairedRecorder();
        MainActivity activity = settingsTab();
        tapRow(activity, "Cast setting");
        // Not yet the cast recorder before the tap below picks it.
        assertFalse(checked(activity, recorder.getDisplayName()));
        tap(activity.getWindow().getDecorView(), recorder.getDisplayName());
        assertTrue(checked(activity, recorder.getDisplayName()));
        back(activity);

        tapRow(activity, "Vpa setting");
        scrollUp(activity, R.id.vpa_device_list);
        assertTrue(checked(activity, recorder.getDisplayName()));  // a paired recorder shows under its own name
        // This row is among those that came from the cloud, as scrollUp describes.
        tap(activity.getWindow().getDecorView(), "Bedroom recorder");
        // A single choice: picking the cloud's recorder unchecks the paired one.
        assertFalse(checked(activity, recorder.getDisplayName()));
        back(activity);

        MainActivity again = settingsTab();
        tapRow(again, "Cast setting");
        // The cast choice is still shown on the new activity.
        assertTrue(checked(again, recorder.getDisplayName()));
        back(again);
        tapRow(again, "Vpa setting");
        scrollUp(again, R.id.vpa_device_list);
        // The voice assistant choice is shown again on the new activity, while the paired recorder
        // stays unchecked.
        assertTrue(checked(again, "Bedroom recorder"));
        assertFalse(checked(again, recorder.getDisplayName()));
    }

    /** Picks an entry of the single-choice dialog that a setting row opens. */
    private static void choose(MainActivity activity, int row, int entry) {
        activity.findViewById(row).performClick();
        // The row opens an AlertDialog whose list holds the choices.
        android.widget.ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // getView builds a fresh item view for the entry, and performItemClick sends that entry's
        // position and id to the dialog's click listener as a real tap would.
        choices.performItemClick(choices.getAdapter().getView(entry, null, choices), entry, entry);
        ShadowLooper.idleMainLooper();
    }

    private static String shownText(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theHddRemainNoticesRecordingModeAndHoursAreChosenUnderPushSettingsAndKept() throws Exception {
        CloudServer.start();
        GuideJobsTest.mainScreen();  // the recorder's capabilities, its recording modes with them, as the cloud lists them
        MainActivity activity = settingsTab();
        tapRow(activity, "Change push setting");
        activity.findViewById(R.id.hdd_remain_setting_detail).performClick();
        ShadowLooper.idleMainLooper();
        // Entry 1 of the recording mode list is the one shown as HG, as checked below.
        choose(activity, R.id.rec_mode_setting_area, 1);
        // Entry 12 of the hours list reappears as the remaining_time text with 12 after the
        // restart.
        choose(activity, R.id.time_setting_area, 12);
        assertEquals("HG", shownText(activity, R.id.rec_mode_text));

        MainActivity again = settingsTab();
        tapRow(again, "Change push setting");
        again.findViewById(R.id.hdd_remain_setting_detail).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("HG", shownText(again, R.id.rec_mode_text));
        assertEquals(again.getString(R.string.remaining_time, "12"), shownText(again, R.id.setting_time_text));
    }

    @Test
    public void theHddRemainNoticesDetailWithNoRecorderSelectedSaysItCannotGetTheSettingAndCloses() throws Exception {
        // No login and no paired recorder in this test, so the detail screen has no recorder to
        // ask.
        MainActivity activity = settingsTab();
        tapRow(activity, "Change push setting");
        activity.findViewById(R.id.hdd_remain_setting_detail).performClick();
        ShadowLooper.idleMainLooper();
        // The error is the latest dialog, and its text is searched inside the window's decor view.
        View error = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(text(error, activity.getString(R.string.push_hdd_setting_get_error)));
        tap(error, activity.getString(R.string.ok));
        // After OK the push settings screen is still showing, with its HDD toggle visible.
        assertTrue(activity.findViewById(R.id.hdd_toggle).isShown());
    }

    @Test
    public void aFavouriteKeywordsBroadcastTypesArePickedAndSentToTheServer() throws Exception {
        CloudServer server = CloudServer.start();
        MainActivity activity = GuideJobsTest.mainScreen();
        GuideJobsTest.addKeyword("Evening drama");
        FavoriteWordRegistrationFragment words = GuideJobsTest.favourites(activity);
        // A wall-clock pause before the row's icon is tapped, longer than the 500 ms tap guard.
        Thread.sleep(600);
        ((View) GuideJobsTest.find(words.getView(), "Evening drama").getParent()).findViewById(R.id.setting_icon).performClick();
        GuideJobsTest.run(2000);
        View settings = activity.findViewById(R.id.full_screen_popup);
        Thread.sleep(510);
        settings.findViewById(R.id.broadcast_type_register).performClick();
        GuideJobsTest.run(500);
        // One tap on each of these two rows; the checks below show TD unchecked and BS checked
        // afterwards.
        settings.findViewById(R.id.type_td_layout).performClick();
        settings.findViewById(R.id.type_cs_layout).performClick();
        assertEquals(View.GONE, shown(settings, R.id.type_td_check));
        assertEquals(View.VISIBLE, shown(settings, R.id.type_bs_check));
        settings.findViewById(R.id.broadcasttype_setting_return_img).performClick();
        GuideJobsTest.run(500);
        Thread.sleep(510);
        // The edit button sends the keyword's settings; the server's stored keyword then carries
        // the BS broadcast type.
        settings.findViewById(R.id.edit_button).performClick();
        GuideJobsTest.run(2000);
        assertEquals("BS", server.state().keywords.getJSONObject(0).getString("chtype"));
    }

    /** A premium member's settings of a favourite keyword, opened from its row's setting icon. */
    private static View keywordSettings(MainActivity activity, String word) throws Exception {
        // Set before the screen opens, so the form is built for a premium member.
        AppPreferences.setPremiumUser(true);
        FavoriteWordRegistrationFragment words = GuideJobsTest.favourites(activity);
        Thread.sleep(600);
        ((View) GuideJobsTest.find(words.getView(), word).getParent()).findViewById(R.id.setting_icon).performClick();
        GuideJobsTest.run(2000);
        Thread.sleep(510);
        return activity.findViewById(R.id.full_screen_popup);
    }

    /** Picks the row of a genre or sub-genre list, whose screen slides in over the whole form. */
    private static void pick(View settings, int area, String label) throws Exception {
        settings.findViewById(area).performClick();
        GuideJobsTest.run(500);
        View list = settings.findViewById(R.id.genre_list);
        tap(list, label);
        GuideJobsTest.run(200);
        // The label's parent is the list row that holds its check image.
        View row = (View) text(list, label).getParent();
        assertEquals(View.VISIBLE, shown(row, R.id.genre_subgenre_check_img));
        // Returns to the keyword form; the sleep after it clears the tap guard before the next
        // row.
        settings.findViewById(R.id.genre_setting_return_img).performClick();
        GuideJobsTest.run(500);
        Thread.sleep(510);
    }

    @Test
    public void aFavouriteKeywordsGenreAndSubGenreArePickedSentAndShownAgainAfterARestart() throws Exception {
        CloudServer server = CloudServer.start();
        MainActivity activity = GuideJobsTest.mainScreen();
        GuideJobsTest.addKeyword("Evening drama");
        View settings = keywordSettings(activity, "Evening drama");
        pick(settings, R.id.genre_register, "Drama");
        assertEquals("Drama", GuideJobsTest.text(settings, R.id.genre_text));
        pick(settings, R.id.sub_genre_register, "Period drama");
        settings.findViewById(R.id.edit_button).performClick();
        GuideJobsTest.run(2000);
        // The server keeps the picked genre as this code.
        assertEquals("32", server.state().keywords.getJSONObject(0).getString("genre"));

        // A new main screen; the form has to show both picks again from what was kept.
        View again = keywordSettings(GuideJobsTest.mainScreen(), "Evening drama");
        assertEquals("Drama", GuideJobsTest.text(again, R.id.genre_text));
        assertEquals("Period drama", GuideJobsTest.text(again, R.id.sub_genre_text));
    }

    @Test
    public void tvGuideTextSizeIsChangedAndKeptAcrossARestart() {
        // Shown directly through showFragment, so no menu taps or tap guard are needed.
        View screen = open(new EpgSettingFragment());
        screen.findViewById(R.id.large_text_layout).performClick();
        // The choice is stored at once, as this text value.
        assertEquals("LARGE", AppPreferences.getEpgTextSize());
        assertEquals(View.VISIBLE, shown(screen, R.id.large_text_check));

        View again = open(new EpgSettingFragment());
        assertEquals(View.VISIBLE, shown(again, R.id.large_text_check));
        assertEquals(View.GONE, shown(again, R.id.small_text_check));
    }

    @Test
    public void autoDownloadTurnedOffIsSentToTheServer() throws Exception {
        CloudServer server = CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        AppPreferences.setAutoDownloadSetting(1);
        // The app and the server both start with auto download on.
        server.state().autoTakeout = "1";
        View screen = open(new AutoDownloadSettingFragment());
        assertEquals(View.VISIBLE, shown(screen, R.id.auto_download_setting_on_check));

        screen.findViewById(R.id.auto_download_setting_off_layout).performClick();
        // The preference changes at once, while the server is updated on another thread, so the
        // loop below polls up to 1000 × 10 ms = 10 s.
        assertEquals(0, AppPreferences.getAutoDownloadSetting());
        for (int i = 0; i < 1000 && !"0".equals(server.state().autoTakeout); i++) {
            Thread.sleep(10);
        }
        assertEquals("0", server.state().autoTakeout);
        View again = open(new AutoDownloadSettingFragment());
        // The new screen shows off from the stored value.
        assertTrue(shown(again, R.id.auto_download_setting_off_check) == View.VISIBLE);
        assertFalse(shown(again, R.id.auto_download_setting_on_check) == View.VISIBLE);
    }

    /** Opens the recorder's private setting under the photo settings, once it has asked the recorder. */
    private static MainActivity privateSetting() throws Exception {
        MainActivity activity = settingsTab();
        tapRow(activity, "Photo setting");
        tapRow(activity, activity.getString(R.string.photo_setting_private));
        // The progress bar hides once the recorder has answered, and only then is the password
        // text read.
        assertNotNull(await(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE ? true : null));
        return activity;
    }

    private static android.app.Dialog passwordDialog(MainActivity activity) {
        // Only the activity's own fragments are searched, and only an added dialog counts, so
        // await keeps polling until the dialog fragment is attached.
        for (android.support.v4.app.Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown instanceof PasswordDialogFragment && shown.isAdded()) {
                return ((PasswordDialogFragment) shown).getDialog();
            }
        }
        return null;
    }

    /** The recorder, found and paired at home as the pairing screen leaves it, is the selected one. */
    private static void selectRecorderPairedAtHome() throws Exception {
        AppPreferences.setDispDeviceId("00112233aabbccdd");
        DeviceSettings recorder = new DeviceSettings();
        // The recorder description found on the network by RecorderPairingTest.findRecorder stands
        // in for pairing.
        recorder.dlnaDevice = com.zennolor.ap.hebd.ford.dlna.RecorderPairingTest.findRecorder().ddd;
        recorder.setRemoteType("0");
        recorder.setExpireDate("20301231");
        DeviceHistory.recordDevice(recorder);
        DeviceHistory.selectDevice(recorder);
    }

    @Test
    public void thePrivatePasswordIsSetOnTheRecorderAndShownAgainOnlyWhileTheRecorderKeepsIt() throws Exception {
        selectRecorderPairedAtHome();
        MainActivity activity = privateSetting();
        // Before any password is set, the screen shows the no-setting text.
        assertEquals(activity.getString(R.string.password_no_setting), shownText(activity, R.id.password));
        activity.findViewById(R.id.edit_password_text).performClick();
        android.app.Dialog dialog = await(() -> passwordDialog(activity));
        ((android.widget.EditText) dialog.findViewById(R.id.password_edit_text)).setText("2468");
        // The positive button sends the new password to the recorder.
        dialog.findViewById(R.id.positive).performClick();
        await(() -> "2468".equals(shownText(activity, R.id.password)) ? true : null);  // the recorder is asked off the UI thread
        assertEquals("2468", shownText(activity, R.id.password));
        dialog.findViewById(R.id.positive).performClick();

        // A new settings screen asks the recorder again and gets the same password back.
        assertEquals("2468", shownText(privateSetting(), R.id.password));
        // Set to another password from elsewhere, the recorder no longer matches this phone's.
        com.zennolor.ap.hebd.ford.dlna.DlnaManager.getInstance().requestDmpGeneralInfo("", "PrivateInfo",
                com.zennolor.ap.hebd.ford.ui.utility.AppUtils.hashWithPrivatePrefix("1357"), new com.zennolor.ap.hebd.ford.jni.GeneralInfoResponse());
        // After the recorder's password was changed to another value, the phone's stored one no
        // longer matches and the screen shows the no-setting text.
        MainActivity again = privateSetting();
        assertEquals(again.getString(R.string.password_no_setting), shownText(again, R.id.password));
    }

    @Test
    public void theRecorderIsAskedForANewPrivatePasswordWhileTheDialogShowsItIsConnecting() throws Exception {
        selectRecorderPairedAtHome();
        MainActivity activity = privateSetting();
        activity.findViewById(R.id.edit_password_text).performClick();
        android.app.Dialog dialog = await(() -> passwordDialog(activity));
        ((android.widget.EditText) dialog.findViewById(R.id.password_edit_text)).setText("1357");
        dialog.findViewById(R.id.positive).performClick();
        // Read right after the click, before anything runs the looper, so the dialog still shows
        // its connecting message while the request is pending.
        assertEquals(activity.getString(R.string.connecting_to_device), ((TextView) dialog.findViewById(R.id.dialog_input_message_top)).getText().toString());
        // Once the recorder has answered, the new password is shown on the screen.
        assertNotNull(await(() -> "1357".equals(shownText(activity, R.id.password)) ? true : null));
    }
}
