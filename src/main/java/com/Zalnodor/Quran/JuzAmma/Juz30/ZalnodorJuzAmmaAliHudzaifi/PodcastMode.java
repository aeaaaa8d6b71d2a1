package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

/**
 * How the player treats podcast items; this app streams them.
 */
enum PodcastMode {
    STREAM
}
