/*
 * Fetches the status page of the server behind a stream URL off the main thread and parses its one
 * comma-separated line into a ShoutcastInfo. Any I/O or parse failure makes doInBackground return
 * null. onPostExecute turns that into streamInfoFailed with empty info, and success goes to
 * streamInfoObtained.
 */
package com.calvovo.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's 7.html page: one line, comma separated, inside the
 * body: current listeners, stream status, peak, maximum and unique listeners, bitrate, song title.
 */
class StreamInfoTask extends TrackInfoLoader<String> {
    interface StreamInfoCallback {
        void streamInfoObtained(ShoutcastInfo info);

        void streamInfoFailed(ShoutcastInfo info);
    }

    private final StreamInfoCallback callback;

    StreamInfoTask(StreamInfoCallback callback) {
        // The base class's callback stays null, and the onPostExecute below replaces the base one,
        // so only StreamInfoCallback is called.
        super(null);
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    page.write(buffer, 0, read);
                }
                return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(java.util.Locale.ROOT);
        int body = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The tags are searched in a lowercased copy so their case does not matter, and +6 skips
        // the six characters of the opening tag. The limit of 7 keeps commas inside the title,
        // e.g. 5,1,10,100,8,128,A, B gives the title "A, B". A missing tag, a short line or a
        // non-number throws, and doInBackground's catch returns null.
        String[] fields = page.substring(body + 6, end).trim().split(",", 7);
        ShoutcastInfo info = new ShoutcastInfo(fields[6]);
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.streamInfoObtained(info);
        } else {
            // Failure is reported with shared empty info rather than null.
            callback.streamInfoFailed(ShoutcastInfo.empty());
        }
    }
}
