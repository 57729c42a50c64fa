/*
 * Downloads one file per request on the IntentService's worker thread and announces each stage
 * through LocalBroadcastManager. The body is written to a .part file beside the target, which is
 * renamed only once the whole body has arrived. Cancel requests bypass the queue in onStartCommand
 * and go into a shared static set of URIs. onHandleIntent checks that set before connecting and
 * again before writing each buffer, removing the entry it finds. Every broadcast copies the
 * request's extras, so receivers can match it to the track they asked for.
 */
package com.calvovo.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. CANCEL stops a queued or running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    static final String PREFIX = "com.calvovo.mp3.FileDownloader.";
    static final String EXTRA = "com.calvovo.mp3.extra.";
    /**
     * Holds the URIs waiting to be cancelled. The main thread adds to it and the worker thread
     * removes from it, which a concurrent set allows. An entry stays until a request for that URI
     * reaches one of the checks, so it also cancels a later request for the same URI.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled at once, not queued behind the download it is to stop.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null) {
            return;
        }
        // Removing the entry consumes it, so one cancel stops only one download of that URI.
        if (cancelled.remove(fromUri)) {
            send(intent, "CANCELLED", null);
            return;
        }
        // The body is written to toPath plus .part, so the target name is given only to a finished
        // download; for toPath /x/a.mp3 the bytes go to /x/a.mp3.part first.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // The match is a lowercase prefix, so a refused entry of audio/x matches a
                    // type of Audio/X-mpegurl. The refused strings themselves are not lowercased.
                    if (type.toLowerCase(java.util.Locale.ROOT).startsWith(refused)) {
                        throw new IOException("Unacceptable type " + type);
                    }
                }
            }
            send(intent, "DOWNLOADING", null);
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1
            // while PROGRESS_BYTES grows.
            long total = connection.getContentLength();
            long done = 0;
            // If toPath has no directory part, getParentFile is null, and the NullPointerException
            // ends as an ERROR broadcast.
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    // Checked once per 16 KB buffer, so a cancel takes effect before the next
                    // chunk is written. The stream is closed first, then the partial file is
                    // deleted.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        part.delete();
                        send(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // One PROGRESS broadcast goes out per buffer read, carrying the bytes so far
                    // and the reported total.
                    Intent progress = broadcast(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            File target = new File(toPath);
            // renameTo returns false instead of throwing, so the failure is turned into an
            // IOException to reach the ERROR path.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot move the download to " + toPath);
            }
            send(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            send(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast that carries the request's own extras (URI, path, cache file, autoplay). */
    private static Intent broadcast(Intent request, String name) {
        // Action names share PREFIX, for example PREFIX plus broadcast.DOWNLOADED. putExtras
        // copies every request extra onto the broadcast.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name, String error) {
        Intent intent = broadcast(request, name);
        if (error != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
