package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

/**
 * Source of stream details; its listener gets the details, or a status message with its code.
 */
public interface StreamInfoFetcher {

    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        void onStatus(String message, int code);
    }
}
