package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

/**
 * Implemented by what follows the audio cache's statuses.
 */
public interface CacheStatusListener {

    interface StatusListener {
        void onCacheStatusChanged(String key, CacheItem.Status status);
    }
}
