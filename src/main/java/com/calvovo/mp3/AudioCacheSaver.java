/*
 * Serializes the AudioCacheMap registered under the requested name into a JSON object keyed by
 * URI, and overwrites that file in the app's private files folder. The work runs in the foreground
 * on the IntentService thread, with a notification built here that AudioCacheUpdater reuses too.
 * The outcome goes back as a local broadcast whose action ends in SAVED or ERROR and which carries
 * the file name.
 */
package com.calvovo.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder and reports
 * SAVED, or ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service enters the foreground before any work and leaves it before the reply goes
        // out.
        startForeground(R.id.audio_download_notification, notification(this));
        String file = intent.getStringExtra("com.calvovo.mp3.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(file);
        String result = "SAVED";
        try {
            if (cache == null) {
                // A name with no registered map becomes an ERROR reply rather than an empty file.
                throw new IOException("No cache registered for " + file);
            }
            write(getFileStreamPath(file), cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent reply = new Intent("com.calvovo.mp3.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.calvovo.mp3.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The notification of a cache service that works in the foreground. */
    static Notification notification(Context context) {
        // The same notification, on the audio_cache channel, serves both saving and updating the
        // cache.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    static void write(File file, AudioCacheMap cache) throws IOException {
        try {
            JSONObject json = new JSONObject();
            // It iterates a snapshot from entries(), so the map may keep changing while the file
            // is written.
            for (Map.Entry<String, CacheItem> entry : cache.entries().entrySet()) {
                CacheItem item = entry.getValue();
                // JSONObject.put with a null value leaves the key out, so a null filename is
                // absent from the file and reads back as null through optString.
                json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded).put("filename", item.filename)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            // The file is truncated and rewritten in place, and the stream is closed even when the
            // write fails.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException("Cannot write cache file " + file, e);
        }
    }
}
