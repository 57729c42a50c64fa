package com.calvovo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on that the screen's own paths leave out. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void timesFromAnHourOnShowTheHours() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    @Test
    public void aPlsListExpandsIntoItsEntriesAndABadListFailsTheExpansion() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=http://127.0.0.1/live\nTitle1=Live\nLength1=-1\nFile2=http://127.0.0.1/a.mp3\nLength2=200\nNumberOfEntries=2\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            Playlist playlist = expander.expand(new String[]{base + "/radio.pls"}, new String[]{"Radio"}, new String[]{"Remote"}, new String[]{"PLAYLIST"}).build();
            List<String> found = new ArrayList<>();
            for (AudioItem item : playlist.items) {
                found.add(item.title + " " + item.type + " " + item.url);
            }
            assertEquals(List.of("Live LIVE_STREAM http://127.0.0.1/live", "http://127.0.0.1/a.mp3 FILE http://127.0.0.1/a.mp3"), found);
            assertFalse(expander.isFinished());

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "title");
            assertNull(failing.expand(new String[]{base + "/missing.m3u"}, new String[]{"Gone"}, new String[]{""}, new String[]{"PLAYLIST"}).build());
            assertFalse(failing.isFinished());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFullCacheDropsItsLeastUsedTrackAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap cache = new AudioCacheMap(1, (fromUri, file, done) -> deleted.add(fromUri + " " + done));
        new File(cache.getDirectory()).mkdirs();
        File first = new File(cache.getDirectory(), "first.mp3");
        assertTrue(first.createNewFile());
        cache.setTempName("http://host/first.mp3", "first.mp3");
        cache.setFlag("http://host/first.mp3", true);
        cache.setTempName("http://host/second.mp3", "second.mp3");
        assertEquals(List.of("http://host/first.mp3 true"), deleted);
        assertFalse(first.exists());
        assertFalse(cache.contains("http://host/first.mp3"));
    }
}
