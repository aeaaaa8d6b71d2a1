/*
 * Robolectric tests of the player screen's options menu and of each list row's context menu,
 * covering sharing, the shuffle and repeat mode items, and the sound items. Each test launches the
 * screen through an AppHost and clicks menu items through Robolectric's activity shadow. It then
 * reads the outcome from the next started intent, the latest toast, the audio service or the
 * screen's shared preferences. The shared helper reads back the text of a send intent, and
 * contextMenu fills a menu from one row's view the way a long press does.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final AppHost host = new AppHost();

    /**
     * Pops the next activity the screen started, checks that it is a send intent and returns its
     * text; each call takes one started intent, so call it once after each share click.
     */
    private static String shared(Audio579665 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Asks the laid-out child view at the given row to fill a fresh menu; the row counts visible
     * children, so row 1 is the second track.
     */
    private ContextMenuBuilder contextMenu(Audio579665 activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    @Test
    public void shareTellsWhatIsPlayingOrWhatIsCurrentOrTheTitle() {
        // With fromNotification set, the screen opens without starting playback, so sharing falls
        // back to the title "Juz Amma".
        Audio579665 idle = host.launch(new Intent(host.app, Audio579665.class).putExtra("fromNotification", true));
        shadowOf(idle).clickMenuItem(R.id.share);
        assertEquals("Listening to Juz Amma", shared(idle));

        // A plain launch starts the first track, so the share text names An-Naba.
        Audio579665 playing = host.launch();
        shadowOf(playing).clickMenuItem(R.id.share);
        assertEquals("Listening to An-Naba", shared(playing));

        // After stop, the share text still names An-Naba, so it follows the current track and not
        // only one that is playing.
        shadowOf(playing).clickMenuItem(R.id.stop);
        host.pump();
        shadowOf(playing).clickMenuItem(R.id.share);
        assertEquals("Listening to An-Naba", shared(playing));
    }

    @Test
    public void modesAreCheckedChosenAndRemembered() {
        Audio579665 activity = host.launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull("the shipped playlist is not expandable", menu.findItem(R.id.refresh));
        // Called by hand so the checked states are refreshed from the current modes before they
        // are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // The repeat choice reaches the service as ONE_TRACK, while the shuffle choice is stored
        // as "SHUFFLE" under PLAYLIST_MODE in preferences named after AudioActivity.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        assertEquals("SHUFFLE", host.app.getSharedPreferences(
                "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowsContextMenuOffersItsItemsAndShares() {
        Audio579665 activity = host.launch();
        ContextMenuBuilder menu = contextMenu(activity, 1);
        assertEquals("An-Naziat", menu.getHeaderTitle().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // The order is fixed: info, the three sound items, then share, so share sits at index 4.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);

        MenuItem share = menu.getItem(4);
        // Sends the share item straight to the handler, with no real menu selection involved.
        activity.onContextItemSelected(share);
        assertEquals("Listening to An-Naziat", shared(activity));

        // With phone type NONE, the ringtone item is dropped, leaving four items with the
        // notification sound moved up to index 1.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder withoutPhone = contextMenu(activity, 1);
        assertEquals(4, withoutPhone.size());
        assertEquals("Set as notification sound", withoutPhone.getItem(1).getTitle().toString());
    }
}
