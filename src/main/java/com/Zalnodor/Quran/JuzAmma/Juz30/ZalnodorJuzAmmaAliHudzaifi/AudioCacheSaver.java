/*
 * Saves the in-memory cache registered under FILENAME to the file of that name in the app's
 * private files, on the service's worker thread. It then broadcasts an action ending in SAVED or
 * ERROR, with the file name attached.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the app's files, and reports SAVED
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        // Without a registered cache nothing is written and ERROR is reported; a failed write also
        // leaves ERROR.
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent message = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
