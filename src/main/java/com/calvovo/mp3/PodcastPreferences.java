/*
 * Reads the saved stream type from the app's private preferences, falling back to STREAM when none
 * is stored.
 */
package com.calvovo.mp3;

import android.content.Context;

/** The stored playback choices. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences("com.calvovo.mp3.PodcastPreferences", Context.MODE_PRIVATE).getString("STREAM_TYPE", StreamType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return StreamType.valueOf(name);
    }
}
