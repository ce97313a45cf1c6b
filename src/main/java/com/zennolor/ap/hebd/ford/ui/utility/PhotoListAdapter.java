/*
 * Backs a RecyclerView that shows date-group headers followed by their photo or video entries, all
 * held in one flat list where a row's Java type decides how it is drawn. Sections enter through
 * addSection or prependSection, which both put the header at row 0, and the group added last is
 * kept in section, which header-text updates and the download and range updates index into.
 * Binding draws each entry's thumbnail from ImageCache, its download overlay from the entry's
 * state and its check mark from selectedPhotos while selection mode is on. Selection changes,
 * missing thumbnails, clicks and download actions go to the ContentActionListener given to
 * setListener.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.activity.PhotoAlbumContentListFragment;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants.ObjectType;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.media.DateGroup;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Rows in display order: DateGroup objects are header rows and DownloadEntry objects are photo
     * rows, so adapter positions index straight into this list.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Grows by one for each non-null entry added by addSection or prependSection and goes back to
     * zero only in clearAll; getPhoto uses it as its upper bound.
     */
    private int photoCount = 0;

    /**
     * Entries ticked in selection mode, compared with contains and remove, so the same entry is
     * expected to be added only once.
     */
    private ArrayList<DownloadEntry> selectedPhotos = new ArrayList<DownloadEntry>();
    /**
     * The group most recently passed to addSection or prependSection; updatePhotoDownload,
     * refreshPhotoRange and updatePhotoRange take their indexes as positions inside this group.
     */
    private DateGroup section = null;
    private PhotoAlbumContentListFragment.ContentActionListener listener = null;

    /**
     * While true, bound rows show check marks and header select buttons; enterSelectionMode and
     * exitSelectionMode switch it and redraw every row.
     */
    private boolean selectionMode = false;
    /**
     * One text shared by every header row, since bindItem gives each DateGroup row this same
     * string.
     */
    private String headerText = "";

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Passes the entry to the listener's onPhotoVisible; bindItem calls this for entries that have
     * no content yet.
     */
    private void notifyPhotoClicked(DownloadEntry entry) {
        if (listener != null) {
            listener.onPhotoVisible(entry);
        }
    }

    /**
     * Passes the entry to the listener's requestThumbnail; bindItem calls this when no cached
     * thumbnail is found.
     */
    private void notifyPhotoLongClicked(DownloadEntry entry) {
        if (listener != null) {
            listener.requestThumbnail(entry);
        }
    }

    /**
     * Reports whether at least one entry is still selected; does nothing without a listener.
     */
    private void notifySelectionChanged() {
        if (listener != null) {
            listener.onSelectionChanged(this.hasSelection());
        }
    }

    /**
     * Header row: the shared header text plus a button that selects or clears the whole group.
     */
    public class SectionHolder extends ItemViewHolder {
        View itemView;
        TextView sectionText;
        Button selectButton;

        public SectionHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            sectionText = (TextView)itemView.findViewById(R.id.text_section);
            selectButton = (Button)itemView.findViewById(R.id.select_button);
        }

    }

    /**
     * Photo row: thumbnail, time or duration label, check mark over a tappable square, a marker
     * shown for new content, and a download overlay holding either a progress bar or an error
     * icon.
     */
    public class PhotoHolder extends ItemViewHolder {
        View itemView;
        ImageView thumbnail;
        ImageView checkImage;
        ImageView selectSquare;
        TextView timeText;
        FrameLayout timeLayout;
        FrameLayout privateModeLayout;
        RelativeLayout downloadLayout;
        ImageView errorImage;
        ProgressBar downloadProgress;

        public PhotoHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
            checkImage = (ImageView) itemView.findViewById(R.id.checkImage);
            selectSquare = (ImageView) itemView.findViewById(R.id.squareView);
            timeText = (TextView) itemView.findViewById(R.id.timeText);
            timeLayout = (FrameLayout) itemView.findViewById(R.id.time_layout);
            privateModeLayout = (FrameLayout) itemView.findViewById(R.id.private_mode_layout);
            downloadLayout = (RelativeLayout) itemView.findViewById(R.id.download_Layout);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
            errorImage = (ImageView) itemView.findViewById(R.id.error_img);

        }

    }

    public PhotoListAdapter(Context context) {
        this.context = context;

    }

    public void setListener(PhotoAlbumContentListFragment.ContentActionListener listener) {
        this.listener = listener;
    }

    // 1 = date section header, 2 = photo entry
    @Override
    public int getItemViewType(int position) {
        // Positions past the end, and any row that is neither a DateGroup nor a DownloadEntry,
        // give -1, which createItemHolder does not handle.
        if (position >= items.size()) return -1;
        Object item = items.get(position);
        if (item instanceof DownloadEntry) {
            return 2;
        }
        if (item instanceof DateGroup) {
            return 1;
        }
        return -1;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inflates the header layout for type 1 and the photo layout for type 2 without attaching them
     * to the parent, which RecyclerView does itself; any other type gets null.
     */
    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case 1:{
                LayoutInflater vi = LayoutInflater.from(context);
                View v = vi.inflate(R.layout.layout_photo_list_section, parent, false);

                SectionHolder holder = new SectionHolder(v);
                return holder;
            }
            case 2: {
                LayoutInflater vi = LayoutInflater.from(context);
                View v = vi.inflate(R.layout.layout_photo_list_tem, parent, false);

                PhotoHolder holder = new PhotoHolder(v);
                return holder;
            }
        }

        return null;
    }

    /**
     * Draws the row at position according to its view type; click handlers capture this position
     * and the row's object at bind time.
     */
    public void bindItem(ItemViewHolder iHolder, final int position){
        switch (getItemViewType(position)) {
            case 1:{
                final SectionHolder holder = (SectionHolder)iHolder;
                Object item = items.get(position);
                // Guards the cast in case the list changed between the type lookup and this read.
                if (!(item instanceof DateGroup)) return;
                final DateGroup group = (DateGroup)item;

                holder.sectionText.setText(headerText);
                // INVISIBLE rather than GONE keeps the button's space, so the header layout does
                // not shift when selection mode is switched.
                if (isSelectionMode()) {
                    holder.selectButton.setVisibility(View.VISIBLE);
                    // isSectionSelected is true only when every entry of the group is already
                    // selected, so a group with one unticked photo offers select, not deselect.
                    if (isSectionSelected(group)) {
                        holder.selectButton.setText(R.string.deselect);
                    } else {
                        holder.selectButton.setText(R.string.select_mode_select);
                    }
                } else {
                    holder.selectButton.setVisibility(View.INVISIBLE);

                }
                // Toggles the whole group and redraws the header plus its entries, starting at the
                // header row captured when this row was bound.
                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSectionSelected(group)) {
                            deselectSectionItems(group, position);
                        } else {
                            selectSectionItems(group, position);
                        }
                        notifySelectionChanged();
                    }
                });
                break;
            }

            case 2:{
                final PhotoHolder holder = (PhotoHolder)iHolder;
                Object item = items.get(position);
                if (!(item instanceof DownloadEntry)) return;
                final DownloadEntry entry = (DownloadEntry)item;

                boolean downloading = false;

                TvContentItem content = entry.getContent();
                // Without content there is nothing to show, so a stock placeholder image is drawn
                // and every overlay is hidden.
                if (content == null) {
                    holder.thumbnail.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(R.drawable.image_thumbnail_image));
                    holder.timeText.setVisibility(View.INVISIBLE);
                    holder.timeLayout.setVisibility(View.INVISIBLE);
                    holder.checkImage.setVisibility(View.INVISIBLE);
                    holder.selectSquare.setVisibility(View.INVISIBLE);
                    holder.downloadLayout.setVisibility(View.INVISIBLE);
                    holder.privateModeLayout.setVisibility(View.INVISIBLE);

                } else {
                    // This text is replaced below: videos get a formatted duration and other kinds
                    // hide the label.
                    holder.timeText.setText(content.getResourceUrl());
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeLayout.setVisibility(View.VISIBLE);

                    // The marker layout follows isNew on the content.
                    if (entry.getContent().isNew() == true) {
                        holder.privateModeLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.privateModeLayout.setVisibility(View.INVISIBLE);
                    }

                    final String key = entry.getKey();

                    // PREPARE and RUNNING show the progress bar (at 0 for PREPARE) and set
                    // downloading, which holds back the thumbnail request below; ERROR shows only
                    // the error icon; any other state removes the overlay with GONE.
                    if (entry.getState() == PhotoDownloader.DownloadState.PREPARE){
                        holder.downloadLayout.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setProgress(0);
                        holder.errorImage.setVisibility(View.INVISIBLE);
                        downloading = true;
                    } else if (entry.getState() == PhotoDownloader.DownloadState.RUNNING) {
                        holder.downloadLayout.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setProgress(entry.getProgress());
                        holder.errorImage.setVisibility(View.INVISIBLE);
                        downloading = true;

                    } else if (entry.getState() == PhotoDownloader.DownloadState.ERROR) {
                        holder.downloadLayout.setVisibility(View.VISIBLE);
                        holder.downloadProgress.setVisibility(View.INVISIBLE);
                        holder.errorImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.downloadLayout.setVisibility(View.GONE);
                    }

                    Bitmap bitmap;
                    // Thumbnails are looked up in the "thumbnail" category under the entry's key;
                    // the fallback below tries the key with "_TEMP" appended, for example "abc"
                    // becomes "abc_TEMP".
                    bitmap = ImageCache.getInstance().getBitmap(key, "thumbnail");
                    // fall back to the temporary thumbnail when no small thumbnail resource exists
                    if (bitmap == null && content.hasSmallThumbnailResource() == false) {
                        String tempKey = key + "_TEMP";
                        bitmap = ImageCache.getInstance().getBitmap(tempKey, "thumbnail");
                    }
                    if (bitmap == null) {
                        if (content.getMediaKind() == ObjectType.IMAGE) {
                        } else if (content.getMediaKind() == ObjectType.VIDEO) {
                        }
                        // The placeholder is drawn while the thumbnail is missing, so a recycled
                        // row never keeps the previous entry's image.
                        holder.thumbnail.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(R.drawable.image_thumbnail_image));
                        // When no cached bitmap exists but the content has a thumbnail source, the
                        // entry is reported through requestThumbnail on every bind, except while
                        // it is downloading.
                        if (content.hasSmallThumbnailResource() || content.hasThumbnail()) {
                            if (downloading == false) {
                                notifyPhotoLongClicked(entry);
                            }
                        }
                    } else {
                        holder.thumbnail.setImageBitmap(bitmap);
                    }

                    // The duration is built by passing the resource URL through
                    // AppUtils.parseDurationMs and formatDurationMs; a null URL leaves an empty
                    // label that is still shown.
                    if (content.getMediaKind() == ObjectType.VIDEO) {
                        String durationString;
                        if (content.getResourceUrl() != null) {
                            durationString = AppUtils.formatDurationMs(AppUtils.parseDurationMs(content.getResourceUrl()));

                        } else {
                            durationString = "";
                        }
                        holder.timeText.setText(durationString);
                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.timeLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.timeText.setVisibility(View.INVISIBLE);
                        holder.timeLayout.setVisibility(View.INVISIBLE);
                    }

                    // The check mark's selected state is set from selectedPhotos on each bind,
                    // because the tap handler below decides what to do from that state.
                    if (selectionMode) {
                        holder.checkImage.setVisibility(View.VISIBLE);
                        holder.selectSquare.setVisibility(View.VISIBLE);
                        if (isPhotoSelected(entry)) {
                            holder.checkImage.setSelected(true);
                        } else {
                            holder.checkImage.setSelected(false);
                        }
                    } else {
                        holder.checkImage.setVisibility(View.INVISIBLE);
                        holder.selectSquare.setVisibility(View.INVISIBLE);
                    }

                    // Tapping the square flips the check mark and adds or removes the entry to
                    // match, so the check mark and selectedPhotos have to agree; it then redraws
                    // the group header so its select or deselect label follows.
                    holder.selectSquare.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            if(holder.checkImage.isSelected() == true){
                                holder.checkImage.setSelected(false);
                                selectedPhotos.remove(entry);

                            } else {
                                holder.checkImage.setSelected(true);
                                selectedPhotos.add(entry);
                            }

                            notifyPhotoChanged(entry, position);
                            notifySelectionChanged();
                        }
                    });

                    // Passes the whole mixed list, headers included, along with the tapped entry.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                             listener.onItemClicked(items, entry);

                        }
                    });

                    // Tapping the progress bar asks the listener to cancel this entry's download.
                    holder.downloadProgress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.cancelDownload(entry);
                        }
                    });

                    // Tapping the error icon asks the listener to show this entry's download
                    // error.
                    holder.errorImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.showDownloadError(entry);
                        }
                    });
                }

                // An entry with no content is reported through onPhotoVisible each time it is
                // bound.
                if (content == null) {
                    notifyPhotoClicked(entry);
                }
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ItemViewHolder holder = null;

        holder = createItemHolder(parent, viewType);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((ItemViewHolder)holder, position);
    }

    /**
     * Puts the header at row 0 and the group's non-null entries right after it in their own order,
     * pushing any earlier rows down, then redraws everything.
     */
    public void addSection(DateGroup section){
        items.add(0, section);
        int position = 1;

        for (int index = 0; index < section.getEntryCount(); index++) {
            if (section.getEntry(index) == null) {
                continue;
            }
            items.add(position, section.getEntry(index));
            photoCount++;

            position++;
        }
        // Later header and range updates apply to this group only.
        this.section = section;
        notifyDataSetChanged();
    }

    /**
     * Fills the shared header text from the group's first entry: its start date when the album
     * sort order preference is 0, otherwise its end date; nothing changes for a missing or empty
     * group.
     */
    public void updateHeaderDate(){
        if (this.section == null) return;
        if (this.section.getEntryCount() <= 0) return;
        if (AppPreferences.getAlbumContentsSortOrder() == 0) {
            headerText = AppUtils.formatDateWithTilde(section.getEntry(0).getContent().getStartDate());
        } else{
            headerText = AppUtils.formatDateWithTilde(section.getEntry(0).getContent().getEndDate());
        }
        // Row 0 is redrawn because both section-adding methods put the newest header there.
        notifyItemChanged(0);
    }

    /**
     * Sets the shared header text to the span of the group's dates, using start dates when the
     * sort order preference is 0 and end dates otherwise; every entry in the group must have
     * content.
     */
    public void updateHeaderRange(){
        if (this.section == null) return;
        if (this.section.getEntryCount() <= 0) return;
        Date date1;
        Date date2;
        if (AppPreferences.getAlbumContentsSortOrder() == 0) {
            date1 = section.getEntry(0).getContent().getStartDate();
            date2 = section.getEntry(0).getContent().getStartDate();
        } else {
            date1 = section.getEntry(0).getContent().getEndDate();
            date2 = section.getEntry(0).getContent().getEndDate();
        }
        Date newDate;
        for (int index = 0; index < section.getEntryCount(); index++) {
            if (AppPreferences.getAlbumContentsSortOrder() == 0) {
                newDate = section.getEntry(index).getContent().getStartDate();
            } else {
                newDate = section.getEntry(index).getContent().getEndDate();
            }
            // date1 moves to each earlier date and date2 to each later one, so dates of 3, 1 and 5
            // end with date1 at 1 and date2 at 5.
            if (date1.compareTo(newDate) == 1) {
                date1 = newDate;
            }
            if (date2.compareTo(newDate) == -1) {
                date2 = newDate;
            }

        }
        headerText = AppUtils.formatDateRange(date1, date2);
        notifyItemChanged(0);
    }

    /**
     * Like addSection, but because each entry goes in at index 1 a group holding A, B and C ends
     * up as header, C, B, A.
     */
    public void prependSection(DateGroup section){
        items.add(0, section);

        // each entry is inserted directly after the header, so the entries end up in reverse order
        for (int i = 0; i < section.getEntryCount(); i++) {
            if (section.getEntry(i) == null) continue;
            items.add(1, section.getEntry(i));
            photoCount++;
        }
        this.section = section;
        notifyDataSetChanged();
    }

    /**
     * Syncs one entry of the current group, picked by its index in that group, with
     * PhotoDownloader and gives it new content, then redraws its row; sendParam must not be null.
     */
    public void updatePhotoDownload(String sendParam, int position, TvContentItem tvContentInfo) {

        if (this.section == null) return;

        DownloadEntry entry = this.section.getEntry(position);

        if (entry == null) return;

        String itemId = sendParam;
        // An update whose sendParam does not equal the entry's path is dropped, so only the
        // matching entry is touched.
        if (!itemId.equals(entry.getPath())) {
            return;
        }
        String key = entry.getKey();
        if (key == null) return;
        PhotoDownloader.PhotoDownload download = PhotoDownloader.getInstance().findPhotoDownload(key);
        // An entry that no longer has a download record goes back to NONE; otherwise state,
        // progress and error message are copied from the record.
        if (download == null) {
            entry.setState(PhotoDownloader.DownloadState.NONE);
        } else {
            entry.setState(download.getState());
            entry.setProgress(download.getProgress());
            entry.setStatusMessage(download.getErrorMessage());
        }
        entry.setContent(tvContentInfo);
        // The entry's row is found by searching the flat list, because the group index differs
        // from the adapter position by the header rows above it.
        int gPosition = items.indexOf(entry);

        if (gPosition >= 0) {
            notifyItemChanged(gPosition);
        }
    }

    /**
     * Copies the latest download state into the entry as updatePhotoDownload does, takes the entry
     * out of the selection and redraws its row and its group header.
     */
    public void clearPhotoDownload(DownloadEntry entry) {
        if (entry == null) return;
        if (entry.getPath() == null) return;
        String key = entry.getKey();
        if (key == null) return;
        PhotoDownloader.PhotoDownload download = PhotoDownloader.getInstance().findPhotoDownload(key);
        if (download == null) {
            entry.setState(PhotoDownloader.DownloadState.NONE);
        } else {
            entry.setState(download.getState());
            entry.setProgress(download.getProgress());
            entry.setStatusMessage(download.getErrorMessage());
        }

        if (selectedPhotos.contains(entry)) {
            selectedPhotos.remove(entry);
        }

        // The listener is told only when the selection is empty after the removal.
        if (selectedPhotos.size() == 0) {
            notifySelectionChanged();
        }

        int position = items.indexOf(entry);
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
            notifyPhotoChanged(entry, position);
        }
    }

    /**
     * Does nothing if already on; otherwise redraws every row so check marks and header select
     * buttons appear.
     */
    public void enterSelectionMode() {
        if (selectionMode) {
            return;
        }
        selectionMode = true;
        notifyItemRangeChanged(0, items.size());
    }

    public void exitSelectionMode() {
        if (!selectionMode) {
            return;
        }
        selectionMode = false;
        // Leaving selection mode drops every selected entry before the rows are redrawn.
        selectedPhotos.clear();
        notifyItemRangeChanged(0, items.size());
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean hasSelection() {
        return selectedPhotos.size() != 0;

    }

    /**
     * Adds each of the group's entries not yet selected, so nothing is added twice, then redraws
     * the header row plus one row for each entry; a header at row 0 with four entries redraws rows
     * 0 to 4.
     */
    public void selectSectionItems(DateGroup section, int position) {
        ArrayList<DownloadEntry> entries = section.getEntries();

        for (int i = 0; i < entries.size(); i++) {
            if (selectedPhotos.contains(entries.get(i)) == false) {
                selectedPhotos.add(entries.get(i));
            }
        }
        notifyItemRangeChanged(position, entries.size() + 1);
    }

    /**
     * Reverse of selectSectionItems: removes each of the group's selected entries and redraws the
     * same range.
     */
    public void deselectSectionItems(DateGroup section, int position) {
        ArrayList<DownloadEntry> entries = section.getEntries();

        for (int i = 0; i < entries.size(); i++) {
            if (selectedPhotos.contains(entries.get(i)) == true) {
                selectedPhotos.remove(entries.get(i));
            }
        }
        notifyItemRangeChanged(position, entries.size() + 1);
    }

    /**
     * Starts true and turns false at the first entry not selected, so a group with no entries
     * counts as selected.
     */
    public boolean isSectionSelected(DateGroup section) {
        boolean result = true;

        ArrayList<DownloadEntry> entries = section.getEntries();

        for (int i = 0; i < entries.size(); i++){
            if (selectedPhotos.contains(entries.get(i)) == false) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Selecting an entry that is already selected returns at once without redrawing; otherwise the
     * selection changes and row 0 plus the entry's own row are redrawn.
     */
    public void setPhotoSelected(DownloadEntry entry, boolean selected) {
        if (selected) {
            if (selectedPhotos.contains(entry)) {
                return;
            }
            selectedPhotos.add(entry);
        } else {
            selectedPhotos.remove(entry);
        }
        notifyItemChanged(0);
        int position = items.indexOf(entry);
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
        }
    }

    public boolean isPhotoSelected(DownloadEntry entry) {
        return selectedPhotos.contains(entry);
    }

    // refreshes the section header that belongs to the entry at the given list position
    public void notifyPhotoChanged(DownloadEntry entry, int gPos) {
        // With the header at row 0, an entry at row 3 whose order is 2 gives 3 - 2 - 1 = 0.
        int position = gPos - entry.getOrder() - 1;
        notifyItemChanged(position);
    }

    /**
     * Gives new content to the entries of the current group starting at index start, one per list
     * item, so start plus the list size must not pass the group's end.
     */
    public void refreshPhotoRange(int start, List<TvContentItem> items) {
        if (this.section == null) return;

        int position = -1;
        for (int index = 0; index < items.size(); index++) {
            DownloadEntry entry = section.getEntry(start + index);
            entry.setContent(items.get(index));
            position = this.items.indexOf(entry);
        }
        if (position >= 0) {
            notifyItemRangeChanged(position, items.size());
        }
    }

    /**
     * Gives new content to the current group's entries from index start on, then redraws as many
     * rows as there are items, starting from the row of the first entry.
     */
    public void updatePhotoRange(int start, List<TvContentItem> items) {
        if (this.section == null) return;

        int position = -1;
        for (int index = 0; index < items.size(); index++) {
            DownloadEntry entry = section.getEntry(start + index);
            entry.setContent(items.get(index));
            // Only the first entry's row is looked up, since the updated entries follow it in the
            // list.
            if (position == -1) {
                position = this.items.indexOf(entry);
            }
        }
        if (position >= 0) {
            notifyItemRangeChanged(position, items.size());
        }
    }

    /**
     * Empties rows, count and selection, redraws everything and tells the listener the selection
     * is now empty.
     */
    public void clearAll() {
        items.clear();
        photoCount = 0;
        selectedPhotos.clear();
        notifyDataSetChanged();
        notifySelectionChanged();

    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Finds a photo by its content ID and returns its index among photos only, subtracting the
     * header rows before it; for rows header, A, B, header, C, the entry C is found at row 4 and 4
     * - 2 = 2 is returned.
     */
    public int findPhotoPosition(Object item) {
        if (!(item instanceof DownloadEntry)) {
            return -1;
        }
        DownloadEntry pickEntry = (DownloadEntry)item;
        TvContentItem pickItem = pickEntry.getContent();
        String pickId = pickItem.getId();

        int dateCount = 0;

        // Every entry scanned must have content, since its ID is read without a check.
        for (int k = 0; k < items.size(); k++) {
            Object i = items.get(k);
            if (i instanceof DownloadEntry) {
                DownloadEntry entry = (DownloadEntry)i;
                TvContentItem fItem = entry.getContent();
                String fId = fItem.getId();
                if (pickId.equals(fId)) {
                    return k - dateCount;
                }
            } else {
                dateCount = dateCount + 1;
            }
        }
        return -1;
    }

    /**
     * Counts photo rows up to and including the target's row, so for rows header, A, B, target B
     * gives 1; a header target gives the index of the photo before it, or -1 if there is none, and
     * a missing target gives -1.
     */
    public int indexOfPhoto(Object targetItem) {
        int targetPosition = items.indexOf(targetItem);
        int imageIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof DownloadEntry) {
                imageIndex++;
            }
            if (i == targetPosition) {
                return imageIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the adapter's own list, so changes made by the caller change the selection.
     */
    public ArrayList<DownloadEntry> getSelectedPhotos() {
        return selectedPhotos;
    }

    /**
     * Returns the photo at the given index among photos only, skipping headers; an index at or
     * past photoCount, or a negative one, gives null.
     */
    public Object getPhoto(int index) {
        if (index >= photoCount) {
            return null;
        }
        int imageIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof DownloadEntry) {
                imageIndex++;
                if (index == imageIndex) {
                    return items.get(i);
                }
            }
        }
        return null;
    }
}
