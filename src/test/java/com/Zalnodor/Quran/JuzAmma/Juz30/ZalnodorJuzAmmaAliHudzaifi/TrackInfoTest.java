/*
 * Robolectric tests for the track-info dialog that Audio579665 opens from its context menu. Each
 * test launches the activity through AppHost, opens the dialog with showTrackInfo, and reads only
 * the visible fields with shown. For a bundled asset, the artist and year tags come from metadata
 * registered on the shadow retriever. For a live stream, the status page comes from a loopback
 * HttpServer that each test creates and stopServer shuts down.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    /**
     * Set by serve and left null by tests that never call it, which is why stopServer checks for
     * null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges, so a held request
            // cannot keep the test waiting.
            server.stop(0);
        }
    }

    /**
     * Assumes the first item of the context menu built for the entry at index is the track-info
     * action. The dialog is looked up only after pump, so it must already be shown by then.
     */
    private View showTrackInfo(Audio579665 activity, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, index);
        activity.onContextItemSelected(menu.getItem(0));
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    private static String shown(View view, int id) {
        // A field that is not VISIBLE reads as null, so a test can assert that a field was hidden
        // instead of reading whatever text it holds.
        return view.findViewById(id).getVisibility() == View.VISIBLE ? AppHost.text(view, id) : null;
    }

    /**
     * Serves a stream's status page on loopback, or answers 404 when page is null; from the 101st
     * request on it answers a second late.
     */
    private String serve(String page, AtomicInteger hits) throws IOException {
        // Port 0 lets the system choose a free port; the URL below is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The app is handed a URL ending in /stream, while this handler answers paths under
        // /7.html. A rise in hits therefore shows that the app asked for the status page.
        server.createContext("/7.html", exchange -> {
            // With hits starting at 100, as in the cancel test, even the first request is delayed
            // by a second.
            if (hits.incrementAndGet() > 100) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
            // A length of -1 sends the 404 with no body; 0 would mean a chunked response.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private Audio579665 launchWithStream(String url) {
        Audio579665 activity = host.launch(new Intent(host.app, Audio579665.class).putExtra("fromNotification", true));
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.path = "radio";
        builder.setTracks(new String[]{url}, new String[]{"Radio"}, new String[]{"A live stream"}, new String[]{"LIVE_STREAM"});
        host.deliverPlaylist(builder.build());
        return activity;
    }

    @Test
    public void aShippedTrackShowsItsTags() throws IOException {
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio579665/playlist_0/abasa.wav");
        // Keys each file descriptor as "asset@" plus its offset. The retriever's source for the
        // asset then equals the key built on the next line, and the metadata added to it is
        // returned.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ali Hudzaifi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");

        View info = showTrackInfo(host.launch(), 2);
        assertEquals("Abasa", shown(info, R.id.title_text));
        assertEquals("Ali Hudzaifi", shown(info, R.id.artist_text));
        assertEquals("2010", shown(info, R.id.year_text));
        // No album tag was registered, so the album field is expected to be hidden.
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals("Surah 80", shown(info, R.id.description_text));
    }

    @Test
    public void aStreamShowsItsListenersAndSong() throws IOException {
        AtomicInteger hits = new AtomicInteger();
        Audio579665 activity = launchWithStream(serve(
                "<html><body>5,1,10,100,4,128,Surah Al-Fatiha</body></html>", hits));
        View info = showTrackInfo(activity, 0);
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Surah Al-Fatiha", shown(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 10" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhosePageFailsShowsItsTitleAndIsNotAskedAgain() throws IOException {
        AtomicInteger hits = new AtomicInteger();
        Audio579665 activity = launchWithStream(serve(null, hits));
        View info = showTrackInfo(activity, 0);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        // Opening the dialog made exactly one request to the page that answered 404.
        assertEquals(1, hits.get());

        info = showTrackInfo(activity, 0);
        assertEquals("Radio", shown(info, R.id.title_text));
        // Reopening the dialog makes no new request, so the failure was remembered.
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws IOException, InterruptedException {
        AtomicInteger hits = new AtomicInteger(100);
        Audio579665 activity = launchWithStream(serve("<html><body>5,1,10,100,4,128,Song</body></html>", hits));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, 0);
        activity.onContextItemSelected(menu.getItem(0));
        host.pump();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Waits past the one-second delay so the held response can arrive before pump runs.
        Thread.sleep(1200);
        host.pump();
        // Only the cancelled progress dialog was ever shown, so the fetch result opened no info
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
