package com.calvovo.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, with its file at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and reports SAVED with the request's extras,
 * or ERROR. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        String file = intent.getStringExtra("com.calvovo.mp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calvovo.mp3.extra.KEY");
        String path = intent.getStringExtra("com.calvovo.mp3.extra.PATH");
        String result = "SAVED";
        try {
            // A registered map is updated in place, so its holders and its status listener see the
            // change. Otherwise the map is read from the file.
            AudioCacheMap cache = AudioCacheService.getCache(file);
            if (cache == null) {
                try {
                    // A malformed file throws IOException, reported as ERROR with nothing written.
                    cache = AudioCacheLoader.read(getFileStreamPath(file));
                } catch (FileNotFoundException e) {
                    // No file yet: the record starts a new map.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file name is kept; the map resolves it against its own directory, so PATH
            // is expected inside that folder.
            cache.setTempName(key, new java.io.File(path).getName());
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(getFileStreamPath(file), cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent reply = new Intent("com.calvovo.mp3.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers get KEY, PATH and the file name back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
