/*
 * Describes one item or container read from a TV source, combining scalar metadata with a list of
 * ResourceInfo entries. Most media answers, such as kind, MIME type, bitrate, thumbnail, VGA,
 * JPEG, playable and AVCHD lookups, come from scanning that list, with index 0 serving as the
 * first resource for MIME type, bitrate and duration. addResource is the one method that updates
 * the cached playable flag, and capabilityFlags packs three boolean properties into bits read by
 * isLocked, isTimeLimited and isCopyProtected.
 */
package com.zennolor.ap.hebd.ford.media;

import com.zennolor.ap.hebd.ford.metadata.ContentItem;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants.ContainerKind;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants.ObjectType;
import com.zennolor.ap.hebd.ford.ui.utility.DlnaEnums.ResolutionType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * TVから取得したコンテンツの情報
 */
public class TvContentItem extends ContentItem implements Serializable {
    protected int notView;
    private String id;
    private String parentId;
    private String channelName;
    private int containerSource = 0;
    /**
     * Bit 0x1 means locked, 0x2 time-limited and 0x4 copy-protected; for example flags 5 makes
     * isLocked and isCopyProtected true and isTimeLimited false.
     */
    private int capabilityFlags = 0;
    private String dtcpInfo;
    private boolean isNew;
    private String contentUri;
    private String recordingSource;
    private String liveViewId;
    private String networkName;
    private int rating;
    private String formatName;
    private String thumbnailUrl;
    private String mediaFormat;
    private int contentsSource = 0;
    /**
     * Stays -1 until setChannelNumber runs, and toString prints it as is.
     */
    private int channelNumber = -1;
    private String storageId = null;
    private boolean watched = false;
    private String genre = null;
    /**
     * Becomes true when addResource receives a resource already marked playable and is never
     * reset, so it reflects playability at add time, not later setPlayable calls.
     */
    private boolean hasPlayableResource = false;
    private boolean referenced = false;
    /**
     * Order matters: index 0 is what getMimeType, getBitrate and getDuration report, and what
     * getVgaResource falls back to.
     */
    private ArrayList<ResourceInfo> resources = new ArrayList<ResourceInfo>();
    public TvContentItem(ContainerKind type) {
        // Origin is always TV, so isLocal returns false for these items.
        super(type, ContentItem.Origin.TV);
    }

    @Override
    public ObjectType getMediaKind() {
        // Returns the first resource kind that is not UNKNOWN; a resource whose kind was never
        // assigned reports null, which differs from UNKNOWN and so ends the scan with null.
        if ((this.resources == null) || this.resources.isEmpty())
            return ObjectType.UNKNOWN;
        ObjectType res = ObjectType.UNKNOWN;

        for (int i = 0; i < this.resources.size(); i++)
            if (this.resources.get(i).getMediaKind() != ObjectType.UNKNOWN) {
                res = this.resources.get(i).getMediaKind();

                break;
            }
        return res;
    }

    @Override
    public String getMimeType() {
        // Only the first resource counts; null when there are none.
        return this.resources.isEmpty() ? null : this.resources.get(0).getMimeType();
    }

    @Override
    public String getBitrate() {
        ResourceInfo res = getResource(0);
        return res != null ? res.getBitrate() : null;
    }

    @Override
    public String getResourceUrl() {
        if (this.resources.isEmpty())
            return null;
        ResourceInfo res = getVgaResource() != null ? getVgaResource() : getResource(0);
        return res.getDuration();
    }

    @Override
    public boolean hasThumbnail() {
        // True as soon as any resource's DLNA profile token marked it JPEG_TN.
        if (this.resources.isEmpty())
            return false;
        for (int i = 0; i < this.resources.size(); i++)
            if (this.resources.get(i).isJpegThumbnail()) {
                return true;
            }
        return false;
    }

    @Override
    public String getFormatName() {
        return this.formatName;
    }

