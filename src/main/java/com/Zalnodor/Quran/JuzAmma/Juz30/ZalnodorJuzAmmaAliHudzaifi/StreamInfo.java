package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

/**
 * Stream details as a StreamInfoFetcher hands them on.
 */
public class StreamInfo extends StreamMetadata {
}
