package com.calvovo.mp3;

/** What the audio cache knows of one remote track: its file, whether it is downloaded, its state. */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * empty() always returns this one instance, so its public fields are shared by every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String filename;
    public CacheState state = CacheState.NONE;
    /** Playback progress in milliseconds, or download progress while downloading. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
