/*
 * Opens the path or URL given as the first parameter off the main thread and hands its title,
 * album, artist and year to the listener on the main thread.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.media.MediaMetadataRetriever;

/**
 * Reads the details of the audio file or web track at a path.
 */
public class FileMetadataTask extends MetadataTask<String, String[]> {
    private final Listener listener;

    public FileMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be set is only logged, and read still runs and releases the
            // retriever.
            retriever.setDataSource(paths[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return read(retriever);
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        deliver(listener, metadata);
    }
}
