package com.calvovo.mp3;

/** Told of each change of a cached track's state. */
public interface StatusListener {
    /**
     * Called once per state change, with the track's source URI and its new state.
     */
    void onStatusChange(String fromUri, CacheItem.CacheState state);
}
