/*
 * Holds one eagerly created shared instance: buildShuffledQueue returns that same object each
 * call, and buildOrderedQueue reports the flag setEnabled last stored, false initially.
 */
package com.zennolor.ap.hebd.ford.cache;

public class AudioPlaybackManager extends PlaybackQueue {
    private static AudioPlaybackManager instance = new AudioPlaybackManager();

    private boolean enabled = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static AudioPlaybackManager buildShuffledQueue() {
        return instance;
    }

    public boolean buildOrderedQueue() {
        return enabled;
    }
}
