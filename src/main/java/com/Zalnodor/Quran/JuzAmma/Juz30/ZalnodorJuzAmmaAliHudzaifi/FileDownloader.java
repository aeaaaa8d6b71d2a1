/*
 * Downloads one file per request on the IntentService worker thread, queued requests running one
 * after another, and announces each stage as a local broadcast. A CANCEL intent is read in
 * onStartCommand on the main thread, before the queue reaches it, so it can set cancelledUri while
 * an earlier download's read loop is still running; that loop checks the field after every chunk.
 * Bytes go to a ".part" file that is renamed to the target only once the whole body has been read.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR; each report carries the request's extras. A CANCEL for a URI
 * stops its download.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.";

    /**
     * Volatile because onStartCommand writes it on the main thread while the worker thread reads
     * it inside the copy loop.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The CANCEL intent is queued like any other, but its work was already done in
        // onStartCommand, so the worker skips it.
        if (request == null || (PREFIX + "FileDownloader.action.CANCEL").equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        File target = new File(toPath);
        // A partial download never sits at the target path: it is deleted on cancel or error and
        // moved to the target only on success.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code of 400 or above, such as 404 or 500, becomes an IOException and so an ERROR
            // broadcast.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Drops any parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
                String mimeType = type.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType);
                }
            }
            // Is -1 when the server sends no length, and receivers get that -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            report(request, "DOWNLOADING", null);
            target.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked before writing, so the chunk read after a cancel is not written.
                    if (fromUri.equals(cancelledUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    report(request, "PROGRESS", progress);
                }
            }
            if (fromUri.equals(cancelledUri)) {
                // Cleared so that a later request for the same URI downloads normally.
                cancelledUri = null;
                partial.delete();
                report(request, "CANCELLED", null);
            } else if (partial.renameTo(target)) {
                report(request, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            partial.delete();
            Intent error = new Intent();
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.download_failed, e.getMessage()));
            report(request, "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void report(Intent request, String what, Intent extras) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can tell which request the report
        // belongs to.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
