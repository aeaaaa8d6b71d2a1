/*
 * Robolectric tests of making a track the default ringtone, notification or alarm sound from its
 * context menu. They cover the paths gated by the write-settings app op, the storage permission,
 * the storage state and live-stream tracks. choose fills a context menu for a row index and
 * selects the item in the given group, and grantWriteSettings sets the app op for this app.
 * Results are read from RingtoneManager defaults, content resolver inserts, started intents and
 * toasts.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final AppHost host = new AppHost();

    /**
     * Context menu group of each item: 1 ringtone, 2 notification sound, 3 alarm sound.
     */
    private void choose(Audio579665 activity, int group, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Uses the screen's overload that takes a row index rather than a view.
        activity.onCreateContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            // Selects every item whose group matches, so each group is expected to hold one sound
            // item.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        host.pump();
    }

    private void grantWriteSettings(int mode) {
        // Sets the mode for this process's uid and this package, which is the pair the
        // write-settings check looks up.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void eachSoundItemMakesTheTrackTheDefault() throws IOException {
        grantWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio579665 activity = host.launch();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group g maps to types[g - 1]; each default then points at a readable copy of the track,
        // whose length the test pins.
        for (int group = 1; group <= 3; group++) {
            choose(activity, group, 1);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
            assertNotNull(uri);
            try (InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
                assertEquals(8044, copy.readAllBytes().length);
            }
        }
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(host.app.getContentResolver()).getInsertStatements();
        // The last insert comes from group 3, so it is flagged as an alarm.
        assertTrue(inserts.get(inserts.size() - 1).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void theWriteSettingsGrantLeadsBackToThePendingSound() {
        // With the app op set to ERRORED, choosing a notification sound shows a dialog, and its
        // positive button opens the write-settings page for a result.
        grantWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio579665 activity = host.launch();
        choose(activity, 2, 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        grantWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Once the app op is allowed, this result resumes the pending notification sound and sets
        // the default.
        activity.onActivityResult(50, 0, null);
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRefusedStoragePermissionLeavesNothingPending() {
        grantWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio579665 activity = host.launch();
        // With storage denied, the screen requests the permission with code 3.
        choose(activity, 3, 0);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the refusal, a later settings result sets nothing and starts no service, so
        // nothing was left pending.
        activity.onActivityResult(50, 0, null);
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void refusedCasesEndInTheirToast() {
        grantWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unmounted storage stops the ringtone and shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Audio579665 activity = host.launch();
        choose(activity, 1, 0);
        assertEquals("No storage to set the ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A one-track playlist of type LIVE_STREAM, handed to the screen through deliverPlaylist.
        Playlist.Builder radio = new Playlist.Builder(activity);
        radio.path = "radio";
        radio.setTracks(new String[]{"http://localhost/stream"}, new String[]{"Radio"}, new String[]{""}, new String[]{"LIVE_STREAM"});
        host.deliverPlaylist(radio.build());
        choose(activity, 3, 0);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // Neither the ringtone from the unmounted step nor the alarm was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
