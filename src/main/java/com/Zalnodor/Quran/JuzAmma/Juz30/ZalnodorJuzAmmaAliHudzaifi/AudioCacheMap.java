/*
 * Tracks a CacheItem for each URL, holding its file name, download flag, status and progress. The
 * items sit in a LinkedHashMap kept to a fixed capacity. Setters create an item on first use
 * through item(), and every insertion goes through put, which drops the oldest other entries
 * beyond capacity and deletes their downloaded files. Reads and writes lock on the map object, and
 * status changes are reported after that lock is released. save and load turn the whole map into a
 * JSON object with an "items" array and back.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each URL, at most as many as its capacity, whose files lie in
 * one directory. When a new URL pushes the oldest out, that URL's file is deleted and the delete
 * listener told. Status changes go to the status listener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteFile(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no cache"; it is never written to.
     */
    static final AudioCacheMap NULL_CACHE = new AudioCacheMap(0, null);

    /**
     * Volatile so the listeners can be set from any thread; each use reads the field once into a
     * local.
     */
    volatile CacheStatusListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order, not access order: reading an item never makes it newer, and replacing a
     * key's value keeps its old place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Files live in a folder named AudioCache under the shared Music directory; the map stores
     * only names relative to it.
     */
    private final String directory = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the URL's file has been downloaded.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and is not added, unlike the setters, which create
        // the entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * A URL is locked while its download is queued or running.
     */
    public synchronized boolean isLocked(String key) {
        CacheItem.Status status = getStatus(key);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        // An item with no file name gives an empty path rather than the directory itself.
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    /**
     * A name for the URL's file: a hash of the URL with the URL's own extension.
     */
    public String generateFileName(String url) {
        String last = url.substring(url.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot) : "";
        return String.format(Locale.US, "%08x%s", url.hashCode(), extension);
    }

    public void setFileName(String key, String fileName) {
        synchronized (this) {
            item(key).fileName = fileName;
        }
    }

    public void setFlag(String key, boolean downloaded) {
        synchronized (this) {
            item(key).downloaded = downloaded;
        }
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        // Keeps the item's current progress and changes only the status.
        setProgressStatus(key, getItem(key).progress, status);
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        // The listener is called outside the lock, so it can block or call back without holding up
        // other threads that use the map.
        CacheStatusListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onCacheStatusChanged(key, status);
        }
    }

    /**
     * Takes in the other cache's URLs that this one lacks, and its downloads of URLs that this one
     * has not downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and merged under this one's, so the two
        // locks are never held together and the maps share no items.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: a URL missing here is added. One present here but not downloaded is
                // replaced when the other map has it downloaded. One already downloaded here is
                // kept.
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Example with capacity 2 holding A and B: putting C makes three entries, so A is removed
        // and its file deleted if it was downloaded and named; the loop then stops at two.
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            // The key just put is never removed, so with capacity 0 the map still keeps that one
            // entry.
            if (entry.getKey().equals(key)) {
                continue;
            }
            oldest.remove();
            // Entries without a downloaded, named file are dropped silently; for the others the
            // listener learns whether the delete worked.
            if (entry.getValue().downloaded && entry.getValue().fileName.length() > 0) {
                File file = new File(directory, entry.getValue().fileName);
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteFile(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    synchronized void save(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("downloaded", item.downloaded)
                        .put("fileName", item.fileName).put("status", item.status.name())
                        .put("progress", item.progress));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                // The whole map is written as UTF-8 JSON, replacing the file's contents; a
                // JSONException is wrapped so callers handle only IOException.
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static AudioCacheMap load(File file, int capacity) throws IOException {
        // read may return fewer bytes than asked, so it loops until the buffer is full or the
        // stream ends.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        // The loaded map has no delete listener, and entries past capacity go through put's
        // eviction. A file with more entries than the capacity therefore loses its earliest ones,
        // and their downloaded files are deleted.
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.downloaded = json.getBoolean("downloaded");
                item.fileName = json.getString("fileName");
                // An unknown status name throws IllegalArgumentException, which is turned into
                // IOException below along with JSON errors.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                cache.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }
}
