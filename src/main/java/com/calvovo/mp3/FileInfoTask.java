package com.calvovo.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the own tags of a track that is not bundled, from its URL or path. */
class FileInfoTask extends TrackInfoLoader<String> {
    FileInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources go through the overload that takes request headers; anything else is
            // opened as a local path.
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }
}
