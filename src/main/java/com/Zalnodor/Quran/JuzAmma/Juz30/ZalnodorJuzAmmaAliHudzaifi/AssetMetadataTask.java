/*
 * Reads an asset's audio metadata away from the calling thread and hands the result to a listener.
 * doInBackground opens a MediaMetadataRetriever on the asset's byte range, lets the shared read
 * step fill the array and then closes the descriptor. onPostExecute passes that array to the
 * listener through deliver.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the details of an audio file in the app's assets.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any others passed in are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        String[] metadata = read(retriever);
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        deliver(listener, metadata);
    }
}
