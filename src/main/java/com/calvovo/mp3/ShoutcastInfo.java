package com.calvovo.mp3;

/** What a stream server's status page, or a file's own tags, tell of a track. */
public class ShoutcastInfo {
    /**
     * One shared instance, returned by every empty() call.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** Nothing is known. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
