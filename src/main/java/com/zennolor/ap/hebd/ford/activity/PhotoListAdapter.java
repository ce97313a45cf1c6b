/*
 * Feeds a RecyclerView with one flat list that mixes date section headers (view type 1) and photo
 * rows (view type 2), and tracks which photos and sections the user has checked. Photos arrive one
 * at a time through addPhoto. New rows always go in at the top: a new header at index 0 and each
 * photo at index 1, so the list runs newest first. Unsent photos are counted as protected. The
 * first photo already sent marks the header then on top as hidden and switches to sent mode, after
 * which same-dated sent photos get their own section. Selection changes flow through
 * refreshGroupOf and notifySelectionChanged to the fragment's SelectionCallback.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.media.MediaFolder;
import com.zennolor.ap.hebd.ford.media.MediaItem;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoListAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order, holding MediaFolder headers and MediaItem photos. getItemViewType
     * tells them apart by class and gives any other object type -1.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private Context context;
    /**
     * Receives button, label, animator, row click and thumbnail queue calls. addToGroup,
     * startNewGroup and the sent branch of addPhoto call it without a null check, so it must be
     * set before the first addPhoto.
     */
    private SmaphoPhotoListFragment.SelectionCallback listener;
    /**
     * photoCount counts only MediaItem entries and never headers. protectedCount counts only those
     * that are unsent.
     */
    private int photoCount = 0;
    private int protectedCount = 0;
    private ArrayList<MediaItem> selectedPhotos = new ArrayList<MediaItem>();
    /**
     * Sections whose every photo is selected. bindViewHolder reads it to label each section's
     * button as select or deselect, and refreshGroupOf and the group and protected selection
     * methods keep it in step.
     */
    private ArrayList<MediaFolder> selectedGroups = new ArrayList<MediaFolder>();
    /**
     * Sections by key, which is either the plain date text or the date text plus "sent". The
     * second form is used for a sent section whose date text already had a section when sent mode
     * began.
     */
    private Map<String, MediaFolder> groupMap = new HashMap<String, MediaFolder>();
    /**
     * Set only by startNewGroup, and only when the first sent photo's date text already had a
     * section. Later sent photos with this date text join the "sent" section instead.
     */
    private String pendingGroupKey = null;
    /**
     * Turns true once, on the first sent photo, and never back. So startNewGroup runs at most once
     * and at most one header is ever marked hidden.
     */
    private boolean sentMode = false;

    public PhotoListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return inflateViewHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    /**
     * Returns null for any type other than 1 or 2, which getItemViewType yields only for positions
     * past the end or for rows that are neither header nor photo.
     */
    public BaseViewHolder inflateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (type) {
            case 1:
                return new SectionViewHolder(inflater.inflate(R.layout.layout_photo_list_section, parent, false));
            case 2:
                return new PhotoItemViewHolder(inflater.inflate(R.layout.layout_photo_list_tem, parent, false));
            default:
                return null;
        }
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 1:
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;
                Object obj = items.get(position);
                if (!(obj instanceof MediaFolder)) {
                    return;
                }
                final MediaFolder folder = (MediaFolder) obj;
                // The line is shown only on the header that startNewGroup marked hidden, which is
                // the one that was on top when the first sent photo arrived.
                if (folder.isHidden()) {
                    sectionHolder.unsentLine.setVisibility(View.VISIBLE);
                }
                else {
                    sectionHolder.unsentLine.setVisibility(View.GONE);
                }
                String sectionName = folder.getName();
                sectionHolder.sectionText.setText(sectionName);
                sectionHolder.selectButton.setVisibility(View.VISIBLE);
                if (isGroupSelected(folder)) {
                    sectionHolder.selectButton.setText(R.string.deselect);
                } else {
                    sectionHolder.selectButton.setText(R.string.select_mode_select);
                }
                // The listener captures this folder, so each bind gives a recycled holder a fresh
                // listener. selectGroup and deselectGroup redraw the rows, and
                // notifySelectionChanged then updates the fragment's buttons.
                sectionHolder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isGroupSelected(folder)) {
                            deselectGroup(folder);
                        } else {
                            selectGroup(folder);
                        }
                        notifySelectionChanged();
                    }
                });
                break;
            case 2:
                final PhotoItemViewHolder photoHolder = (PhotoItemViewHolder) holder;
                Object photoObj = items.get(position);
                if (!(photoObj instanceof MediaItem)) {
                    return;
                }
                final MediaItem photo = (MediaItem) photoObj;
                // The tag records which photo this holder now shows. The bitmap is cleared so a
                // recycled holder does not keep showing the previous photo's thumbnail while the
                // new one loads.
                photoHolder.thumbnail.setTag(photo.getMediaId());
                photoHolder.thumbnail.setImageBitmap(null);
                if (ImageCache.getInstance().hasDiskCache(String.valueOf(photo.getMediaId()), "smapho_thumbnail")) {
                    // The disk read runs on a new background thread and its result is posted to
                    // the main looper. It is applied only if the tag still matches, so a holder
                    // rebound to another photo in the meantime keeps its own image.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = ImageCache.getInstance().getFromDiskCache(String.valueOf(photo.getMediaId()), "smapho_thumbnail");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (photoHolder.thumbnail.getTag().equals(photo.getMediaId())) {
                                        photoHolder.thumbnail.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                } else if (photo.getMediaId() > 0) {
                    // With no cached thumbnail, only photos with a positive media id are handed to
                    // the listener's queue. Others stay blank.
                    notifyPhotoChanged(photo);
                }
                if (photo.isVideo()) {
                    photoHolder.timeText.setText(photo.getTitle());
                    photoHolder.timeText.setVisibility(View.VISIBLE);
                    photoHolder.timeLayout.setVisibility(View.VISIBLE);
                } else {
                    photoHolder.timeText.setVisibility(View.INVISIBLE);
                    photoHolder.timeLayout.setVisibility(View.INVISIBLE);
                }
                // The check mark drawable depends on whether the currently selected device is in
                // private mode.
                if (DeviceHistory.getSelectedDevice().isPrivateMode()) {
                    photoHolder.checkImage.setImageDrawable(ContextCompat.getDrawable(ForDigaApplication
                            .getInstance(), R.drawable.check_selector_private));
                }
                else {
                    photoHolder.checkImage.setImageDrawable(ContextCompat.getDrawable(ForDigaApplication
                            .getInstance(), R.drawable.check_selector));
                }
                photoHolder.checkImage.setVisibility(View.VISIBLE);
                if (isPhotoSelected(photo)) {
                    photoHolder.checkImage.setSelected(true);
                } else {
                    photoHolder.checkImage.setSelected(false);
                }
                photoHolder.squareView.setVisibility(View.VISIBLE);
                photoHolder.squareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The toggle reads the check image's selected state, which bind set from
                        // selectedPhotos, so the two stay in step. The contains check keeps the
                        // same photo from being added twice.
                        if (photoHolder.checkImage.isSelected()) {
                            photoHolder.checkImage.setSelected(false);
                            selectedPhotos.remove(photo);
                        } else {
                            photoHolder.checkImage.setSelected(true);
                            if (!selectedPhotos.contains(photo)) {
                                selectedPhotos.add(photo);
                            }
                        }
                        refreshGroupOf(photo);
                        notifySelectionChanged();
                    }
                });
                photoHolder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the whole mixed list, headers included, together with the tapped
                        // photo.
                        listener.notifyCallback(items, photo);
                    }
                });
                break;
        }
    }

    public int indexOfItem(Object object) {
        return items.indexOf(object);
    }

    private boolean isGroupSelected(MediaFolder folder) {
        return selectedGroups.contains(folder);
    }

    /**
     * Selecting an already selected photo returns at once with no notifications. Deselecting an
     * unselected photo still refreshes the row and group. The row is redrawn only when the photo
     * is in the list.
     */
    public void setPhotoSelected(MediaItem photo, boolean selected) {
        if (selected) {
            if (selectedPhotos.contains(photo)) {
                return;
            }
            selectedPhotos.add(photo);
        } else {
            selectedPhotos.remove(photo);
        }
        int position = items.indexOf(photo);
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
        }
        refreshGroupOf(photo);
        notifySelectionChanged();
    }

    public void setListener(SmaphoPhotoListFragment.SelectionCallback callback) {
        this.listener = callback;
    }

    /**
     * Enables the action button while any photo is selected. It also passes whether any protected
     * photo is still unselected, for the select-all label.
     */
    private void notifySelectionChanged() {
        if (listener != null) {
            listener.setButtonEnabled(hasSelection());
            listener.setSelectAllLabel(hasUnselectedProtected());
        }
    }

    private void notifyPhotoChanged(final MediaItem photo) {
        if (listener != null) {
            listener.queuePhoto(photo);
        }
    }

    /**
     * Null photos and photos with null date text are ignored. Unsent photos are grouped by
     * date text. The first photo already sent switches to sent mode through startNewGroup.
     * After that, photos whose date text matches pendingGroupKey join the "sent" group, and all
     * others go through addToGroup.
     */
    public void addPhoto(MediaItem photo) {
        String groupKey;

        if (photo == null) {
            return;
        }
        groupKey = photo.getDateText();
        if (groupKey == null) {
            return;
        }
        if (photo.isUnsent()) {
            addToGroup(photo, groupKey);
        } else {
            if (!sentMode) {
                startNewGroup(photo, groupKey);
            } else {
                // Only sent photos whose date text collided when sent mode began reach the "sent"
                // section. The null check leaves the photo unadded if that section is absent.
                if (groupKey.equals(pendingGroupKey)) {
                    MediaFolder group = groupMap.get(groupKey + "sent");
                    if (group != null) {
                        photo.setPosition(group.getCount());
                        group.addItem(photo);
                        // Inserted at index 1, just under the header at index 0, as addToGroup
                        // does.
                        items.add(1, photo);
                        photoCount++;
                        if (photo.isUnsent()) {
                            protectedCount++;
                        }
                        listener.setItemAnimator(null);
                        notifyItemRangeInserted(1, 1);
                        listener.setItemAnimator(new DefaultItemAnimator());
                    }
                } else {
                    addToGroup(photo, groupKey);
                }
            }
        }
    }

    /**
     * Adds a photo under its plain date key and creates the section at the top when the key is
     * new. The photo's position is its index within the section when it joined, which
     * refreshGroupOf later uses to find the header. Example: a new key gives two rows [header,
     * photo] inserted at 0, while a known key adds one row at 1.
     */
    private void addToGroup(MediaItem photo, String groupKey) {
        MediaFolder group;
        boolean bNewGroup = false;

        group = groupMap.get(groupKey);
        if (group == null) {
            group = new MediaFolder(groupKey);
            group.setDate(photo.getDate());
            group.setName(groupKey);
            groupMap.put(groupKey, group);
            items.add(0, group);
            bNewGroup = true;
        }
        photo.setPosition(group.getCount());
        group.addItem(photo);
        items.add(1, photo);
        photoCount++;
        if (photo.isUnsent()) {
            protectedCount++;
        }
        // The item animator is removed for the insert and then replaced with a new
        // DefaultItemAnimator, so the insert itself is not animated.
        listener.setItemAnimator(null);
        if (bNewGroup) {
            notifyItemRangeInserted(0, 2);
        } else {
            notifyItemRangeInserted(1, 1);
        }
        listener.setItemAnimator(new DefaultItemAnimator());
        // Lets the fragment show or hide its select-all control now that protectedCount may have
        // changed.
        listener.updateSelectAllVisibility();
    }

    /**
     * Handles the first sent photo. It marks the current top header hidden, enters sent mode, then
     * opens a new top section for the photo. items.get(0) is always a header here because photos
     * only ever go in at index 1.
     */
    private void startNewGroup(MediaItem photo, String groupKey) {
        // hide Top block
        if (items.size() > 0) {
            ((MediaFolder) items.get(0)).setHidden(true);
            notifyItemChanged(0);
        }
        sentMode = true;
        // Example: unsent photos dated D already have section D. The first sent photo dated D then
        // gets a separate section keyed D plus "sent" but still named D, and pendingGroupKey
        // becomes D.
        MediaFolder group = groupMap.get(groupKey);
        if (group != null) {
            // the key is already taken, so the new section is stored under key + "sent"
            pendingGroupKey = groupKey;
            group = new MediaFolder(groupKey + "sent");
            group.setDate(photo.getDate());
            group.setName(groupKey);
            groupMap.put(groupKey + "sent", group);
            items.add(0, group);
            photo.setPosition(group.getCount());
            group.addItem(photo);
            items.add(1, photo);
            photoCount++;
            if (photo.isUnsent()) {
                protectedCount++;
            }
            listener.setItemAnimator(null);
            notifyItemRangeInserted(0, 2);
            listener.setItemAnimator(new DefaultItemAnimator());
        }
        else {
            group = new MediaFolder(groupKey);
            group.setDate(photo.getDate());
            group.setName(groupKey);
            groupMap.put(groupKey, group);
            items.add(0, group);
            photo.setPosition(group.getCount());
            group.addItem(photo);
            items.add(1, photo);
            photoCount++;
            // Photos reaching startNewGroup are already sent, so protectedCount stays
            // unchanged.
            listener.setItemAnimator(null);
            notifyItemRangeInserted(0, 2);
            listener.setItemAnimator(new DefaultItemAnimator());
        }
    }

    /**
     * Adds every photo of the folder to the selection, skipping ones already selected, then
     * redraws the header and the rows after it. The range assumes the folder's photos directly
     * follow its header. notifySelectionChanged is left to the caller.
     */
    public void selectGroup(MediaFolder folder) {
        ArrayList<MediaItem> groupPhotos = folder.getItems();

        for (int i = 0; i < groupPhotos.size(); i++) {
            if (!selectedPhotos.contains(groupPhotos.get(i))) {
                selectedPhotos.add(groupPhotos.get(i));
            }
        }
        selectedGroups.add(folder);
        int startPos = items.indexOf(folder);
        if (startPos >= 0) {
            notifyItemRangeChanged(startPos, groupPhotos.size() + 1);
        }
    }

    /**
     * Mirrors selectGroup and also updates the fragment's buttons, but only when the folder's
     * header is in the list.
     */
    public void deselectGroup(MediaFolder folder) {
        ArrayList<MediaItem> groupPhotos = folder.getItems();

        for (int i = 0; i < groupPhotos.size(); i++) {
            if (selectedPhotos.contains(groupPhotos.get(i))) {
                selectedPhotos.remove(groupPhotos.get(i));
            }
        }
        selectedGroups.remove(folder);
        int startPos = items.indexOf(folder);
        if (startPos >= 0) {
            notifyItemRangeChanged(startPos, groupPhotos.size() + 1);
            notifySelectionChanged();
        }
    }

    public boolean isPhotoSelected(MediaItem photo) {
        return selectedPhotos.contains(photo);
    }

    /**
     * Unlike setPhotoSelected, this always calls refreshGroupOf and notifyItemChanged at the
     * photo's list index, whether or not the photo was selected.
     */
    public void deselectPhoto(MediaItem photo) {
        if (selectedPhotos.contains(photo)) {
            selectedPhotos.remove(photo);
        }
        int position = items.indexOf(photo);
        refreshGroupOf(photo);
        notifyItemChanged(position);
        // The button state is changed only when the selection becomes empty; the label always follows.
        if (selectedPhotos.size() == 0 && listener != null) {
            listener.setButtonEnabled(false);
            listener.setSelectAllLabel(hasUnselectedProtected());
        } else if (listener != null) {
            listener.setSelectAllLabel(hasUnselectedProtected());
        }
    }

    /**
     * True when no photo of the folder is missing from the selection, so a folder with no photos
     * counts as fully selected.
     */
    public boolean isGroupFullySelected(MediaFolder folder) {
        ArrayList<MediaItem> groupPhotos = folder.getItems();

        for (int i = 0; i < groupPhotos.size(); i++) {
            if (!selectedPhotos.contains(groupPhotos.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recomputes whether the photo's section is fully selected, then redraws that section's
     * header.
     */
    public void refreshGroupOf(MediaItem photo) {
        String key = photo.getDateText();
        int joinIndex = photo.getPosition();
        int topIndex = items.indexOf(photo);
        // Only photos already sent whose date text equals pendingGroupKey belong to the "sent"
        // group. Every other photo is looked up under its plain date text. The key must already be
        // in groupMap, so the photo must have come through addPhoto, which also rejects null date
        // text.
        if (photo.isUnsent() || !key.equals(pendingGroupKey)) {
            // do nothing
        }
        else {
            key = key + "sent";
        }
        MediaFolder group = groupMap.get(key);
        if (isGroupFullySelected(group)) {
            selectedGroups.add(group);
        } else {
            selectedGroups.remove(group);
        }
        if (topIndex >= 0) {
            // Newer photos of a section sit above older ones, so the header is (count minus join
            // position) rows above this photo. Example: in a section with 3 photos and its header
            // at 0, the photo that joined first (position 0) is at 3, and 3 - (3 - 0) = 0. The
            // newest (position 2) is at 1, and 1 - (3 - 2) = 0.
            int refreshFolderIndex = topIndex - (group.getCount() - joinIndex);
            notifyItemChanged(refreshFolderIndex);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end give -1, which inflateViewHolder turns into null.
        if (position >= items.size()) {
            return -1;
        }
        Object obj = items.get(position);
        if (obj instanceof MediaItem) {
            return 2;
        } else if (obj instanceof MediaFolder) {
            return 1;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Maps a photo-only index to its object, skipping headers. Example: for items [H, P, P, H, P],
     * getPhoto(2) counts 0, 1, 2 over the photos and returns the one at list index 4. Indexes at
     * or above photoCount, or negative ones, give null.
     */
    public Object getPhoto(int position) {
        int count = position;
        if (count >= photoCount) {
            return null;
        }
        count = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MediaItem) {
                if (position == ++count) {
                    return items.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Inverse of getPhoto: counts photos up to and including the item's list index. Example: for
     * [H, P, P, H, P], the photo at index 4 gives 2. An item not in the list has index -1, which
     * no loop index matches, so -1 is returned.
     */
    public int positionOfPhoto(Object item) {
        int position = items.indexOf(item);
        int count = -1;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MediaItem) {
                count++;
            }
            if (i == position) {
                return count;
            }
        }
        return -1;
    }

    /**
     * Returns the adapter's own list, so any change the caller makes changes the selection
     * directly.
     */
    public ArrayList<MediaItem> getSelectedPhotos() {
        return selectedPhotos;
    }

    public boolean hasSelection() {
        return (selectedPhotos.size() != 0);
    }

    // return true if the number of selected protected photos differs from the number of protected photos
    public boolean hasUnselectedProtected() {
        // Example: with protectedCount 5 and 3 unsent photos selected, the counts differ and the
        // result is true. With none protected and none selected, it is false.
        int counts = 0;

        for (int i = 0; i < selectedPhotos.size(); i++) {
            if (selectedPhotos.get(i).isUnsent()) {
                counts++;
            }
        }
        if (protectedCount != counts) {
            return true;
        } else {
            return false;
        }
    }

    // select all protected photos
    public void selectAllProtected() {
        ArrayList<MediaItem> groupPhotos;
        boolean bProtected = false;

        // A folder counts as protected when its first photo is unsent. Every folder here is
        // created together with its first photo, so get(0) has an element.
        for (MediaFolder folder : groupMap.values()) {
            groupPhotos = folder.getItems();
            bProtected = groupPhotos.get(0).isUnsent();
            if (bProtected) {
                for (int i = 0; i < groupPhotos.size(); i++) {
                    if (!selectedPhotos.contains(groupPhotos.get(i))) {
                        selectedPhotos.add(groupPhotos.get(i));
                    }
                }
                if (!selectedGroups.contains(folder)) {
                    selectedGroups.add(folder);
                }

            }
        }
        // Example: with 10 items and the first hidden header at index 4, the range starts at 4
        // with count 6. With no hidden header the range covers the whole list.
        int startPos = findFirstGroupHeader();
        if (startPos < 0) {
            startPos = 0;
        }
        // Headers that existed before the first sent photo sit at or below the hidden one, because
        // new rows go in at the top. So this range reaches every row that was in the list before
        // sent mode began.
        int count = getItemCount() - startPos;
        notifyItemRangeChanged(startPos, count);
        notifySelectionChanged();

    }

    // deselect all protected photos
    public void deselectAllProtected() {
        ArrayList<MediaItem> groupPhotos;
        boolean bProtected = false;

        // Same walk as selectAllProtected, but removing photos instead of adding them. The redraw
        // range is chosen the same way.
        for (MediaFolder folder : groupMap.values()) {
            groupPhotos = folder.getItems();
            bProtected = groupPhotos.get(0).isUnsent();
            if (bProtected) {
                for (int i = 0; i < groupPhotos.size(); i++) {
                    if (selectedPhotos.contains(groupPhotos.get(i))) {
                        selectedPhotos.remove(groupPhotos.get(i));
                    }
                }
                if (selectedGroups.contains(folder)) {
                    selectedGroups.remove(folder);
                }
            }
        }
        int startPos = findFirstGroupHeader();
        if (startPos < 0) {
            startPos = 0;
        }
        int count = getItemCount() - startPos;
        notifyItemRangeChanged(startPos, count);
        notifySelectionChanged();
    }

    // return index of the first section marked hidden, or -1
    public int findFirstGroupHeader() {
        // Because sentMode never returns to false, at most one header is ever hidden. This is
        // therefore the header that was on top when sent mode began.
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof MediaFolder) {
                if (((MediaFolder) item).isHidden()) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Common type that bindViewHolder casts to its header or photo subclass.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds a header row's views. unsentLine is the marker shown on the hidden header.
     */
    public class SectionViewHolder extends BaseViewHolder {
        View rowView;
        TextView sectionText;
        Button selectButton;
        FrameLayout unsentLine;

        public SectionViewHolder(View view) {
            super(view);
            this.rowView = view;
            this.sectionText = (TextView) view.findViewById(R.id.text_section);
            this.selectButton = (Button) view.findViewById(R.id.select_button);
            this.unsentLine = (FrameLayout) view.findViewById(R.id.unsent_line_layout);
        }
    }

    /**
     * Holds a photo row's views. The thumbnail carries the media id tag that lets stale background
     * loads be dropped.
     */
    public class PhotoItemViewHolder extends BaseViewHolder {
        View rowView;
        ImageView thumbnail;
        ImageView checkImage;
        ImageView squareView;
        TextView timeText;
        FrameLayout timeLayout;

        public PhotoItemViewHolder(View view) {
            super(view);
            this.rowView = view;
            this.thumbnail = (ImageView) view.findViewById(R.id.imageView);
            this.checkImage = (ImageView) view.findViewById(R.id.checkImage);
            this.squareView = (ImageView) view.findViewById(R.id.squareView);
            this.timeText = (TextView) view.findViewById(R.id.timeText);
            this.timeLayout = (FrameLayout) view.findViewById(R.id.time_layout);
        }
    }

}
