/*
 * Robolectric tests of playback controls: tapping rows and buttons, moving on when a track ends
 * under each repeat mode, dragging the seek bar, and a track that fails to open. Most tests start
 * idle through the fromNotification extra, so nothing plays until a row is tapped. bar reads the
 * fifth line of AppHost.screen, a text form of the now-playing bar such as "  |> An-Naziat  0:00 /
 * 0:01  playing". tap clicks a view and then calls host.pump before any assertion reads state.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AppHost host = new AppHost();
    /**
     * Set by each test's launch before the helpers run, since bar and tap both read it.
     */
    private Audio579665 activity;

    private String bar() {
        return AppHost.screen(activity).get(4);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void launchIdle() {
        activity = host.launch(new Intent(host.app, Audio579665.class).putExtra("fromNotification", true));
    }

    @Test
    public void tapPauseNextAndStop() {
        launchIdle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.pump();
        // The shipped tracks last about one second, so the total reads 0:01.
        assertEquals("  |> An-Naziat  0:00 / 0:01  playing", bar());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Seek bar progress maps one to one onto the service position (see
        // draggingTheSeekBarSeeks), so a max of 1000 matches the 0:01 length.
        assertEquals(1000, seekBar.getMax());
        Notification playing = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        // The foreground notification reopens this screen with fromNotification true, so opening
        // it does not start playback again.
        Intent open = shadowOf(playing.contentIntent).getSavedIntent();
        assertEquals(Audio579665.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, host.service(AudioService.class).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After 500 ms of clock while paused, the current-time label is invisible.
        host.wait(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Next resumes playing on Abasa and makes the time label visible again.
        tap(R.id.next);
        assertEquals("  |> Abasa  0:00 / 0:01  playing", bar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.prev);
        assertTrue(bar().startsWith("  |> An-Naziat"));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        // Stop clears the bar to "No track" at 0:00.
        assertTrue(bar().startsWith("  |> No track  0:00"));
    }

    @Test
    public void aTrackThatEndsMovesOnAsTheRepeatModeSays() {
        launchIdle();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.pump();
        host.wait(1100);
        assertEquals("the last track ends the list", AudioService.State.Stopped, host.service(AudioService.class).getState());

        // Two taps move the repeat mode from off to ALL_TRACKS, which is shown in a toast and
        // stored under REPEAT_MODE.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(
                "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        tap(R.id.play);
        // With ALL_TRACKS, the end of the last track wraps round to the first, An-Naba.
        host.wait(1100);
        assertEquals("  |> An-Naba  0:00 / 0:01  playing", bar());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        activity = host.launch();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true; progress 700 becomes position 700, and
        // the label still reads 0:00 because 700 ms is under a second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.pump();
        assertEquals(700, host.service(AudioService.class).getCurrentPosition());
        assertEquals("0:00", AppHost.text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsItsError() throws IOException {
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio579665/playlist_0/an_naziat.wav");
        // Turns every file descriptor into "asset@" plus its offset, so the data source the player
        // opens matches the key the exception is registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + afd.getStartOffset()), new IOException("broken"));
        afd.close();
        launchIdle();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.pump();
        // The failed open shows "Unable to play" with a 0:00 total and no state word.
        assertEquals("  |> Unable to play An-Naziat  0:00 / 0:00", bar());
    }
}