    public int getRating() {
        return this.rating;
    }

    public void setContentUri(String v) {
        this.contentUri = v;
    }

    public void addResource(ResourceInfo resource)
    {
        // The playable check runs only here; resources added by changing the list from
        // getResources directly skip it.
        this.resources.add(resource);

        // check if the newly added resource is playable
        if(resource.isPlayable())
            this.hasPlayableResource = true;
    }

    public void setRating(int v) {
        this.rating = v;
    }


    @Override
    public String getId() {
        return this.id;
    }

    public void setThumbnailUrl(String v) {
        this.thumbnailUrl = v;
    }

    public void setCapabilityFlags(int flags) {
        this.capabilityFlags = flags;
    }

    public String getContentUri() {
        return this.contentUri;
    }

    public void setMediaFormat(String v) {
        this.mediaFormat = v;
    }

    public void setContentsSource(int v) {
        this.contentsSource = v;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setStorageId(String v) {
        this.storageId = v;
    }

    public void setChannelNumber(int v) {
        this.channelNumber = v;
    }

    public String getMediaFormat() {
        return this.mediaFormat;
    }

    public void setIsNew(String v) {
        // Only the exact string "1" gives true and any other text gives false; the result is what
        // isNew later returns.
        this.watched = v.equals("1");
    }

    public void setNotViewCount(int v) {
        this.notView = v;
    }

    public String getStorageId() {
        return this.storageId;
    }

    public void setRecordingId(String v) {
        this.genre = v;
    }

    public ResourceInfo getResource(int i)
    {
        // Null only for an empty list; on a non-empty list an index past the end throws
        // IndexOutOfBoundsException.
        return this.resources.isEmpty() ? null : this.resources.get(i);
    }

    public String getRecordingId() {
        return this.genre;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isTimeLimited() {
        // Tests bit 0x2, so flags 3 gives true.
        return (this.capabilityFlags & 2) != 0;
    }

    public void setParentId(String id) {
        this.parentId = id;
    }

    public void setDtcpInfo(String v) {
        this.dtcpInfo = v;
    }

    public boolean isLocked() {
        return (this.capabilityFlags & 0x1) != 0;
    }

    public void setChannelName(String v) {
        this.channelName = v;
    }

    public boolean isCopyProtected() {
        return (this.capabilityFlags & 0x4) != 0;
    }

    public void setLiveViewId(String v) {
        this.liveViewId = v;
    }

    public boolean isNew() {
        return this.watched;
    }

    public void setNetworkName(String v) {
        // Three network codes map to short display labels and every other code to the empty
        // string, so unknown networks show nothing.
        this.networkName = (v.equals("ARIB_TB") ? "地上D" : v.equals("ARIB_BS") ? "BS" : v.equals("ARIB_CS") ? "CS" : "");
    }

    /**
     * Set for an item that refers to another one (it has a refID, which setFormatName keeps).
     */
    public void setReferenced(boolean v) {
        this.referenced = v;
    }

    public void setFormatName(String v) {
        this.formatName = v;
    }

    public String getParentId() {
        return this.parentId;
    }

    public void setRecordingSource(String v) {
        this.recordingSource = v;
    }

    public ArrayList<ResourceInfo> getResources() {
        return this.resources;
    }

    /**
     * The duration text of the first resource (for example "0:01:30.000"). Null without
     * resources.
     */
    public String getDuration() {
        ResourceInfo res = getResource(0);
        return res != null ? res.getDuration() : null;
    }

    /**
     * False only when the item has a JPEG thumbnail but no preview of its own, so the thumbnail
     * stands in and is cached under the "_TEMP" key.
     */
    public boolean isComplete() {
        return hasSmallThumbnailResource() || !hasThumbnail();
    }

    public ResourceInfo getVgaResource()
    {
        if(this.resources.isEmpty())
            return null;

        // Kept as the fallback, so a non-empty list never yields null.
        ResourceInfo ret = this.resources.get(0);

        // The first VGA resource wins; parseResolution sets that kind only for an exact "640x360"
        // resolution.
        for(int i = 0; i < this.resources.size(); i++)
            if(this.resources.get(i).getResolutionKind() == ResolutionType.VGA)
                return this.resources.get(i);

        return ret;
    }

    public ResourceInfo getJpegResource()
    {
        if(this.resources.isEmpty())
            return null;

        for(int i = 0; i < this.resources.size(); i++)
        {
            // Same JPEG_TN test as hasThumbnail, but returns the match; null when none matches.
            if(this.resources.get(i).isJpegThumbnail())
                return this.resources.get(i);
        }

        return null;
    }

    public boolean hasPlayableResource()
    {
        return this.hasPlayableResource;
    }

    public ResourceInfo getPlayableResource()
    {
        if(this.resources.isEmpty())
            return null;

        // Checks each resource's current playable flag, unlike hasPlayableResource, which reports
        // the flag cached by addResource.
        for(int i = 0; i < this.resources.size(); i++)
        {
            if(this.resources.get(i).isPlayable())
                return this.resources.get(i);
        }

        return null;
    }

    public boolean isImage()
    {
        String mime = this.getMimeType();
        // Searches the first resource's MIME type for "image/" anywhere in the text, not only at
        // the start.
        return mime != null && mime.indexOf("image/") >= 0;
    }

    public boolean isVideo()
    {
        String mime = this.getMimeType();
        return mime != null && mime.indexOf("video/") >= 0;
    }

    public boolean hasSmallThumbnailResource()
    {
        if(this.resources.isEmpty())
            return false;

        for(int i = 0; i < this.resources.size(); i++)
        {
            // Small thumbnails come from a JPEG_SM_TN tag in the Panasonic profile field of the
            // protocol info.
            if(this.resources.get(i).isSmallThumbnail())
                return true;
        }

        return false;
    }

    public ResourceInfo getSmallThumbnailResource()
    {
        if(this.resources.isEmpty())
            return null;

        for(int i = 0; i < this.resources.size(); i++)
        {
            if(this.resources.get(i).isSmallThumbnail())
                return this.resources.get(i);
        }

        return null;
    }

    public boolean hasAvcResource()
    {
        if(this.resources.isEmpty())
            return false;

        for(int i = 0; i < this.resources.size(); i++)
        {
            // AVC_HD in the Panasonic profile field is the only source of this flag.
            if(this.resources.get(i).isAvcHd())
                return true;
        }

        return false;
    }

    public void setNew(boolean v)
    {
        this.watched = v;
    }

    @Override
    public String toString()
    {
        // Only the container kind prints CONTAINER; every other kind, including null, prints ITEM.
        String contentType = this.contentsType == ContainerKind.CONTENTS_TYPE_CONTAINER ? "CONTAINER" : "ITEM";
        // Source codes 1, 2 and 3 become labels and any other value Unknown; containerSource has
        // no label for code 3.
        String contentsSrc = this.contentsSource == 1 ? "Tunner" : this.contentsSource == 2 ? "Rec" : this.contentsSource == 3 ? "Media" : "Unknown";
        String containerSrc = this.containerSource == 1 ? "Tunner" : this.containerSource == 2 ? "Rec" : "Unknown";

        return String.format("[ %s ] ContentsType: %s, ContainerSource: %s, ID: %s, ParentID: %s, Title: %s, mDate: %s, ContentsSource:%s, ChannelNum: %d, ChannelName: %s, DTCP: %s, LiveViewId: %s, NetworkName: %s, NotView: %d, ResSize: %d",
                TvContentItem.class.getSimpleName(), contentType, containerSrc, this.id, this.parentId, this.title, this.getStartDate(), contentsSrc, this.channelNumber, this.channelName, this.dtcpInfo, this.liveViewId, this.networkName, this.notView, this.resources.size());
    }
}
