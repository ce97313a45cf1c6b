/*
 * Builds the paged item list from the list fragment given to setHostItem, and keeps one shared
 * list for the fragment and its PagerAdapter. Every change to that list is followed by
 * notifyDataSetChanged, and getItemPosition forces every page to be rebuilt. Swipes and slideshow
 * steps reach onPageSelected, which moves currentItem and the title along. The slideshow is a
 * chain of delayed posts of slideshowStep on a main-thread Handler: each start or resume removes
 * the pending post first, and the submenu removes it while shown. Submenu actions it does not
 * handle itself go to the list fragment when that fragment implements the same listener.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.ui.utility.PhotoPlayerScrollView;
import com.zennolor.ap.hebd.ford.ui.utility.PhotoSubmenuDialog;
import com.zennolor.ap.hebd.ford.ui.utility.WebImageView;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;

/**
 * Full-screen photo player opened over the photo lists. It pages through the items of the list
 * fragment that opened it (setHostItem), starting at the chosen item: photos in PhotoPageFragment,
 * videos in VideoPageFragment. The submenu offers slideshow, detail, download, and hands the other
 * actions to the list fragment. The host activity closes it and plays items on the TV.
 */
public class PhotoPlayerFragment extends Fragment implements PhotoSubmenuDialog.SubmenuListener,
        DownloadProgressDialog.DownloadListener {

    /** Slideshow steps (ms) for the short, medium and long span of the photo settings. */
    private static final int[] SLIDESHOW_INTERVALS = {3000, 5000, 10000};

    /**
     * Implemented by the activity that shows the player over the lists.
     */
    public interface PlayerHost {
        /** A list fragment picked an item: the host opens the player or the renderer for it. */
        void onFragmentItemSelected(Fragment fragment, Object item);

        /** Casting of the item was confirmed. */
        void onFragmentResult(Fragment fragment, Object item);

        /** Asks to play the item on the TV; the callback gets the user's answer. */
        void onRendererPlayRequested(Fragment fragment, Object item, CastCallback callback);

        /** Asks the same start confirmation without an item. */
        void onActionRequested(ActionCallback callback);

        /** The selection of an item was changed in the player. */
        void onItemSelectionChanged(Fragment fragment, Object item, boolean selected);

        /** Clears the item's selection in the list fragment; true when it was selected. */
        boolean handleItemSelection(Fragment fragment, Object item);

        /** Closes the player. */
        void hideDeviceSelect();
    }

    /**
     * Answer of the start confirmation. Parcelable so it travels in the dialog's arguments.
     */
    public interface CastCallback extends Parcelable {
        /**
         * In this fragment's castCallback, only an accepted answer, with a host and a current
         * item, reaches host.onFragmentResult; a refusal does nothing.
         */
        void onChoice(boolean accepted);

        void onDismissed();
    }

    /**
     * Answer of a confirmation asked through onActionRequested.
     */
    public interface ActionCallback extends Parcelable {
        void onChoice(boolean accepted);

        void onDismissed();
    }

    /**
     * Set in onAttach only when the activity implements PlayerHost and cleared in onDetach, so
     * every use checks it for null.
     */
    private PlayerHost host = null;
    /**
     * The source of the paged items and the receiver of the forwarded submenu and download
     * actions; its type decides which list methods loadItems calls.
     */
    private Fragment hostFragment = null;
    /**
     * The item on screen. It may be set before the view exists (setHostItem), and onCreateView
     * then opens the pager at it; afterwards onPageSelected, scrollToItem and updatePhoto move it.
     */
    private Object currentItem = null;
    /**
     * Shared with PagerAdapter, which reads it on every call; after a change the adapter must be
     * notified, as refresh, updatePhoto and onShowDetail do.
     */
    private final ArrayList<Object> items = new ArrayList<>();

    private ViewPager pager = null;
    private PagerAdapter pagerAdapter = null;
    private TextView titleText = null;
    private boolean slideshowMode = false;
    /**
     * Copied into the arguments of every page built after it changes; pages already built keep the
     * old value until the adapter rebuilds them.
     */
    private boolean detailShown = false;
    /**
     * Bound to the main looper so slideshowStep runs on the UI thread, where it may move the
     * pager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One slideshow step moves one page and then posts itself again. For example, with 4 items, a
     * 5000 ms interval and a start at position 0, pages 1, 2 and 3 show after 5, 10 and 15
     * seconds; at 20 seconds next is 4, which equals the size, so the slideshow stops.
     */
    private final Runnable slideshowStep = new Runnable() {
        @Override
        public void run() {
            // Returning without a new post ends the chain.
            if (!slideshowMode || pager == null) {
                return;
            }
            int next = pager.getCurrentItem() + 1;
            // The slideshow stops after the last item.
            if (next >= items.size()) {
                stopSlideshow();
                return;
            }
            // Animated move; onPageSelected then updates currentItem and the title.
            pager.setCurrentItem(next, true);
            handler.postDelayed(this, slideshowInterval());
        }
    };

    /**
     * Handed to host.onRendererPlayRequested; its Parcelable methods write nothing and describe no
     * contents.
     */
    private final CastCallback castCallback = new CastCallback() {
        @Override
        public void onChoice(boolean accepted) {
            // currentItem is read when the answer comes, not when the question was asked, so a
            // page swiped in between is the one reported.
            if (accepted && host != null && currentItem != null) {
                host.onFragmentResult(hostFragment, currentItem);
            }
        }

        @Override
        public void onDismissed() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
        }
    };

    /**
     * The list fragment whose items are paged, and the item to show first.
     */
    public void setHostItem(Fragment fragment, Object item) {
        // Both fields are set before loadItems, which reads them.
        hostFragment = fragment;
        currentItem = item;
        loadItems();
    }

    /**
     * Takes the items from the list fragment; locked contents are left out. The current item is
     * always in the list, even when the list fragment does not hold it.
     */
    private void loadItems() {
        // Cleared first, so repeated calls from refresh rebuild the list instead of appending to
        // it.
        items.clear();
        // Each list type has its own count and getter pair; a host fragment of any other type
        // yields no items except the current one.
        if (hostFragment instanceof PhotoListFragment) {
            PhotoListFragment list = (PhotoListFragment) hostFragment;
            for (int i = 0; i < list.getItemCount(); i++) {
                addItem(list.getItemAt(i));
            }
        } else if (hostFragment instanceof PhotoAlbumContentListFragment) {
            PhotoAlbumContentListFragment list = (PhotoAlbumContentListFragment) hostFragment;
            for (int i = 0; i < list.getContentCount(); i++) {
                addItem(list.getItem(i));
            }
        } else if (hostFragment instanceof SmaphoPhotoListFragment) {
            SmaphoPhotoListFragment list = (SmaphoPhotoListFragment) hostFragment;
            for (int i = 0; i < list.getItemCount(); i++) {
                addItem(list.getItem(i));
            }
        }
        // contains compares with equals. For example, with A, B and C in the list fragment and D
        // as the current item, items become D, A, B, C, and the pager opens at position 0.
        if (currentItem != null && !items.contains(currentItem)) {
            items.add(0, currentItem);
        }
    }

    private void addItem(Object item) {
        // Download entries are kept only with a content that is not locked; media items are always
        // kept; objects of any other type are dropped.
        if (item instanceof DownloadEntry) {
            TvContentItem content = ((DownloadEntry) item).getContent();
            if (content != null && !content.isLocked()) {
                items.add(item);
            }
        } else if (item instanceof MediaItem) {
            items.add(item);
        }
    }

    /** Re-reads the list fragment's items and keeps the current item in view. */
    public void refresh() {
        // This rebuilds the list; the pager is then notified and moved back to the current item,
        // because its position may have shifted.
        loadItems();
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
            showItem(currentItem);
        }
    }

    /** Shows the given item; an item that is not in the list is ignored. */
    public void scrollToItem(Object item) {
        // indexOf compares with equals; currentItem is left as it was when the item is not found.
        if (items.indexOf(item) < 0) {
            return;
        }
        currentItem = item;
        showItem(item);
    }

    /** Puts an updated copy of a photo in place of the entry with the same content id. */
    public void updatePhoto(DownloadEntry entry) {
        // Without an id to compare against there is nothing to replace.
        if (entry == null || entry.getContent() == null) {
            return;
        }
        // The loop does not stop at the first match, so every entry with that content id is
        // replaced.
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof DownloadEntry && ((DownloadEntry) item).getContent() != null
                    && entry.getContent().getId().equals(((DownloadEntry) item).getContent().getId())) {
                items.set(i, entry);
                // This is an identity test: currentItem is moved to the new object only when the
                // replaced entry was the very one on screen, so the title reads the new data.
                if (item == currentItem) {
                    currentItem = entry;
                }
            }
        }
        // Before onCreateView there is no adapter; the list is still updated, and the pager picks
        // it up when it is built.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
            updateTitle();
        }
    }

    public Object getCurrentItem() {
        return currentItem;
    }

    public boolean isSlideshowMode() {
        return slideshowMode;
    }

    /**
     * Jumps without animation. The title is updated even when the item is not in the list, or when
     * there is no pager yet, in which case titleText is null and nothing changes.
     */
    private void showItem(Object item) {
        int position = items.indexOf(item);
        if (pager != null && position >= 0) {
            pager.setCurrentItem(position, false);
        }
        updateTitle();
    }

    private void updateTitle() {
        if (titleText != null) {
            titleText.setText(titleOf(currentItem));
        }
    }

    /**
     * Download entries show their content title and media items their date text; a null text, a
     * null content or any other type gives an empty string.
     */
    static String titleOf(Object item) {
        if (item instanceof DownloadEntry && ((DownloadEntry) item).getContent() != null) {
            String title = ((DownloadEntry) item).getContent().getTitle();
            return title != null ? title : "";
        } else if (item instanceof MediaItem) {
            String title = ((MediaItem) item).getDateText();
            return title != null ? title : "";
        }
        return "";
    }

    /**
     * Decides which page class PagerAdapter builds for the item; any other type counts as a photo.
     */
    static boolean isVideo(Object item) {
        if (item instanceof DownloadEntry && ((DownloadEntry) item).getContent() != null) {
            return ((DownloadEntry) item).getContent().isVideo();
        } else if (item instanceof MediaItem) {
            return ((MediaItem) item).isVideo();
        }
        return false;
    }

    /**
     * The photo settings span is used as an index, and a span outside the table falls back to the
     * first entry. For example, span 1 gives 5000 ms, while span 3 or -1 gives 3000 ms.
     */
    private static int slideshowInterval() {
        int span = AppPreferences.getSlideshowSpan();
        return SLIDESHOW_INTERVALS[(span >= 0 && span < SLIDESHOW_INTERVALS.length) ? span : 0];
    }

    /**
     * The pending step is removed before posting, so a second start restarts the wait instead of
     * running two chains. The first move comes one full interval after the start.
     */
    public void startSlideshow() {
        slideshowMode = true;
        handler.removeCallbacks(slideshowStep);
        handler.postDelayed(slideshowStep, slideshowInterval());
    }

    public void stopSlideshow() {
        slideshowMode = false;
        handler.removeCallbacks(slideshowStep);
    }

    /**
     * The slideshow is stopped before the host closes the player, so no step runs against a closed
     * player.
     */
    private void close() {
        stopSlideshow();
        if (host != null) {
            host.hideDeviceSelect();
        }
    }

    /**
     * Only download entries get the submenu; a media item on screen leaves the button without
     * effect.
     */
    private void showSubmenu() {
        if (!(currentItem instanceof DownloadEntry)) {
            return;
        }
        // The slideshow pauses while the submenu is up; onDismissed resumes it.
        handler.removeCallbacks(slideshowStep);
        // The dialog is told whether a slideshow runs, and this fragment is made its target
        // fragment.
        PhotoSubmenuDialog dialog = PhotoSubmenuDialog.newInstanceForItem(slideshowMode, (DownloadEntry) currentItem);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "PHOTO_SUBMENU");
    }

    /** The list fragment when it takes the submenu actions itself, else null. */
    private PhotoSubmenuDialog.SubmenuListener listActions() {
        // Returns null when the list fragment does not implement the listener, so each forwarding
        // method below does nothing in that case.
        return hostFragment instanceof PhotoSubmenuDialog.SubmenuListener
                ? (PhotoSubmenuDialog.SubmenuListener) hostFragment : null;
    }

    @Override
    public void onSlideshow() {
        // Toggles: a running slideshow stops, and a stopped one starts with a full interval.
        if (slideshowMode) {
            stopSlideshow();
        } else {
            startSlideshow();
        }
    }

    @Override
    public void onShowDetail() {
        // The adapter's POSITION_NONE answer makes the pager rebuild its pages, so the new flag
        // reaches pages already on screen.
        detailShown = !detailShown;
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownload(ArrayList<DownloadEntry> contents) {
        // Counts photos and videos and adds up getBitrate as the size passed to the dialog. For
        // example, two photos and one video give photos 2, videos 1, and a size that is the sum of
        // the three values.
        int photos = 0;
        int videos = 0;
        long size = 0;
        for (DownloadEntry entry : contents) {
            if (entry.getContent().isVideo()) {
                videos++;
            } else {
                photos++;
            }
            size += entry.getBitrate();
        }
        // This fragment is passed as the dialog's listener and receives onDownloadContents.
        DownloadProgressDialog dialog = DownloadProgressDialog.newInstance(this,
                getString(R.string.download_dialog_title), photos, videos, size, contents);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onDownloadContents(ArrayList<DownloadEntry> contents) {
        // The dialog downloads a single item itself; more go through the list fragment.
        if (hostFragment instanceof DownloadProgressDialog.DownloadListener) {
            ((DownloadProgressDialog.DownloadListener) hostFragment).onDownloadContents(contents);
        }
    }

    @Override
    public void onShareSns(ArrayList<DownloadEntry> contents) {
        if (listActions() != null) listActions().onShareSns(contents);
    }

    @Override
    public void onNetworkPrint(ArrayList<DownloadEntry> contents) {
        if (listActions() != null) listActions().onNetworkPrint(contents);
    }

    @Override
    public void onCreateMessage() {
        if (listActions() != null) listActions().onCreateMessage();
    }

    @Override
    public void onAddOtherAlbum() {
        if (listActions() != null) listActions().onAddOtherAlbum();
    }

    @Override
    public void onEditMessage(ArrayList<DownloadEntry> contents) {
        if (listActions() != null) listActions().onEditMessage(contents);
    }

    @Override
    public void onAddAlbum() {
        if (listActions() != null) listActions().onAddAlbum();
    }

    @Override
    public void onDeleteContents() {
        if (listActions() != null) listActions().onDeleteContents();
    }

    /**
     * The field, not the parameter, decides: if onSlideshow stopped the slideshow from the menu,
     * nothing is posted; otherwise it resumes with a full interval.
     */
    @Override
    public void onDismissed(boolean slideshowMode) {
        if (this.slideshowMode) {
            handler.removeCallbacks(slideshowStep);
            handler.postDelayed(slideshowStep, slideshowInterval());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PlayerHost) {
            host = (PlayerHost) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The pending step is removed, so no step runs once the fragment is detached.
        stopSlideshow();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_player, container, false);
        titleText = (TextView) view.findViewById(R.id.photo_player_title);
        view.findViewById(R.id.player_done_button).setOnClickListener(v -> close());
        view.findViewById(R.id.photo_player_submenu).setOnClickListener(v -> showSubmenu());
        // The cast request carries castCallback, which answers through host.onFragmentResult.
        view.findViewById(R.id.player_cast_button).setOnClickListener(v -> {
            if (host != null && currentItem != null) {
                host.onRendererPlayRequested(hostFragment, currentItem, castCallback);
            }
        });

        pager = (ViewPager) view.findViewById(R.id.photo_player_pager);
        // The pages are child fragments of this one, so the child fragment manager holds them.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The range check skips positions that no longer fit the list.
                if (position >= 0 && position < items.size()) {
                    currentItem = items.get(position);
                    updateTitle();
                }
            }
        });
        // Opens at the item given to setHostItem; with none, indexOf gives -1, the pager stays at
        // position 0 and the title is empty.
        showItem(currentItem);
        return view;
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {
        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new page is built for every call, and the item goes into the arguments through a
            // cast to Serializable, which throws if the item is not serializable.
            Object item = items.get(position);
            Fragment page = isVideo(item) ? new VideoPageFragment() : new PhotoPageFragment();
            Bundle args = new Bundle();
            args.putSerializable("ITEM", (java.io.Serializable) item);
            args.putBoolean("DETAIL", detailShown);
            page.setArguments(args);
            return page;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on refresh so that changed items and the detail switch show.
            return POSITION_NONE;
        }
    }

    /**
     * One page: the photo (or the video frame) in a PhotoPlayerScrollView, with the detail text
     * below it.
     */
    public static abstract class PageFragment extends Fragment implements PhotoPlayerScrollView.ScrollListener {
        /**
         * Read from the arguments in onCreateView, so subclasses can use it in bindMedia.
         */
        protected Object item;
        protected PhotoPlayerScrollView scrollView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            item = getArguments().getSerializable("ITEM");
            View view = inflater.inflate(R.layout.layout_photo_player_page, container, false);
            scrollView = (PhotoPlayerScrollView) view.findViewById(R.id.photo_player_scroll);
            scrollView.setFragment(this);
            TextView detail = (TextView) view.findViewById(R.id.photo_player_detail);
            detail.setText(detailOf(item));
            detail.setVisibility(getArguments().getBoolean("DETAIL") ? View.VISIBLE : View.GONE);
            bindMedia(view);
            return view;
        }

        /**
         * Each subclass makes visible the one media area it needs in the shared page layout and
         * fills it.
         */
        protected abstract void bindMedia(View view);

        @Override
        public void onScrolled(PhotoPlayerScrollView sv, int y, int oldY) {
        }

        /**
         * The title comes first; download entries add their media format on a new line, and media
         * items add their time text and the file size in whole kilobytes. For example, 2048000
         * bytes gives 2000 KB, and a file under 1024 bytes shows 0 KB.
         */
        private static String detailOf(Object item) {
            StringBuilder text = new StringBuilder(titleOf(item));
            if (item instanceof DownloadEntry) {
                TvContentItem content = ((DownloadEntry) item).getContent();
                if (content.getMediaFormat() != null) {
                    text.append('\n').append(content.getMediaFormat());
                }
            } else if (item instanceof MediaItem) {
                MediaItem media = (MediaItem) item;
                if (media.getTimeText() != null) {
                    text.append(' ').append(media.getTimeText());
                }
                text.append('\n').append(media.getFileSize() / 1024).append(" KB");
            }
            return text.toString();
        }

        /** The address of the full picture: the JPEG resource, the content URI, or the thumbnail. */
        static String imageUrl(TvContentItem content) {
            // The JPEG resource's getDuration value is used first when present, then the content
            // URI, then the thumbnail URL.
            ResourceInfo jpeg = content.getJpegResource();
            if (jpeg != null && jpeg.getDuration() != null) {
                return jpeg.getDuration();
            }
            return content.getContentUri() != null ? content.getContentUri() : content.getThumbnailUrl();
        }
    }

    public static class PhotoPageFragment extends PageFragment {
        @Override
        protected void bindMedia(View view) {
            WebImageView image = (WebImageView) view.findViewById(R.id.photo_image_area);
            image.setVisibility(View.VISIBLE);
            if (item instanceof DownloadEntry) {
                // Download entries are loaded through WebImageView with a placeholder icon; media
                // items are set directly from their original URI.
                image.loadImage(imageUrl(((DownloadEntry) item).getContent()), R.drawable.icn_appeal_photo, 0xff000000);
            } else if (item instanceof MediaItem) {
                image.setImageURI(Uri.parse(((MediaItem) item).getOriginalUri()));
            }
        }
    }

    public static class VideoPageFragment extends PageFragment {
        @Override
        protected void bindMedia(View view) {
            View frame = view.findViewById(R.id.video_frame_area);
            frame.setVisibility(View.VISIBLE);
            final VideoView video = (VideoView) view.findViewById(R.id.photo_player_video);
            final ImageView play = (ImageView) view.findViewById(R.id.photo_player_play);
            // Decided once, at bind time, and captured by the tap listener: the playable
            // resource's getDuration value, or the content URI when there is no resource.
            final String url;
            if (item instanceof DownloadEntry) {
                TvContentItem content = ((DownloadEntry) item).getContent();
                ResourceInfo resource = content.getPlayableResource();
                url = resource != null ? resource.getDuration() : content.getContentUri();
            } else {
                // isVideo is true only for download entries and media items, so an item that is
                // not a download entry here is a media item.
                url = ((MediaItem) item).getOriginalUri();
            }
            // Playback starts on a tap of the play mark, and the mark comes back at the end.
            play.setOnClickListener(v -> {
                // Without an address a tap does nothing and the play mark stays.
                if (url == null) {
                    return;
                }
                play.setVisibility(View.GONE);
                video.setVideoURI(Uri.parse(url));
                video.start();
            });
            video.setOnCompletionListener(mp -> play.setVisibility(View.VISIBLE));
        }

        @Override
        public void onPause() {
            // Leaving the page stops the video and shows the play mark again, so playback restarts
            // from the mark.
            super.onPause();
            View view = getView();
            if (view != null) {
                ((VideoView) view.findViewById(R.id.photo_player_video)).stopPlayback();
                view.findViewById(R.id.photo_player_play).setVisibility(View.VISIBLE);
            }
        }
    }
}
