/*
 * Reads a bundled track's tags off the main thread from an asset descriptor and passes them to
 * readTags, giving an empty result when the source cannot be read.
 */
package com.calvovo.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's own tags. */
class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this track's slice of the packed asset file.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            try {
                // The descriptor is closed on every path, so callers must not reuse it afterwards.
                descriptors[0].close();
            } catch (java.io.IOException ignored) {
                // Already read.
            }
        }
    }
}
