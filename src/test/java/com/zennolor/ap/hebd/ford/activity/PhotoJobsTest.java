package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.await;
import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.tap;
import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.service.FordDownloadPhotoService;
import com.zennolor.dokodemodiga.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudServer;

/** Photos (part 8): the recorder's photos, by day, in the photo tab. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void photoTab() throws Exception {
        MusicJobsTest.pairedRecorder();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        TabHost footer = activity.findViewById(android.R.id.tabhost);
        footer.setCurrentTab(3);  // the photo tab of the footer, as its tap selects it
        ShadowLooper.idleMainLooper();
    }

    /** The screen closes as on a phone; left open, an earlier method's list kept working in the same JVM. */
    @After
    public void closeTheScreen() {
        screen.pause().stop().destroy();
    }

    @Test
    public void theRecordersPhotosOfEveryDayAreListed() throws Exception {
        PhotoListFragment photos = photoList();
        assertNotNull(photos);
        assertEquals(Integer.valueOf(3), await(() -> photos.getItemCount() == 3 ? 3 : null));
    }

    private PhotoListFragment photoList() throws Exception {
        return await(() -> {
            for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
                if (tab instanceof PhotoFragment) {
                    for (Fragment child : tab.getChildFragmentManager().getFragments()) {
                        if (child instanceof PhotoListFragment) {
                            return (PhotoListFragment) child;
                        }
                    }
                }
            }
            return null;
        });
    }

    @Test
    public void theRecordersPhotosAreAddedToAnAlbumAndRemovedThere() throws Exception {
        PhotoListFragment photos = photoList();
        assertNotNull(await(() -> photos.getItemCount() == 3 ? photos : null));
        photos.getView().findViewById(R.id.select_button).performClick();
        RecyclerView list = photos.getView().findViewById(R.id.recycler_view);
        list.scrollToPosition(0);  // the list opens on the newest day: the user scrolls up to the oldest
        tap(photos.getView(), "Select");  // the 5th's photo, already in the album "Winter"
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);  // the list shows what fits its height: the user scrolls down
        tap(photos.getView(), "Select");  // and the 10th's two
        activity.findViewById(R.id.sub_menu_img).performClick();
        AlbumSelectDialog albums = await(() -> {
            Fragment submenu = photos.getFragmentManager().findFragmentByTag("PHOTO_SUBMENU");
            if (submenu != null && submenu.getView() != null && submenu.isResumed()) {
                submenu.getView().findViewById(R.id.submenu_add_album).performClick();
            }
            for (Fragment f : photos.getFragmentManager().getFragments()) {
                if (f instanceof AlbumSelectDialog) {
                    return (AlbumSelectDialog) f;
                }
            }
            return null;
        });
        assertNotNull(albums);
        tap(albums.getDialog().getWindow().getDecorView(), "Winter");
        albums.getDialog().findViewById(R.id.button_ok).performClick();

        // The album holds each photo once.
        assertNotNull(await(() -> {
            DmpContentsResponse winter = new DmpContentsResponse();
            DLNAConnect.getInstance().getDmpBrowse("0/photo/album/1", "BrowseDirectChildren", "*", 0, 0, "", winter);
            return winter.getResult().split("<item ", -1).length == 4 && winter.getResult().contains("refID=\"0/photo/20261210/2\"") ? winter : null;
        }));

        // Removed again in the album: the 10th's two (below its first, the 5th's) selected there are deleted, and its list shows the one left.
        PhotoAlbumContentListFragment album = winterAlbum();
        assertNotNull(await(() -> album.getContentCount() == 3));
        tap(album.getView(), "Select");  // the screen's button, not its day's (hidden until then)
        RecyclerView grid = album.getView().findViewById(R.id.recycler_view);
        for (int row = 2; row <= 3; row++) {
            grid.scrollToPosition(row);
            int at = row;
            await(() -> grid.findViewHolderForAdapterPosition(at)).itemView.findViewById(R.id.squareView).performClick();
        }
        activity.findViewById(R.id.sub_menu_img).performClick();
        await(() -> {
            Fragment submenu = album.getFragmentManager().findFragmentByTag("PHOTO_SUBMENU");
            return submenu != null && submenu.isResumed() ? submenu : null;
        }).getView().findViewById(R.id.submenu_delete_contents).performClick();
        for (String tag : new String[] { "DELETE", "DELETE_FROM_ALBUM_SUCCESS" }) {
            ((DialogFragment) await(() -> album.getFragmentManager().findFragmentByTag(tag))).getDialog().findViewById(R.id.positive).performClick();
        }
        assertNotNull(await(() -> {
            grid.scrollToPosition(1);
            return album.getContentCount() == 1 ? grid.findViewHolderForAdapterPosition(1) : null;
        }));
        assertEquals("Snowy garden", ((DownloadEntry) album.getItem(0)).getContent().getTitle());
    }

    @Test
    public void anAlbumMadeInTheAppIsRenamedAndDeleted() throws Exception {
        tap(activity.getWindow().getDecorView(), "Albums");
        AlbumListFragment albums = photoAlbums();
        View page = albums.getView();
        assertNotNull(await(() -> text(page, "Winter")));
        page.findViewById(R.id.edit_button).performClick();
        nextTap();
        page.findViewById(R.id.add_album).performClick();
        named("Spring");
        ok(albums, "CREATE_ALBUM_COMPLETE", true);
        TextView title = await(() -> text(page, "Spring"));
        assertNotNull(title);
        nextTap();
        title.performClick();  // in edit mode a title that may be renamed opens its name
        named("Summer");
        ok(albums, "EDIT_ALBUM_COMPLETE", false);
        TextView renamed = await(() -> text(page, "Summer"));
        assertNotNull(renamed);
        nextTap();
        ((View) renamed.getParent()).findViewById(R.id.delete_icon).performClick();
        ok(albums, "DELETE", false);
        ok(albums, "DESTROY_ALBUM_COMPLETE", true);
        assertNotNull(await(() -> text(page, "Summer") == null && text(page, "Winter") != null));
    }

    @Test
    public void anAlbumsPhotoIsShared() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment album = winterAlbum();
        assertNotNull(await(() -> text(album.getView(), "Select")));
        tap(album.getView(), "Select");  // the screen's button, not its day's
        RecyclerView grid = album.getView().findViewById(R.id.recycler_view);
        await(() -> {
            grid.scrollToPosition(1);  // below its day: its first photo
            return grid.<View>findViewById(R.id.squareView);
        }).performClick();
        activity.findViewById(R.id.upload_android_img).performClick();
        // A plain photo, not a camera video: it is downloaded to be shared.
        assertNotNull(await(() -> album.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDownloadDialog)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo systemChooser = new ResolveInfo();  // the phone's own share chooser
        systemChooser.activityInfo = new ActivityInfo();
        systemChooser.activityInfo.packageName = "android";
        systemChooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), systemChooser);
        Intent chooser = await(() -> {
            Intent started = shadowOf(activity).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(FordDownloadPhotoService.class, started).create();
            }
            return shadowOf(activity).getNextStartedActivity();
        });
        // The chooser offers the downloaded photo through the app's file provider.
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", activity.getContentResolver().getType(photo));
        assertTrue(activity.getContentResolver().openInputStream(photo).available() > 0);
    }

    /** A user's next tap, past the album list's debounce of 500 ms. */
    private static void nextTap() throws Exception {
        Thread.sleep(600);
    }

    /** The album name typed into the name dialog and sent. */
    private static void named(String name) throws Exception {
        android.app.Dialog dialog = await(() -> ShadowDialog.getLatestDialog());
        ((EditText) dialog.findViewById(R.id.edit_album_name)).setText(name);
        dialog.findViewById(R.id.positive).performClick();
    }

    /** The album list, and the album "Winter" opened from it. */
    private PhotoAlbumContentListFragment winterAlbum() throws Exception {
        tap(activity.getWindow().getDecorView(), "Albums");
        AlbumListFragment albums = photoAlbums();
        ((View) await(() -> text(albums.getView(), "Winter")).getParent()).findViewById(R.id.main_layout).performClick();
        return await(() -> (PhotoAlbumContentListFragment) albums.getFragmentManager().findFragmentById(R.id.album_container_layout));
    }

    private AlbumListFragment photoAlbums() throws Exception {
        return await(() -> {
            for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
                for (Fragment child : tab.getChildFragmentManager().getFragments()) {
                    if (child instanceof AlbumListFragment && child.getView() != null) {
                        return (AlbumListFragment) child;
                    }
                }
            }
            return null;
        });
    }

    /**
     * The OK of the album list's message with this tag, once it is shown; after a change of the recorder's albums,
     * once the app's notice of it (100 ms on) has reached the list, as it does while the user reads the message.
     */
    private static void ok(AlbumListFragment albums, String tag, boolean changed) throws Exception {
        DialogFragment message = await(() -> {
            Fragment f = albums.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.isResumed() ? (DialogFragment) f : null;
        });
        assertNotNull(tag, message);
        assertTrue(!changed || await(albums::hasActionFlags));
        message.getDialog().findViewById(R.id.positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The photo list in selection mode with the oldest day's (the 5th's) one photo selected, as the user selects it. */
    private PhotoListFragment photoOfThe5thSelected() throws Exception {
        PhotoListFragment photos = photoList();
        assertNotNull(await(() -> photos.getItemCount() == 3 ? photos : null));
        photos.getView().findViewById(R.id.select_button).performClick();
        ((RecyclerView) photos.getView().findViewById(R.id.recycler_view)).scrollToPosition(0);
        tap(photos.getView(), "Select");
        return photos;
    }

    /** The recorder's photo of a day as it holds it now. */
    private static String photoOfThe5th() {
        DmpContentsResponse day = new DmpContentsResponse();
        DLNAConnect.getInstance().getDmpBrowse("0/photo/20261205", "BrowseDirectChildren", "*", 0, 0, "", day);
        return day.getResult();
    }

    /** The message screen, opened on the selected photos from the footer's message button. */
    private PhotoMessageEditFragment messageScreen() throws Exception {
        activity.findViewById(R.id.message_img).performClick();
        return await(() -> (PhotoMessageEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup));
    }

    @Test
    public void aMessageIsWrittenOnADaysPhotoOfTheRecorderAndEditedThere() throws Exception {
        PhotoListFragment photos = photoList();
        assertNotNull(await(() -> photos.getItemCount() == 3 ? photos : null));
        photos.getView().findViewById(R.id.select_button).performClick();  // selection mode
        // The list opens on the newest day; the user scrolls up to the oldest, the 5th, and selects its one photo.
        ((RecyclerView) photos.getView().findViewById(R.id.recycler_view)).scrollToPosition(0);
        tap(photos.getView(), "Select");
        PhotoMessageEditFragment edit = messageScreen();
        ((EditText) edit.getView().findViewById(R.id.edit_text_photo_message)).setText("Good morning");
        edit.getView().findViewById(R.id.button_ok).performClick();
        DialogFragment done = await(() -> (DialogFragment) edit.getFragmentManager().findFragmentByTag("EDIT_SUCCESS"));
        tap(done.getDialog().getWindow().getDecorView(), "OK");
        assertNotNull(await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup) == null));  // the screen closes
        // Kept with the colours worked out from the photo that the recorder serves: black text on its pale blue (DDE8F0).
        Matcher kept = await(() -> {
            Matcher m = Pattern.compile("<pxn:shortMessage color=\"(\\w+)\" bgColor=\"FF(\\w\\w)(\\w\\w)(\\w\\w)\">Good morning<").matcher(photoOfThe5th());
            return m.find() ? m : null;
        });
        assertNotNull(kept);
        assertEquals("FF000000", kept.group(1));
        int[] paleBlue = { 0xDD, 0xE8, 0xF0 };
        for (int i = 0; i < 3; i++) {
            assertTrue(kept.group(0), Math.abs(Integer.parseInt(kept.group(i + 2), 16) - paleBlue[i]) <= 3);
        }

        // Edited: the day selected again, the screen opens on the photo's message, and the recorder keeps the new one.
        ((RecyclerView) photos.getView().findViewById(R.id.recycler_view)).scrollToPosition(0);
        tap(photos.getView(), "Select");
        PhotoMessageEditFragment again = messageScreen();
        EditText text = again.getView().findViewById(R.id.edit_text_photo_message);
        assertEquals("Good morning", text.getText().toString());
        text.setText("Good night");
        again.getView().findViewById(R.id.button_ok).performClick();
        assertNotNull(await(() -> photoOfThe5th().contains(">Good night</pxn:shortMessage>")));
    }

    @Test
    public void theMessageScreenLeftBeforeTheRecorderAnswersClosesWithoutACrash() throws Exception {
        photoOfThe5thSelected();
        PhotoMessageEditFragment edit = messageScreen();
        ((EditText) edit.getView().findViewById(R.id.edit_text_photo_message)).setText("Good evening");
        View spinner = edit.getView().findViewById(R.id.loading_progress);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));  // on a phone, a throw on any thread ends the app
        try {
            synchronized (DLNAConnect.getInstance()) {  // the recorder answers only after the user has tapped Cancel
                edit.getView().findViewById(R.id.button_ok).performClick();
                edit.getView().findViewById(R.id.button_cancel).performClick();
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(await(() -> crash.get() != null || spinner.getVisibility() == View.GONE));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(phone);
        }
        assertNull(crash.get());
    }

    @Test
    public void theSelectedPhotosGoToTheCloudsPrintServiceOfToday() throws Exception {
        CloudJobsTest.ready();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photoOfThe5thSelected();
        activity.findViewById(R.id.print_img).performClick();
        NetworkPrintDialog print = await(() -> (NetworkPrintDialog) activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup));

        // Of the cloud's two services only the one within its dates is offered, so it is chosen and OK is enabled.
        assertEquals("Photo print", ((TextView) print.getView().findViewById(R.id.select_str)).getText().toString());
        assertTrue(print.getView().findViewById(R.id.button_ok).isEnabled());

        // OK downloads the photo whole (its listed size) into the print folder, the download service running as the phone starts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        print.getView().findViewById(R.id.button_ok).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getString(R.string.app_name_print_dir) + "/0000000000.jpg");
        assertNotNull(await(() -> {
            Intent service = shadowOf(activity).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(FordDownloadPhotoService.class, service).create();
            }
            return saved.length() == 677;
        }));

        // Filed in the phone's print album by the media scanner, the download ends; OK opens the service's page and the screen closes.
        Fragment download = await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof PrintDownloadDialog) {
                    return f;
                }
            }
            return null;
        });
        tap(download.getView(), "OK");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.mediastore.example/print", page.getAction() + " " + page.getDataString());
        assertNotNull(await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.full_screen_popup) == null));
    }

    @Test
    public void aDaysPhotoIsSavedToThePhonesPicturesThoughTheirNumberFileIsEmpty() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's picture folder, its number file left empty (as a failed write of it leaves it) and no photo saved yet.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        folder.mkdirs();
        new File(folder, ".INDEX").createNewFile();
        PhotoListFragment photos = photoOfThe5thSelected();
        activity.findViewById(R.id.download_img).performClick();
        DialogFragment confirm = await(() -> {
            for (Fragment f : photos.getFragmentManager().getFragments()) {
                if (f instanceof DownloadProgressDialog && f.isResumed()) {
                    return (DialogFragment) f;
                }
            }
            return null;
        });
        confirm.getDialog().findViewById(R.id.positive).performClick();
        File saved = new File(folder, "0000000000.jpg");
        assertNotNull(await(() -> {
            Intent service = shadowOf(activity).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(FordDownloadPhotoService.class, service).create();
            }
            return saved.length() == 677;
        }));
    }

    @Test
    public void aShareWhoseDownloadFailsWhileAnotherTabIsShownCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildService(FordDownloadPhotoService.class).create().destroy();  // an earlier download's service ended, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);  // the download fails: the phone has no storage
        Fragment album = winterAlbum();
        assertNotNull(await(() -> text(album.getView(), "Select")));
        tap(album.getView(), "Select");
        RecyclerView grid = album.getView().findViewById(R.id.recycler_view);
        await(() -> {
            grid.scrollToPosition(1);
            return grid.<View>findViewById(R.id.squareView);
        }).performClick();
        activity.findViewById(R.id.upload_android_img).performClick();
        assertNotNull(await(() -> album.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ShareDownloadDialog)));
        // Before the download service is up, the guide tab is opened (as a notification opens it).
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // No message is shown on the guide; the download screen closes instead of staying over the photos.
        assertNotNull(await(() -> {
            Intent started = shadowOf(activity).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(FordDownloadPhotoService.class, started).create();
            }
            return album.getFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ShareDownloadDialog);
        }));
    }
}
