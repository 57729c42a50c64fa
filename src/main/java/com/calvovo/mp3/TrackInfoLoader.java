package com.calvovo.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads a track's info off the main thread and hands it to a callback. */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    interface TrackInfoCallback {
        void onTrackInfoRead(ShoutcastInfo info);
    }

    private final TrackInfoCallback callback;

    TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Runs on the main thread. A subclass built with a null callback must override this.
        callback.onTrackInfoRead(info);
    }

    /** The title tag of the retriever's file, or empty info when the file has none. */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title != null && title.length() > 0 ? new ShoutcastInfo(title) : ShoutcastInfo.empty();
        } finally {
            // The retriever is released even when extraction throws. A failed release is ignored
            // so the title already read is still returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to read.
            }
        }
    }
}
