package com.calvovo.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled file under the playlist's folder, a remote file or a stream. */
public class AudioItem implements Parcelable {
    /** The kinds of track; R.array.Audio626753_track_types holds these names. */
    public enum AudioItemType {
        /** A bundled or remote audio file. */
        FILE,
        /** A live stream: no end, no download. */
        LIVE_STREAM,
        /** A remote .m3u or .pls list, expanded into the tracks it names. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class AudioItemBuilder {
        public String url;
        public String title;
        public String description;
        public AudioItemType type = AudioItemType.FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    /**
     * One shared instance with public mutable fields; changing them changes it for every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public AudioItemType type = AudioItemType.FILE;

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // A null URL is not remote. The ROOT locale keeps the case check the same on any device
        // language.
        String lower = url != null ? url.toLowerCase(java.util.Locale.ROOT) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A bundled file, named relative to the playlist's asset folder. */
    public boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains(":") && !url.startsWith("/");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /** The URL without surrounding blanks or a trailing slash, for comparing URLs. */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, a null and an item do not.
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Album, artist and year take no part, so the same track with different tags compares
        // equal; hashCode uses the same four fields.
        return java.util.Objects.equals(url, item.url) && java.util.Objects.equals(title, item.title)
                && java.util.Objects.equals(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(url, title, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written by name and turned back with valueOf, so both sides need the same enum
        // constants.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = AudioItemType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
