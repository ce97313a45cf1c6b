package com.zennolor.ap.hebd.ford.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Images go into the cache once and load into the views from it, the memory first and then the disk. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void aThumbnailSavedToTheDiskLoadsIntoAViewUnderItsKeyOnly() {
        ImageCache cache = ImageCache.getInstance();
        assertFalse(cache.hasDiskCache("1234", "smapho_thumbnail"));
        cache.saveToDiskCache("1234", "smapho_thumbnail", square(Color.RED));
        assertTrue(cache.hasDiskCache("1234", "smapho_thumbnail"));
        assertFalse(cache.hasDiskCache("1234", "thumbnail"));

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(cache.getBitmap("1234", "smapho_thumbnail"));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertNotNull(shown);
        assertEquals(8, shown.getWidth());
        assertEquals(6, shown.getHeight());
        assertNull(cache.getBitmap("1234", "thumbnail"));
    }

    @Test
    public void theMemoryCacheAnswersFirstAndAKeptEntryIsNotRewritten() {
        ImageCache cache = ImageCache.getInstance();
        Bitmap artwork = square(Color.BLUE);
        cache.putToMemoryCache("dev_7", "artwork", artwork);
        assertSame(artwork, cache.getBitmap("dev_7", "artwork"));
        assertNull(cache.getFromDiskCache("dev_7", "artwork"));

        cache.saveToDiskCache("dev_8", "artwork", square(Color.GREEN));
        cache.saveToDiskCache("dev_8", "artwork", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertEquals(8, cache.getFromDiskCache("dev_8", "artwork").getWidth());
    }
}
