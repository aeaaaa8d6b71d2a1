/*
 * Tests AudioCacheService end to end against a local HTTP server. Each test starts the service
 * through AppHost with an action intent and pumps until the work is quiet. It then checks the
 * recorded local broadcasts, the cached file and the service's item state. The server answers any
 * path with audio bytes, a path ending page.mp3 with an HTML page under status 200, and broken.mp3
 * with status 500.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions, extras and broadcast names share this prefix; DOWNLOAD is sent as PREFIX +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String PREFIX = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.";
    /**
     * Filled in the setup with each index cast to a byte, so index 300 holds 44; a cached copy can
     * then be checked byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * Each test gets a new host, whose constructor clears the static state the app keeps.
     */
    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void serveAndListen() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // broken.mp3 still sends the audio body, only under status 500.
            exchange.sendResponseHeaders(path.endsWith("broken.mp3") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // The receiver hears only these six outcomes and stores each one as the suffix after the
        // broadcast prefix, such as DOWNLOADED.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Listing DEFAULT lets broadcasts that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void send(String action, String url) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        // startService only records the intent. pump delivers it to the service and runs until
        // quiet, so the assertions after send see the outcome.
        host.app.startService(intent);
        host.pump();
    }

    @Test
    public void downloadAgainAndDelete() throws IOException {
        String url = base + "recitation.mp3";
        send("DOWNLOAD", url);
        assertEquals(List.of("DOWNLOADED"), broadcasts);
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.getItemFilePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.getCacheItem(url).downloaded);

        // A second download of a cached URL must answer ALREADY_IN_CACHE and start no foreground
        // download.
        send("DOWNLOAD", url);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(1));
        assertTrue("no download runs, so none shows", shadowOf(service).isForegroundStopped());

        send("DELETE", url);
        assertEquals("DELETED", broadcasts.get(2));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    /**
     * A 200 response with an HTML body and a 500 response both end in ERROR. The page leaves an
     * item whose status is ERROR, while the failed request leaves nothing cached.
     */
    @Test
    public void aPageOrAnHttpErrorIsNoDownload() {
        send("DOWNLOAD", base + "page.mp3");
        send("DOWNLOAD", base + "broken.mp3");
        assertEquals(List.of("ERROR", "ERROR"), broadcasts);
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "page.mp3").status);
        assertFalse(service.isCached(base + "broken.mp3"));
    }

    @Test
    public void aSavedCacheLoadsBack() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Loads from audio_cache.dat before any download; the pump lets that load finish before
        // the test goes on.
        service.loadCache("audio_cache.dat", false);
        host.pump();
        String url = base + "recitation.mp3";
        send("DOWNLOAD", url);
        // Deleting the file after the download proves that the SAVE_CACHE that follows writes it
        // anew.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").delete());
        send("SAVE_CACHE", null);
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals("SAVED", broadcasts.get(broadcasts.size() - 1));

        // Spoils the in-memory item, so the LOAD_CACHE that follows must restore DOWNLOADED and
        // the cached flag from the saved file.
        service.setItemStatus(url, CacheItem.Status.ERROR);
        service.setItemFlag(url, false);
        send("LOAD_CACHE", null);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.isCached(url));
        assertTrue(broadcasts.contains("LOADED"));
    }
}
