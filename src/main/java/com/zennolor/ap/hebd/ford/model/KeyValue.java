package com.zennolor.ap.hebd.ford.model;

public class KeyValue<T> {

    /**
     * The key identifying this entry. Defaults to an empty string when null is passed to the constructor.
     */
    public String key;

    /**
     * The value of this entry. May be null.
     */
    public T value;

    /**
     * Constructs a KeyValue pair with the given key and value.
     *
     * @param key the key identifying this entry; may be null, which will be stored as an empty string
     * @param value the value of this entry; may be null
     */
    public KeyValue(String key, T value) {
        // Normalising here means getKey never returns null for a constructed pair. Because key is
        // public, later assignments can still set it to null.
        this.key = (key == null) ? "" : key;
        this.value = value;
    }

    /**
     * Returns the key identifying this entry.
     *
     * @return the key string
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the value of this entry.
     *
     * @return the value, typed as T; may be null
     */
    public T getValue() {
        return value;
    }
}
