/*
 * Checks the screen at launch through AppHost. The track list must match the shipped title and
 * description arrays, and the first track must play. A launch flagged fromNotification must start
 * nothing. Modes saved in preferences must appear on the toolbar's repeat and shuffle indicators.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    @Test
    public void launchShowsTheShippedTracksAndPlaysTheFirst() {
        Audio579665 activity = new AppHost().launch();
        Resources res = activity.getResources();
        String[] titles = res.getStringArray(R.array.Audio579665_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio579665_track_descriptions);
        // The shipped arrays hold three tracks, so the list must show three rows.
        assertEquals(3, titles.length);

        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], AppHost.text(list.getChildAt(i), R.id.title));
            assertEquals(descriptions[i], AppHost.text(list.getChildAt(i), R.id.description));
        }
        // The total time 0:01 is the one second AppHost gives every MediaPlayer source. "playing"
        // appears because the pause button is visible.
        assertEquals(Arrays.asList("[Juz Amma]", "  An-Naba - Surah 78", "  An-Naziat - Surah 79",
                "  Abasa - Surah 80", "  |> An-Naba  0:00 / 0:01  playing"), AppHost.screen(activity));
    }

    @Test
    public void fromTheNotificationNothingStartsAndTheBarReadsNoTrack() {
        AppHost host = new AppHost();
        // The player bar comes at index 4, after the title and the three rows. It shows no track,
        // no length and no playing suffix.
        Audio579665 activity = host.launch(new Intent(host.app, Audio579665.class).putExtra("fromNotification", true));
        assertEquals("  |> No track  0:00 / 0:00", AppHost.screen(activity).get(4));
    }

    @Test
    public void savedModesAreShownAtStart() {
        AppHost host = new AppHost();
        // The modes are written before launch, so they are already saved when the activity starts.
        host.app.getSharedPreferences("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioActivity",
                Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();

        Audio579665 activity = host.launch();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // ONE_TRACK must show the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The toolbar is dark, so an active indicator is white.
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        // Repeat is active too, so it gets the same white tint as shuffle.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), repeat.getColorFilter());
    }
}
