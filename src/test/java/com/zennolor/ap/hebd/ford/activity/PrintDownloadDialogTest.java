/*
 * Opens a PrintDownloadDialog for two photos whose downloads cannot succeed, and checks that its
 * listener is told of the all-failed error. The download runs through FordDownloadPhotoService,
 * and Robolectric only records a started service. So the loop creates each service the dialog
 * starts and pumps the main looper until a PrintScreen callback sets the outcome.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.service.FordDownloadPhotoService;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Network print: the photos are first downloaded for the print service, and when none can be the print is given up. */
@RunWith(RobolectricTestRunner.class)
public class PrintDownloadDialogTest {

    /** The print screen that opens the download (NetworkPrintDialog's part). */
    public static class PrintScreen extends Fragment implements PrintDownloadDialog.PrintDownloadListener {
        /**
         * Holds the last callback as text, such as "ok 2", "cancel", or the result code followed
         * by the message. It stays null until the dialog reports.
         */
        final AtomicReference<String> outcome = new AtomicReference<String>();
        @Override public void onOk(String message, int count) { outcome.set("ok " + count); }
        @Override public void onCancel() { outcome.set("cancel"); }
        @Override public void onError(String message, String result) { outcome.set(result + " " + message); }
    }

    /**
     * Wraps one item in a DownloadEntry with the given id. The item has a single resource whose
     * size field is set from the given text, "big" or empty here.
     */
    private static DownloadEntry photo(String id, String size) {
        TvContentItem item = new TvContentItem(DlnaConstants.ContainerKind.CONTENTS_TYPE_ITEM);
        item.setStartDate("2026-12-14T10:00:00");
        ResourceInfo resource = new ResourceInfo();
        resource.setBitrate(size);
        item.addResource(resource);
        DownloadEntry entry = new DownloadEntry(id, null, 0);
        entry.setContent(item);
        return entry;
    }

    @Test
    public void whenNoPhotoCanBeDownloadedThePrintEndsWithTheAllFailedMessage() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PhotoDownloader.getInstance().setContext(activity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PrintScreen screen = new PrintScreen();
        // commitNow attaches the fragment at once, so it is already in the activity when the
        // dialog is made with it as listener.
        activity.getSupportFragmentManager().beginTransaction().add(screen, "print").commitNow();
        ArrayList<DownloadEntry> photos = new ArrayList<DownloadEntry>();
        photos.add(photo("P1", "big"));
        photos.add(photo("P2", ""));
        PrintDownloadDialog.newInstance(screen, 2048, photos).show(activity.getSupportFragmentManager(), "download");
        // Up to 500 rounds of about 10 ms each, so roughly 5 s in all. The loop ends early once
        // any callback has set the outcome.
        for (int i = 0; i < 500 && screen.outcome.get() == null; i++) {
            Intent service = shadowOf(activity).getNextStartedService();
            if (service != null) {
                // Robolectric only records startService, so the service is built and created here
                // to run the download.
                Robolectric.buildService(FordDownloadPhotoService.class, service).create();
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // onError puts its result before the message, so the expected text is the code 9999, a
        // space, then the all-failed string.
        assertEquals("9999 " + activity.getString(R.string.print_service_download_error_all), screen.outcome.get());
    }
}
