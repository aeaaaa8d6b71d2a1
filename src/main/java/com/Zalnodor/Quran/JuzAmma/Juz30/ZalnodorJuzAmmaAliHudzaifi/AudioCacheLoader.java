/*
 * Runs on the service's worker thread. It looks up FILENAME in the app's private files, parses it
 * into an AudioCacheMap sized to the default cache size and registers it under that name. It then
 * sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into the cache registry, and reports LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registration happens only after the whole file has parsed, so a bad file leaves
                // the registry as it was and reports ERROR.
                AudioCacheService.registerCache(fileName,
                        AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent message = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(PREFIX + "extra.FILENAME", fileName);
        // The merge flag is only echoed back for the receiver to act on; this service merges
        // nothing itself.
        message.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
