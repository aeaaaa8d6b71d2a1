/*
 * Callback that receives a track's tags as a TrackInfo.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
