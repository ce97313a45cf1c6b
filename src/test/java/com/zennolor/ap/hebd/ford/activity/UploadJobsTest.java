/*
 * Drives a whole photo upload through the real MainActivity. A photo file is put into the media
 * store, picked from the list that the plus button opens, and sent with a message to the current
 * recorder and to a second recorder chosen in the destination dialog. Each recorder's photo folder
 * is then browsed to check that the photo is filed there. The destination button is checked twice:
 * with one paired recorder it stays hidden, and after a second recorder is paired and the
 * capability listing is fetched again it shows. Every wait goes through await, with lambdas that
 * return null until the wanted view or fragment exists.
 */
package com.zennolor.ap.hebd.ford.activity;

import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.await;
import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.tap;
import static com.zennolor.ap.hebd.ford.activity.MusicJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.jni.DLNAConnect;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.dokodemodiga.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import cloud.CloudServer;

/**
 * Upload (part 8): the phone's photos go to the recorder from the photo tab's plus button, with a message, and to
 * another paired recorder chosen as a destination too (the stand-in plays a second recorder in this class's JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    static {
        // Set in the static initializer so the path is in place before the runner or the
        // BeforeClass step runs; the same file is paired later in the test as the second recorder.
        System.setProperty("recorder.second", "stubs/native/recorder2.xml");
    }

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Test
    public void aPhonePhotoIsSentWithAMessageToTheRecorderAndAnotherChosenAndEachFilesIt() throws Exception {
        // Only one recorder is paired at this point, which the hidden destination button below
        // depends on.
        MusicJobsTest.pairedRecorder();
        // the capabilities of the account's recorders, as the start's licence check fetches them
        CloudJobsTest.login("viewer@example.com", "secret-1");
        RequestManager.getInstance().fetchCapListing();
        File photo = File.createTempFile("pier", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The byte count must equal the size column in the store row and the size attribute in
            // the expected DIDL pattern at the end.
            out.write(new byte[150000]);
        }
        // One media row whose path is the temp file; the two time columns hold the same instant,
        // once in seconds and once in milliseconds, and the expected folder and dc:date at the end
        // are that instant.
        MediaLoaderTest.Store.rows = new Object[][] {
                {21, 1, photo.getPath(), 150000, "image/jpeg", 1765800000, 1765800000000L, "0", null}};
        // Registers the store under the media authority, so the app's media queries are answered
        // by this row.
        Robolectric.setupContentProvider(MediaLoaderTest.Store.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Runs the work posted by the tab change before the plus button is looked up.
        ShadowLooper.idleMainLooper();

        View plus = await(() -> activity.findViewById(R.id.floating_plus_button));
        plus.performClick();
        // The fragment counts only once it lists exactly one item, the single store row.
        SmaphoPhotoListFragment alone = await(() -> activity.getHomeFragment() != null
                && activity.getHomeFragment().getItemCount() == 1 ? activity.getHomeFragment() : null);
        assertNotNull(alone);
        assertFalse(alone.getView().findViewById(R.id.upload_device_plus_button).isShown());  // one recorder: no other destination
        SettingJobsTest.paired("stubs/native/recorder2.xml");
        RequestManager.getInstance().fetchCapListing();
        // Closing the list makes the next click build a new fragment, which the wait below tells
        // apart from the first one by identity.
        activity.dismissHomeFragment();  // the list closed and opened again
        ShadowLooper.idleMainLooper();
        plus.performClick();
        SmaphoPhotoListFragment phone = await(() -> activity.getHomeFragment() != alone && activity.getHomeFragment() != null
                && activity.getHomeFragment().getItemCount() == 1 ? activity.getHomeFragment() : null);
        phone.getView().findViewById(R.id.select_all_new_photos_button).performClick();
        // The other paired recorder is chosen as a destination too.
        View more = phone.getView().findViewById(R.id.upload_device_plus_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        UploadDestinationDialog destinations = await(() -> find(activity, UploadDestinationDialog.class));
        assertNotNull(destinations);
        View list = destinations.getView();
        tap(list, "Bedroom recorder");
        // The current recorder is already a destination, so the dialog offers only the other one.
        assertNull(text(list, "Living room recorder"));  // the recorder chosen already is not offered again
        list.findViewById(R.id.positive).performClick();
        phone.getView().findViewById(R.id.button_ok).performClick();

        PhotoMessageCreateFragment create = await(() -> find(activity, PhotoMessageCreateFragment.class));
        assertNotNull(create);
        ((EditText) create.getView().findViewById(R.id.edittext_photo_message)).setText("At the pier");
        create.getView().findViewById(R.id.button_ok).performClick();

        UploadMultipleDialog dialog = await(() -> find(activity, UploadMultipleDialog.class));
        assertNotNull(dialog);
        assertNotNull(await(() -> text(dialog.getDialog().getWindow().getDecorView(), "Finished")));

        // The recorder files it under the day it was taken, with the message and all its bytes.
        DmpContentsResponse day = new DmpContentsResponse();
        // Browses the day folder on the recorder that is selected now, which is the first one.
        DLNAConnect.getInstance().getDmpBrowse("0/photo/20251215", "BrowseDirectChildren", "*", 0, 0, "", day);
        // The title is the temp file's own name; the escaped asterisks match the literal asterisks
        // in protocolInfo, and the size must be the full 150000 bytes.
        String filed = ".*<dc:title>" + photo.getName() + "</dc:title><dc:date>2025-12-15T12:00:00</dc:date>"
                + ".*<pxn:shortMessage[^>]*>At the pier</pxn:shortMessage><res protocolInfo=\"http-get:\\*:image/jpeg:\\*\" size=\"150000\".*";
        assertTrue(day.getResult(), day.getResult().matches(filed));
        // and so does the other
        assertEquals(0, DLNAConnect.getInstance().setServer("rec-0002"));
        DLNAConnect.getInstance().getDmpBrowse("0/photo/20251215", "BrowseDirectChildren", "*", 0, 0, "", day);
        assertTrue(day.getResult(), day.getResult().matches(filed));
    }

    /**
     * Returns the first attached fragment of the type, or null when there is none, so it works as
     * an await condition.
     */
    static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
