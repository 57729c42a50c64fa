/*
 * Works on the IntentService worker thread. It parses a JSON cache file into an AudioCacheMap,
 * registers that map with AudioCacheService under the file's name, and reports the outcome as a
 * local broadcast. Each top-level key is a remote URI, and its object holds downloaded, filename,
 * state and progress, the shape AudioCacheSaver writes. The reply carries FILENAME and the
 * MERGE_AND_DELETE flag back, so the receiver can decide what to do with the map.
 */
package com.calvovo.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Reads a cache file from the app's files folder into a map, registers the map under the file's
 * name and reports LOADED, or FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE is handed back as it came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        String result = "LOADED";
        try {
            // A map is registered only when reading succeeds; on either failure nothing is
            // registered for the file.
            AudioCacheService.registerCache(file, read(getFileStreamPath(file)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result becomes the action's suffix; for example, a missing file gives the action
        // ending in broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.calvovo.mp3.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.calvovo.mp3.extra.FILENAME", file);
        reply.putExtra("com.calvovo.mp3.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.calvovo.mp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The map a cache file holds, as AudioCacheSaver writes it. */
    static AudioCacheMap read(File file) throws IOException {
        // The explicit check lets a missing file be reported as FILE_NOT_FOUND, because
        // Files.readAllBytes would throw a different IOException that leads to ERROR.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // No delete listener is attached. Entries go in through the size-bounded map, so a file
        // with more entries than defaultCacheSize loses its eldest ones while loading, and their
        // downloaded files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String fromUri = keys.next();
                JSONObject entry = json.getJSONObject(fromUri);
                CacheItem item = new CacheItem();
                item.downloaded = entry.getBoolean("downloaded");
                // A missing filename stays null, and a missing progress reads as 0.
                item.filename = entry.optString("filename", null);
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.optInt("progress");
                map.put(fromUri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown state name makes valueOf throw IllegalArgumentException, and that is
            // reported like malformed JSON, as ERROR.
            throw new IOException("Bad cache file " + file, e);
        }
        return map;
    }
}
