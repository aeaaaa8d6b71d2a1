/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the track, the optional asset folder and the sound type from extras keyed
 * with PREFIX. It then builds the media-store row, copies the audio into place and ends with one
 * local broadcast, whatever the outcome. On Android 10 and later the media store creates the file
 * from DISPLAY_NAME and RELATIVE_PATH. Before that the file is written straight into the public
 * folder, and the row points at it through DATA.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track's audio to
 * the shared folder for that kind of sound, adds the copy to the media store as that kind, and sets
 * it through RingtoneManager. It reports RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra names and broadcast actions all begin with this string; for example, success goes out
     * as PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification picks the ringtones folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // This stays ERROR unless every step, up to setting the default, completes.
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = new File(item.path).getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each of the three known types exactly one of these flags is true, and it matches
            // the folder chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream copy;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the file and places it in the shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // This stream writes into the file the media store created for the new row.
                copy = getContentResolver().openOutputStream(uri);
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // If the folder can't be made, opening the FileOutputStream below throws and ERROR
                // is reported.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                copy = new FileOutputStream(target);
                // The row is inserted after the output file is opened, so DATA names a file that
                // already exists.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Asset tracks are read from the app's assets, under folder when one is given: folder
            // "audio" and path "78.mp3" open "audio/78.mp3". Other tracks are read from the file
            // system. Both streams close whether the copy ends or fails.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.path : item.path)
                    : new FileInputStream(item.path);
                 OutputStream out = copy) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // Makes the new media-store uri the system default for this type. Without permission
            // to write system settings this throws, and ERROR is sent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Any failure, including a null item or a null uri, lands here and leaves result as
            // ERROR.
            e.printStackTrace();
        }
        // The type travels with the outcome, so a listener can tell which default the outcome
        // concerns.
        Intent message = new Intent(PREFIX + result);
        // A receiver's filter must list the DEFAULT category for this broadcast to match it.
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
