package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's details off the main thread and hands them to its listener on the main thread.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year from a retriever whose source is set; all null when the
     * source could not be read. The retriever is released.
     */
    static String[] read(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void deliver(Listener listener, String[] metadata) {
        listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
