/*
 * Keeps an in-memory cache of audio items keyed by download URL and drives the services that
 * download files and save, load or update cache files, talking to them only through local
 * broadcasts. onStartCommand and the public methods start work: queueDownload starts
 * FileDownloader and a foreground notification, while startSave and startLoad start
 * AudioCacheSaver and AudioCacheLoader. The inner receivers take the results back, update item
 * statuses in currentCache, rebroadcast them as AudioCache events and count finished downloads.
 * When the last active download ends, the current cache is saved and the service leaves the
 * foreground. A static registry maps cache file names to maps, so saver, loader and static helpers
 * can reach a map by name. lastRequestTime against lastCompletionTime decides whether unsaved
 * changes exist.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Fetched in onCreate; the PROGRESS handler posts each progress update through it under the
     * same notification id that startForeground used.
     */
    private NotificationManager notificationManager;
    /**
     * Built once on first use and then reused, so content text and progress set for one download
     * stay on the builder until the next call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs whose download was started and has not yet ended. Every removal path sets the set back
     * to null once it is empty, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of status changes; it is called after the STATUS_CHANGE broadcast,
     * and only when non-null.
     */
    private CacheStatusListener.StatusListener externalListener;
    /**
     * Static, so it is shared by every instance and by the static helpers. It stays null until
     * registerCache first runs, and until then findCache returns null for any key.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * The app's files, where cache files are kept; set when the service is created.
     */
    private static File filesDir;
    /**
     * Stamped on every item status change and after a load completes. isSaveRequested treats any
     * stamp later than lastCompletionTime as an unsaved change.
     */
    private long lastRequestTime;
    /**
     * Stamped when AudioCacheSaver reports SAVED for the file being saved. For example, a change
     * at 1000 ms and a save finished at 900 ms give 1000 > 900, so a save is still requested.
     */
    private long lastCompletionTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file being saved, or "" when no save is running; startSave refuses a
     * second save of the same name while it is set, and each saver result clears it.
     */
    private String savingFileName;
    /**
     * Name of the cache file being loaded, or "" when none; startLoad ignores a request for this
     * same name, and the loader receiver clears it on LOADED for the current file, on CANCELLED
     * and on error.
     */
    private String loadingFileName;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file currentCache belongs to, or "" for none. It is the fallback for SAVE_CACHE
     * and LOAD_CACHE, it tags each download, and the downloader receiver compares it with that tag
     * to decide whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * A load to start once the running save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private String pendingLoadFileName = "";

    /**
     * Raised by startForegroundNotification and lowered as downloads end, clamped at zero; falling
     * to zero saves the current cache and removes the foreground notification.
     */
    private int activeDownloadCount;

    /**
     * Given to every map this service creates or adopts, so the map's delete outcome is turned
     * into a DELETED broadcast, or an ERROR broadcast carrying the localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteFile(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. Default size 1024.
     */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * Installed as the status listener of the current map. Each status change counts as an unsaved
     * change and is rebroadcast as STATUS_CHANGE.
     */
    private CacheStatusListener.StatusListener cacheStatusListener = new CacheStatusListener.StatusListener() {
        @Override
        public void onCacheStatusChanged(String key, CacheItem.Status status) {
            // This stamp is what makes isSaveRequested true until the next save completes.
            lastRequestTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver can turn it back with
            // CacheItem.Status.valueOf.
            localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.STATUS", status.name());
            localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILE", key);
            localBroadcastManager.sendBroadcast(localIntent);

            // Called after the local broadcast has been sent.
            if (externalListener != null) {
                externalListener.onCacheStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Default instance of LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up here, before any start command can reach queueDownload or removeCachedFile, which
        // both ask ConnectivityUtil whether a connection is available.
        ConnectivityUtil.init(this);
        filesDir = getFilesDir();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the
        // channel id given to the builder in getNotificationBuilder, or the download notification
        // has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally built the map already; this check replaces it only
        // when it is missing or is the shared NULL_CACHE marker.
        if (currentCache == null || currentCache == AudioCacheMap.NULL_CACHE) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered once, behind a null check, and onDestroy unregisters it and
        // sets it back to null. An action left out of a filter never reaches that receiver's
        // onReceive.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.ERROR");
            // An intent filter matches only when it lists every category of the intent, and the
            // broadcasts this service sends all add CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSave is not mistaken for a
                // duplicate.
                savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first startLoad is not mistaken for a
                // duplicate.
                loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service; an unknown action falls
        // through to the return.
        String action = intent.getAction();

        if (action.equals("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. If both are empty,
            // startSave receives an empty name and returns without saving.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes. For
            // example, lastRequestTime 500 and lastCompletionTime 700 give false, so nothing is
            // saved.
            if (! onlyIfChanged || isSaveRequested()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
            // Same fallback to currentFileName as SAVE_CACHE; startLoad ignores an empty name and
            // a load already running for the same name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            startLoad(fileName);
        }
        else if (action.equals("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY_INTENT");
            // The result of queueDownload is dropped here; listeners learn the outcome from the
            // status and download broadcasts.
            queueDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI");
            removeCachedFile(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;

    }

    /**
     * Every download shares one notification id, so several downloads show one notification while
     * the count records how many are still running.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCurrentFile() {
        // Skipped when nothing has changed since the last completed save.
        if (isSaveRequested()) {
            startSave(currentFileName, currentCache);
        }
    }

    final void saveFile(String fileName) {
        startSave(fileName, currentCache);
    }

    /**
     * The saver intent carries only the file name, not the map, so the map is put in the static
     * registry under that name before the saver service starts.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        // Only save the file if we are not already saving it.
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        saverIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME", fileName);
        savingFileName = fileName;

        // Uses startForegroundService on API 26 and later, and a plain startService below that.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME", fileName);
        // Set before the service starts, so a second LOAD_CACHE for the same name arriving
        // meanwhile is ignored.
        loadingFileName = fileName;
        startService(loadIntent);
        // A load that was waiting for a save is satisfied by this call.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }



    /**
     * A null cache removes the key; an empty or null key is ignored, so nothing can be stored
     * under "".
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }

        // The map is created on the first registration.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(key, cache);
            }
            else {
                cacheRegistry.remove(key);
            }
        }

    }

    /**
     * Returns null for an empty key, before anything was registered, or when the name has no map.
     */
    public static AudioCacheMap findCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    /**
     * After the call, currentFileName is fileName and currentCache is the map for it, found or
     * newly created.
     */
    final void switchFile(String fileName, boolean merge) {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            // Not registered yet: create a new cache for the file and load it.
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);

            // Start loading the file.
            startLoad(fileName);
        }
        else {
            // An adopted map may carry another instance's listeners or none at all; rewiring makes
            // its events reach this service.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            // Merge the previous cache into it if requested.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }
        currentFileName = fileName;
    }



    /**
     * Makes fileName the loaded cache, as switchFile does.
     */
    final void loadCache(String fileName, boolean merge) {
        switchFile(fileName, merge);
    }

    /**
     * Writes the cache to fileName in the app's files at once, so it can be unloaded right after.
     */
    static void saveCache(String fileName, AudioCacheMap cache) {
        // Returns silently when filesDir is not set yet or when the name or map is missing.
        if (filesDir == null || fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        try {
            cache.save(new File(filesDir, fileName));
        } catch (java.io.IOException e) {
            // The IOException is printed and not rethrown; the method returns normally either way.
            e.printStackTrace();
        }
    }

    /**
     * Drops fileName's cache from the registry; when it is the current one, no cache is current
     * until the next load.
     */
    final void unloadCache(String fileName) {
        registerCache(fileName, null);
        if (fileName != null && fileName.equals(currentFileName)) {
            // A fresh empty map with both listeners replaces the dropped one, so the item methods
            // keep working on an empty cache instead of the unloaded one.
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            currentFileName = "";
        }
    }

    static boolean isCacheFileLoaded(AudioCacheService service, String fileName) {
        // True whenever the registry holds a map for fileName, whether or not it is the current
        // one.
        return findCache(fileName) != null;
    }

    public final boolean hasItem(String key) {
        return currentCache != null && key != null && currentCache.contains(key);
    }

    /**
     * The path of a file of the given name in the cache's directory.
     */
    public final String getFilePath(String fileName) {
        // When there is no current map, the directory is "", so the result is the bare name, for
        // example "a.mp3".
        return new File(getCacheDirectory(), fileName).getPath();
    }

    private boolean isSaveRequested() {
        // Strictly greater: a change stamped in the same millisecond as a completed save counts as
        // saved.
        return lastRequestTime > lastCompletionTime;
    }



    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // Created on first use; the end-of-download handlers set it back to null once it is
            // empty.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isDownloadPending(String key) {
        // False for a null key and whenever the set is null, meaning nothing is pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final boolean requestDownload(String key) {
        // Download without overwrite or autoplay, with the same true or false result as
        // queueDownload.
        return queueDownload(key, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Generate a notification for the download.
        if (notificationBuilder == null) {
            // Title, icon and ongoing flag are set once; callers change only the content text and
            // progress. setOnlyAlertOnce keeps repeated progress updates silent.
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a new
     * download was started. It returns false for a missing map, an empty URL, or no connection.
     */
    public final boolean queueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URL still downloading starts nothing and raises no count.
        if (isDownloadPending(url)) {
            return true;
        }

        if (currentCache == null || url == null || url.length() <= 0) {
            return false;
        }

        // Reuse the cached file if it is still there.
        if (! overwrite && currentCache.isCached(url)) {
            String toPath = currentCache.getFilePath(url);
            File file = new File(toPath);
            if (file.exists()) {
                // No notification is shown and no count is raised on this path; only the READY
                // status and the ALREADY_IN_CACHE broadcast go out.
                currentCache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyCached(url, toPath);
                return true;
            }
        }
        // Checked before any status change, so an offline request leaves the item as it was.
        if (! ConnectivityUtil.isAvailable()) {
            return false;
        }

        // Going through the map fires cacheStatusListener, which broadcasts QUEUED and marks the
        // cache as changed.
        currentCache.setStatus(url, CacheItem.Status.QUEUED);
        (new File(currentCache.getDirectory())).mkdirs();
        // The generated name is stored before TO_PATH is built below, since getFilePath derives
        // the path from it; swapping the steps would send the old path.
        String tempFileName = currentCache.generateFileName(url);
        currentCache.setFileName(url, tempFileName);

        // Start the file downloading intent
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI", url);
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH", currentCache.getFilePath(url));
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file it belongs to. FileDownloaderReceiver compares
        // this tag with currentFileName, and a result for another file is passed on to
        // AudioCacheUpdater.
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.OVERWRITE", false);
        // Reject HTML responses.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Generate a notification for the download.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count is raised and the URL marked pending only on this path, and the
        // end-of-download handlers undo each of them once.
        startForegroundNotification(notification);
        startService(intent);
        addPendingDownload(url);

        return true;
    }

    /**
     * Returns true once the URL is cached and a connection is available, even when the deletion
     * runs later and fails; that outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean removeCachedFile(String url) {
        if (currentCache == null || url == null || url.length() <= 0) {
            return false;
        }

        if (! ConnectivityUtil.isAvailable() || ! currentCache.isCached(url)) {
            return false;
        }

        final String path = currentCache.getFilePath(url);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // Deletion runs through FileDeleter, and the callback applies the result
                // afterwards: on success it clears the flag, sets READY and broadcasts DELETED.
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback(){
                    @Override
                    public void onComplete(boolean deleted) {
                        if (deleted) {
                            currentCache.setFlag(url, false);
                            currentCache.setStatus(url, CacheItem.Status.READY);
                            broadcastDeleted(url, path);
                        }
                        else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            } else {
                currentCache.setFlag(url, false);
                currentCache.setStatus(url, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Returns "" when there is no current map, such as after onDestroy.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (currentCache != null) {
            directory = currentCache.getDirectory();
        }
        return directory;
    }

    public final CacheItem getCacheItem(String key) {
        // Callers get CacheItem.empty() instead of null when there is no current map.
        CacheItem item = CacheItem.empty();
        if (currentCache != null) {
            item = currentCache.getItem(key);
        }
        return item;
    }

    /**
     * False when there is no current map.
     */
    public final boolean isItemLocked(String key) {
        boolean isLocked = false;
        if (currentCache != null) {
            isLocked = currentCache.isLocked(key);
        }
        return isLocked;
    }


    /**
     * False when there is no current map, so a caller would treat the item as not cached.
     */
    public final boolean isCached(String key) {
        boolean exists = false;
        if (currentCache != null) {
            exists = currentCache.isCached(key);
        }
        return exists;
    }

    /**
     * The setters below do nothing when there is no current map, such as after onDestroy.
     */
    public final void setItemFlag(String key, boolean onOff) {
        if (currentCache != null) {
            currentCache.setFlag(key, onOff);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progress, status);
        }
    }


    /**
     * Returns "" when there is no current map; getItemFileName below does the same.
     */
    public final String getItemFilePath(String key){
        String filePath = "";
        if (currentCache != null) {
            filePath = currentCache.getFilePath(key);
        }
        return filePath;
    }

    public final String getItemFileName(String key){
        String fileName = "";
        if (currentCache != null) {
            fileName = currentCache.getFileName(key);
        }
        return fileName;
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from still-running services no longer reach
        // this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is nulled, since it saves that map. The saver's SAVED
        // broadcast will not reach this instance, because its receiver is already unregistered.
        saveCurrentFile(); // save pending changes before shutting down
        // The map can outlive the service in the static registry; detaching both listeners stops
        // it from calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Sent for each finished download with its URL as FROM_URI and its local path as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI", key);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyCached(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI", key);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }


    /**
     * Announces that a cache file has been loaded and is now the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; only FILENAME tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI", key);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * FILE is "", so listeners cannot tell which item or cache file failed.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Here FILE carries a download URL or a cache file name, depending on the caller.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Stores true under "notfound_" plus the name, for example "notfound_x" for "x", in the
     * private "AudioCacheService" preferences; apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }

    }

    /**
     * Reads the flag markNotFound writes; a name never marked gives false.
     */
    static boolean isMarkedNotFound(Context context, String fileName)
    {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    static int getDefaultCacheSize() {
        // Used for every map this service creates.
        return 1024;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one. Each result is matched by KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay target is started before the DOWNLOADED broadcast; if that
                        // PendingIntent has been cancelled, playback is skipped and processing
                        // goes on.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Only a download counted by this instance lowers the count; any other still
                    // gets the DOWNLOADED broadcast.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        // Clamped so an extra result cannot push the count below zero. The last
                        // download to end triggers the save and removes the notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own; it only closes the pending
                // entry and the count.
                String key = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }

            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancel here, without an error broadcast.
                String key = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader events into status changes and AudioCache broadcasts. An event is
     * applied to the current map when its AUDIO_CACHE_FILENAME tag is the current file, or when
     * the current map has the key locked.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, and also when currentFileName is "" and the tag is
            // not.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI");
                // The key is marked pending here too, so a download started elsewhere is tracked
                // until it ends.
                if (key != null && key.length() > 0 && (isCurrent || currentCache.isLocked(key))) {
                    String path = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    addPendingDownload(key);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI", key);
                    localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }

            if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download tagged for another file can still update the current map when its
                    // key is locked there; in that case the forwarding branch below runs as well.
                    if (isCurrent || currentCache.isLocked(key)) {
                        String path = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH");

                        // The flag is set before the status, so a listener reacting to DOWNLOADED
                        // already sees the item flagged.
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Worked out before the key is removed from the pending set, because
                        // removal would make isDownloadPending false.
                        boolean foreground = isCurrent || isDownloadPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Only a counted download lowers the count; a result for another file with
                        // a locked key is rebroadcast without touching it.
                        if (foreground) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveCurrentFile();
                                stopForeground(true);
                            }
                        }

                    }
                    // A result for another cache file is passed to AudioCacheUpdater, which
                    // reports back through AudioCacheUpdaterReceiver.
                    if (! isCurrent) {
                        // The download belongs to another cache file: let AudioCacheUpdater record it.
                        String path = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH");
                        // All three values must be non-empty; otherwise the result is dropped
                        // without a broadcast.
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader's broadcast, such as
                                // AUTOPLAY and AUTOPLAY_INTENT when present, before the three
                                // explicit extras below set or override their keys.
                                Bundle bundle = intent.getExtras();
                                updaterIntent.putExtras(bundle);
                            }

                            updaterIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.KEY", key);
                            updaterIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PATH", path);
                            // Started as a foreground service on API 26 and later, as with the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.isLocked(key))) {
                    long progress = intent.getLongExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PROGRESS_BYTES", 0L);
                    long totalSize = intent.getLongExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TOTAL_BYTES", 0L);
                    // Notification should also contain the filename.
                    String displayName = "";
                    String path = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TO_PATH");
                    if (path != null) {
                        // The part after the last '/' is the display name. The backslash is tried
                        // only when there is no '/'. For example, "/d/a.mp3" gives "a.mp3",
                        // "c:\\d\\a.mp3" gives "a.mp3", and "a.mp3" stays as it is.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            displayName = path.substring(slash+1);
                        }
                        else {
                            displayName = path;
                        }
                    }

                    // Update the notification with the download progress.
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int)totalSize, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.isLocked(key))) {

                    // Only the status changes to CANCELLED; no AudioCache broadcast is sent for a
                    // cancelled download.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                    // Worked out before the pending entry is removed. A download that is neither
                    // current nor pending leaves the count alone.
                    boolean foreground = isCurrent || isDownloadPending(key);
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.isLocked(key))) {

                    // The status is set before the broadcast below, so listeners of both see
                    // ERROR.
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Pass the downloader's message on with the key.
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        // Send a generic error broadcast.
                        broadcastError();
                    }

                    // Same bookkeeping as a cancel: drop the pending entry and lower the count,
                    // with the last one saving the cache and removing the notification.
                    boolean foreground = isCurrent || isDownloadPending(key);
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }

            }

        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is accepted only for the current file. A
     * merge-and-delete load folds a stored cache file into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.MERGE_AND_DELETE", false);

                    // Example: the current file is "a" and "b" loads with merge. Map b absorbs a's
                    // items, becomes current and is registered under "a". The file "b" is then
                    // deleted, marked not found and removed from the registry.
                    if (mergeAndDelete) {
                        // Only a different file can be merged in; merging the current file into
                        // itself is skipped.
                        if (fileName.length() > 0 && ! fileName.equals(currentFileName)) {
                            AudioCacheMap cache = findCache(fileName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;

                                // Merge the caches before deleting the loaded file
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;

                                // Register the merged cache under the current file name.
                                registerCache(currentFileName, currentCache);

                                // Resolves the name in the app's files directory, which is where
                                // saveCache writes. The file is deleted in the background, and the
                                // callback ignores the outcome.
                                File f = getFileStreamPath(fileName);
                                if (f.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback(){
                                        @Override
                                        public void onComplete(boolean deleted) {
                                            // Nothing to do once deleted.
                                        }
                                    });
                                    deleter.execute(f.getAbsolutePath());
                                }

                                // Mark the merged file as not found.
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove the fileName from the registry
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }

                                // Marks the merged map as changed, so the next save writes it
                                // under the current name.
                                lastRequestTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Adopts the loaded map, merging the previous current map into it when
                        // they differ.
                        switchFile(fileName, true);

                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Cleared last, so the same file can be loaded again.
                        loadingFileName = "";
                    }
                }

            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
                // Only the load this instance started is reported; a cancel for any other name is
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only remembered through the preferences flag; no error
                // is broadcast and loadingFileName is left as it was.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are ignored; for a plain load, only the one in progress
                // is reported.
                if (! mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, matched against savingFileName. All three outcomes clear
     * savingFileName and start any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped after any change made before it, so isSaveRequested stays false
                    // until the next status change.
                    lastCompletionTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);

                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Started only after savingFileName is cleared, so the load follows the
                        // save instead of overlapping it.
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The listener gets the same CANCELLED broadcast that a cancelled load
                    // produces.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A save error is reported with an empty FILE.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

}
