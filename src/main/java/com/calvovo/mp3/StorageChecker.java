package com.calvovo.mp3;

import android.os.Environment;

/** Whether the cache's storage can be written now. */
final class StorageChecker {
    private StorageChecker() {
    }

    static boolean isStorageAvailable() {
        // Read-only and removed media both count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
