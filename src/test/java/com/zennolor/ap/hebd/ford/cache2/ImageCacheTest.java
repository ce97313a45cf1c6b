/*
 * Checks ImageCache through the photo adapter. The first bind of a photo row, with nothing cached,
 * shows the placeholder and queues exactly one thumbnail request through the listener. After the
 * thumbnail is saved to the disk cache, a second bind shows it and queues no new request. Other
 * tests check that the memory cache answers before the disk, that a second save under a kept key
 * does not replace the first, and that the content parser accepts a protocol info with no trailing
 * ';'.
 */
package com.zennolor.ap.hebd.ford.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennolor.ap.hebd.ford.activity.PhotoListFragment;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.ui.utility.ContentXmlParser;
import com.zennolor.ap.hebd.ford.ui.utility.PhotoAdapter;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Images go into the cache once and load into the views from it, the memory first and then the disk. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    /**
     * An 8 x 6 bitmap in a single colour; its unusual size tells it apart from the placeholder.
     */
    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The recorder's photo list, as PhotoListFragment hands it to its adapter. */
    private static final String PHOTOS = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"0/photo/20261210/1\" parentID=\"0/photo/20261210\"><dc:title>Harbour</dc:title>"
            + "<dc:date>2026-12-10T07:30:00</dc:date>"
            + "<upnp:class>object.item.imageItem.photo</upnp:class>"
            + "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;\">http://127.0.0.1:50100/photo/1_tn.jpg</res>"
            + "</item></DIDL-Lite>";

    @Test
    public void aPhotosThumbnailIsAskedForThenLoadsIntoItsRowFromTheCache() throws Exception {
        DeviceSettings recorder = new DeviceSettings();
        recorder.dlnaDevice.parseDescription(new String(Files.readAllBytes(Paths.get("stubs/native/recorder.xml")), StandardCharsets.UTF_8));
        recorder.setPairingType("0");
        // The recorder read from its description file is made the selected device before the
        // adapter is built.
        DeviceHistory.selectDevice(recorder);

        List<DownloadEntry> asked = new ArrayList<DownloadEntry>();
        PhotoAdapter adapter = new PhotoAdapter(RuntimeEnvironment.getApplication());
        // The dynamic proxy implements the listener interface. It records only onQueueThumbnail
        // calls and returns null for every method.
        adapter.setListener((PhotoListFragment.PhotoItemListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PhotoListFragment.PhotoItemListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onQueueThumbnail")) {
                        asked.add((DownloadEntry) args[0]);
                    }
                    return null;
                }));
        adapter.addPhotos(ContentXmlParser.parseContentList(PHOTOS), true);
        // The single photo sits at adapter position 1 with view type 2, so its row is created with
        // type 2.
        assertEquals(2, adapter.getItemViewType(1));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 2);
        ImageView view = (ImageView) row.itemView.findViewById(R.id.imageView);

        adapter.onBindViewHolder(row, 1);
        assertEquals(1, asked.size());
        // With no cached thumbnail, the view shows a bitmap as wide as the placeholder resource.
        assertEquals(ImageCache.getInstance().loadResourceBitmap(R.drawable.image_thumbnail_image).getWidth(),
                ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        // what PhotoDownloader does with the thumbnail it fetched
        ImageCache.getInstance().saveToDiskCache(asked.get(0).getKey(), "thumbnail", square(Color.RED));
        adapter.onBindViewHolder(row, 1);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The 8 x 6 red bitmap in the view shows that the bind took it from the cache.
        assertEquals(8, shown.getWidth());
        assertEquals(6, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(1, 1));
        // The count is still one, so the cache hit needed no new request.
        assertEquals(1, asked.size());
        // Nothing was written under the "smapho_thumbnail" kind for this key.
        assertFalse(ImageCache.getInstance().hasDiskCache(asked.get(0).getKey(), "smapho_thumbnail"));
    }

    @Test
    public void theMemoryCacheAnswersFirstAndAKeptEntryIsNotRewritten() {
        ImageCache cache = ImageCache.getInstance();
        Bitmap artwork = square(Color.BLUE);
        // The entry is put only in memory, so getBitmap returns the same instance while the disk
        // lookup finds nothing.
        cache.putToMemoryCache("dev_7", "artwork", artwork);
        assertSame(artwork, cache.getBitmap("dev_7", "artwork"));
        assertNull(cache.getFromDiskCache("dev_7", "artwork"));

        cache.saveToDiskCache("dev_8", "artwork", square(Color.GREEN));
        // A second save under the same key with a 2 x 2 bitmap; a width of 8 on read-back shows
        // the first entry was kept.
        cache.saveToDiskCache("dev_8", "artwork", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertEquals(8, cache.getFromDiskCache("dev_8", "artwork").getWidth());
    }

    /** Many servers end the protocol info with its profile, with no ';' after it. */
    @Test
    public void aPhotoWhoseProfileEndsItsProtocolInfoIsListedWithItsThumbnail() {
        // Dropping the ';' leaves the profile as the last part of the protocol info.
        List<TvContentItem> photos = ContentXmlParser.parseContentList(PHOTOS.replace("JPEG_TN;", "JPEG_TN"));
        assertEquals(1, photos.size());
        assertTrue(photos.get(0).hasThumbnail());
    }
}
