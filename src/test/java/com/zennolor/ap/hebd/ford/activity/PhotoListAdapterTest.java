/*
 * Builds a PhotoListAdapter over three photos, two on one day and one a day later, and checks its
 * header and photo rows. It then drives selection through a day header's button,
 * selectAllProtected and setPhotoSelected. A stub SelectionCallback records each upload-button and
 * select-all-label report in order, so each assertion checks both the picked photos and what the
 * screen was told.
 */
package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone's photos on the upload screen: grouped by day, picked one by one, by day or all unsent ones. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListAdapterTest {

    /**
     * Cleared before each step, so an assertion sees only that step's reports.
     */
    private final List<String> told = new ArrayList<String>();

    private final SmaphoPhotoListFragment.SelectionCallback screen = new SmaphoPhotoListFragment.SelectionCallback() {
        @Override public void updateSelectAllVisibility() { }
        @Override public void setItemAnimator(RecyclerView.ItemAnimator animator) { }
        @Override public void queuePhoto(MediaItem photo) { }
        @Override public void notifyCallback(ArrayList<Object> parents, Object object) { }
        @Override public void setButtonEnabled(boolean enabled) { told.add("upload " + enabled); }
        @Override public void setSelectAllLabel(boolean showSelectAll) { told.add("select all " + showSelectAll); }
    };

    /** A JPEG taken at the time given, found since the last upload (no recorder has had one yet). */
    private static MediaItem photo(long id, long taken) {
        MediaItem photo = new MediaItem(false, id, "/sdcard/DCIM/" + id + ".jpg", 1000, "image/jpeg", "0", null, null, false);
        photo.updateUnsent(taken);
        photo.setTimestamp(taken);
        return photo;
    }

    @Test
    public void photosAreGroupedByDayAndADaysSelectButtonPicksItsPhotos() {
        PhotoListAdapter adapter = new PhotoListAdapter(RuntimeEnvironment.getApplication());
        adapter.setListener(screen);
        // day is 86,400,000 ms; first and second are one minute apart on the same day, and later
        // comes 24 hours after first, on the next day.
        long day = 24 * 3600 * 1000L, tenth = 1578614400000L + 12 * 3600 * 1000L;
        MediaItem later = photo(3, tenth + day), second = photo(2, tenth + 60000), first = photo(1, tenth);
        for (MediaItem item : Arrays.asList(later, second, first)) {
            adapter.addPhoto(item);
        }
        // Two day headers plus three photos give 5 rows. View type 1 is a header and 2 is a photo,
        // so the first header leads its day's two photos.
        assertEquals(5, adapter.getItemCount());
        assertEquals(Arrays.asList(1, 2, 2, 1, 2), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(2), adapter.getItemViewType(3), adapter.getItemViewType(4)));

        PhotoListAdapter.SectionViewHolder header = (PhotoListAdapter.SectionViewHolder)
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 1);
        // Binding position 0 ties the button to the first day, whose photos are second and first.
        adapter.bindViewHolder(header, 0);
        header.selectButton.performClick();
        assertEquals(Arrays.asList(second, first), adapter.getSelectedPhotos());
        // One photo is still unpicked, so upload turns on while the select-all label stays shown.
        assertEquals("[upload true, select all true]", told.toString());
        adapter.bindViewHolder(header, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.deselect), header.selectButton.getText().toString());

        told.clear();
        adapter.selectAllProtected();
        assertEquals(3, adapter.getSelectedPhotos().size());
        // With all three photos picked, the select-all label is hidden.
        assertEquals("[upload true, select all false]", told.toString());

        told.clear();
        adapter.setPhotoSelected(later, false);
        // The header's button now deselects its day. Its click adds two reports after the one from
        // setPhotoSelected.
        header.selectButton.performClick();
        assertTrue(adapter.getSelectedPhotos().isEmpty());
        assertEquals("[upload true, select all true, upload false, select all true, upload false, select all true]", told.toString());
    }
}
