package com.zennolor.ap.hebd.ford.model;

import kotlin.jvm.internal.Intrinsics;

import com.zennolor.ap.hebd.ford.h.ContentInfo;

import java.util.ArrayList;

/**
 * Represents a named grouping of content items.
 *
 * id and name are set at construction. items is always non-null (initialised to an empty ArrayList).
 *
 * @param id the category identifier
 * @param name the category display name
 */
public final class Category {

    /** Identifier for the category. */
    private String id;

    /** Display name of this category. */
    private String name;

    /** Content items belonging to this category. Initialised to an empty list. */
    private ArrayList<Item> items;

    /**
     * Returns the display name of this category.
     *
     * @return the category name string
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the mutable list of content items in this category.
     *
     * @return the ArrayList of [Item] instances; may be empty but is never null
     */
    public final ArrayList<Item> getItems() {
        // Returns the internal list itself, so callers that add or remove items change this
        // category.
        return this.items;
    }

    /**
     * Constructs a Category with the given identifier and display name. The items list is initialised to an empty ArrayList.
     *
     * @param id the category identifier
     * @param name the category display name
     */
    public Category(String id, String name) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
        // Each Category gets its own list, so instances never share items.
        this.items = new ArrayList<Category.Item>();
    }

    /**
     * Represents a single content item within a [Category].
     *
     * title, subtitle, artist, genre, description and thumbnailUrl default to an empty string ("") rather than null.
     */
    public static final class Item {
        // ---- String fields (default to empty, never null) ----

        /** Title of the content item. Defaults to "". */
        private String title = "";

        /** Subtitle. Defaults to "". */
        private String subtitle = "";

        /** Artist name. Defaults to "". */
        private String artist = "";

        /** Genre label. Defaults to "". */
        private String genre = "";

        /** Description text. Defaults to "". */
        private String description = "";

        /** URL of the thumbnail image. Defaults to "". */
        private String thumbnailUrl = "";

        /** Playback URL. May be null. */
        private String url;

        /** Start time. */
        private long startTime;

        /** End time. */
        private long endTime;

        /** Device descriptor for the content source. May be null. */
        private ContentInfo device;

        // ---- Int fields ----

        /** Display quality level. */
        private int quality;

        /** Ordering priority. */
        private int priority;

        /** Position index within the parent category. */
        private int position;

        /**
         * return title.
         */
        public final String getTitle() {
            // Returns "" rather than null until a title is set.
            return this.title;
        }

        /**
         * set position.
         */
        public final void setPosition(int position) {
            this.position = position;
        }

        /**
         * set startTime.
         */
        public final void setStartTime(long startTime) {
            // No ordering between startTime and endTime is enforced by these setters.
            this.startTime = startTime;
        }

        /**
         * set device.
         */
        public final void setDevice(ContentInfo device) {
            // Stored by reference, so later changes to the ContentInfo object are seen through
            // getDevice.
            this.device = device;
        }

        /**
         * set title.
         */
        public final void setTitle(String title) {
            Intrinsics.checkNotNullParameter(title, "<set-?>");
            this.title = title;
        }

        /**
         * return subtitle.
         */
        public final String getSubtitle() {
            return this.subtitle;
        }

        /**
         * set quality.
         */
        public final void setQuality(int quality) {
            this.quality = quality;
        }

        /**
         * set endTime.
         */
        public final void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        /**
         * set subtitle.
         */
        public final void setSubtitle(String subtitle) {
            Intrinsics.checkNotNullParameter(subtitle, "<set-?>");
            this.subtitle = subtitle;
        }

        /**
         * return url.
         */
        public final String getUrl() {
            return this.url;
        }

        /**
         * set priority.
         */
        public final void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * set url.
         */
        public final void setUrl(String url) {
            // Unlike the other string setters, url is stored with no preceding call, so null is
            // accepted and getUrl may return null.
            this.url = url;
        }

        /**
         * return startTime.
         */
        public final long getStartTime() {
            return this.startTime;
        }

        /**
         * set artist.
         */
        public final void setArtist(String artist) {
            Intrinsics.checkNotNullParameter(artist, "<set-?>");
            this.artist = artist;
        }

        /**
         * return quality.
         */
        public final int getQuality() {
            return this.quality;
        }

        /**
         * set genre.
         */
        public final void setGenre(String genre) {
            Intrinsics.checkNotNullParameter(genre, "<set-?>");
            this.genre = genre;
        }

        /**
         * return priority.
         */
        public final int getPriority() {
            return this.priority;
        }

        /**
         * set description.
         */
        public final void setDescription(String description) {
            Intrinsics.checkNotNullParameter(description, "<set-?>");
            this.description = description;
        }

        /**
         * return device.
         */
        public final ContentInfo getDevice() {
            return this.device;
        }

        /**
         * set thumbnailUrl.
         */
        public final void setThumbnailUrl(String thumbnailUrl) {
            Intrinsics.checkNotNullParameter(thumbnailUrl, "<set-?>");
            this.thumbnailUrl = thumbnailUrl;
        }
            /** 1 when the scene may only be played on a paired recorder. */
        private int pairLimitFlag;

        public final String getArtist() {
            return this.artist;
        }

        public final String getGenre() {
            return this.genre;
        }

        public final String getDescription() {
            return this.description;
        }

        public final String getThumbnailUrl() {
            return this.thumbnailUrl;
        }

        public final long getEndTime() {
            return this.endTime;
        }

        public final int getPosition() {
            return this.position;
        }

        public final int getPairLimitFlag() {
            return this.pairLimitFlag;
        }

        public final void setPairLimitFlag(int pairLimitFlag) {
            this.pairLimitFlag = pairLimitFlag;
        }
    }
}
