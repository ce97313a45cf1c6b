package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.await;
import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TabHost;

import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.dokodemodiga.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Photos (part 8): the recorder's photos, by day, in the photo tab. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    private ActivityController<MainActivity> screen;
    private MainActivity activity;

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
    public void theRecordersPhotosAreAddedToAnAlbum() throws Exception {
        PhotoListFragment photos = photoList();
        assertNotNull(await(() -> photos.getItemCount() == 3 ? photos : null));
        photos.getView().findViewById(R.id.select_button).performClick();
        tap(photos.getView(), "Select");  // the 5th's photo, already in the album "Winter"
        RecyclerView list = photos.getView().findViewById(R.id.recycler_view);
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
    }
}
