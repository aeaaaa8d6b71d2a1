package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

/**
 * A track's tags as a TrackInfoCallback gets them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
}
