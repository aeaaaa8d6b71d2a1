/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, with every action name built from a shared prefix. A static current playlist is shared
 * with other components: a successful load or expand replaces it, and a save writes it to a file.
 * Each job records its progress as a PlaylistStatus in a volatile field and in private shared
 * preferences, and reports its outcome as a local broadcast. A CANCEL intent is handled on the
 * main thread in onStartCommand, which flags the running loader or expander so the job on the
 * worker thread sees the cancellation.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs asynchronous tasks to load and save playlists
 */
public class Audio579665_PlaylistManager extends IntentService {
    /**
     * Static, so the same playlist is seen by every instance of the service and by the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy write their state
     * on the main thread while onHandleIntent reads it on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    /**
     * Read by onDestroy to decide whether to cancel the loader, and by broadcastError for the
     * STATUS extra, so it must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name starts with this prefix, so senders and receivers must build
     * names the same way to match.
     */
    public static String getActionPrefix() {
        return "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.";
    }

    public Audio579665_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio579665_PlaylistManager");
    }

    /**
     * Allow the service to always have access to the playlist
     */
    static void setCurrentPlaylist(Playlist pl) {
        Audio579665_PlaylistManager.currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return Audio579665_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    	// All broadcast helpers use this manager, so it must be set before any intent is handled.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    	
    }

    @Override
    public void onDestroy() {
        // Cancel any loading that is still in progress unless the playlist is being saved,
        // and cancel any expanding that is still in progress:
        if (this.status != PlaylistStatus.SAVING) {
            // The loader is left alone while saving so a file write is not cut off.
            if (this.loader != null) {
                // Only a loader that is STARTED or RUNNING is marked cancelled, so a finished or
                // failed loader keeps its real state for the checks in loadPlaylist.
                if (this.loader.state == Playlist.Loader.State.STARTED
                        || this.loader.state == Playlist.Loader.State.RUNNING) {
                    this.loader.state = Playlist.Loader.State.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.state == Playlist.Expander.State.STARTED
                    || this.expander.state == Playlist.Expander.State.RUNNING) {
                // The expander is stopped through cancel(), not by writing its state directly as
                // is done for the loader.
                this.expander.cancel();
            }
        }
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a job that
        // is already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio579665_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // signal the loader and/or expander to cancel its job:
                this.cancelled = true;
                if (this.loader!=null) {
                    this.loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (this.expander!=null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, and onHandleIntent then ignores
        // a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio579665_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                playlist = null;
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME");
                // Without the extra, a file older than one day counts as stale; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename gives ERROR_LOADING, and the error broadcast then
                // carries no FILENAME extra because null is skipped.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // call loadPlaylist:
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING even if a playlist was built; a cancelled expander left
                    // from an earlier EXPAND also counts.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    		|| (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        // A null result that was not cancelled carries the status set by
                        // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so the receiver can
                        // tell why nothing loaded.
                        Intent message = new Intent();
                        message.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.STATUS", this.status.name());
                        message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(message);
                    } else {
                        if (playlist != null) {
                            // set the playlist, for access by other components:
                        	Intent message = new Intent();
                            message.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one; the status stays FRESH
                            // as set by loadPlaylist.
                            currentPlaylist = playlist;	
                            message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME", filename);
                            message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(message);
                        }
                    }
                }
            } else if ((Audio579665_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // expand the current playlist with the tracks from the given resources:
            	this.setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // use the playlist in Audio579665_PlaylistManager as the basis for the expanded playlist:
                Playlist basePlaylist = Audio579665_PlaylistManager.currentPlaylist;
                String basePlaylistID = null;
                // Callers must supply all four resource IDs: a missing extra leaves 0, and
                // getStringArray throws Resources.NotFoundException for that ID.
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String filename = null;
                boolean save = false;

                if (basePlaylist != null) {
                	basePlaylistID = basePlaylist.id;
                    filesResID = intent.getIntExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResID = intent.getIntExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResID = intent.getIntExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResID = intent.getIntExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME");
                    // define the file as save when there's is a filename
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                } else {
                    // Expansion needs a current playlist, so without one the job fails at once and
                    // broadcasts no filename or ID.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // A cancel that arrived before expansion began skips the work and leaves the
                // result null.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylistID);
                } else {
                    if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // expand runs.
                            this.expander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                Playlist.Expander expander = this.expander;
                                // The descriptive fields of the base playlist are copied, so the
                                // expanded playlist keeps them.
                                expander.title = basePlaylist.title;
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.info = basePlaylist.info;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A cancel during expand overrides whatever expand returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, basePlaylistID);
                } else {
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers are notified and before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                        	Intent message = new Intent();
                            message.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist becomes the expanded one, so a later SAVE writes
                            // the expanded tracks.
                            currentPlaylist = playlist;	
                            message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(message);
                        }
                        // Saving moves the status on to SAVING, then SAVED or ERROR_SAVING,
                        // replacing EXPANDED in preferences.
                        if (save) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, basePlaylistID);
                    }
                }
            } else if ((Audio579665_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // call savePlaylist, even if playlist is null:
            	this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME");
                // A null shared playlist is passed on, and savePlaylist reports it as
                // ERROR_SAVING.
                this.savePlaylist(Audio579665_PlaylistManager.currentPlaylist, filename);
            } else if ((Audio579665_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing and the
     * file is fresh enough; otherwise it returns null, and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // this method should be called on a background thread! (see onHandleIntent)
        // We create the loader without filename because the filename is already supplied
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()
                        && this.loader.state != Playlist.Loader
                        .State.FAILED) {
                    long age = now - this.loader.timestamp;
                    // A max age of 0 or less turns the check off; with one day (86,400,000 ms) and
                    // a file written two hours ago, age is 7,200,000 ms and counts as FRESH. A
                    // timestamp in the future gives a negative age, which counts as STALE.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = new Playlist(this.loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.state == Playlist.Loader.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with a save loader, so after a save the field no longer holds the
     * load that ran before it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // this method should be called on a background thread! (see onHandleIntent)
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the save loader starts, so onDestroy leaves the save running.
            this.setStatus(PlaylistStatus.SAVING);
            // We create the loader with the playlist because we need to save the changes
            this.loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                // The early return skips the error tail; a null playlist, a null or empty name, or
                // an IOException all fall through to ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step: the field serves this instance, and the
     * preferences serve other components through the static getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status can be read as soon as this
                // returns; it runs on the worker thread, not the UI thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored value outlives the service, so
     * after the service stops it still reports the last status set. valueOf throws if the stored
     * text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 means any file that reads without
     * error loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio579665_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio579665_PlaylistManager.class);
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Sent only after a save call returned without an IOException.
     */
    private void broadcastSaved(String filename) {
        Intent message = new Intent();
        message.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(message);
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first; a null filename or
     * ID is left out of the message.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent message = new Intent();
        message.setAction(getActionPrefix() + "broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            message.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(message);
    }
}
