/*
 * Owns one MediaPlayer at a time and drives it both from start commands (play, pause, stop, next
 * and previous) and from the player's own callbacks. play releases any old player, picks the track
 * from the playlist, sets its data source and prepares it asynchronously. onPrepared then seeks
 * and starts it through resume. Each state change goes through setState, which copies the state
 * into the playlist and broadcasts it. While playing, a main-thread Runnable broadcasts the
 * position each second and the service runs in the foreground.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with the platform MediaPlayer and reports its state, position, now-playing
 * text, track changes and errors as local broadcasts. While playing it stays in the foreground
 * with a notification that opens Audio579665.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Weak, so the static hook onPlaylistLoaded can reach the live service without keeping a
     * destroyed one in memory; it is set in onCreate.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Where playback starts, in milliseconds, when the next track is prepared.
     */
    public int startPosition;
    /**
     * Set by a PLAY that must wait for its playlist; onPlaylistLoaded starts pendingTrack only
     * while it is true.
     */
    private boolean autoPlay;
    private int pendingTrack = -1;
    /**
     * The id of the playlist a PLAY waits for, or null; only a loaded playlist with this id is
     * taken.
     */
    private String pendingPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the position updater and the playlist hand-over run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain reposts itself only while playing, so it lapses on its own once the state
            // leaves Playing.
            if (state == State.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
        // From API level O on, notifications need a channel; the builder uses the same
        // "audio_player" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Example: playing track 3 of playlist "b" while playlist "a" is loaded, with a load
            // intent supplied, stores "b" and 3 and sends the intent instead of playing now.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // This playlist is not here yet: the manager loads it and onPlaylistLoaded plays.
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the waiting id, so a later load of that
                    // playlist does not start playback.
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(track)) {
                resume();
            } else {
                play(track);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stopPlayer();
        } else if (getNextAction().equals(action)) {
            // -1 from the playlist, or no playlist at all, stops the player through skip.
            skip(playlist != null ? playlist.next(Playlist.AdvanceType.MANUAL) : -1);
        } else if (getPreviousAction().equals(action)) {
            skip(playlist != null ? playlist.previous() : -1);
        }
        // Not sticky: if the process is killed, the system does not restart the service until it
        // is started again.
        return START_NOT_STICKY;
    }

    /**
     * The manager loaded a playlist: one that a PLAY request waited for is taken and played.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The hook may be called when no service is alive or the id differs; both cases do
        // nothing.
        final AudioService service = running.get();
        if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            // The hand-over is posted to the main handler so it runs on the main thread, like
            // start commands.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    if (service.autoPlay) {
                        service.play(service.pendingTrack);
                    }
                }
            });
        }
    }

    /**
     * The manager rebuilt this playlist from its resources: a PLAY request that waited for it
     * takes and plays the expanded playlist, as after a load.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True while the current track comes from the web rather than from the device.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasUrl();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        // Preparing does not count: duration and position are asked only of a player that has
        // started or paused.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * Milliseconds, or -1 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // A prepared player seeks now and broadcasts at once, so listeners need not wait for
            // the next one-second tick.
            player.seekTo(millis);
            broadcastPosition();
        } else {
            // Otherwise the position is kept for onPrepared; for example, seekTo(30000) while
            // Preparing starts the track 30 seconds in.
            startPosition = millis;
        }
    }

    /**
     * A negative index means there is no track to go to, so playback ends.
     */
    private void skip(int track) {
        if (track >= 0) {
            play(track);
        } else {
            stopPlayer();
        }
    }

    private void play(int track) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(track) : null;
        // A null item, or no playlist, stops the player instead of playing.
        if (item == null) {
            stopPlayer();
            return;
        }
        playlist.setCurrentIndex(track);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "audio" and path "001.mp3" open asset "audio/001.mp3"; a null or
                // empty folder uses the path as it is.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.path : item.path;
                // The descriptor is needed only while setDataSource runs and is closed right after
                // it.
                try (AssetFileDescriptor afd = getAssets().openFd(assetPath)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // Files, URLs and live streams all go to setDataSource as a path or address.
                player.setDataSource(item.path);
            }
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set reports an error and leaves the player stopped.
            fail(item);
            return;
        }
        // The state and track broadcasts go out before prepareAsync, so listeners can show
        // Preparing and the new title while the track loads.
        setState(State.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The saved start position applies to this one track and is then cleared, so the next
        // track starts at zero.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a track that was playing advances; AUTOMATIC marks a natural end, as opposed to
        // MANUAL from the next action.
        if (state == State.Playing) {
            skip(playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance.
        return true;
    }

    /**
     * Starts the player and enters the foreground with a fresh notification showing the current
     * title. It also restarts the one-second position chain; removing the old callback first keeps
     * a single chain running.
     */
    private void resume() {
        // Without a player, as after a stop, there is nothing to resume.
        if (player == null) {
            return;
        }
        player.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // Only a playing track pauses; other states ignore the request.
        if (state == State.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(State.Paused);
            // false leaves the foreground but keeps the notification on screen.
            stopForeground(false);
        }
    }

    private void stopPlayer() {
        releasePlayer();
        currentItem = null;
        stopForeground(true);
        // Broadcasting only on a real change keeps repeated stops from sending duplicate state and
        // title messages.
        if (state != State.Stopped) {
            setState(State.Stopped);
            broadcastNowPlayingText();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * A track that can't be played stops the player first, so the error text that follows is
     * what the player bar keeps.
     */
    private void fail(AudioItem item) {
        stopPlayer();
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        broadcast(error);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, Audio579665.class);
        // fromNotification tells the opened screen where it came from. SINGLE_TOP reuses the
        // screen when it is already on top, and FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing PendingIntent.
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The title is read when resume builds the notification, so a new track shows once it
        // starts.
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so code holding the playlist can read it
            // without the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        // Sends -1 when no track is prepared.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Each message carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
