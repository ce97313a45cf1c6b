/*
 * Models one audio entry from a media server listing: text metadata plus a list of ResourceInfo
 * variants of the same track, with logic that picks which variant to play or inspect. Every method
 * taking selectHighQuality goes through selectItemForPlayback. That method reads the current
 * preference from AppPreferences and reruns selectItem over items on each call, so results follow
 * preference changes and nothing is cached. Separately, selectedUrl and selectedItem describe a
 * downloaded copy, and a non-empty selectedUrl is what makes isLocal true. Resources should be
 * added and sorted before selection, because selectItem takes its first and last picks from list
 * order.
 */
package com.zennolor.ap.hebd.ford.cache;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.download.DownloadDatabase;
import com.zennolor.ap.hebd.ford.metadata.ContentItem;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class AudioContent extends ContentItem implements Serializable, Cloneable {
    private String album;
    /**
     * Path of a locally stored artwork image; the parser fills it from the download manager, and
     * getArtworkKey uses it only when albumArtUrl is empty.
     */
    private String albumArtUri = null;
    private String albumArtUrl = null;
    private String artist;
    private String author;

    private String comment;
    private String creator;
    private String date;
    private String genre;

    /**
     * Candidate resources for this track; selectItem treats the order left by sortItems as
     * meaningful, taking the first or last entry as a pick.
     */
    private ArrayList<ResourceInfo> items;

    private String objectId;
    private String parentId;

    private String composer;
    private int position;
    private String publisher;

    /**
     * Resource describing the downloaded copy; it is set from outside and read as stored by
     * hasSupportedCodec, findItemByUrl and the mime type getters, never recomputed.
     */
    private ResourceInfo selectedItem = null;
    /**
     * Location of the downloaded file; any non-empty value makes isLocal, and so isDownloaded,
     * true.
     */
    private String selectedUrl = null;

    private String referenceId;
    private String resourceId;
    /**
     * Artwork address from the listing's albumArtURI text; the parser only looks up a stored image
     * when this is non-empty.
     */
    private String artworkUrl;
    private String id;

    private String trackNumber;
    private String upnpClass;

    public AudioContent() {
        reset();
    }

    /**
     * Passes the given container kind with a LOCAL origin to the superclass; the no-argument form
     * leaves those to ContentItem's own no-argument constructor.
     */
    public AudioContent(DlnaConstants.ContainerKind containerKind) {
        super(containerKind, Origin.LOCAL);
        reset();
    }

    /**
     * Both constructors run this, so items is never null and artworkUrl starts as an empty string
     * rather than null.
     */
    private void reset() {
        artworkUrl = "";
        items = new ArrayList<>();
        position = 0;
    }

    /**
     * Picks a resource for a quality preference string. HIGH_RESO gives the first playable item
     * when excludeUnsupported is set, else the first item. CD gives the first item that is AAC or
     * CD-grade or lower. STANDARD gives the last item only if it is AAC. Any other preference, or
     * no match, gives null. The flag only matters for HIGH_RESO, so CD and STANDARD behave the
     * same from both public wrappers.
     */
    private ResourceInfo selectItem(String qualityPreference, boolean excludeUnsupported) {
        // An empty list returns null before any index is read, so items.get(0) below cannot run on
        // an empty list.
        if (items.size() == 0) {
            return null;
        }

        if ("HIGH_RESO".equals(qualityPreference)) {
            if (excludeUnsupported) {
                for (int i = 0; i < items.size(); i++) {
                    ResourceInfo item = items.get(i);
                    // Any parse failure, such as a missing or non-numeric attribute, returns this
                    // item at once instead of skipping it.
                    try {
                        int sampleRate = Integer.parseInt(item.getSampleRate());
                        int channelCount = Integer.parseInt(item.getNrAudioChannels());
                        int bitsPerSample = Integer.parseInt(item.getBitsPerSample());

                        // CD-grade or lower needs no platform check; for example 44100 Hz at 16
                        // bits returns here.
                        if (bitsPerSample <= 16 && sampleRate <= 48000) {
                            return item;
                        }

                        // For higher formats the platform is asked for a buffer size, and
                        // AudioTrack reports a negative error code for a combination it cannot
                        // handle, so only a positive size counts as playable; 96000 Hz at 24 bits
                        // is queried with float encoding.
                        int minSize = -1;
                        if (bitsPerSample <= 16) {
                            minSize = AudioTrack.getMinBufferSize(sampleRate, channelCount, AudioFormat.ENCODING_PCM_16BIT);
                        } else if (bitsPerSample > 16) {
                            minSize = AudioTrack.getMinBufferSize(sampleRate, channelCount, AudioFormat.ENCODING_PCM_FLOAT);
                        }

                        if (minSize > 0) {
                            return item;
                        }

                        // The flag is set on the ResourceInfo object itself and the loop moves on,
                        // so it stays on that object after this call.
                        item.markUnsupported();
                    } catch (Exception e) {
                        return item;
                    }
                }
            }

            // return first item
            return items.get(0);
        }

        // Walks items in order and returns the first that is AAC, under 44100 Hz, or at most 16
        // bits and 48000 Hz; a 96000 Hz 24-bit item is passed over while a later 44100 Hz 16-bit
        // one is returned.
        if ("CD".equals(qualityPreference)) {
            for (int i = 0; i < items.size(); i++) {
                ResourceInfo item = items.get(i);
                if (item.getMimeType().equals(DownloadDatabase.AudioFormat.AAC.getMimeType())) {
                    return item;
                }

                int sampleRate = Integer.parseInt(item.getSampleRate());
                if (sampleRate < 44100) {
                    return item;
                }

                int bitsPerSample = Integer.parseInt(item.getBitsPerSample());
                if (bitsPerSample <= 16 && sampleRate <= 48000) {
                    return item;
                }
            }
        } else if ("STANDARD".equals(qualityPreference)) {
            // Looks only at the last item after sorting and accepts it only if its mime type is
            // AAC; earlier items are not considered here.
            ResourceInfo item = items.get(items.size() - 1);

            if (item.getMimeType().equals(DownloadDatabase.AudioFormat.AAC.getMimeType())) {
                return item;
            }
        }

        return null;
    }

    public String getSelectedUrl() {
        return selectedUrl;
    }

    public boolean hasAlbumArtUri() {
        return (albumArtUri != null) && (albumArtUri.length() > 0);
    }

    public String getAlbumArtUri() {
        return albumArtUri;
    }

    public ResourceInfo getSelectedItem() {
        return selectedItem;
    }

    /**
     * Gives "" rather than null when nothing is selected.
     */
    public String getSelectedMimeType() {
        if (selectedItem != null) {
            return selectedItem.getMimeType();
        }
        return "";
    }

    public int getPosition() {
        return position;
    }

    /**
     * True when any item, or the selected download resource, has a mime type listed in
     * DownloadDatabase.AudioFormat; the selected item is checked even when items is empty.
     */
    public boolean hasSupportedCodec() {
        DownloadDatabase.AudioFormat[] supportedFormats = DownloadDatabase.AudioFormat.values();

        for (int i = 0; i < supportedFormats.length; i++) {
            for (int j = 0; j < items.size(); j++) {
                ResourceInfo item = items.get(j);

                if (supportedFormats[i].getMimeType().equals(item.getMimeType())) {
                    return true;
                }
            }

            if ((selectedItem != null) && supportedFormats[i].getMimeType().equals(selectedItem.getMimeType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null if the superclass clone throws, so callers of copy and clone must handle null.
     */
    public AudioContent copy() {
        try {
            return (AudioContent)super.clone();
        } catch (Exception e) {
            // ignored
        }

        return null;
    }

    /**
     * Reads the preference anew on each call: playback quality for the high-quality path, download
     * quality otherwise; the boolean only chooses which preference and wrapper apply.
     */
    public ResourceInfo selectItemForPlayback(boolean selectHighQuality) {
        if (selectHighQuality) {
            return selectItemHighReso(AppPreferences.getAudioPlayQuality());
        }
        return selectItemStandard(AppPreferences.getDownloadQuality());
    }

    /**
     * Duration is stored as formatted text through setDuration; getDurationSeconds reads it back
     * through getDuration.
     */
    public void setSelectedItemDuration(int durationMs) {
        if (selectedItem != null) {
            selectedItem.setDuration(AppUtils.formatDuration((long) durationMs));
        }
    }

    /**
     * Writes to whichever resource the current preference picks, not to selectedItem; nothing
     * happens when no resource matches.
     */
    public void setItemDuration(int durationMs, boolean selectHighQuality) {
        ResourceInfo item = selectItemForPlayback(selectHighQuality);
        if (item != null) {
            item.setDuration(AppUtils.formatDuration((long) durationMs));
        }
    }

    public void addItem(ResourceInfo item) {
        items.add(item);
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Returns the chosen resource's url as stored, or "" when selection yields nothing.
     */
    public String getPlaybackUrl(boolean selectHighQuality) {
        ResourceInfo item = selectItemForPlayback(selectHighQuality);
        if (item != null) {
            return item.getUrl();
        }
        return "";
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSelectedItem(ResourceInfo selectedItem) {
        this.selectedItem = selectedItem;
    }

    public String getParentId() {
        return parentId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Unlike getPlaybackUrl, treats both a null and an empty url as absent.
     */
    public boolean hasPlaybackUrl(boolean selectHighQuality) {
        ResourceInfo item = selectItemForPlayback(selectHighQuality);

        String urlFormat = null;
        if (item != null) {
            urlFormat = item.getUrl();
        }

        return (urlFormat != null) && (urlFormat.length() > 0);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Divides the value from AppUtils.parseDurationMs by 1000 with integer division, so 125900
     * gives 125; the result is 0 with no resource or no duration.
     */
    public int getDurationSeconds(boolean selectHighQuality) {
        int duration = 0;

        ResourceInfo item = selectItemForPlayback(selectHighQuality);
        if ((item != null) && (item.getDuration() != null)) {
            duration = AppUtils.parseDurationMs(item.getDuration()) / 1000;
        }

        return duration;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setUpnpClass(String upnpClass) {
        this.upnpClass = upnpClass;
    }

    /**
     * Parses the resource's bitrate field, which the parser fills from the res size attribute, as
     * a long; the result is 0 with no resource or no value.
     */
    public long getSizeBytes(boolean selectHighQuality) {
        long size = 0;

        ResourceInfo item = selectItemForPlayback(selectHighQuality);
        if ((item != null) && (item.getBitrate() != null)) {
            size = Long.valueOf(item.getBitrate());
        }

        return size;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }

    /**
     * Two entries match when objectId and referenceId are equal, whatever their other fields or
     * resources; the parser gives every entry of one listing the same objectId, so there
     * referenceId decides.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AudioContent)) {
            return false;
        }

        AudioContent other = (AudioContent)obj;

        if (!getObjectId().equals(other.getObjectId())) {
            return false;
        }

        if (!getReferenceId().equals(other.getReferenceId())) {
            return false;
        }

        return true;
    }

    public String getCreator() {
        return creator;
    }

    public String getMimeType(boolean selectHighQuality) {
        ResourceInfo item = selectItemForPlayback(selectHighQuality);

        if (item != null) {
            return item.getMimeType();
        }
        return "";
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Gives 0 when no resource is chosen; otherwise the stored sample rate text is parsed as an
     * int, as the bit depth and channel getters below do with theirs.
     */
    public int getSampleFrequency(boolean selectHighQuality) {
        int sampleRate = 0;

        ResourceInfo item = selectItemForPlayback(selectHighQuality);
        if (item != null) {
            sampleRate = Integer.parseInt(item.getSampleRate());
        }

        return sampleRate;
    }

    /**
     * Returns the genre field, which the parser fills from the album element's text.
     */
    @Override
    public String getSource() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public int getBitsPerSample(boolean selectHighQuality) {
        int bitsPerSample = 0;

        ResourceInfo item = selectItemForPlayback(selectHighQuality);
        if (item != null) {
            bitsPerSample = Integer.parseInt(item.getBitsPerSample());
        }

        return bitsPerSample;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getChannelCount(boolean selectHighQuality) {
        int channelCount = 0;

        ResourceInfo item = selectItemForPlayback(selectHighQuality);
        if (item != null) {
            channelCount = Integer.parseInt(item.getNrAudioChannels());
        }

        return channelCount;
    }

    @Override
    public String getArtistName() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean hasSelectedItem(boolean selectHighQuality) {
        ResourceInfo item = selectItemForPlayback(selectHighQuality);
        return item != null;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public boolean isContainer() {
        // Compares the contentsType field inherited from ContentItem.
        return DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER == contentsType;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Exact, case-sensitive match on the stored upnpClass string.
     */
    public boolean isAlbum() {
        return "object.container.album.musicAlbum".equals(upnpClass);
    }

    /**
     * An exact match with selectedUrl returns selectedItem without touching items. Otherwise only
     * last path segments are compared: "a/b/track.flac" and "c/track.flac" both yield "track.flac"
     * and match. A url with no slash is compared whole, since lastIndexOf gives -1 and the
     * substring starts at 0. Items with a null url are skipped, and the first match wins.
     */
    public ResourceInfo findItemByUrl(String url) {
        if ((selectedUrl != null) && selectedUrl.equals(url)) {
            return selectedItem;
        }

        if (url == null) {
            return null;
        }

        String sourceFileName = url.substring(url.lastIndexOf("/") + 1);
        for (int i = 0; i < items.size(); i++) {
            String urlFormat = items.get(i).getUrl();
            if (urlFormat == null) {
                continue;
            }
            String targetFileName = urlFormat.substring(urlFormat.lastIndexOf("/") + 1);

            if (targetFileName.equals(sourceFileName)) {
                return items.get(i);
            }
        }

        return null;
    }

    /**
     * Needs a supported mime type and a non-empty url on the same item; unlike hasSupportedCodec,
     * selectedItem is not considered.
     */
    public boolean hasDownloadableItem() {
        DownloadDatabase.AudioFormat[] supportedFormats = DownloadDatabase.AudioFormat.values();

        for (int i = 0; i < items.size(); i++) {
            ResourceInfo item = items.get(i);

            for (int j = 0; j < supportedFormats.length; j++) {
                if (supportedFormats[j].getMimeType().equals(item.getMimeType())) {
                    if ((item.getUrl() != null) && (item.getUrl().length() > 0)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public ResourceInfo selectItemStandard(String qualityPreference) {
        return selectItem(qualityPreference, false);
    }

    public boolean hasArtworkUrl() {
        return (artworkUrl != null) && (artworkUrl.length() > 0);
    }

    public ResourceInfo selectItemHighReso(String qualityPreference) {
        return selectItem(qualityPreference, true);
    }

    public String getObjectId() {
        return objectId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setAlbumArtUrl(String albumArtUrl) {
        this.albumArtUrl = albumArtUrl;
    }

    public ArrayList<ResourceInfo> getItems() {
        return items;
    }

    public void setSelectedUrl(String selectedUrl) {
        this.selectedUrl = selectedUrl;
    }

    /**
     * Order comes from the comparator ResourceInfo.create() returns; selectItem's first and last
     * picks depend on it, and the parser sorts each entry before listing it.
     */
    public void sortItems() {
        Collections.sort(items, ResourceInfo.create());
    }

    public void setAlbumArtUri(String albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    /**
     * Local means a download path was recorded in selectedUrl; localUri is not consulted here.
     */
    @Override
    public boolean isLocal() {
        return hasSelectedUrl();
    }

    public boolean hasSelectedUrl() {
        return (selectedUrl != null) && (selectedUrl.length() > 0);
    }

    // Names that the music screens, the player and the download database use.

    /** Path of the downloaded file of this track, null while it is not downloaded. */
    private String localUri = null;
    private int downloadProgress = 0;

    public String getArtist() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }

    public void setAlbumName(String album) {
        setAlbum(album);
    }

    /**
     * Same genre field as getSource.
     */
    public String getTitle3Value() {
        return genre;
    }

    /**
     * Returns the publisher field, which the parser defaults to the track number value.
     */
    public String getArtistId() {
        return getPublisher();
    }

    public String getTitleGenre() {
        return getTrackNumber();
    }

    /** The id that downloads of this track are kept under. */
    public String getDeviceId() {
        return getObjectId();
    }

    public ArrayList<ResourceInfo> getResources() {
        return getItems();
    }

    public ResourceInfo getResource(boolean selectHighQuality) {
        return selectItemForPlayback(selectHighQuality);
    }

    /** The resource for a quality preference: "HIGH_RESO" picks the high resolution one. */
    public ResourceInfo selectItemForQuality(String qualityPreference) {
        return "HIGH_RESO".equals(qualityPreference) ? selectItemHighReso(qualityPreference)
                : selectItemStandard(qualityPreference);
    }

    public ResourceInfo findResourceByQuality(String qualityPreference) {
        return selectItemForQuality(qualityPreference);
    }

    public boolean hasSupportedQuality(boolean selectHighQuality) {
        return hasSelectedItem(selectHighQuality);
    }

    public boolean isPlayable() {
        return hasSupportedCodec();
    }

    public boolean hasSelection() {
        return selectedItem != null;
    }

    public boolean isAlbumItem() {
        return isAlbum();
    }

    public void setLocalUri(String uri) {
        this.localUri = uri;
    }

    public void setAudioFileUri(String uri) {
        setLocalUri(uri);
    }

    public String getLocalUrl() {
        return localUri;
    }

    /**
     * True with either a recorded selectedUrl or a localUri; isReadOnly negates this combined
     * test.
     */
    public boolean isDownloaded() {
        return isLocal() || localUri != null;
    }

    /** A track that only plays from the server and so has nothing here to delete. */
    public boolean isReadOnly() {
        return !isDownloaded();
    }

    /**
     * Ignores localUri, so an entry with only localUri set is both downloaded and remote.
     */
    public boolean isRemote() {
        return !isLocal();
    }

    public boolean isRemoteContent() {
        return isRemote();
    }

    /** True when the downloaded file is what plays. */
    public boolean isSelectedLocal() {
        return isLocal() || (localUri != null && localUri.equals(selectedUrl));
    }

    /**
     * Gives null, not "", when nothing is selected, unlike getSelectedMimeType.
     */
    public String getLocalContentType() {
        return selectedItem != null ? selectedItem.getMimeType() : null;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int progress) {
        this.downloadProgress = progress;
    }

    public boolean hasRemoteArtwork() {
        return albumArtUrl != null && albumArtUrl.length() > 0;
    }

    public boolean hasLocalArtwork() {
        return hasAlbumArtUri();
    }

    /**
     * Only the remote albumArtUrl counts here; a local albumArtUri alone leaves this false.
     */
    public boolean hasArtwork() {
        return hasRemoteArtwork();
    }

    public boolean hasEmbeddedArtwork() {
        return hasLocalArtwork();
    }

    /** The artwork's address, remote before local, "" for none. */
    public String getArtworkKey() {
        if (hasRemoteArtwork()) return albumArtUrl;
        if (hasLocalArtwork()) return albumArtUri;
        return "";
    }

    /** The track itself is what dialogs carry as their content. */
    public AudioContent getContentInfo() {
        return this;
    }
}
