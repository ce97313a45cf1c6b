package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.service.FordDownloadService;
import com.zennolor.ap.hebd.ford.service.FordService;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.dokodemodiga.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Music (part 8): the recorder's music is browsed by category, album and track in the music tab. */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    /** The stand-in recorder, paired at home and selected, as pairing leaves it, with the phone on the home Wi-Fi. */
    public static DeviceSettings pairedRecorder() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        // The change broadcast, delivered to the network monitor (a singleton that an earlier test's application may have registered).
        Field monitor = NetworkMonitor.class.getDeclaredField("receiver");
        monitor.setAccessible(true);
        ((BroadcastReceiver) monitor.get(NetworkMonitor.getInstance())).onReceive(RuntimeEnvironment.getApplication(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AtomicBoolean profile = new AtomicBoolean();
        RequestManager.getInstance().startProfileTask(result -> profile.set(true));  // this phone's ids, as the first run makes them
        await(profile::get);
        return SettingJobsTest.pairedRecorder();
    }

    /** Runs the main looper until the condition holds (the recorder answers on other threads). */
    public static <T> T await(Supplier<T> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The first shown view (in layout order) whose text begins with this, or null. */
    public static TextView text(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row that shows this text, as a user does. */
    public static void tap(View root, String label) throws Exception {
        View view = await(() -> text(root, label));
        assertNotNull(label, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the menu of the row (or header) that shows this text and taps its Play later. */
    public static void playLater(View root, String label) throws Exception {
        View row = (View) text(root, label).getParent();
        while (row.findViewById(R.id.submenu) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.submenu).performClick();
        ShadowLooper.idleMainLooper();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Play later");
    }

    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void musicTab() throws Exception {
        pairedRecorder();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        TabHost footer = activity.findViewById(android.R.id.tabhost);
        footer.setCurrentTab(2);  // the music tab of the footer, as its tap selects it
        ShadowLooper.idleMainLooper();
    }

    /** The screen closes after each test, as a phone's does, so no listener of its player hears the next test's. */
    @After
    public void closeTheScreen() {
        screen.pause().stop().destroy();
    }

    @Test
    public void anAlbumOfTheRecorderIsBrowsedAndItsTrackPlayedOnThePhone() throws Exception {
        View root = activity.getWindow().getDecorView();
        tap(root, "Albums");
        assertNotNull(await(() -> text(root, "City Lights")));
        tap(root, "Blue Hours");
        assertNotNull(await(() -> text(root, "Morning Light")));

        // A free member's phone player takes the track's AAC resource (the STANDARD quality) and plays it: its time runs.
        tap(root, "Harbour Walk");
        ServiceController<FordService> service = Robolectric.buildService(FordService.class).create();
        View player = activity.findViewById(R.id.music_player_container);
        assertNotNull(await(() -> text(player, "The Stand-ins - Blue Hours")));
        assertNotNull(text(player, "Harbour Walk"));
        assertNotNull(text(player, "AAC "));
        TextView time = player.findViewById(R.id.play_time_code);
        assertNotNull(await(() -> !"0:00".equals(time.getText().toString())));
        player.findViewById(R.id.player_pause_button).performClick();  // paused, so the quality chosen below is seen to start
        assertNotNull(await(() -> player.findViewById(R.id.player_play_button).isShown()));

        // The other quality, the WAV resource, is a premium member's (else the premium gate shows); it plays on the phone.
        for (boolean premium : new boolean[] {false, true}) {
            AppPreferences.setPremiumUser(premium);
            player.findViewById(R.id.codec_select_layout).performClick();
            ShadowLooper.idleMainLooper();
            ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
            choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
            ShadowLooper.idleMainLooper();
            assertEquals(premium, text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "This function is for premium") == null);
        }
        assertNotNull(await(() -> !player.findViewById(R.id.player_play_button).isShown()));
        assertNotNull(text(player, "WAV 44.1kHz/16bit"));
        assertNotNull(await(() -> !"0:00".equals(time.getText().toString())));  // it plays: its time runs

        // The music service's notification (the service run as the system runs it): its pause button, tapped, reaches the
        // service (its intent resolved as the system does), which pauses the player: the play button shows.
        shadowOf(activity.getApplication()).clearStartedServices();
        shadowOf(service.get()).getLastForegroundNotification().contentView.apply(service.get(), new FrameLayout(service.get()))
                .findViewById(R.id.player_notification_action_button3).performClick();
        Intent tapped = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FordService.class.getName(), service.get().getPackageManager().resolveService(tapped, 0).serviceInfo.name);
        service.withIntent(tapped).startCommand(0, 2);
        assertNotNull(await(() -> player.findViewById(R.id.player_play_button).isShown()));
        service.destroy();

        // Back in the album, Morning Light's menu -> Play later queues it after the playing track.
        tap(player, "Harbour Walk");
        playLater(root, "Morning Light");
        player.findViewById(R.id.smallplayer).performClick();  // the small player, opened again
        RecyclerView queue = player.findViewById(R.id.largeplayer);
        queue.scrollToPosition(1);  // its first queued track, below the controls
        assertNotNull(await(() -> text(queue, "Morning Light")));
    }

    /** The phone's player once "Harbour Walk", opened from its album, plays and its time has moved on. */
    private View playingHarbourWalk() throws Exception {
        View root = activity.getWindow().getDecorView();
        for (String label : new String[] {"Albums", "Blue Hours", "Harbour Walk"}) {
            tap(root, label);
        }
        View player = activity.findViewById(R.id.music_player_container);
        TextView time = player.findViewById(R.id.play_time_code);
        assertNotNull(await(() -> !"0:00".equals(time.getText().toString())));
        return player;
    }

    @Test
    public void aDragThatStraysFarBelowTheSeekBarStopsScrubbing() throws Exception {
        View player = playingHarbourWalk();
        player.findViewById(R.id.player_pause_button).performClick();
        assertNotNull(await(() -> player.findViewById(R.id.player_play_button).isShown()));

        // The finger, put on the middle of the bar, strays to the right and far below it (three bar widths past the band
        // that scrubs one to one): the farther it strays, the slower the scrub, down to none, so the track goes to the middle.
        SeekBar bar = player.findViewById(R.id.player_seekbar);
        int w = bar.getWidth(), h = bar.getHeight();
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w / 2f, h / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, w * 3 / 4f, h * 3 + w * 3, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, w * 3 / 4f, h * 3 + w * 3, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(bar.getMax() / 2, bar.getProgress());
    }

    @Test
    public void aTrackPlayedAfterAnotherHasItsTimeToldOncePerTick() throws Exception {
        View player = playingHarbourWalk();

        // The skip button loads the next track; while it plays, its time is told once each 100 ms, not once per track played.
        AtomicInteger ready = new AtomicInteger(), told = new AtomicInteger();
        PlaybackController.PlaybackListener listener = listener(call -> {
            if (call.equals("onTrackReady") || call.equals("onTrackAdvanced")) {
                (call.equals("onTrackReady") ? ready : told).incrementAndGet();
            }
        });
        PlaybackController.getInstance().addListener(listener);
        player.findViewById(R.id.chapter_skip).performClick();
        assertNotNull(await(() -> ready.get() >= 2 && PlaybackController.getInstance().isPlaying()));
        for (int i = 0; i < 25; i++) {
            if (i == 5) {
                told.set(0);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        PlaybackController.getInstance().removeListener(listener);
        assertTrue(told.get() + " in 20 ticks", told.get() <= 22);
    }

    /** A listener of the phone's player that hands on the name of each call to it (on the thread that makes the call). */
    private static PlaybackController.PlaybackListener listener(Consumer<String> calls) {
        return (PlaybackController.PlaybackListener) Proxy.newProxyInstance(MusicJobsTest.class.getClassLoader(),
                new Class<?>[] {PlaybackController.PlaybackListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    calls.accept(method.getName());
                    return null;
                });
    }

    /** Makes the taps while the player's thread is still busy (telling the time), so their work queues up behind it, as quick taps' does. */
    private static void tappedQuickly(Runnable taps) throws Exception {
        ReentrantLock busy = new ReentrantLock();
        AtomicBoolean held = new AtomicBoolean();
        busy.lock();
        PlaybackController.PlaybackListener listener = listener(call -> {
            if (call.equals("onTrackAdvanced") && held.compareAndSet(false, true)) {
                busy.lock();
                busy.unlock();
            }
        });
        PlaybackController.getInstance().addListener(listener);
        assertNotNull(await(held::get));
        taps.run();
        busy.unlock();
        PlaybackController.getInstance().removeListener(listener);
    }

    @Test
    public void theBackButtonTappedTwiceQuicklyPlaysTheTrackBefore() throws Exception {
        View player = playingHarbourWalk();
        tappedQuickly(() -> {
            player.findViewById(R.id.chapter_back).performClick();
            player.findViewById(R.id.chapter_back).performClick();
        });
        TextView title = player.findViewById(R.id.title_text);
        assertNotNull(await(() -> "Morning Light".contentEquals(title.getText()) && PlaybackController.getInstance().isPlaying()));
    }

    @Test
    public void aSeekJustAfterTheSkipButtonPlaysTheNextTrack() throws Exception {
        View player = playingHarbourWalk();
        SeekBar bar = player.findViewById(R.id.player_seekbar);
        tappedQuickly(() -> {
            player.findViewById(R.id.chapter_skip).performClick();
            long now = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        });
        TextView title = player.findViewById(R.id.title_text);
        assertNotNull(await(() -> "Morning Light".contentEquals(title.getText()) && PlaybackController.getInstance().isPlaying()));
    }

    @Test
    public void theQualityChoiceLeftOpenClosesWhenThePhoneLeavesTheApp() throws Exception {
        View root = activity.getWindow().getDecorView();
        tap(root, "Albums");
        tap(root, "Blue Hours");
        tap(root, "Harbour Walk");
        View player = activity.findViewById(R.id.music_player_container);
        assertNotNull(await(() -> text(player, "AAC ")));
        player.findViewById(R.id.codec_select_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        screen.pause().stop();  // the home key: the app goes to the background with the choice open
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        screen.start().resume();
    }

    @Test
    public void aTrackIsDownloadedToThePhoneFromItsRow() throws Exception {
        View root = activity.getWindow().getDecorView();
        tap(root, "Albums");
        tap(root, "Blue Hours");
        assertNotNull(await(() -> text(root, "Morning Light")));

        // Its row's download icon starts the download (the download service runs as the phone starts it): the row shows its
        // progress, then its state, downloaded (the icon disabled), and the track's AAC file is on the phone whole.
        row(root, "Morning Light").findViewById(R.id.wal_download_img).performClick();
        assertNotNull(await(() -> row(root, "Morning Light").findViewById(R.id.wal_download_progress).isShown()));
        assertNotNull(await(() -> {
            Intent service = shadowOf(activity).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(FordDownloadService.class, service).create();
            }
            View icon = row(root, "Morning Light").findViewById(R.id.wal_download_img);
            return icon.isShown() && !icon.isEnabled();
        }));
        try (Stream<Path> files = Files.walk(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toPath())) {
            assertEquals(336000, files.filter(f -> f.toString().endsWith(".m4a")).findFirst().get().toFile().length());
        }

        // Opened again, the album shows the track downloaded.
        activity.onBackPressed();
        tap(root, "Blue Hours");
        assertNotNull(await(() -> text(root, "Morning Light") != null && !row(root, "Morning Light").findViewById(R.id.wal_download_img).isEnabled()));
    }

    /** The list row that shows this text. */
    private static View row(View root, String text) {
        View row = text(root, text);
        while (row.findViewById(R.id.wal_download_img) == null) {
            row = (View) row.getParent();
        }
        return row;
    }
}
