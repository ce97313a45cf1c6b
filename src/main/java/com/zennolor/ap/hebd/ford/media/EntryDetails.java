/*
 * Plain holder pairing a DownloadEntry with its title, description, category and summary text; the
 * fields are public, so the getters and setters are not the only way they change.
 */
package com.zennolor.ap.hebd.ford.media;

public class EntryDetails {
    public String title;
    public String description;
    public String category;
    public String summary;
    /**
     * Independent of the text fields and null until setEntry assigns it.
     */
    public DownloadEntry entry;

    public String getTitle() {
        return title;
    }

    public void setEntry(DownloadEntry entry)
    {
        this.entry = entry;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public DownloadEntry getEntry()
    {
        return this.entry;
    }
}
