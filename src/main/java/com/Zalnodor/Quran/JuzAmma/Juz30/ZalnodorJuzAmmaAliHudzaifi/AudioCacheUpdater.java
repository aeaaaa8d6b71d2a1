/*
 * Marks one URL as downloaded in a named cache file and writes that file back. It prefers the
 * cache already registered under that name, so the in-memory copy and the file agree. Failing
 * that, it loads the file, or starts an empty cache when the file is absent. The broadcast action
 * ends in SAVED or ERROR.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * On SET_DOWNLOADED records a download that finished for a cache file other than the current
 * one: the file AUDIO_CACHE_FILENAME gets KEY as downloaded to PATH and is saved. It reports
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the last part of the path is kept, since the cache resolves names against its
            // own directory. The name and flag are set before the status, so the status listener
            // sees a complete item.
            cache.setFileName(key, new File(path).getName());
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent message = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so the receiver can tell which key and
        // file it concerns.
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
