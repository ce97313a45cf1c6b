/*
 * Backs a RecyclerView of photos from TvContentItem content, grouped into date sections, with a
 * trailing plus-button row and a multi-select mode. Callers feed content through addPhotos, which
 * buffers items in pendingPhotos until their relative-day label changes or a commit is requested.
 * commitPendingPhotos then inserts a DateGroup followed by its DownloadEntry rows at the top of
 * items. getItemViewType maps each element of items to a code that createItemHolder and bindItem
 * switch on, and bindItem reads thumbnails from ImageCache and download state from each entry.
 * Selection lives in selectedPhotos and selectedSections; click handlers, addSection/removeSection
 * and updateSectionSelection keep the two in step and report changes through the
 * PhotoItemListener.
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

import com.zennolor.ap.hebd.ford.activity.MainActivity;
import com.zennolor.ap.hebd.ford.activity.PhotoListFragment;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.download.PhotoDownloader;
import com.zennolor.ap.hebd.ford.media.DateGroup;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.dokodemodiga.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements IndexTextProvider so the fast scroller can ask for a label at any adapter position
 * through getIndexText.
 */
public class PhotoAdapter extends RecyclerView.Adapter
    implements PhotoRecyclerFastScroller.IndexTextProvider {
  /**
   * Adapter rows in display order: DateGroup headers, each followed by its DownloadEntry rows. The
   * PlusItem added by the constructor and clear() stays last because commits insert only at
   * indexes 0 and 1, and loops that stop at size() - 1 rely on this to skip the plus row.
   */
  private ArrayList<Object> items = new ArrayList<>();
  /**
   * Number of DownloadEntry rows inserted since construction or the last clear(); getPhotoAt uses
   * it as an upper bound.
   */
  private int photoCount = 0;

  /**
   * Common holder type, so createItemHolder and bindItem can pass all three row kinds through one
   * signature.
   */
  public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
      super(itemView);
    }
  }

  public class SectionViewHolder extends BaseViewHolder {
    View rootView;
    TextView sectionTitle;
    Button selectButton;

    public SectionViewHolder(View view) {
      super(view);
      rootView = view;
      sectionTitle = (TextView) view.findViewById(R.id.text_section);
      selectButton = (Button) view.findViewById(R.id.select_button);
    }
  }

  public class PhotoViewHolder extends BaseViewHolder {
    View rootView;
    ImageView thumbnail;
    ImageView checkImage;
    ImageView squareView;
    TextView timeText;
    FrameLayout timeLayout;
    FrameLayout privateModeLayout;
    RelativeLayout downloadLayout;
    ProgressBar progressBar;
    ImageView errorImage;

    public PhotoViewHolder(View view) {
      super(view);
      rootView = view;
      thumbnail = (ImageView) view.findViewById(R.id.imageView);
      checkImage = (ImageView) view.findViewById(R.id.checkImage);
      squareView = (ImageView) view.findViewById(R.id.squareView);
      timeText = (TextView) view.findViewById(R.id.timeText);
      timeLayout = (FrameLayout) view.findViewById(R.id.time_layout);
      privateModeLayout = (FrameLayout) view.findViewById(R.id.private_mode_layout);
      downloadLayout = (RelativeLayout) view.findViewById(R.id.download_Layout);
      progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
      errorImage = (ImageView) view.findViewById(R.id.error_img);
    }
  }

  public class PlusButtonHolder extends BaseViewHolder {
    View rootView;
    ImageView image;

    public PlusButtonHolder(View view) {
      super(view);
      rootView = view;
      image = (ImageView) view.findViewById(R.id.checkImage);
    }
  }

  /**
   * Fast-scroller header holding a display title and the adapter index of the first DateGroup it
   * covers, as built by getSectionHeaders.
   */
  public class SectionHeader {
    String title;
    int position;

    SectionHeader(String text, int pos) {
      title = text;
      position = pos;
    }
  }

  /**
   * Marker object for the trailing plus-button row; getItemViewType maps it to code 3.
   */
  public class PlusItem {}

  private Context context;
  /**
   * Entries chosen in selection mode; hasSelection and the listener's select-all callback depend
   * on whether this list is empty.
   */
  private ArrayList<DownloadEntry> selectedPhotos = new ArrayList<>();
  /**
   * Groups whose select button reads as deselect; updateSectionSelection adds a group only when
   * every one of its entries is in selectedPhotos.
   */
  private ArrayList<DateGroup> selectedSections = new ArrayList<>();
  /**
   * Content received by addPhotos but not yet turned into rows; all of it shares the relative-day
   * label of sectionDate.
   */
  private ArrayList<TvContentItem> pendingPhotos = new ArrayList<>();
  /**
   * Date of the group being buffered in pendingPhotos; commitPendingPhotos resets it to null, and
   * the next item passed to addPhotos sets it again.
   */
  private Date sectionDate = null;
  /**
   * Committed groups keyed by AppUtils.formatRelativeDay of their date; a later group with the
   * same label replaces the earlier one here, while both stay in items.
   */
  private Map<String, DateGroup> sectionMap = new HashMap<>();
  private PhotoListFragment.PhotoItemListener listener = null;
  private boolean selectionMode = false;

  /**
   * Starts with only the plus-button row, so getItemCount is 1 before any photos are committed.
   */
  public PhotoAdapter(Context context) {
    this.context = context;
    PlusItem plusItem = new PlusItem();
    items.add(plusItem);
  }

  /**
   * Returns null for positions at or past the end; a negative position makes ArrayList.get throw.
   */
  public Object getItem(int position) {
    if (position >= items.size()) return null;
    return items.get(position);
  }

  /**
   * Finds the seqNo-th DownloadEntry, counting from 0, skipping headers and leaving the final plus
   * row out of the scan. Example: for items [G, p0, p1, G2, p2, Plus], seqNo 2 passes G and G2 and
   * returns p2; seqNo 3 or more returns null at once because photoCount is 3.
   */
  public Object getPhotoAt(int seqNo) {
    if (seqNo >= photoCount) return null;

    int countPhoto = -1;
    for (int i = 0; i < items.size() - 1; i++) {
      Object obj = items.get(i);
      if (!(obj instanceof DownloadEntry)) continue;

      if (seqNo == ++countPhoto) {
        return items.get(i);
      }
    }
    return null;
  }

  /**
   * Returns the live list, so changes made by the caller change the adapter's selection.
   */
  public ArrayList<DownloadEntry> getSelectedPhotos() {
    return selectedPhotos;
  }

  /**
   * Builds fast-scroller headers from the DateGroups in items order. It returns an empty list when
   * there are no groups or when any group has a null date. If the first and last groups fall in
   * the same year, each run of adjacent groups sharing a month gets one year-month header;
   * otherwise each run sharing a year gets one year header, placed at the items index of the run's
   * first group.
   */
  public ArrayList<SectionHeader> getSectionHeaders() {
    ArrayList<SectionHeader> result = new ArrayList<>();
    ArrayList<DateGroup> sections = new ArrayList<>();

    int i, size, start = 0;
    for (i = 0; i < items.size(); i++) {
      Object obj = items.get(i);
      if (obj instanceof DateGroup) {
        DateGroup section = (DateGroup) obj;
        sections.add(section);
        if (section.getDate() == null) {
          // sections without a date get no headers
          return result;
        }
      }
    }

    if (sections.size() == 0) return result;

    // Create headers with year & month if the first and last sections share the same year,
    // or headers with year only otherwise.
    Calendar currSect =
        Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
    // Year and month are read in the Asia/Tokyo zone, so a date near midnight can fall in a
    // different month than it would in the device zone.
    currSect.setTime(sections.get(0).getDate());

    Calendar nextSect =
        Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
    nextSect.setTime(sections.get(sections.size() - 1).getDate());

    // Example: groups dated March 5, March 2 and February 28 of one year give a header at the
    // March 5 group covering two groups, then a header at the February 28 group; a run stops as
    // soon as the next group's month differs.
    if (currSect.get(Calendar.YEAR) == nextSect.get(Calendar.YEAR)) {
      // one year
      while (start < sections.size()) {
        String title = AppUtils.formatYearMonth(sections.get(start).getDate());
        result.add(new SectionHeader(title, items.indexOf(sections.get(start))));
        currSect.setTime(sections.get(start).getDate());
        size = 1;
        if (start + size < sections.size()) {
          nextSect.setTime(sections.get(start + size).getDate());
        } else size = 1;
        // Only adjacent groups are merged, so a month that reappears after a different month
        // starts a new header.
        while ((start + size < sections.size())
            && (currSect.get(Calendar.MONTH) == nextSect.get(Calendar.MONTH))) {
          size++;
          if (start + size < sections.size()) {
            nextSect.setTime(sections.get(start + size).getDate());
          }
        }
        // size is at least 1, so start always advances and the outer loop ends.
        start += size;
      }
    } else {
      // multiple year
      while (start < sections.size()) {
        String title = AppUtils.formatYear(sections.get(start).getDate());
        result.add(new SectionHeader(title, items.indexOf(sections.get(start))));
        currSect.setTime(sections.get(start).getDate());
        size = 1;
        if (start + size < sections.size()) {
          nextSect.setTime(sections.get(start + size).getDate());
        } else size = 1;
        // Same run logic as the one-year branch, comparing YEAR instead of MONTH.
        while ((start + size < sections.size())
            && (currSect.get(Calendar.YEAR) == nextSect.get(Calendar.YEAR))) {
          size++;
          if (start + size < sections.size()) {
            nextSect.setTime(sections.get(start + size).getDate());
          }
        }
        start += size;
      }
    }
    return result;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    // The cast holds because every holder comes from createItemHolder, whose holder types all
    // extend BaseViewHolder.
    bindItem((PhotoAdapter.BaseViewHolder) holder, position);
  }

  /**
   * Returns the photo index of obj, counting DownloadEntry rows from 0 up to and including its
   * position. A DateGroup yields the index of the photo just before it, or -1 for a group at the
   * top; an object not in items and the plus row both give -1. Example: in [G, p0, p1, G2, p2,
   * Plus], p1 gives 1 and G2 also gives 1.
   */
  public int getPhotoPosition(Object obj) {
    int pos = items.indexOf(obj);

    int photoPos = -1;
    for (int i = 0; i < items.size() - 1; i++) {
      if (items.get(i) instanceof DownloadEntry) photoPos++;
      if (i == pos) return photoPos;
    }

    return -1;
  }

  public void setListener(PhotoListFragment.PhotoItemListener listener) {
    this.listener = listener;
  }

  /**
   * Selects every entry of the group without duplicating entries already selected, then marks the
   * group selected. It redraws the header plus the ms rows after it, which commitPendingPhotos
   * places directly below the header; pos is not used.
   */
  public void addSection(DateGroup section, int pos) {
    ArrayList<DownloadEntry> items = section.getEntries();
    final int ms = items.size();
    // add every images of section to selected.
    for (int i = 0; i < ms; i++) {
      if (!selectedPhotos.contains(items.get(i))) selectedPhotos.add(items.get(i));
    }
    selectedSections.add(section);
    // Update UI
    notifyItemRangeChanged(this.items.indexOf(section), ms + 1);
  }

  /**
   * Copies state, progress and error message from the downloader's record for the entry's key, or
   * sets NONE when there is no record, then redraws the row if it is in the list. A null key
   * leaves the entry untouched.
   */
  public void refreshPhotoDownload(DownloadEntry photo) {
    String deviceUUID = photo.getKey();
    if (deviceUUID == null) return;
    PhotoDownloader downloader = PhotoDownloader.getInstance();
    PhotoDownloader.PhotoDownload fd = downloader.findPhotoDownload(deviceUUID);
    if (fd != null) {
      photo.setState(fd.getState());
      photo.setProgress(fd.getProgress());
      photo.setStatusMessage(fd.getErrorMessage());
    } else {
      photo.setState(PhotoDownloader.DownloadState.NONE);
    }
    if (items.contains(photo)) notifyItemChanged(items.indexOf(photo));
  }

  /**
   * Selecting an entry that is already selected returns early, so neither the group nor the row is
   * redrawn; deselecting an unselected entry still runs the group update and the redraw.
   */
  public void setPhotoSelected(DownloadEntry photo, boolean set) {
    if (set) {
      if (selectedPhotos.contains(photo)) return;
      selectedPhotos.add(photo);
    } else {
      selectedPhotos.remove(photo);
    }
    updateSectionSelection(photo);
    int pos = items.indexOf(photo);
    if (pos >= 0 && pos < items.size()) {
      notifyItemChanged(pos);
    }
  }

  /**
   * Fills a holder according to the row's view-type code. Click handlers capture the bound entry
   * or group, so a recycled holder gets fresh handlers on each bind that reaches them.
   */
  public void bindItem(
      final PhotoAdapter.BaseViewHolder holder, final int position) {
    switch (getItemViewType(position)) {
      case 1:
        PhotoAdapter.SectionViewHolder sectionHolder =
            (PhotoAdapter.SectionViewHolder) holder;

        // The instanceof check covers a type code and an element that disagree; in that case the
        // holder is left as it was.
        Object sectionItem = items.get(position);
        if (!(sectionItem instanceof DateGroup)) return;

        final DateGroup sect = (DateGroup) sectionItem;
        sectionHolder.sectionTitle.setText(sect.getLabel());

        if (isSelectionMode()) {
          sectionHolder.selectButton.setVisibility(View.VISIBLE);
          // The text comes from selectedSections, so it reads deselect once addSection or
          // updateSectionSelection has registered the group.
          int text = containsSection(sect) ? R.string.deselect : R.string.select_mode_select;
          sectionHolder.selectButton.setText(text);
        } else
          sectionHolder.selectButton.setVisibility(View.INVISIBLE);

        sectionHolder.selectButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Toggles the whole group, then tells the listener whether any photo is still
                // selected.
                if (containsSection(sect)) removeSection(sect, position);
                else addSection(sect, position);
                notifySelectionChanged();
              }
            });
        break;
      case 2:
        final PhotoAdapter.PhotoViewHolder photoHolder = (PhotoAdapter.PhotoViewHolder) holder;
        Object photoItem = items.get(position);
        if (!(photoItem instanceof DownloadEntry)) return;

        final DownloadEntry entry = (DownloadEntry) photoItem;
        TvContentItem item = entry.getContent();
        // Without content only the placeholder is shown, so every overlay is hidden and the method
        // returns before any click handler is attached.
        if (item == null) {
          Bitmap bm = ImageCache.getInstance().loadResourceBitmap(
                            R.drawable.image_thumbnail_image);
          photoHolder.thumbnail.setImageBitmap(bm);
          photoHolder.timeText.setVisibility(View.INVISIBLE);
          photoHolder.timeLayout.setVisibility(View.INVISIBLE);
          photoHolder.checkImage.setVisibility(View.INVISIBLE);
          photoHolder.squareView.setVisibility(View.INVISIBLE);
          photoHolder.downloadLayout.setVisibility(View.INVISIBLE);
          photoHolder.privateModeLayout.setVisibility(View.INVISIBLE);
          return;
        }

        // This text is overwritten below: videos get a reformatted duration and other kinds hide
        // it.
        photoHolder.timeText.setText(item.getDuration());
        photoHolder.timeText.setVisibility(View.VISIBLE);
        photoHolder.timeLayout.setVisibility(View.VISIBLE);

        if (item.isNew()) photoHolder.privateModeLayout.setVisibility(View.VISIBLE);
        else photoHolder.privateModeLayout.setVisibility(View.INVISIBLE);

        // setup download progress
        final String KEY = entry.getKey();
        boolean isLoadingOriginal = false;
        // PREPARE and RUNNING show the progress bar (0 for PREPARE, the entry's progress for
        // RUNNING) and set isLoadingOriginal. ERROR shows only the error icon, and any other state
        // removes the download overlay with GONE.
        if (entry.getState()
            == PhotoDownloader.DownloadState.PREPARE) {
          photoHolder.downloadLayout.setVisibility(View.VISIBLE);
          photoHolder.progressBar.setVisibility(View.VISIBLE);
          photoHolder.progressBar.setProgress(0);
          photoHolder.errorImage.setVisibility(View.INVISIBLE);
          isLoadingOriginal = true;
        } else if (entry.getState()
                   == PhotoDownloader.DownloadState.RUNNING) {
          photoHolder.downloadLayout.setVisibility(View.VISIBLE);
          photoHolder.progressBar.setVisibility(View.VISIBLE);
          photoHolder.progressBar.setProgress(entry.getProgress());
          photoHolder.errorImage.setVisibility(View.INVISIBLE);
          isLoadingOriginal = true;
        } else if (entry.getState()
            == PhotoDownloader.DownloadState.ERROR) {
          photoHolder
              .downloadLayout
              .setVisibility(View.VISIBLE);
          photoHolder.progressBar.setVisibility(View.INVISIBLE);
          photoHolder.errorImage.setVisibility(View.VISIBLE);
        } else {
          photoHolder.downloadLayout.setVisibility(View.GONE);
        }
        // Blocks a thumbnail request below while a PREPARE or RUNNING download exists for the
        // entry.
        final boolean isTempThumbnailDownloading = isLoadingOriginal;

        // The thumbnail cached under the entry key is used first; the key with a _TEMP suffix is
        // tried only when the item has no small thumbnail resource.
        Bitmap thumbnail = ImageCache.getInstance().getBitmap(KEY, "thumbnail");
        if ((thumbnail == null) && !item.hasSmallThumbnailResource()) {
          thumbnail = ImageCache.getInstance().getBitmap(KEY + "_TEMP", "thumbnail");
        }
        if (thumbnail == null) {
          if ((item.getMediaKind() == DlnaConstants.ObjectType.IMAGE)
              || (item.getMediaKind() == DlnaConstants.ObjectType.VIDEO)) {
            // every object type uses the same placeholder
          }
          Bitmap bm = ImageCache.getInstance().loadResourceBitmap(
                              R.drawable.image_thumbnail_image);
          photoHolder.thumbnail.setImageBitmap(bm);

          // While the placeholder is shown, asks the listener to queue a thumbnail when the item
          // has a thumbnail source and no download is in progress; this bind does not update the
          // image itself.
          if ((item.hasSmallThumbnailResource() || item.hasThumbnail()) &&
              !isTempThumbnailDownloading) {
            requestDownload(entry);
          }
        } else {
          photoHolder.thumbnail.setImageBitmap(thumbnail);
        }

        // show duration if video, hide if otherwise.
        if (item.getMediaKind() == DlnaConstants.ObjectType.VIDEO) {
          long startms = 0;
          String total = "";
          // The duration string is parsed to milliseconds and reformatted; a null duration leaves
          // the overlay visible with empty text.
          if (item.getDuration() != null) {
            startms = (long) AppUtils.parseDurationMs(item.getDuration());
            total = AppUtils.formatDurationMs(startms);
          }

          photoHolder.timeText.setText(total);
          photoHolder.timeText.setVisibility(View.VISIBLE);
          photoHolder.timeLayout.setVisibility(View.VISIBLE);
        } else {
          photoHolder.timeText.setVisibility(View.INVISIBLE);
          photoHolder.timeLayout.setVisibility(View.INVISIBLE);
        }

        // show selection checkmark in selection mode
        if (selectionMode) {
          photoHolder.checkImage.setVisibility(View.VISIBLE);
          photoHolder.squareView.setVisibility(View.VISIBLE);
          if (isPhotoSelected(entry)) {
            photoHolder.checkImage.setSelected(true);
          } else {
            photoHolder.checkImage.setSelected(false);
          }
        } else {
          photoHolder.checkImage.setVisibility(View.INVISIBLE);
          photoHolder.squareView.setVisibility(View.INVISIBLE);
        }

        photoHolder.squareView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (photoHolder.checkImage.isSelected()) {
                  photoHolder.checkImage.setSelected(false);
                  selectedPhotos.remove(entry);
                } else {
                  photoHolder.checkImage.setSelected(true);
                  selectedPhotos.add(entry);
                }
                // update selection status of the section
                updateSectionSelection(entry);

                notifySelectionChanged();
              }
            });

        photoHolder.rootView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The whole items list, headers and plus row included, is passed along. These
                // handlers call listener without a null check, so setListener must be called
                // before rows can be clicked.
                listener.onItemAction(items, entry);
              }
            });

        photoHolder.progressBar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onCancelDownload(entry);
          }
        });

        photoHolder.errorImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onDownloadError(entry);
          }
        });
        break;
      case 3:
        PhotoAdapter.PlusButtonHolder plusHolder =
            (PhotoAdapter.PlusButtonHolder) holder;
        // When the context is MainActivity and requestConfirm returns true, the batch action is
        // deferred to menuListener.onConfirm; otherwise it runs at once.
        plusHolder.rootView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (context instanceof MainActivity) {
                  if (((MainActivity) context).requestConfirm(menuListener)) return;
                }
                notifyBatchAction();
              }
            });
        break;
      default:
        break;
    }
  }

  /**
   * Buffers content into pendingPhotos and commits the buffer as a new group whenever the
   * relative-day label of the sort date changes. With createSection false the last run stays
   * pending for the next call, so one day's photos may span several calls. Example: labels A, A, B
   * with createSection false commit one group of the two A items and leave the B item pending.
   */
  public void addPhotos(List<TvContentItem> photos, boolean createSection) {
    TvContentItem item;
    Date dateNew;

    for (int i = 0; i < photos.size(); i++) {
      item = photos.get(i);
      dateNew = getSortDate(item);
      String labelNew = AppUtils.formatRelativeDay(dateNew);
      if (sectionDate != null) {
        String labelCurr = AppUtils.formatRelativeDay(sectionDate);
        if (labelCurr.equals(labelNew) == false) {
          // section date changed, commit existing photos
          commitPendingPhotos();
          // Must follow the commit, which resets sectionDate to null.
          sectionDate = dateNew;
        }
      } else
        sectionDate = dateNew;
      // Every item is buffered, including the one that started a new group.
      pendingPhotos.add(item);
    }

    if (createSection) commitPendingPhotos();
  }

  /**
   * True if any entry of the group is selected; an empty group gives false.
   */
  public boolean hasSelectedPhoto(DateGroup section) {
    ArrayList<DownloadEntry> items = section.getEntries();
    final int ms = items.size();
    for (int i = 0; i < ms; i++) {
      if (selectedPhotos.contains(items.get(i))) return true;
    }
    return false;
  }

  /**
   * Locates a DownloadEntry by content id rather than by identity and returns its photo index,
   * found by subtracting the non-photo rows before it. Every entry compared must have non-null
   * content. Example: in [G, p0, p1, G2, p2, Plus], an entry with p2's id is found at index 4
   * after two groups, giving 2.
   */
  public int findPhotoIndexById(Object obj) {
    if (obj instanceof DownloadEntry == false) return -1;

    DownloadEntry photo = (DownloadEntry) obj;
    String key = photo.getContent().getId();
    int sectionCount = 0;
    for (int i = 0; i < items.size() - 1; i++) {
      obj = items.get(i);
      if (obj instanceof DownloadEntry) {
        if (key.equals(((DownloadEntry) obj).getContent().getId())) {
          return i - sectionCount;
        }
      } else
        sectionCount++;
    }
    return -1;
  }

  private boolean containsSection(DateGroup section) {
    return (selectedSections.contains(section));
  }

  /**
   * Mirror of addSection: unselects every entry of the group, drops the group and redraws the
   * header and the ms rows under it.
   */
  public void removeSection(DateGroup section, int pos) {
    ArrayList<DownloadEntry> items = section.getEntries();
    final int ms = items.size();
    for (int i = 0; i < ms; i++) {
      if (selectedPhotos.contains(items.get(i)))
        selectedPhotos.remove(items.get(i));
    }
    selectedSections.remove(section);
    notifyItemRangeChanged(this.items.indexOf(section), ms + 1);
  }

  /**
   * True only if every entry is selected; a group with no entries counts as selected.
   */
  public boolean isSectionSelected(DateGroup section) {
    ArrayList<DownloadEntry> items = section.getEntries();
    boolean selected = true;
    for (int i = 0; i < items.size(); i++) {
      if (selectedPhotos.contains(items.get(i)) == false) {
        selected = false;
        break;
      }
    }
    return selected;
  }

  public boolean isPhotoSelected(DownloadEntry photo) {
    return (selectedPhotos.contains(photo));
  }

  /**
   * Preference 0 groups by start date (dc:date, the order the list is browsed in) and any other
   * value by end date, as the photo screens read the date. sectionMap keys come from this date, so
   * a lookup by photo matches only if the preference has not changed since the photos were
   * committed.
   */
  private Date getSortDate(TvContentItem item) {
    return (AppPreferences.getPhotoSortOrder() == 0)
        ? item.getStartDate()
        : item.getEndDate();
  }

  @Override
  public String getIndexText(int position) {
    // The last position is the plus row, so it borrows the label of the row above; with only the
    // plus row present the result is an empty string.
    if (position == getItemCount() - 1) {
      if (getItemCount() > 1) position--;
      else return "";
    }

    String text = "";
    Object obj = getItem(position);
    if (obj == null) return text;
    // Photos use their sort date and groups their own date, both formatted as year-month; a photo
    // with a null sort date gives an empty string.
    if (obj instanceof DownloadEntry) {
      TvContentItem item = ((DownloadEntry) obj).getContent();
      Date date = getSortDate(item);
      if (date != null) {
        text = AppUtils.formatYearMonth(date);
      }
    } else if (obj instanceof DateGroup) {
      DateGroup section = (DateGroup) obj;
      text = AppUtils.formatYearMonth(section.getDate());
    }

    return text;
  }

  /**
   * Counts distinct labels in sectionMap, which can be fewer than the DateGroup rows when a label
   * repeated.
   */
  public int getSectionCount() {
    return sectionMap.size();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * 1 is a header, 2 a photo and 3 the plus button. -1 covers positions past the end and any other
   * object. createItemHolder and bindItem switch on these codes.
   */
  @Override
  public int getItemViewType(int position) {
    if (position >= items.size()) return -1;

    Object obj = items.get(position);
    if (obj instanceof DownloadEntry) return 2;
    else if (obj instanceof DateGroup) return 1;
    else if (obj instanceof PhotoAdapter.PlusItem) return 3;
    else return -1;
  }

  /**
   * Inflates the layout for the view-type code from getItemViewType; an unknown code returns null.
   */
  public PhotoAdapter.BaseViewHolder createItemHolder(
      ViewGroup parent, int viewType) {
    PhotoAdapter.BaseViewHolder holder = null;
    LayoutInflater inflater = LayoutInflater.from(context);
    switch (viewType) {
      case 1:
        View sectionView =
            inflater.inflate(R.layout.layout_photo_list_section, parent, false);
        holder = new PhotoAdapter.SectionViewHolder(sectionView);
        break;
      case 2:
        View photoView = inflater.inflate(R.layout.layout_photo_list_tem, parent, false);
        holder = new PhotoAdapter.PhotoViewHolder(photoView);
        break;
      case 3:
        View plusView = inflater.inflate(R.layout.layout_plus_button, parent, false);
        holder = new PhotoAdapter.PlusButtonHolder(plusView);
        break;
      default:
        break;
    }

    return holder;
  }

  /**
   * Resyncs an entry's download state and removes it from the selection, but only for an entry
   * with a path, a key and a group found by label; otherwise nothing changes. The listener hears
   * of the change only when the selection has become empty.
   */
  public void refreshPhotoState(DownloadEntry photo) {
    if (photo == null) return;
    if (photo.getPath() == null) return;

    String deviceUUID = photo.getKey();
    if (deviceUUID == null) return;

    String strDate = AppUtils.formatRelativeDay(getSortDate(photo.getContent()));
    DateGroup section = sectionMap.get(strDate);
    if (section == null) return;

    PhotoDownloader downloader = PhotoDownloader.getInstance();
    PhotoDownloader.PhotoDownload fd = downloader.findPhotoDownload(deviceUUID);
    if (fd != null) {
      photo.setState(fd.getState());
      photo.setProgress(fd.getProgress());
      photo.setStatusMessage(fd.getErrorMessage());
    } else {
      photo.setState(
              PhotoDownloader.DownloadState.NONE);
    }

    if (selectedPhotos.contains(photo)) selectedPhotos.remove(photo);
    // Drops the group when none of its entries remain selected; updateSectionSelection at the end
    // then recomputes it with the all-selected rule.
    if (hasSelectedPhoto(section) == false) selectedSections.remove(section);
    if (selectedPhotos.size() == 0) {
      notifySelectionChanged();
    }

    // UI update
    int pos = items.indexOf(photo);
    if (pos >= 0 && pos < items.size()) {
      notifyItemChanged(pos);
    }
    updateSectionSelection(photo);
  }

  /**
   * The section is found by the label of the photo's sort date. It is marked selected only when
   * all of its entries are. The label is relative to today, so once the day has turned it may name
   * no section, and then nothing changes.
   */
  public void updateSectionSelection(DownloadEntry photo) {
    String strDate = AppUtils.formatRelativeDay(getSortDate(photo.getContent()));
    DateGroup section = sectionMap.get(strDate);
    if (section == null) return;
    boolean isSelected = isSectionSelected(section);
    if (isSelected) selectedSections.add(section);
    else selectedSections.remove(section);

    // update selecting status of section
    int pos = items.indexOf(section);
    notifyItemChanged(pos);
  }

  /**
   * Turns the buffer into rows: a new DateGroup goes to index 0 and each pending photo is inserted
   * at index 1, so rows end up in reverse buffer order beneath the header and newer commits sit
   * above older ones. Example: pending [a, b, c] yields [G, c, b, a, ...].
   */
  public void commitPendingPhotos() {
    if (pendingPhotos.size() == 0) return;

    DateGroup grp = new DateGroup(this.sectionDate);
    // This label key is what refreshPhotoState and updateSectionSelection look up later.
    sectionMap.put(AppUtils.formatRelativeDay(this.sectionDate), grp);
    items.add(0, grp);

    DownloadEntry photo;
    // Every entry in this commit records the currently selected device's UDN, read once here.
    String deviceUUID = DeviceHistory.getSelectedDevice().getUdn();
    for (int i = 0; i < pendingPhotos.size(); i++) {
      TvContentItem content = pendingPhotos.get(i);
      photo = new DownloadEntry(deviceUUID, content.getId(), content.getRating());
      photo.setContent(content);
      grp.addEntry(0, photo);
      items.add(1, photo);
      photoCount++;
    }

    // Reports the header and its entries as inserted at the top, then empties the buffer so the
    // next addPhotos starts a fresh group.
    notifyItemRangeInserted(0, grp.getEntryCount() + 1);
    pendingPhotos.clear();
    this.sectionDate = null;
  }

  public int getPhotoCount() {
    return photoCount;
  }

  private void notifySelectionChanged() {
    if (listener != null) listener.onSelectAllChanged(hasSelection());
  }

  private void requestDownload(DownloadEntry photo) {
    if (listener != null) listener.onQueueThumbnail(photo);
  }

  private void notifyBatchAction() {
    if (listener != null) listener.onReadPermissionNeeded();
  }

  /**
   * Rebinds every row so checkmarks and select buttons appear; calling it while already on does
   * nothing.
   */
  public void enableSelectionMode() {
    if (selectionMode) return;
    selectionMode = true;
    notifyItemRangeChanged(0, items.size());
  }

  /**
   * Clears both selection lists and rebinds every row; the listener is not told of the cleared
   * selection.
   */
  public void disableSelectionMode() {
    if (selectionMode == false) return;
    selectionMode = false;
    selectedPhotos.clear();
    selectedSections.clear();
    notifyItemRangeChanged(0, items.size());
  }

  public boolean isSelectionMode() {
    return selectionMode;
  }

  public boolean hasSelection() {
    return (selectedPhotos.size() != 0);
  }

  /**
   * Resets to the single plus row, empties the map, counter, buffer and photo selection, then
   * reports the empty selection to the listener.
   */
  public void clear() {
    items.clear();
    sectionMap.clear();
    photoCount = 0;
    pendingPhotos.clear();
    selectedPhotos.clear();
    PlusItem item = new PlusItem();
    items.add(item);
    notifySelectionChanged();
  }

  /**
   * Passed to MainActivity.requestConfirm by the plus button; confirming runs the batch action and
   * cancelling does nothing.
   */
  private MainActivity.ActionCallback menuListener =
      new MainActivity.ActionCallback() {
        @Override
        public void onConfirm() {
          notifyBatchAction();
        }

        @Override
        public void onCancel() {}
      };
}
