package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

/**
 * What the audio cache knows of one URL: its file, whether that file is downloaded, and where the
 * download or player stands.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    private static final CacheItem EMPTY = new CacheItem();

    static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
