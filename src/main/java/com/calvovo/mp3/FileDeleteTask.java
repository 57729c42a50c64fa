package com.calvovo.mp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path it is executed with, off the main thread, then tells the callback. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is absent or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, after doInBackground has finished.
        callback.onComplete(deleted);
    }
}
