/*
 * Tests the main screen's guide, and the screens reached from it, against the local CloudServer,
 * whose state (reservations, recordings, watch-later entries, keywords) the tests read and change
 * directly. Each test's setup stops and starts the server, logs in, records and selects recorder
 * M0001 from a description file, and builds MainActivity. The tests then act as a user does, with
 * clicks, long presses and touch events, and wait with run, which turns the main looper every 20
 * ms of real time. Views are found by their text through the recursive find, which returns the
 * ProgramView that holds a text. The static helpers mainScreen, run, find, text, addKeyword and
 * favourites are also used by FavoriteSearchTest.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.api4.KeywordUpdateRequest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.epg.ProgramView;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.dokodemodiga.R;

import org.junit.Before;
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

import cloud.CloudServer;

/** Part 6: the guide, a programme's detail, a reservation, a favourite keyword and the recommendations, on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {

    /**
     * This test's server, kept so the tests can read and change its state and hold its replies.
     */
    private CloudServer server;
    /**
     * The main screen that setup builds; screen() and tapOver work on its window.
     */
    private MainActivity activity;

    @Before
    public void pairedAndLoggedIn() throws Exception {
        // A fresh cloud for each test: the keywords and reservations of one don't reach the next.
        CloudServer.stop();
        server = CloudServer.start();
        activity = mainScreen();
    }

    /** Logged in, with the stand-in recorder paired at home and its capabilities fetched as pairing does. */
    static MainActivity mainScreen() throws Exception {
        CloudJobsTest.login("viewer@example.com", "secret-1");
        DeviceSettings recorder = new DeviceSettings();
        // The device description is parsed from stubs/native/recorder.xml; it gives the device the
        // id M0001 that is looked up below.
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8));
        recorder.setPairingType("0");
        recorder.setDtcpExpireDate("20991231");
        DeviceHistory.recordDevice(recorder);
        // The capabilities are fetched before the device is selected and before MainActivity is
        // built, so the main screen starts with them.
        RequestManager.getInstance().fetchCapListing();
        DeviceHistory.selectDevice(DeviceHistory.findByDeviceId("M0001"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four seconds for the guide's first requests.
        run(4000);
        return activity;
    }

    /** Lets the requests and the main looper run for about ms milliseconds. */
    static void run(int ms) throws Exception {
        // ms / 20 passes, each idling the main looper and sleeping 20 ms, so run(3000) makes 150
        // passes. Without a duration, idleMainLooper runs only what is already due; the real
        // sleeps are what let request threads answer.
        for (int i = 0; i < ms / 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The first view under root showing text, or the programme cell that holds it. */
    static View find(View root, String text) {
        // The trimmed text must equal the word exactly, so a longer title containing it doesn't
        // match.
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) {
            // Walks up through the parents to the nearest ProgramView; if there is none, the
            // TextView itself is returned.
            for (View cell = root; cell != null; cell = cell.getParent() instanceof View ? (View) cell.getParent() : null) {
                if (cell instanceof ProgramView) {
                    return cell;
                }
            }
            return root;
        }
        // Depth-first in child order, so the first match in layout order wins; a view that is
        // neither a TextView nor a ViewGroup gives null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Throws if id isn't under root or isn't a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theGuideShowsEachChannelWithItsProgrammesOfTheDay() {
        assertNotNull(find(screen(), "Channel 1"));
        assertNotNull(find(screen(), "Channel 5"));
        // Programme titles resolve to their ProgramView cells, not to their TextViews.
        assertTrue(find(screen(), "Late drama") instanceof ProgramView);
        assertTrue(find(screen(), "Night music") instanceof ProgramView);
    }

    @Test
    public void tappingAProgrammeOpensItsDetailWithItsCast() throws Exception {
        // find gives the programme's cell, so the click goes to the guide's cell.
        find(screen(), "Evening drama").performClick();
        run(3000);
        View detail = activity.getSupportFragmentManager().findFragmentByTag("PgmDetail").getView();
        assertEquals("Evening drama", text(detail, R.id.detail_program_title));
        // Only the ending is compared, so whatever the text holds before the time range doesn't
        // matter.
        assertTrue(text(detail, R.id.detail_program_time).endsWith("21:00 - 21:54"));
        assertEquals("051 Channel 5", text(detail, R.id.detail_program_channel));
        ViewGroup cast = (ViewGroup) detail.findViewById(R.id.detail_program_cast_list);
        // The programme has exactly one cast entry.
        assertEquals(1, cast.getChildCount());
        cast.getChildAt(0).performClick();
        run(2000);
        Fragment programme = activity.getSupportFragmentManager().findFragmentByTag("PgmDetail");
        // The cast card is tagged "cast" in the manager of the detail's first child fragment, not
        // in the activity's manager.
        DialogFragment person = (DialogFragment) programme.getChildFragmentManager().getFragments().get(0).getFragmentManager().findFragmentByTag("cast");
        View card = person.getDialog().getWindow().getDecorView();
        assertEquals("Aki Tanaka", text(card, R.id.cast_name));
        assertEquals("Osaka", text(card, R.id.performer_birthplace));
    }

    @Test
    public void theGuideComesBackWhenTheSystemRecreatesTheMainScreen() throws Exception {
        // A second MainActivity, built apart from the one setup made, so it can be recreated here.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        run(4000);
        // recreate destroys the activity and builds it again, as a configuration change does; the
        // guide must fill the new instance too.
        main.recreate();
        run(4000);
        assertNotNull(find(main.get().getWindow().getDecorView(), "Channel 1"));
    }

    @Test
    public void aProgrammesMenuAskedForJustBeforeTheMainScreenClosesGoesWithIt() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        run(4000);
        // Waits out the half second between taps before the long press.
        Thread.sleep(600);
        find(main.get().getWindow().getDecorView(), "Evening drama").performLongClick();
        Thread.sleep(1000);  // the time that the menu waits for has come, not yet handed on
        // The screen is torn down while the menu's reply is still on its way.
        main.pause().stop().destroy();
        run(1000);  // the reply reaches a guide that has gone: it shows no menu, and nothing crashes
    }

    @Test
    public void anUpcomingProgrammeTappedToPlayJustBeforeTheMainScreenClosesGoesWithIt() throws Exception {
        com.zennolor.ap.hebd.ford.auth.AppPreferences.setEpgTouchPlay(true);  // the guide's setting: a tap plays
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        run(4000);
        View guide = main.get().getWindow().getDecorView();
        String tomorrow = tomorrow();
        // The day tab tagged with tomorrow's date switches the guide to that day.
        guide.findViewWithTag(tomorrow).performClick();
        run(3000);
        Thread.sleep(600);
        // The first cell of tomorrow's programmes; if none were laid out, this is null and the
        // click throws.
        programmeOf(guide, tomorrow).performClick();
        Thread.sleep(1000);  // the time that the tap waits for has come, not yet handed on
        main.pause().stop().destroy();
        run(1000);  // the reply reaches a guide that has gone: it opens nothing, and nothing crashes
    }

    /** The guide's menu of a programme, opened by a long press as a user does. */
    private DialogFragment guideMenu(View cell) throws Exception {
        // Past the half second the screen needs between taps, so the long press is taken.
        Thread.sleep(600);
        cell.performLongClick();
        run(2000);
        // The guide page is found by the tag FragmentPagerAdapter gives its first page,
        // android:switcher:<pager id>:0.
        Fragment guide = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // The long press's menu is a DialogFragment held by that page's child manager under
        // EPG_SUBMENU.
        return (DialogFragment) guide.getChildFragmentManager().findFragmentByTag("EPG_SUBMENU");
    }

    @Test
    public void aProgrammeReservedFromTheGuideIsListedAndCancelledThere() throws Exception {
        guideMenu(find(screen(), "Evening drama")).getDialog().findViewById(R.id.submenu_reserve).performClick();
        run(3000);
        // The cloud's state now holds exactly one reservation.
        assertEquals(1, server.state().reservations.length());
        assertEquals("Evening drama", server.state().reservations.getJSONObject(0).getString("rsvtitle"));
        // The guide reloads (250 ms after the reply) and marks the reserved programme only.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Up to 50 rounds of 200 ms, 10 s in all, until the cell's flag shows.
        for (int i = 0; i < 50 && find(screen(), "Evening drama").findViewById(R.id.program_reserve_flag).getVisibility() != View.VISIBLE; i++) {
            run(200);  // the reload's request, however long it takes on a loaded machine
        }
        assertEquals(View.VISIBLE, find(screen(), "Evening drama").findViewById(R.id.program_reserve_flag).getVisibility());
        // A programme that isn't reserved has its flag INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, find(screen(), "Night music").findViewById(R.id.program_reserve_flag).getVisibility());

        find(screen(), "Reservation list").performClick();
        run(3000);
        View list = activity.findViewById(R.id.full_screen_popup);
        View row = find(list, "Evening drama");
        // The row's fields are read from the title's parent, the row layout.
        assertEquals("Channel 5", text((View) row.getParent(), R.id.reserve_program_bcsname));
        assertEquals(View.GONE, ((View) row.getParent()).findViewById(R.id.reserve_program_reccycle).getVisibility());  // a one-off
        ((View) row.getParent()).findViewById(R.id.delete).performClick();
        run(500);
        // The cancel dialog is found among the activity's fragments by its type, since no tag is
        // used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReserveListFragment.CancelReserveDialog) {
                ((DialogFragment) f).getDialog().findViewById(R.id.positive).performClick();
            }
        }
        run(3000);
        assertEquals(0, server.state().reservations.length());
        // The row that was kept is hidden in place.
        assertEquals(View.GONE, ((View) row.getParent()).getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp")
    public void theReservationListShowsSeveralReservationsOnOneScreen() throws Exception {
        for (String title : new String[] {"Evening drama", "Night music"}) {
            guideMenu(find(screen(), title)).getDialog().findViewById(R.id.submenu_reserve).performClick();
            run(3000);
        }
        assertEquals(2, server.state().reservations.length());
        find(screen(), "Reservation list").performClick();
        run(3000);
        View rows = activity.findViewById(R.id.full_screen_popup).findViewById(R.id.reserve_recycler);
        for (String title : new String[] {"Evening drama", "Night music"}) {
            View row = find(rows, title);
            assertNotNull(title, row);
            // A row whose bottom is within the list's height shows without scrolling.
            assertTrue(((View) row.getParent()).getBottom() <= rows.getHeight());
        }
    }

    @Test
    public void aRecordedProgrammeAddedToWatchLaterFromTheGuideIsAddedAsItsRecording() throws Exception {
        // The recorder's Evening drama recording (REC0002) is of this day's showing.
        View cell = find(screen(), "Evening drama");
        // Index 1 of the server's recordings is the one asserted as REC0002 below; its start time
        // is set to the cell's programme.
        server.state().recordings.getJSONObject(1).put("starttime", ((ProgramView) cell).getProgramData().getStartTime());
        guideMenu(cell).getDialog().findViewById(R.id.submenu_add_watchlater).performClick();
        run(3000);
        // One watch-later entry, carrying the recording's id rather than the programme's.
        assertEquals(1, server.state().watchLater.length());
        assertEquals("REC0002", server.state().watchLater.getJSONObject(0).optString("requestid"));
    }

    @Test
    public void theReservationListOfARecorderWithoutReservationsShowsItsEmptyNotice() throws Exception {
        find(screen(), "Reservation list").performClick();
        run(2000);
        View list = activity.findViewById(R.id.full_screen_popup);
        // The empty notice shows, and the list stays INVISIBLE.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_reserved_item).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.reserve_recycler).getVisibility());
    }

    @Test
    public void aTitleAddedToTheFavouritesFromTheGuideIsListedThereAndDeleted() throws Exception {
        guideMenu(find(screen(), "Quiz night")).getDialog().findViewById(R.id.submenu_add_favorite).performClick();
        run(2000);
        DialogFragment add = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addKeyword");
        // The add dialog is filled in with the programme's title.
        assertEquals("Quiz night", text(add.getDialog().getWindow().getDecorView(), R.id.input_keyword_edit_text));
        add.getDialog().findViewById(R.id.positive).performClick();
        run(2000);
        // The keyword is stored as a one-entry kws array.
        assertEquals("[\"Quiz night\"]", server.state().keywords.getJSONObject(0).getJSONArray("kws").toString());

        FavoriteWordRegistrationFragment words = favourites(activity);
        View row = (View) find(words.getView(), "Quiz night").getParent();
        Thread.sleep(600);
        row.findViewById(R.id.delete_icon).performClick();
        // The latest AlertDialog is the delete confirmation that the icon just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        assertEquals(0, server.state().keywords.length());
        // The row is gone from the page as well as from the cloud.
        assertNull(find(words.getView(), "Quiz night"));
    }

    @Test
    public void aKeywordDeletedFromALongListLeavesTheOthersThoughTheListIsScrolledWhileItReloads() throws Exception {
        // Twelve keywords, more than the screen shows, so the list can scroll.
        for (int i = 1; i <= 12; i++) {
            addKeyword("Word " + i);
        }
        android.support.v7.widget.RecyclerView list = favourites(activity).getView().findViewById(R.id.favorite_regist_recycler_view);
        Thread.sleep(600);
        // The second row's delete: one keyword goes and eleven stay on the cloud.
        list.getChildAt(1).findViewById(R.id.delete_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete's reply clears the rows and asks for the list again; the user scrolls meanwhile.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() > 1; i++) {
            // Up to 200 passes of 20 ms while the reply clears the rows; the loop stops once at
            // most one item is left.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Scrolls while the reload is running.
        list.scrollBy(0, 2000);
        run(2000);
        assertEquals(11, server.state().keywords.length());
        // One item more than the 11 keywords that remain.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /** A favourite keyword as AddFavoriteWordDialog registers it: one word, no auto-reservation. */
    static void addKeyword(String word) throws Exception {
        // The callback's result is kept in an AtomicReference because it can arrive on another
        // thread; CloudJobsTest.await reads it.
        java.util.concurrent.atomic.AtomicReference<String> added = new java.util.concurrent.atomic.AtomicReference<String>();
        RequestManager.getInstance().startKeywordUpdate(null, "{\"kws\":[\"" + word + "\"]}", KeywordUpdateRequest.regulation,
                "{\"chtype\":[]}", KeywordUpdateRequest.genre_l1_null, KeywordUpdateRequest.ng, null, "M0001",
                (code, result, url, reason, success, popup) -> added.set(result));
        // OK is the result of a successful registration.
        assertEquals("OK", CloudJobsTest.await(added));
    }

    /** A favourite keyword's settings screen, opened from its row's setting icon. */
    private View keywordSettings(String word) throws Exception {
        addKeyword(word);
        FavoriteWordRegistrationFragment words = favourites(activity);
        // Waits out the half second between taps before the setting icon is clicked.
        Thread.sleep(600);
        ((View) find(words.getView(), word).getParent()).findViewById(R.id.setting_icon).performClick();
        run(2000);
        return activity.findViewById(R.id.full_screen_popup);
    }

    /** The favourites page of the main tab, made visible as its pager does. */
    static FavoriteWordRegistrationFragment favourites(MainActivity activity) throws Exception {
        // A new fragment shown through showFragment, not the one the pager holds.
        FavoriteWordRegistrationFragment words = new FavoriteWordRegistrationFragment();
        activity.showFragment(words);
        run(500);
        // setUserVisibleHint(true) after the page is added is what a pager calls on the page that
        // becomes current.
        words.setUserVisibleHint(true);
        run(2000);
        return words;
    }

    /** A finger's tap on the screen where target shows: it reaches whatever view lies on top there. */
    private void tapOver(View target) throws Exception {
        // The target's top left in window coordinates; the tap goes to its centre.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // For example, a 100x40 view at (20, 300) is tapped at (70, 320).
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        // Sent to the decor view, so a view drawn over the target gets the touch first.
        screen().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 10 ms after the DOWN.
        screen().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        run(500);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp") // a phone's screen: the list's add row shows
    public void autoReservationAndAddingKeywordsStayBehindThePremiumOverlaysForAStandardMember() throws Exception {
        View settings = keywordSettings("Evening drama");
        android.widget.ToggleButton toggle = (android.widget.ToggleButton) settings.findViewById(R.id.auto_record_program_toggle);
        // The toggle has been laid out, so the tap has somewhere to land.
        assertTrue(toggle.getHeight() > 0);
        tapOver(toggle);
        // The tap leaves it unchecked: the overlay on top took it.
        assertTrue(!toggle.isChecked());
        android.app.AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        View induction = notice.findViewById(R.id.induction_premium_member_message);
        // The notice shows the premium-member text for a tap on the overlay.
        assertEquals(activity.getString(R.string.induction_premium_member_for_favorite_function_overlay_tap), ((TextView) induction).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(600);

        // The list's add row: the tap gives the notice again and adds no row.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) settings.findViewById(R.id.keyword_list_recycler_view);
        int rows = list.getAdapter().getItemCount();
        // The last child is the add row, which shows on this screen size.
        tapOver(list.getChildAt(rows - 1));
        // A new dialog is showing, not the dismissed notice.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != notice && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(rows, list.getAdapter().getItemCount());
        // The cloud still has auto-reservation off for the keyword.
        assertEquals("0", server.state().keywords.getJSONObject(0).getString("resauto"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp")
    public void aPremiumMembersAutoReservingKeywordShowsWhatItReservedAndTheNotesOfAutoReservation() throws Exception {
        // Set before the settings open, so they open without the overlays.
        com.zennolor.ap.hebd.ford.auth.AppPreferences.setPremiumUser(true);
        View settings = keywordSettings("Evening drama");
        // 510 ms between taps, past the half second the screen needs.
        Thread.sleep(510);
        tapOver(settings.findViewById(R.id.auto_record_program_toggle));
        Thread.sleep(510);
        tapOver(settings.findViewById(R.id.edit_button));
        run(2000);
        // The edit button sent the toggle's state: auto-reservation is now on.
        assertEquals("1", server.state().keywords.getJSONObject(0).getString("resauto"));

        // The keyword's settings again: what its auto-reservation did, then the notes on it.
        ((View) find(favourites(activity).getView(), "Evening drama").getParent()).findViewById(R.id.setting_icon).performClick();
        run(2000);
        settings = activity.findViewById(R.id.full_screen_popup);
        Thread.sleep(510);
        tapOver(settings.findViewById(R.id.auto_reserve_result_confirm_layout));
        run(2000);
        View results = settings.findViewById(R.id.reserve_recycler);
        View row = (View) find(results, "Evening drama").getParent();
        assertEquals(activity.getString(R.string.auto_reserve_registered), text(row, R.id.auto_reserve_status_text));
        // Only the reserved programme is listed.
        assertNull(find(results, "Late drama"));
        tapOver(settings.findViewById(R.id.back_img));
        Thread.sleep(510);
        tapOver(settings.findViewById(R.id.notes_button));
        run(2000);
        View notes = settings.findViewById(R.id.disclaimer_list_recycler_view);
        assertNotNull(find(notes, "Automatic reservation uses the recorder's free space"));
        assertNotNull(find(notes, "Reservations may fail when the tuners are busy"));
    }

    @Test
    public void theAutoReservationSettingsOfTheRecorderAreShownAndAChangeIsKept() throws Exception {
        // The record settings of the settings tab, and their favourite auto-reservation entry.
        RecordSettingFragment record = new RecordSettingFragment();
        activity.showFragment(record);
        run(500);
        record.getView().findViewById(R.id.favorite_auto_reserve_setting).performClick();
        run(3000);
        View settings = activity.findViewById(R.id.favorite_auto_reserve_setting_container);
        // DR is the mode read from the cloud when the screen first opens.
        assertEquals("DR", text(settings, R.id.rec_mode_text));
        settings.findViewById(R.id.rec_mode_register).performClick();
        run(300);
        // The second item of the mode list gives HG.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run(2000);
        assertEquals("HG", text(settings, R.id.rec_mode_text));
        settings.findViewById(R.id.number_record_reserved_program_register).performClick();
        run(300);
        // Item 4, the fifth, gives 5 reservations.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        run(2000);
        assertEquals("5", text(settings, R.id.reserve_programs_num_text));

        // Kept by the cloud: the screen opened again reads it back.
        activity.onBackPressed();
        run(1000);
        record.getView().findViewById(R.id.favorite_auto_reserve_setting).performClick();
        run(3000);
        settings = activity.findViewById(R.id.favorite_auto_reserve_setting_container);
        assertEquals("5", text(settings, R.id.reserve_programs_num_text));
        assertEquals("HG", text(settings, R.id.rec_mode_text));
        // The 4K mode, not changed here, reads 4KDR.
        assertEquals("4KDR", text(settings, R.id.rec_mode_4k_text));
    }

    /** The ProgramView cells under root whose programme starts on day (yyyyMMdd, "" for any), only those shown if shown. */
    private static int programmesOf(View root, String day, boolean shown) {
        // A ProgramView counts 1 when its start time begins with day and, if shown is asked for,
        // it is shown; a null start time counts 0.
        if (root instanceof ProgramView) {
            String start = ((ProgramView) root).getProgramData().getStartTime();
            // For example, with day 20261115 and shown true, a hidden cell of that day counts 0;
            // with shown false, it counts 1.
            return start != null && start.startsWith(day) && (root.isShown() || !shown) ? 1 : 0;
        }
        int count = 0;
        // Sums over the children; a view that is neither a ProgramView nor a ViewGroup counts 0.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            count += programmesOf(((ViewGroup) root).getChildAt(i), day, shown);
        }
        return count;
    }

    /** Tomorrow in the guide's days (yyyyMMdd). */
    private static String tomorrow() {
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));  // the guide's days
        // Now plus 86,400,000 ms, one day, formatted in the guide's time zone, so the result
        // doesn't depend on the machine's zone.
        return day.format(new java.util.Date(System.currentTimeMillis() + 86400000L));
    }

    /** The first ProgramView cell under root whose programme starts on day, or null. */
    private static View programmeOf(View root, String day) {
        if (root instanceof ProgramView) {
            String start = ((ProgramView) root).getProgramData().getStartTime();
            // Unlike programmesOf, visibility isn't checked.
            return start != null && start.startsWith(day) ? root : null;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = programmeOf(((ViewGroup) root).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the looper and draws the screen, as frames on a phone do, for about ms milliseconds. */
    private void frames(int ms) throws Exception {
        // One bitmap the size of the decor view, reused for every frame; Bitmap.createBitmap
        // throws if the view has no size yet.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(screen().getWidth(), screen().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // ms / 50 frames, each with 40 ms of looper work and a draw; frames(3000) makes 60 of
        // them.
        for (int i = 0; i < ms / 50; i++) {
            run(40);
            screen().draw(new android.graphics.Canvas(bitmap));
        }
    }

    @Test
    public void afterTheTunerIsSwitchedToSatelliteAndBackTomorrowsTabShowsItsProgrammes() throws Exception {
        frames(3000);
        android.widget.Spinner tuner = activity.findViewById(R.id.tuner_select_spinner);
        tuner.setSelection(1);  // Satellite
        frames(5000);
        // The satellite channels are shown.
        assertNotNull(find(screen(), "Satellite 1"));
        tuner.setSelection(0);  // Terrestrial
        frames(5000);
        assertNotNull(find(screen(), "Channel 5"));
        String tomorrow = tomorrow();
        screen().findViewWithTag(tomorrow).performClick();
        frames(3000);
        // More than two of tomorrow's cells are shown.
        assertTrue(programmesOf(screen(), tomorrow, true) > 2);
        // Every cell the guide lays out is shown: none keeps the hidden state of its placeholder.
        assertEquals(programmesOf(screen(), "", false), programmesOf(screen(), "", true));
    }

    /** The added page of this type, at any depth of the screen's fragments, or null. */
    @SuppressWarnings("unchecked")
    private static <T> T page(android.support.v4.app.FragmentManager manager, Class<T> type) {
        // Depth-first through the fragments of this manager and the child managers of those that
        // are added.
        for (Fragment fragment : manager.getFragments()) {
            // A match is returned before its children are looked at; a fragment that isn't added
            // isn't searched inside.
            Object found = type.isInstance(fragment) ? fragment : fragment.isAdded() ? page(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }

    /** The record tab's page (MainTabFragment) of this label, tapped as a user does. */
    private void recordPage(int label) throws Exception {
        ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        run(2000);
        // Polls until the record tab's MainTabFragment is added.
        MainTabFragment record = SettingJobsTest.await(() -> page(activity.getSupportFragmentManager(), MainTabFragment.class));
        android.widget.TabHost tabs = record.getView().findViewById(android.R.id.tabhost);
        // Each tab whose view shows the label's text is clicked; if none does, nothing is clicked.
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            if (find(tabs.getTabWidget().getChildTabViewAt(i), activity.getString(label)) != null) {
                tabs.getTabWidget().getChildTabViewAt(i).performClick();
            }
        }
        run(3000);
    }

    @Test
    public void theDramaListOfAnHdRecorderListsItsDramaSeriesWithTheirRecordings() throws Exception {
        // The recorder's capabilities give the record tab its drama page.
        recordPage(R.string.menu_drama_series);
        DramaListFragment drama = page(activity.getSupportFragmentManager(), DramaListFragment.class);
        assertNotNull(find(drama.getView(), "Evening drama"));
        assertNull(find(drama.getView(), "Morning news"));
        // The series' row counts its recordings, and a tap lists them.
        assertNotNull(find(drama.getView(), activity.getString(R.string.matome_content_count, 1)));
        // The first linearLayout on the drama page is the series row.
        drama.getView().findViewById(R.id.linearLayout).performClick();
        run(2000);
        View series = page(activity.getSupportFragmentManager(), DramaSummaryFragment.class).getView();
        assertNotNull(find(series.findViewById(R.id.summary_record_list), "Evening drama"));
    }

    /** The view of this id once it shows, or null. */
    private View shown(int id) throws Exception {
        // Polls until the view exists and is shown, not merely present.
        return MusicJobsTest.await(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown() ? activity.findViewById(id) : null);
    }

    @Test
    public void anArticlesProgrammesToComeAreListedAndOneOpensItsDetail() throws Exception {
        recordPage(R.string.menu_news);
        MusicJobsTest.tap(screen(), "Three dramas to watch this winter");
        // Its recordings first, from the play button that their reply shows.
        shown(R.id.article_play_button).performClick();
        assertNotNull(MusicJobsTest.await(() -> find(activity.findViewById(R.id.article_relation_recycler), "Evening drama")));
        // Back from the recordings to the article and its buttons.
        activity.onBackPressed();
        shown(R.id.article_reserve_button).performClick();
        assertNotNull(MusicJobsTest.await(() -> find(activity.findViewById(R.id.article_relation_recycler), "Late drama")));
        View related = activity.findViewById(R.id.article_relation_recycler);
        // Programmes the article doesn't name aren't listed.
        assertNull(find(related, "Quiz night"));
        ((View) find(related, "Evening drama").getParent()).performClick();
        run(3000);
        View detail = activity.getSupportFragmentManager().findFragmentByTag("PgmDetail").getView();
        assertEquals("Evening drama", text(detail, R.id.detail_program_title));
        assertEquals("051 Channel 5", text(detail, R.id.detail_program_channel));
    }

    /** The guide's search: a tab of it (0 programmes, 1 recordings) tapped, then a word typed; gives the search's view. */
    private View search(int tab, String word) throws Exception {
        activity.findViewById(R.id.search_img).performClick();
        // Polls until the popup's fragment is there before reading its view.
        View search = MusicJobsTest.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup)).getView();
        // The search opens on the tab that suits the guide's hour.
        View tabView = ((android.widget.TabHost) search.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(tab);
        MusicJobsTest.await(() -> tabView.getHeight() > 0);  // laid out
        // A lone ACTION_UP in the tab view selects it.
        tabView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        ((TextView) search.findViewById(R.id.edit_text)).setText(word);
        return search;
    }

    @Test
    public void aTitleSearchFromTheGuideListsTheProgrammesToComeThatItNames() throws Exception {
        View search = search(0, "drama");
        // drama matches Late drama, and Quiz night is left out.
        assertNotNull(MusicJobsTest.await(() -> find(search, "Late drama")));
        assertNull(find(search, "Quiz night"));
    }

    @Test
    public void aRecordingSearchListsEveryRecordingBeforeAnyPickAndThenOnlyThoseOfTheGenrePicked() throws Exception {
        View search = search(1, "e");
        // results gives the titles in list order, each followed by a semicolon: "Evening
        // drama;Morning news;" for both.
        assertNotNull(MusicJobsTest.await(() -> "Evening drama;Morning news;".equals(results(search))));
        // The fifth condition button opens the genre list.
        search.findViewById(R.id.allrec_rec_search_condition).findViewById(R.id.reclist_search_conditions_button_5).performClick();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);  // Drama
        search.findViewById(R.id.search_button).performClick();
        assertNotNull(MusicJobsTest.await(() -> "Evening drama;".equals(results(search))));
    }

    @Test
    public void theSceneSearchConditionsOpenOnTheRecordingsTabWithTheirDefaults() throws Exception {
        View search = search(1, "e");
        search.findViewById(R.id.allrec_scenesearch_button).performClick();
        search.findViewById(R.id.search_select_img).performClick();
        View conditions = search.findViewById(R.id.scene_rec_search_condition);
        assertEquals("Programme", text(conditions, R.id.reclist_search_conditions_button_1));
        assertEquals("All", text(conditions, R.id.reclist_search_conditions_button_4));
    }

    /** The titles of the search's results, every row laid out. */
    private static String results(View search) {
        // laidOut gives the list with all its rows laid out, so every title is read.
        return RecordingScreensTest.texts(RecordingScreensTest.laidOut(search, R.id.program_list), R.id.program_title);
    }

    /** A search result's menu, one of its entries tapped. */
    private static void resultMenu(View search, String title, int entry) throws Exception {
        // Waits until the title is among the results before its row is looked up.
        MusicJobsTest.await(() -> results(search).contains(title));
        Thread.sleep(600);  // the screen takes one tap in half a second
        RecordingScreensTest.row(RecordingScreensTest.laidOut(search, R.id.program_list), title).findViewById(R.id.program_menu).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(entry).performClick();
    }

    @Test
    public void aRecordingFoundByTheSearchIsRenamedAndDeletedFromItsMenu() throws Exception {
        View search = search(1, "e");
        // The edit-title entry opens the rename dialog, the latest AlertDialog.
        resultMenu(search, "Evening drama", R.id.overflow_edit_title);
        android.app.AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) edit.findViewById(R.id.edittitle)).setText("Late drama");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the loading dialog to close rather than for a fixed time.
        replied();
        // The new title reaches the cloud's state.
        assertTrue(server.state().recordings.toString().contains("Late drama"));
        resultMenu(search, "Morning news", R.id.overflow_delete_content);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        replied();
        // Polled until the recording is gone from the cloud's state.
        assertNotNull(MusicJobsTest.await(() -> !server.state().recordings.toString().contains("Morning news")));
    }

    @Test
    public void theRowsScrolledToAfterADeleteFromALongSearchListAreShown() throws Exception {
        // Fourteen copies of the first recording for i from 10 to 23, each with its own ids, title
        // and start time. For example, i = 10 gives REC0010, 00000010, Weekend news 10 and
        // 20261110070000.
        for (int i = 10; i < 24; i++) {
            // The copy is made through a JSON string, so changing it leaves recordings[0] as it
            // was.
            server.state().recordings.put(new org.json.JSONObject(server.state().recordings.getJSONObject(0).toString())
                    .put("requestid", "REC00" + i).put("contentid", "000000" + i).put("title", "Weekend news " + i).put("starttime", "202611" + i + "070000"));
        }
        View search = search(1, "e");
        resultMenu(search, "Evening drama", R.id.overflow_delete_content);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        replied();
        // The deleted row folds away; its cell, scrolled off, comes back for a row further down.
        android.support.v7.widget.RecyclerView list = search.findViewById(R.id.program_list);
        // A new layout after the delete, so the list folds the deleted row away.
        list.requestLayout();
        run(500);
        // 40 steps of 50 px, 2000 px in all; at each step every Weekend news row in view must be
        // taller than 1 px.
        for (int step = 0; step < 40; step++) {
            list.scrollBy(0, 50);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.program_title);
                if (title != null && title.getText().toString().startsWith("Weekend news")) {
                    assertTrue(title.getText() + " is shown", list.getChildAt(i).getHeight() > 1);
                }
            }
        }
    }

    /** Waits until the loading dialog that a request shows has closed with its reply. */
    private static void replied() throws Exception {
        // The latest dialog is read at once, so it must be the loading dialog the request has just
        // opened.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        MusicJobsTest.await(() -> !loading.isShowing());
    }

    @Test
    public void theRecommendationsListTheUpcomingProgrammesOfTheChannels() throws Exception {
        // The main tab's recommend page, made visible as its pager does.
        TvRecommendRootFragment recommend = new TvRecommendRootFragment();
        // Shown through showFragment and then made visible, as favourites does.
        activity.showFragment(recommend);
        run(500);
        recommend.setUserVisibleHint(true);
        run(3000);
        // The first rows shown are the earliest to come: Channel 1's at any hour of the day.
        assertNotNull(find(recommend.getView(), "Recommended to record"));
        // Channel 1's programmes are the earliest rows to come.
        assertNotNull(find(recommend.getView(), "Channel 1"));
        // Its spinner's "Record notification": the rankings of the recorder's recordings.
        ((android.widget.Spinner) recommend.getView().findViewById(R.id.broadcast_or_title_sort_select_spinner)).setSelection(1);
        run(3000);
        assertNotNull(find(recommend.getView(), "Evening drama"));
        // The ranking's error text is absent, so the rankings loaded.
        assertNull(find(recommend.getView(), "The ranking could not be loaded."));
    }

    @Test
    public void aSelectionOnTheRecordingsTabThatIsTappedAgainIsCancelled() throws Exception {
        com.zennolor.ap.hebd.ford.auth.AppPreferences.setPremiumUser(true);
        View search = search(1, "e");
        // The search's recordings must be listed before select mode is entered.
        MusicJobsTest.await(() -> results(search).contains("Evening drama"));
        search.findViewById(R.id.select_button).performClick();
        RecordingScreensTest.row(RecordingScreensTest.laidOut(search, R.id.program_list), "Evening drama").findViewById(R.id.check_box).performClick();
        // The tab tapped again loads its recordings anew, the selection kept; then the selection is cancelled.
        View tab = ((android.widget.TabHost) search.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(1);
        // The same ACTION_UP as in search, sent to the tab that is already selected.
        tab.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        MusicJobsTest.await(() -> results(search).contains("Evening drama"));
        search.findViewById(R.id.select_button).performClick();
        // The button shows its select label again, so select mode is off.
        assertEquals(activity.getString(R.string.select_mode_select), text(search, R.id.select_button));
    }

    @Test
    public void theCastCardClosedBeforeItsFetchFailsStaysClosed() throws Exception {
        find(screen(), "Evening drama").performClick();
        run(3000);
        Fragment programme = activity.getSupportFragmentManager().findFragmentByTag("PgmDetail");
        // One count releases the held reply.
        java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        // The server keeps its reply to castdetail.do until the latch is counted down.
        server.held.put("castdetail.do", slow);
        ((ViewGroup) programme.getView().findViewById(R.id.detail_program_cast_list)).getChildAt(0).performClick();
        run(500);
        android.support.v4.app.FragmentManager manager = programme.getChildFragmentManager().getFragments().get(0).getFragmentManager();
        ((DialogFragment) manager.findFragmentByTag("cast")).getDialog().findViewById(R.id.positive).performClick();
        // The card is closed before any reply has come.
        run(500);
        // The cloud goes out of reach before it answers (its connections close, then it waits for its held reply):
        // the fetch ends in a connection error.
        Thread stop = new Thread(CloudServer::stop);
        // Runs on its own thread: stop waits for the held reply, which only the countDown below
        // releases, so calling it here would block the test.
        stop.start();
        // Half a second for stop to close the connections before the reply is released.
        Thread.sleep(500);
        slow.countDown();
        // join waits until the server is fully down.
        stop.join();
        run(3000);
        // The closed card doesn't come back, and no error dialog is shown for the failed fetch.
        assertNull(manager.findFragmentByTag("cast"));
        assertNull(manager.findFragmentByTag("ERROR"));
    }
}
