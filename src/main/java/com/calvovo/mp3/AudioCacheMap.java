/*
 * Holds one record per URI in an access-ordered LinkedHashMap, bounded by a size fixed at
 * construction. Adding past that size evicts the least recently used entry, deletes its downloaded
 * file under the audio folder and tells the delete listener. Reads give a shared empty item for
 * unknown URIs, while setters create the entry on first use. Most methods synchronize on the map
 * itself, and the status listener is called outside the lock.
 */
package com.calvovo.mp3;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks by remote URI, in the order they were last used. Past its size the least used
 * entry goes, and its downloaded file is deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String fromUri, String cacheFile, boolean deleted);
    }

    /**
     * With size 0, every insertion is evicted again at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true argument orders entries by access, so get and put both mark an entry as recent;
        // containsKey does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with size 2 and entries A then B, adding C makes the size 3, so A, the
                // least recently accessed, is evicted.
                if (size() <= size) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String fromUri, CacheItem item) {
        // Entries that were never downloaded, or that have no file name, leave no file behind and
        // are evicted without a callback.
        if (item.downloaded && item.filename != null) {
            File file = new File(getDirectory(), item.filename);
            boolean deleted = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(fromUri, file.getPath(), deleted);
            }
        }
    }

    public synchronized boolean contains(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // Unknown or null URIs give CacheItem.empty() rather than null, so callers can read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    /**
     * Creates and inserts a blank item on first write, and that insertion can evict the eldest
     * entry. Callers hold the lock.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(fromUri).state = state;
        }
        // The listener is read once into a local and called after the lock is released, so its
        // work does not block other cache callers.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(fromUri, state);
        }
    }

    public synchronized void setFlag(String fromUri, boolean downloaded) {
        itemFor(fromUri).downloaded = downloaded;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    /**
     * The two updates take the lock separately, so another thread can see the new progress before
     * the new state.
     */
    public void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state) {
        setProgress(fromUri, progress);
        setState(fromUri, state);
    }

    /** A downloaded copy is recorded for the URI. */
    public synchronized boolean isAvailable(String fromUri) {
        CacheItem item = getItem(fromUri);
        return item.downloaded && item.filename != null;
    }

    public synchronized String getFileName(String fromUri) {
        String name = getItem(fromUri).filename;
        return name != null ? name : "";
    }

    public synchronized String getFilePath(String fromUri) {
        String name = getItem(fromUri).filename;
        return name != null ? new File(getDirectory(), name).getPath() : "";
    }

    /** The folder of the downloaded files, in the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calvovo.mp3/files/audio").getPath();
    }

    /** A file name for the URI's download: its last path segment, made unique by the URI's hash. */
    public String createTempName(String fromUri) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        // For example, .../a b.mp3 gives the URI hash in hex followed by _a_b.mp3.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    public synchronized void setTempName(String fromUri, String name) {
        itemFor(fromUri).filename = name;
    }

    /** Takes in the other map's entries for URIs this map does not hold. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Entries already here win. The other map's items are shared rather than copied,
                // and adding them can trigger eviction.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** A copy of the entries, for saving. */
    synchronized Map<String, CacheItem> entries() {
        return new LinkedHashMap<>(items);
    }

    synchronized void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
    }
}
