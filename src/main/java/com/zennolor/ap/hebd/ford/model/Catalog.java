package com.zennolor.ap.hebd.ford.model;

import java.util.ArrayList;

/**
 * Data object holding a catalog's title, id, links and entries.
 */
public class Catalog {

    /** Title of this catalog. */
    public String title;

    /** Identifier for this catalog. */
    public String id;

    /** Links of this catalog. */
    public ArrayList<Link> links = new ArrayList<Link>();

    /** Content entries of this catalog. */
    public ArrayList<Entry> entries = new ArrayList<Entry>();

    /**
     * A link found in a catalog.
     */
    public static class Link {

        /** Display label for this link. */
        public String label;

        /** Target URL for this link. */
        public String href; // URL
    }

    /**
     * Represents a single entry within a catalog.
     */
    public static class Entry {

        /**
         * No initializers: strings start null, numbers 0 and isNew false. Only the outer links and
         * entries lists start non-null.
         */
        public String title;
        public String date;
        public String id;
        public String category;
        public String thumbnail;   // URL

        public int rank;
        public int count;
        public int status;
        public boolean isNew;

    }

}
