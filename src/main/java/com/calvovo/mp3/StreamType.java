package com.calvovo.mp3;

/** How remote audio is played. */
public enum StreamType {
    /**
     * The only constant, and the default PodcastPreferences falls back to.
     */
    STREAM
}
