/*
 * Holds an ordered list of AudioItem tracks with a current index. It works out the previous and
 * next track either in list order or through a stored shuffle permutation, under repeat rules.
 * Three nested helpers produce Playlist objects: PlaylistExpander walks the parallel files,
 * titles, descriptions and trackTypes arrays, downloads each PLAYLIST-typed entry, splices in the
 * tracks parsed from it, and hands a PlaylistBuilder to build(). PlaylistLoader saves a playlist
 * as JSON in the app's private files and reads it back, after which the Playlist(loader, context)
 * constructor copies its fields out. The shuffle permutation is used only while its length equals
 * the track count.
 */
package com.calvovo.mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist with the current track, the play order and the modes. Play order
 * follows shuffleOrder in SHUFFLE mode and the list's own order otherwise.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: a user's request, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Tracks in list order; currentIndex, the values in shuffleOrder and the adapter's row
     * positions are all indices into this list.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 giving play order in SHUFFLE mode: position p plays
     * items.get(shuffleOrder.get(p)). It is ignored when its length differs from size().
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The asset folder that bundled tracks are named under. */
    public String folder;
    public String id;
    public String title;
    /** The arrays the playlist was built from. */
    public String[] files, titles, descriptions, trackTypes;
    /**
     * -1 means no current track. setCurrentIndex keeps it either -1 or a valid index, while
     * previous and next assign it through indexAt.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist a loader has read; the loader is done with it then. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Fields are taken by reference, so this playlist and the loader's share their item list,
        // order list and arrays.
        Playlist read = loader.playlist;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        folder = read.folder;
        id = read.id;
        title = read.title;
        files = read.files;
        titles = read.titles;
        descriptions = read.descriptions;
        trackTypes = read.trackTypes;
        currentIndex = read.currentIndex;
        // Setting DONE records that the loaded playlist has been taken over.
        loader.state = PlaylistLoader.LoaderState.DONE;
    }

    /** A hook for consistency checks of the shared playlists; there is nothing to check here. */
    public static void checkState() {
    }

    /** Whether the screen's tracks name a remote list that must be expanded into its tracks. */
    public static boolean isExpandable(Context context) {
        // Every string in this array must name an AudioItemType constant, or valueOf throws
        // IllegalArgumentException.
        for (String type : context.getResources().getStringArray(R.array.Audio626753_track_types)) {
            if (AudioItem.AudioItemType.valueOf(type) == AudioItem.AudioItemType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A null items list counts as empty, so the index checks below never dereference it.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, for example 5 in a 3-track list, clears the current track to -1
        // instead of being stored.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a position of -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist, perhaps another copy of it: the ids match. */
    public boolean matches(Playlist other) {
        // Two playlists without an id never match, even when they are the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** A new play order of all the indices. */
    public void shuffle() {
        // With no tracks the order is empty, which still counts as shuffled, since its length
        // equals a size() of 0.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Collections.shuffle uses its default random source, so each call gives a fresh order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        // The length check rejects an order left over from before the items changed: with 5 tracks
        // and a 4-entry order, play falls back to list order.
        return shuffleMode == PlaylistMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int positionInOrder(int index) {
        // indexOf gives -1 for an index absent from the order, such as a currentIndex of -1.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** Moves to the track before the current one in play order, from the first to the last. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // With no current track, positionInOrder gives -1, so position is -2, which wraps to the
        // last track just as position -1 does from the first.
        int position = positionInOrder(currentIndex) - 1;
        // Example in SHUFFLE with order [2,0,1] and current index 0: its position is 1, minus 1 is
        // 0, so the new current index is shuffleOrder.get(0), which is 2.
        currentIndex = indexAt(position < 0 ? size() - 1 : position);
        return true;
    }

    /**
     * Moves to the track after the current one in play order. At the end of a track, repeat one
     * keeps the track, and after the last track only repeat all (or a user's request) wraps to
     * the first; otherwise false is returned and the current track stays.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Repeat one holds the track only when the track ended by itself; a manual next still
        // moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Without a valid current track, play starts at position 0, which in SHUFFLE is
        // shuffleOrder.get(0).
        int position = isValidIndex(currentIndex) ? positionInOrder(currentIndex) + 1 : 0;
        if (position >= size()) {
            // Example with 3 tracks, repeat OFF and the current track at position 2: position 3 is
            // past the end, so COMPLETED returns false while MANUAL wraps to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    public static class PlaylistBuilder {
        public enum BuilderState { STARTED, CANCELLED, FINISHED }

        public String path;
        public PlaylistSource source;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String title;
        public List<AudioItem> items;
        public String[] files, titles, descriptions, trackTypes;
        /**
         * volatile because an expansion on another thread sets it, and build reads it to decide
         * whether to return null.
         */
        public volatile BuilderState state = BuilderState.STARTED;
        public long timestamp;

        public PlaylistBuilder(Context context) {
        }

        /** The playlist, or null when building was cancelled or failed. */
        public Playlist build() {
            // An expansion that ended in ERROR also marks its builder CANCELLED, so failed builds
            // return null here too. A builder still STARTED is built as it is.
            if (state == BuilderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // A null item list becomes an empty one, so size() and the adapter see zero rows.
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            playlist.folder = path;
            playlist.id = id;
            playlist.title = title;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // The order is shuffled only here at build time. In SEQUENTIAL mode shuffleOrder stays
            // empty, and isShuffled ignores it.
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads a saved playlist from, or writes one to, a JSON file in the app's files folder.
     * isComplete() is true when the work was cancelled; a playlist made from a load sets DONE.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * volatile, so a state set on one thread, such as CANCELLED, is seen by another.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The file's modification time at the last load, or 0 before any load.
         */
        public long lastModified;
        /**
         * Filled by load or by the constructor, read by save and by the Playlist(loader, context)
         * constructor.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isComplete() {
            return state == LoaderState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name inside the app's private files folder.
            File file = context.getFileStreamPath(filename);
            // The missing-file check comes before RUNNING is set, so state is unchanged when there
            // is nothing to read.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = LoaderState.RUNNING;
            lastModified = file.lastModified();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.folder = json.optString("folder", null);
                // Mode names must match enum constants exactly. An unknown name, like any missing
                // required key, is rethrown below as IOException.
                read.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.url = object.optString("url", null);
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    // type is required for each item, while url, title and description may be
                    // absent and then read as null.
                    item.type = AudioItem.AudioItemType.valueOf(object.getString("type"));
                    read.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    read.shuffleOrder.add(order.getInt(i));
                }
                read.files = strings(json.optJSONArray("files"));
                read.titles = strings(json.optJSONArray("titles"));
                read.descriptions = strings(json.optJSONArray("descriptions"));
                read.trackTypes = strings(json.optJSONArray("trackTypes"));
                // Set last and through setCurrentIndex, so an index beyond the loaded items
                // becomes -1.
                read.setCurrentIndex(json.getInt("currentIndex"));
                // The playlist is replaced only after the whole file has parsed.
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // A null id, title or folder is left out of the JSON, and load reads it back as
                // null through optString.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("items", items);
                // The order is written as numbers, which load reads back with getInt.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                // A null array leaves the key out, and load's optJSONArray then gives null again.
                json.put("files", array(playlist.files));
                json.put("titles", array(playlist.titles));
                json.put("descriptions", array(playlist.descriptions));
                json.put("trackTypes", array(playlist.trackTypes));
                // The file is overwritten in place. State turns DONE only after the write
                // succeeds.
                try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist file " + filename, e);
            }
            state = LoaderState.DONE;
        }

        private static JSONArray array(String[] values) throws JSONException {
            return values != null ? new JSONArray(values) : null;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }

    /**
     * Builds a playlist from the track arrays, fetching each remote .m3u or .pls list and putting
     * the tracks it names in its place (a length of -1 marks a live stream). isFinished() is true
     * only for a cancelled expansion.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, CANCELLED, ERROR, DONE }

        /**
         * volatile, so a cancel from another thread stops the loop in expand at its next check.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String[] files, titles, descriptions, trackTypes;
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isFinished() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.title = title;
            builder.items = new ArrayList<>();
            builder.files = files;
            builder.titles = titles;
            builder.descriptions = descriptions;
            builder.trackTypes = trackTypes;
            // Only PENDING moves to RUNNING. An expander cancelled beforehand, or one called again
            // after DONE, skips the loop and returns a CANCELLED builder.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            try {
                // The condition rereads state for each track, so a cancel stops between tracks,
                // not during a fetch. The other three arrays must be at least as long as files.
                for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                    AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                    item.url = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException, which ends the
                    // expansion in ERROR.
                    item.type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                    if (item.type == AudioItem.AudioItemType.PLAYLIST) {
                        // A PLAYLIST entry is replaced by all the tracks it lists, which take its
                        // description; the entry itself is not added.
                        builder.items.addAll(fetch(item.url, item.description));
                    } else {
                        builder.items.add(item.build());
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // ERROR is set only while still RUNNING, so a cancel made during a failing fetch
                // stays CANCELLED.
                if (state == ExpanderState.RUNNING) {
                    state = ExpanderState.ERROR;
                }
            }
            // Both ERROR and CANCELLED reach the else branch and give a CANCELLED builder, whose
            // build() returns null.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
                builder.timestamp = System.currentTimeMillis();
                builder.state = PlaylistBuilder.BuilderState.FINISHED;
            } else {
                builder.state = PlaylistBuilder.BuilderState.CANCELLED;
            }
            return builder;
        }

        /** The tracks an .m3u or .pls list names, read from its URL. */
        private static List<AudioItem> fetch(String url, String description) throws IOException {
            // A URL whose scheme gives a connection other than HttpURLConnection throws
            // ClassCastException, which expand handles like other failures.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            List<String> lines = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Blank lines are dropped and the rest are trimmed, so the format test and
                        // the key parsing see no surrounding spaces.
                        if (line.trim().length() > 0) {
                            lines.add(line.trim());
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> items = new ArrayList<>();
            // A first line of [playlist], in any case, selects PLS key=value parsing; anything
            // else is read as M3U.
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            String title = null;
            long length = 0;
            for (String line : lines) {
                if (pls) {
                    int equals = line.indexOf('=');
                    // A line with no = (or with = first) gets an empty key and is skipped below,
                    // which is how the [playlist] header is passed over.
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase(java.util.Locale.ROOT) : "";
                    String value = line.substring(equals + 1);
                    // The entry number is all the digits in the key run together: file2 gives 2
                    // and title10 gives 10. Keys without digits, such as numberofentries or
                    // version, give -1 and are skipped.
                    int number = key.replaceAll("[^0-9]", "").isEmpty() ? -1 : Integer.parseInt(key.replaceAll("[^0-9]", ""));
                    if (number < 1) {
                        continue;
                    }
                    // Entries may come in any order. The list is padded with empty items up to the
                    // highest number seen, so File3 before File1 still lands at index 2.
                    while (items.size() < number) {
                        items.add(new AudioItem());
                    }
                    AudioItem item = items.get(number - 1);
                    item.description = description;
                    if (key.startsWith("file")) {
                        item.url = value;
                    } else if (key.startsWith("title")) {
                        item.title = value;
                    } else if (key.startsWith("length") && Long.parseLong(value.trim()) == -1) {
                        item.type = AudioItem.AudioItemType.LIVE_STREAM;
                    }
                } else if (line.toUpperCase(java.util.Locale.ROOT).startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The duration sits between #EXTINF: (8 characters) and the first comma:
                    // #EXTINF:-1,Radio gives length -1 and title Radio for the next URL line.
                    length = Long.parseLong(line.substring(8, comma > 0 ? comma : line.length()).trim());
                    title = comma > 0 ? line.substring(comma + 1) : null;
                } else if (!line.startsWith("#")) {
                    AudioItem item = new AudioItem();
                    item.url = line;
                    item.title = title != null ? title : line;
                    item.description = description;
                    // The #EXTINF values apply only to the next URL and are reset after it.
                    item.type = length == -1 ? AudioItem.AudioItemType.LIVE_STREAM : AudioItem.AudioItemType.FILE;
                    items.add(item);
                    title = null;
                    length = 0;
                }
            }
            for (AudioItem item : items) {
                // Only PLS parsing can leave a title unset; such entries take their URL as the
                // title.
                if (item.title == null) {
                    item.title = item.url;
                }
            }
            return items;
        }
    }
}
