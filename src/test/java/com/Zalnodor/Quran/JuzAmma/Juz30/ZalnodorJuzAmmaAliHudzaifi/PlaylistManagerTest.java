/*
 * Tests of the playlist manager service, which is driven by intents whose actions and extras are
 * built from the two prefixes below. A local broadcast receiver registered before each test
 * records every reply as its name plus any STATUS extra. Results are read from getStatus and
 * getCurrentPlaylist. Tests seed a shell playlist that has only a folder path, then expand it from
 * resource arrays, save it, load it under an age limit, or cancel. Every request goes through
 * startService followed by host.pump, so the replies are in broadcasts when the next line runs.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." or "broadcast." and a name; it differs from the extra
     * prefix, and both must match what the service uses.
     */
    private static final String ACTION = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.";
    private static final String EXTRA = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    /**
     * Entries look like "PLAYLIST_SAVED" or "PLAYLIST_NOT_LOADED NOT_FOUND", in the order they
     * were received.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        // A filter must list every category an intent carries, so this lets replies marked with
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the action prefix plus "broadcast.", then appends " " and the status only
                // when the STATUS extra is present.
                broadcasts.add(intent.getAction().substring(ACTION.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * The filename is left out when null, which is how the null-name load case is built;
     * MAX_AGE_MILLISECS is always sent.
     */
    private void send(String action, String filename, long maxAge) {
        Intent intent = new Intent(ACTION + "action." + action, null, host.app, Audio579665_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.pump();
    }

    /**
     * Passes the four track resource arrays and the file name; save asks the service to write the
     * playlist right after expanding.
     */
    private void expand(boolean save) {
        Intent intent = new Intent(ACTION + "action.EXPAND", null, host.app, Audio579665_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio579665_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio579665_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio579665_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio579665_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Audio579665_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        host.app.startService(intent);
        host.pump();
    }

    private PlaylistStatus status() {
        return Audio579665_PlaylistManager.getStatus(host.app);
    }

    /**
     * A builder with no context, a folder path and no tracks; expansion fills in the tracks.
     */
    private static Playlist shell() {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.path = "Audio579665/playlist_0";
        return builder.build();
    }

    @Test
    public void expandSaveAndLoadTheKeptPlaylist() {
        Audio579665_PlaylistManager.setCurrentPlaylist(shell());
        expand(true);
        // Expanding with save gives two replies in order, EXPANDED then SAVED, and writes the file
        // into app storage.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio579665_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Abasa", expanded.getItem(2).title);
        assertTrue(host.app.getFileStreamPath("Audio579665_playlist.json").exists());

        // The current index is saved, the playlist is cleared, then loaded back with a one-day age
        // limit, so the result is FRESH and keeps index 1, the items and the folder.
        expanded.setCurrentIndex(1);
        send("SAVE", "Audio579665_playlist.json", 0);
        Audio579665_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", "Audio579665_playlist.json", 86400000L);
        assertEquals(broadcasts.toString(), "PLAYLIST_LOADED", broadcasts.get(broadcasts.size() - 1));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio579665_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(expanded.items, loaded.items);
        assertEquals("Audio579665/playlist_0", loaded.folder);
    }

    @Test
    public void loadsThatFail() throws InterruptedException {
        // A file that does not exist gives NOT_FOUND with a PLAYLIST_NOT_LOADED reply, while a
        // missing filename gives ERROR_LOADING with an ERROR reply.
        send("LOAD", "missing.json", 0);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        send("LOAD", null, 0);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        Audio579665_PlaylistManager.setCurrentPlaylist(shell());
        send("SAVE", "old.json", 0);
        // Sleeping 20 ms makes the saved file older than the 10 ms limit, so the load is STALE.
        Thread.sleep(20);
        send("LOAD", "old.json", 10);
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE"), broadcasts);
    }

    @Test
    public void expandingNothingAndCancelling() {
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        Audio579665_PlaylistManager.setCurrentPlaylist(null);
        expand(false);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        Audio579665_PlaylistManager.setCurrentPlaylist(shell());
        send("SAVE", "kept.json", 0);
        // A CANCEL sent while nothing is loading still cancels the next LOAD, which ends as
        // CANCELLED_LOADING.
        send("CANCEL", null, 0);
        send("LOAD", "kept.json", 0);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(List.of("ERROR ERROR_EXPANDING", "PLAYLIST_SAVED", "ERROR CANCELLED_LOADING"), broadcasts);
    }

    @Test
    public void theScreenShowsAnExpandedPlaylist() {
        Audio579665 activity = host.launch();
        Audio579665_PlaylistManager.setCurrentPlaylist(shell());
        expand(false);
        Playlist expanded = Audio579665_PlaylistManager.getCurrentPlaylist();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // After expansion, the adapter and the service hold the very same objects as the manager's
        // current playlist.
        assertSame(expanded.getItem(0), adapter.getItem(0));
        assertSame(expanded, host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void aPlayWaitingForThePlaylistPlaysItsExpansion() {
        Playlist shell = shell();
        Audio579665_PlaylistManager.setCurrentPlaylist(shell);
        String prefix = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.";
        Intent load = Audio579665_PlaylistManager.createLoadIntent(host.app, "missing.json");
        // The PLAY names the shell's id and carries a pending load intent; once expansion replaces
        // the shell, the service holds the expanded playlist and plays its index 1.
        host.app.startService(new Intent(prefix + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(prefix + "extra.TRACK_INDEX", 1).putExtra(prefix + "extra.PLAYLIST_ID", shell.id)
                .putExtra(prefix + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.pump();
        expand(false);
        AudioService service = host.service(AudioService.class);
        assertSame(Audio579665_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
