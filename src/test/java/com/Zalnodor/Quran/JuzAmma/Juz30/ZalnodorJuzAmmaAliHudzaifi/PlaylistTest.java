/*
 * Unit tests of Playlist navigation: next under each repeat mode and kind of advance, previous,
 * the shuffle order, index checks and sameness. The helper calls setTracks once per track with
 * one-element arrays, and the sizes asserted below show that each call adds a track.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size, String path) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.path = path;
        for (int i = 0; i < size; i++) {
            builder.setTracks(new String[]{"t" + i + ".wav"}, new String[]{"T" + i}, new String[]{""}, new String[]{"ASSET"});
        }
        return builder.build();
    }

    @Test
    public void nextFollowsTheRepeatModeAndTheKindOfAdvance() {
        Playlist playlist = playlist(3, "p");
        playlist.setCurrentIndex(2);
        // At the last index with repeat off, an automatic advance returns -1 and leaves the index
        // at 2.
        assertEquals("a track ending at the end stops", -1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual skip at the end wraps to 0.
        assertEquals("a skip wraps", 0, playlist.next(Playlist.AdvanceType.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, an automatic advance replays the current index 0, while a manual one
        // still moves on to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.AdvanceType.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Under ALL_TRACKS, both an automatic end (2 to 0) and previous (0 to 2) wrap round.
        assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals("previous wraps to the last", 2, playlist.previous());
        // An empty list has nothing to advance to and returns -1.
        assertEquals(-1, playlist(0, "e").next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shuffledPlayFollowsTheShuffleOrder() {
        Playlist playlist = playlist(4, "p");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order lists indexes in play order; index 0 sits at position 1, so next gives 3, then
        // 1, then wraps to 2, and previous from 2 wraps to 1.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        playlist.setCurrentIndex(0);
        assertEquals(3, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.previous());

        playlist.shuffle();
        // Shuffling keeps a permutation of every index.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(playlist.shuffleOrder));
    }

    @Test
    public void indexesAndSameness() {
        Playlist playlist = playlist(2, "p");
        assertTrue(playlist.isValidIndex(1));
        assertFalse(playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(-1));
        assertEquals(null, playlist.getItem(5));
        // Sameness follows the folder path and not the size: 2 and 5 tracks under "p" match, "q"
        // does not, and null is never the same.
        assertTrue(playlist.isSameAs(playlist(5, "p")));
        assertFalse(playlist.isSameAs(playlist(2, "q")));
        assertFalse(playlist.isSameAs(null));
        assertEquals("p", playlist.folder);
    }
}
