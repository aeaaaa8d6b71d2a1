/*
 * doInBackground fetches and parses the status page for the first URL given. onPostExecute hands
 * the result, null on any failure, to the listener supplied at construction. The page is resolved
 * against the stream URL, so the stream's own path is dropped and only its scheme, host and port
 * are kept.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's SHOUTcast status page, 7.html, whose body is current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title,
 * comma-separated. A page that can't be had or read gives null.
 */
public class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // An absolute path replaces the stream's path: a stream at /live/stream on port 8000
            // yields /7.html on the same host and port.
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    page.write(buffer, 0, n);
                }
            }
            // Tags are stripped before the split. The limit of 7 keeps commas inside the song
            // title, so "5,1,9,100,4,128,A, B" gives the title "A, B".
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields means the body is not a status line.
            if (fields.length < 7) {
                return null;
            }
            StreamMetadata metadata = new StreamMetadata();
            // A non-numeric field throws NumberFormatException, which the catch below turns into
            // null.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                // This runs on every path, including the early returns, so the connection is
                // always released.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
