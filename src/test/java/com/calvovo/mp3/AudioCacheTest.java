/*
 * Drives the app through Robolectric and the Host helper against an HTTP server on this machine.
 * It checks downloading, rejected answers, cancelling, deleting, saving and loading of the cache
 * file, and the resync on restart. The server's /song.mp3 sends 40000 bytes in two halves with a
 * latch between them, so a test can hold a transfer midway, and /page.mp3 sends a short HTML
 * answer. Receivers registered in the constructor record the last name of each cache broadcast and
 * a copy of the download notification at each progress broadcast; the tests then assert on these.
 */
package com.calvovo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio cache: downloads from a server on this machine, cache files, the screen's handlers. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the cache service's broadcast actions; the receiver keeps only what follows the
     * last dot.
     */
    private static final String CACHE = "com.calvovo.mp3.AudioCache.broadcast.";
    private final HttpServer server;
    /**
     * Opened by the server thread once the first half of the song is flushed.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * It starts at count 0 so the second half follows at once. The cancel test swaps in a count of
     * 1 to hold it, and volatile makes that swap visible to the server thread.
     */
    private volatile CountDownLatch sendRest = new CountDownLatch(0);
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Notification> progress = new ArrayList<>();
    private ActivityController<Audio626753> controller;
    private Audio626753 activity;
    private AudioCacheService cache;
    private String song;

    public AudioCacheTest() throws Exception {
        // A new process has no cache maps yet; the registry is static and outlives a test.
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        // Port 0 lets the system pick a free port; the song URL is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 40000 bytes, so a client that reads everything ends with a 40000-byte file.
            exchange.sendResponseHeaders(200, 40000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[20000]);
                out.flush();
                firstChunkSent.countDown();
                // If nobody counts the latch down, the rest is still sent after 10 seconds.
                sendRest.await(10, TimeUnit.SECONDS);
                out.write(new byte[20000]);
            } catch (InterruptedException | java.io.IOException e) {
                // The client went away.
            }
        });
        // Answers with text/html, a reply the cache is expected to reject with ERROR.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // E.g. the prefix plus DOWNLOADED is recorded as DOWNLOADED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter(CACHE, "DOWNLOADED", "DELETED", "ERROR", "LOADED"));
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Snapshots the download notification at each progress broadcast, so the list's
                // last entry is the latest state.
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter("com.calvovo.mp3.FileDownloader.broadcast.", "PROGRESS"));
    }

    private static IntentFilter filter(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the screen with a fourth, remote track in its playlist. */
    private void launch(String url) {
        controller = host.launch();
        activity = controller.get();
        cache = host.service(AudioCacheService.class);
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.url = url;
        item.title = "Remote Song";
        // Appended to AudioService's playlist as index 3, the track id the context-menu calls
        // below use.
        host.service(AudioService.class).getPlaylist().items.add(item.build());
        // Without this the list would not show the new row.
        activity.recyclerView.getAdapter().notifyDataSetChanged();
    }

    private File songFile() {
        // Uses the current song field, so after a test swaps the URL it names that URL's cache
        // file.
        return new File(cache.cacheMap.getDirectory(), cache.cacheMap.createTempName(song));
    }

    private void download() {
        Intent intent = new Intent("com.calvovo.mp3.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra("com.calvovo.mp3.extra.FROM_URI", song);
        host.app.startService(intent);
        // run delivers the started intent and waits until background work and loopers are idle.
        host.run();
    }

    @Test
    public void downloadAndPlayFetchesTheTrackAndPlaysItFromTheFile() {
        launch(song);
        // Tells the MediaPlayer shadow that the cached file lasts 3000 ms so it can be prepared
        // and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songFile().getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Context-menu group 11 on the remote track.
        host.contextItem(activity, 11, 3);
        host.run();
        assertEquals(40000, songFile().length());
        assertTrue(cache.isAvailable(song));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        Notification last = progress.get(progress.size() - 1);
        // The progress maximum follows the server's declared length.
        assertEquals(40000, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote Song", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
    }

    @Test
    public void anUnacceptableAnswerEndsInError() {
        launch(song);
        // The playlist still holds song.mp3, but the download request and the checks use the page
        // URL.
        song = song.replace("song.mp3", "page.mp3");
        download();
        assertEquals(CacheItem.CacheState.ERROR, cache.cacheMap.getState(song));
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(songFile().exists());
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesNoForegroundNotification() {
        launch(song);
        download();
        download();
        // Requesting a song already downloaded must not leave the service in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With storage removed, a request for a new URL must also leave no foreground
        // notification.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        song = song.replace("song.mp3", "other.mp3");
        download();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch(song);
        sendRest = new CountDownLatch(1);
        host.contextItem(activity, 12, 3);
        // Only one delivery here, because run would wait for the held transfer to finish.
        host.deliver();
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        // Polls for up to 100 × 20 ms, about 2 seconds, until the cache reports DOWNLOADING.
        for (int i = 0; i < 100 && cache.cacheMap.getState(song) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(20);
            host.deliver();
        }
        // Group 13 arrives while the server still holds the second half.
        host.contextItem(activity, 13, 3);
        host.deliver();
        // Releases the server thread so its handler ends and run can become idle.
        sendRest.countDown();
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.cacheMap.getState(song));
        assertFalse(songFile().exists());
    }

    @Test
    public void deleteRemovesTheFileAndItsMarkAndRewindResetsTheProgress() {
        launch(song);
        download();
        // The progress of 5000 gives group 18 something to reset.
        cache.setProgress(song, 5000);
        host.contextItem(activity, 18, 3);
        assertEquals(0, cache.getItem(song).progress);
        host.contextItem(activity, 19, 3);
        host.run();
        assertFalse(songFile().exists());
        assertFalse(cache.isAvailable(song));
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void theCacheFileIsSavedAndLoadedAndTheScreensOldFileIsMergedOnce() throws Exception {
        // Writes a map under the screen's old cache file name before launch, so launch has it to
        // merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setTempName("http://old/track.mp3", "old.mp3");
        old.setFlag("http://old/track.mp3", true);
        AudioCacheSaver.write(host.app.getFileStreamPath("Audio626753_cache.dat"), old);
        launch(song);
        // Launch is expected to send an ERROR broadcast along with the merge.
        assertTrue(broadcasts.contains("ERROR"));
        assertTrue(cache.isAvailable("http://old/track.mp3"));
        // After the merge the old file is removed and recorded as not found, so it is merged only
        // once.
        assertFalse(host.app.getFileStreamPath("Audio626753_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio626753_cache.dat"));

        download();
        Intent save = new Intent("com.calvovo.mp3.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        host.app.startService(save);
        host.run();
        AudioCacheMap saved = cache.cacheMap;
        broadcasts.clear();
        // Loading after a save must replace the map with a new object that still holds the
        // downloaded song.
        host.app.startService(new Intent("com.calvovo.mp3.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        assertEquals("LOADED", broadcasts.get(0));
        assertTrue(cache.cacheMap != saved);
        assertTrue(cache.isAvailable(song));
        assertEquals(songFile().getName(), cache.getItemFileName(song));
    }

    @Test
    public void syncMarksATrackWhoseFileHasGoneAsNotDownloadedAndRedrawsTheList() {
        launch(song);
        download();
        assertTrue(cache.getItem(song).downloaded);
        // Removes the file behind the cache's back; the map still marks it downloaded.
        assertTrue(songFile().delete());
        boolean[] redrawn = {false};
        // The flag records whether the adapter was told to redraw.
        activity.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        // A full stop and restart of the screen, with run after each, triggers the sync this test
        // checks.
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertFalse(cache.getItem(song).downloaded);
        assertTrue(redrawn[0]);
        assertNotNull(cache.cacheMap);
    }
}
