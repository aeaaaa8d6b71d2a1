/*
 * Shows a playlist of audio tracks in a RecyclerView with a player bar, and controls playback by
 * sending intents to a bound AudioService while its local broadcasts update the seek bar, times,
 * title and play/pause buttons. The playlist is built directly from four parallel resource arrays,
 * or, when Playlist.isExpandable says so, comes from Audio579665_PlaylistManager, which loads,
 * expands and saves a JSON file and replies through broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the audio service and registers three local receivers, and onStop unbinds and
 * unregisters them, so the receiver fields are non-null only between those two calls. Context menu
 * groups choose the track info dialogs, setting a ringtone, notification or alarm sound behind
 * permission prompts, sharing, downloading and player commands, and pendingType and pendingIndex
 * carry the chosen sound action across those prompts.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every player bar button and its own item-click and
 * context-menu listener for AudioListAdapter, so onClick, onItemClick and onCreateContextMenu all
 * read and change the same playlist and service fields.
 */
public class Audio579665 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {

    private static boolean flagEnabled = true;
    /**
     * Static, so it is shared by every instance in the process and isAdEnabled works out its value
     * only on the first call.
     */
    private static AndromoActivity.CachedFlag adFlag = new AndromoActivity.CachedFlag();

    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate; it stays
     * -1 when no entry matches, and it is passed to ActivityTitles.get when a share has no track
     * text.
     */
    int activityIndex = -1;

    /**
     * Ids for the managed dialogs; onCreateDialog builds each dialog once and onPrepareDialog
     * fills or starts it every time showDialog is called with that id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Obtained in onCreate; every receiver below is registered on this in-process manager, so only
     * broadcasts sent through LocalBroadcastManager within the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop so a background cache check does not outlive the visible
     * activity.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and reused while that dialog exists;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in the bundle and reapplied after layout in
     * onPrepareDialog; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; they are written by the metadata listeners,
     * setTrackInfo and TrackInfoHandler and saved in the bundle so a recreated activity shows the
     * same dialog content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and onCreate
     * uses it to request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata lookup; kept so cancelling the progress dialog or onDestroy can cancel
     * it, and cleared by every path that finishes a lookup.
     */
    MetadataTask metadataTask;
    /**
     * Path of the last live stream whose metadata lookup returned null; written from a task
     * listener, saved under "LastBad7Html", and checked by shouldFetchMetadata so that stream is
     * not queried again.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while the progress dialog shows; onPrepareDialog reads it
     * to start the lookup, and a non-null value saved in the bundle marks a lookup that was in
     * progress.
     */
    AudioItem trackInfoItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBinding means bindService was called and has not connected yet, serviceBound means
     * onServiceConnected ran; onStop unbinds when either is set, so a bind that never connected is
     * still released.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean retainCustomNonConfigurationInstance;
    /**
     * True only on a fresh launch that did not come from the notification; consumed by the first
     * automatic playTrack in onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Sound type chosen in the context menu (1 ringtone, 2 notification, 3 alarm) and the track
     * index, held across permission prompts; -1 in both means nothing is pending.
     */
    private int pendingType = -1, pendingIndex = -1;
    /**
     * Set when startRefreshing runs before the refresh menu item exists; onCreateOptionsMenu then
     * starts the spinner once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreate sets it true for expandable playlists and
     * the value is saved in the bundle.
     */
    private boolean refreshActionNeeded;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so list and service then share one object.
     */
    private Playlist playlist;

    private CacheStatusListener cacheStatusListener;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView, totalTimeView;
    private Toast toast = null;
    /**
     * Tints applied by applyColors: the primary color goes to play, pause, previous, next and the
     * time and title texts, the secondary color to the shuffle and repeat indicators while those
     * modes are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background of the player bar, taken from applyToolbarColors when its primary color is not
     * -1.
     */
    private int layoutColor;

    /**
     * Feature switches, all true here; each gates one context menu entry in onCreateOptionsMenu or
     * onCreateContextMenu and the matching branch in the selection handlers.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
            contextShareEnabled = true, shareMenuEnabled = true;

    /**
     * Visibility to apply on the next blink tick; the runnable below flips it after each tick, so
     * the current time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // toggles the current time view on and off while paused
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until setCurrentTime has looked the time view up, so a tick that
            // comes before then only leaves blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private PodcastMode playerType = PodcastMode.STREAM;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread;
     * showTrackInfo and onPrepareDialog post through it so dialogs are shown from metadata
     * callbacks on the same thread as the rest of the UI.
     */
    private final Handler handler = new Handler();

    @Override
    protected final boolean isAdEnabled() {
        AndromoActivity.CachedFlag flag = Audio579665.adFlag;
        if (!flag.initialized) {
            // The equals call compares two equal literals, so the value comes down to whether
            // AdConfig.load returns non-null; it is stored in the static flag and reused by every
            // later call.
            flag.value = !"none".equals("none") || AdConfig.load(this) != null;
            flag.initialized = true;
        }
        return flag.value;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio579665_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A toolbarTextColor of -1 means derive the text color from the toolbar theme: the primary
     * color becomes the contrast color of the theme's background; if the theme attribute does not
     * resolve, primaryColor keeps its previous value.
     */
    private void applyColors(int toolbarTextColor) {

        if (toolbarTextColor == -1) {
            int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtil.getBackgroundColor(this, theme);
                primaryColor = ThemeUtil.getContrastColor(color);
            }
        } else {
            primaryColor = toolbarTextColor;
        }
        // The secondary color starts equal to the primary, so without a resolvable toolbar theme
        // the shuffle and repeat indicators get the same tint as the buttons.
        secondaryColor = primaryColor;
        int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int color = ThemeUtil.getBackgroundColor(this, theme);
            // With a theme, the secondary color is a muted variant computed from the toolbar
            // background and the chosen primary, which the indicators use to look dimmer while
            // their mode is off.
            secondaryColor = ThemeUtil.getMutedContrastColor(color, primaryColor);
        }

        // Every lookup is null-checked because these views only exist after the music_controls
        // stub was inflated in onCreate.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int primaryColor, int secondaryColor) {

        // A primary color of -1 leaves the player bar background untouched; the secondary color is
        // handed to applyColors, where -1 again means derive from the theme.
        if (primaryColor != -1) {
            layoutColor = primaryColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(layoutColor);
            }
        }

        applyColors(secondaryColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.Audio579665_activity_title);
        }

        // The player bar sits in a ViewStub; setting the inflated id to NO_ID makes the inflated
        // root keep the id from its own layout, and the control lookups below only find views
        // after this inflation.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields; updatePlayPause looks them up again if they are still
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // There is no null check here, so the audio_main layout must contain a view with the
        // recycler id; every later getAdapter call relies on this field.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Builds each candidate as package name plus "." plus an array entry and compares it with
        // the runtime class name; for example package "com.x" and entry "Audio579665" give
        // "com.x.Audio579665", and the first match sets the index while no match leaves -1.
        if (activityIndex == -1) {
            // determine activityIndex
            String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String thisPackageName = getPackageName() + ".";
            int length = classNames.length;
            for (int index = 0; index < length; index++) {
                String fullClassName = thisPackageName + classNames[index];
                if (thisClassName.equals(fullClassName)) {
                    activityIndex = index;
                    break;
                }
            }
        }

        // Tracks whether the track info dialog was open or being fetched before recreation, so the
        // playlist request below can ask for a maximum age of 0.
        boolean savedTrackInfoShowing = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedTrackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a metadata lookup was running when the activity was destroyed; it
            // counts as showing track info for the playlist age decision.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedTrackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown right away so the player bar keeps its text after rotation,
            // before the service connects and refreshPlayerUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean serviceWasStopped = false;

        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            // AutoPlayTrack is an index to start once the service connects; -1 means none.
            autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);

            // An activity opened from the notification does not start a track by itself.
            if (currentIntent.getBooleanExtra("fromNotification", false)) {
                serviceWasStopped = true;
            }
        }

        // For example a fresh launch from the launcher has no bundle and no notification extra, so
        // autoPlayPending is true; a rotation has a bundle, so it is false.
        autoPlayPending = !serviceWasStopped && savedInstanceState == null;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        boolean isPlaylistManagerActive = Audio579665_PlaylistManager.isLoadingOrExpanding(this);

        if (!isPlaylistManagerActive) {

            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // A saved playlist file is requested with a maximum age of one day, or 0 when
                // track info was showing; the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                long maxAge = DateUtils.DAY_IN_MILLIS; // 24 hours

                if (showingTrackInfo || savedTrackInfoShowing) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built at once from the four parallel resource
                // arrays; the path matches the one used by expandPlaylist, and shuffle and repeat
                // modes come from saved preferences first.
                Playlist.Builder pb = new Playlist.Builder(this);
                pb.path = "Audio579665/playlist_0";
                pb.source = Playlist.Builder.Source.RESOURCE_ARRAYS;

                Resources resources = getResources();

                pb.setTracks(resources.getStringArray(R.array.Audio579665_track_files),
                        resources.getStringArray(R.array.Audio579665_track_titles),
                        resources.getStringArray(R.array.Audio579665_track_descriptions),
                        resources.getStringArray(R.array.Audio579665_track_types));

                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();

                playlist = pb.build();

                // audioService is still null in onCreate, so refreshPlaylistAdapter only attaches
                // the adapter and restores the scroll; automatic play waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshActionNeeded = playlistExpandable;
            }

            // Shows the refresh spinner, deferred through startProgressWhenReady if the menu is
            // not built yet.
            if (Audio579665_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        Ads.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the player bar colors from the toolbar theme.
        applyColors(-1);
    }

    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private static String getEventName() {
        // Lowercases the activity type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no runtime WRITE_SETTINGS grant to check, so writing is assumed
        // to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getMode(this);

        // The guard keeps onStart from binding a second time when playTrack already started a
        // bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The intent carries the START action and a player type of 0; BIND_AUTO_CREATE creates
            // the service if it is not running, and onServiceConnected follows asynchronously.
            Intent intent = new Intent("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop unregisters it and
        // clears the field, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
            // Player state, now-playing text, position, track change and error broadcasts are all
            // handled by AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Results from SetRingtoneService, which setSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Replies from the playlist manager to the load, expand and save requests sent by
        // loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs before the bind completes; with no usable service it shows the idle player bar, and
        // onServiceConnected refreshes it again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After coming back from the stopped state an expandable playlist is brought up to date
        // with the manager: EXPANDED triggers a new expansion, SAVED a reload with a one-day
        // limit, and any other status does nothing.
        if (playlistExpandable) {
            Ads.refresh();

            PlaylistStatus status = Audio579665_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause lets restoreListPosition scroll back to the same row the next time
        // the adapter is set.
        saveListPosition();

        retainCustomNonConfigurationInstance = false;
    }

    @Override
    public final void refreshContent() {
        super.refreshContent();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        Ads.load(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written out on stop unless the manager is already saving or expanding,
        // so two write requests do not overlap.
        if (playlistExpandable && !Audio579665_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding when only serviceBinding is set also releases a bind that has not connected
        // yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes refreshPlayerUi take the service's now-playing text again,
        // and clearing seekBar makes it look the bar up again after restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed here; a new expansion after restart starts it again.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup keeps its listener from showing a dialog after the activity is
        // gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainCustomNonConfigurationInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name; a changed key silently
     * loses that value after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it shows; otherwise no value is
        // written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The service hands out a binder whose reference yields the service; audioService can
            // still end up null, and the code below checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            refreshPlayerUi();

            // Paused playback of this playlist makes the current time blink straight away.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks gets this playlist with no automatic play; a service
                // holding the same playlist is adopted so list and service share one instance; a
                // service playing a different non-empty playlist is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack wins over the pending default; both are consumed here,
                // so for example AutoPlayTrack 3 plays track 3 and clears autoPlayPending so track
                // 0 is not started as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the saved modes now that the service can
            // be consulted.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Cache service counterpart of audioServiceConnection.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // load the cache that playlist items are downloaded to
            if ("audio_cache.dat".length() > 0) {
                // If the service has a cache loaded under another name, an unnamed one is replaced
                // by loading audio_cache.dat, while a named one is saved and unloaded first; with
                // no cache loaded, audio_cache.dat is loaded directly.
                if (audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.loadCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.saveCache(audioCacheService.currentFileName, audioCacheService.currentCache);
                            audioCacheService.unloadCache(audioCacheService.currentFileName);
                            audioCacheService.loadCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.loadCache("audio_cache.dat", false);
                }
            }

            // merge the playlist cache file back into the current cache file
            if ("Audio579665_cache.dat".length() > 0
                    && !AudioCacheService.isCacheFileLoaded(audioCacheService, "Audio579665_cache.dat")
                    && !"Audio579665_cache.dat".equals(audioCacheService.currentFileName)) {
                // The per-activity cache file is merged into the current cache and then deleted by
                // AudioCacheLoader, unless that file is already loaded or is the current file.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FILENAME",
                        "Audio579665_cache.dat");
                intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.MERGE_AND_DELETE",
                        true);
                audioCacheService.startService(intent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache status listener is dropped together with the binding.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Sends the resource ids of the four track arrays to the playlist manager so it builds the
     * tracks itself, after storing an empty playlist with the same path and modes as its current
     * playlist; the reply is PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING status
     * that stops the spinner.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio579665_PlaylistManager.class);

        Playlist.Builder pb = new Playlist.Builder(this);
        pb.path = "Audio579665/playlist_0";

        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        Playlist playlist = pb.build();
        Audio579665_PlaylistManager.setCurrentPlaylist(playlist);

        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio579665_track_files);
        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio579665_track_titles);
        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio579665_track_descriptions);
        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio579665_track_types);

        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME",
                "Audio579665_playlist.json");
        // The manager also saves after expanding, which is why the PLAYLIST_EXPANDED handler does
        // not call savePlaylist.
        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);
        startRefreshing();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Automatic play needs both a playlist and a connected service; without them the pending
        // request stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this same
                // playlist is left paused, and autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request the method returns early and leaves autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Checked before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist or playing the old one gets the new
                // playlist below, while a service playing something else is not switched.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // Modes are read before the replacement so the saved preferences, or the old
                // playlist's modes, carry over to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio579665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service adopt the new playlist while keeping its current track,
                    // when it was playing this playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    // Writes the loaded playlist back so the modes just applied are stored with
                    // it.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was usable, so the tracks are built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handover as for a loaded playlist, without a save, since the expand request
                // asked the manager to save afterwards.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio579665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshing();
            } else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the UI, by stopping
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background over the playlist to bring the cache service's per-item flags and
     * statuses in line with the files on storage and with the player's state, returning whether
     * anything changed; it reads the activity's fields through the activity field from the
     * background thread.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

        Audio579665 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                String state = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here, since only the existence of cached
                // files is checked.
                boolean isExternalStorageMounted =
                        Environment.MEDIA_MOUNTED.equals(state)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Queued downloads are only requested when ConnectivityUtil allows downloading.
                boolean downloadAllowed = ConnectivityUtil.canDownload();

                if (activity.audioService != null) {

                    // When the service plays another playlist, an empty item stands in for the
                    // current track, so no row of this playlist counts as current.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.path;
                            boolean isCurrentTrack;
                            // Paths are normalized and compared ignoring case; for example two
                            // spellings of the same path that differ only in letter case count as
                            // the same track.
                            if (currentItem != null && item.path != null && currentItem.path != null) {
                                isCurrentTrack = AudioItem.normalizePath(item.path)
                                        .equalsIgnoreCase(AudioItem.normalizePath(currentItem.path));
                            } else {
                                isCurrentTrack = false;
                            }
                            if (activity.audioCacheService.hasItem(fromUri)) {

                                // An item flagged as downloaded whose file is missing loses its
                                // flag; an item with DOWNLOADED status but no flag gets the flag
                                // when the file exists, otherwise its status falls back to NONE.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // ensure download/play status agrees with the audio cache service
                                if (cacheItem.downloaded) {
                                    if (!(isExternalStorageMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isExternalStorageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // A queued item is handed to the downloader only when it is
                                // downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.path);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING status on any track other than the
                                    // one the service is playing is reset to STOPPED, so only one
                                    // row can show as playing.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // ensure status agrees with internal player status
                            if (playlistIsPlaying && isCurrentTrack) {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and left unchanged
                                // in any other state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service only the downloaded flags are reconciled; play
                    // statuses are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.path;
                            if (activity.audioCacheService.hasItem(fromUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // ensure download/play status agrees with the audio cache service
                                if (cacheItem.downloaded) {
                                    if (isExternalStorageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // A Boolean result, cast back in onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one cache
            // entry changed.
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a different playlist, so another
            // player's state never shows in this bar.
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }

            if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra(
                        "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.STATE");
                intent.getIntExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PLAYER_TYPE", 0);

                // The broadcast must carry a valid State name; valueOf throws for a missing or
                // unknown name.
                AudioService.State newState = AudioService.State.valueOf(stateName);

                switch (newState) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // puts progress back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);

                        resetBlink();

                        // For example a stop while the bar shows a track title blanks it, while a
                        // bar already showing the no-track text keeps it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPause(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row shows its current play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.POSITION_CHANGED"
                    .equals(action)) {

                if (seekBar != null) {
                    // Positions are milliseconds, the same unit as the seek bar maximum set from
                    // getDuration in refreshPlayerUi.
                    int positionMillis = intent.getIntExtra(
                            "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMillis);
                    setCurrentTime(TimeFormat.format(positionMillis));
                }
            } else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                        "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a non-empty text while the service is
                // stopped is blanked unless the bar already shows the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Last text put on the title view, kept even when the view is missing; it is saved in the
     * bundle and compared with the no-track string to decide when to replace the title.
     */
    private String statusText;

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getString(R.string.Audio579665_activity_title);
    }

    private void playTrack(int track) {
        // The current index is set on the local playlist even when the service is not available,
        // so the list can still mark the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is fetched through the adapter with the same index; without an item or a
        // service nothing is sent.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            // The service always switches to this playlist first, so the track index below refers
            // to this list.
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            // startService will call onStartCommand in the service
            Intent preparePlayerIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // startService delivers the play action and index to the service's onStartCommand.
            preparePlayerIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TRACK_INDEX",
                    track);
            startService(preparePlayerIntent);

            // Cleared so refreshPlayerUi replaces the title with the new track's now-playing text.
            trackTitleView = null;

            if (serviceBound == false) {

                // onServiceConnected is called by bindService
                serviceBinding = true;
                // The play intent doubles as the bind intent; onServiceConnected then refreshes
                // the player bar, so the method returns here.
                bindService(preparePlayerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * App-wide named preferences that hold REPEAT_MODE and PLAYLIST_MODE; the list position uses
     * the activity's own getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The new mode goes to the service, the playlist, the indicator and the preferences, so
        // the getRepeatMode fallbacks all agree afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // remember setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the saved mode is already in place when
                // getRepeatMode reads it next.
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Reshuffles the displayed playlist every time shuffle is turned on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            // keep the service's shuffle order in sync with the displayed playlist

            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleListCopied = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The shuffle order is copied only when the service playlist is empty or
                        // has as many items as the order; for example a 10-entry order and a
                        // 10-item service playlist are copied so both pick the same next track,
                        // while a 12-item service playlist is reshuffled on its own.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            // A new list is made, so later reshuffles of the displayed playlist do
                            // not change the service's order.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder); // copy shuffled list
                            shuffleListCopied = true;
                        }
                    }
                }
                if (shuffleListCopied == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // remember setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF when no value is stored, so the fallbacks below only run
        // when getPrefs returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode: saved preference first, which defaults to SEQUENTIAL
        // when nothing is stored.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 when no position was saved yet.
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, for example with an empty list, and is stored as 0.
            int topItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemPos == -1) {
                topItemPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItemPos);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values exist before restoreListPosition
                    // can run again.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon; otherwise it is removed
        // from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now that refreshItem is set.
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.inflateCommonMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The checked submenu entry is set each time the menu is shown: SEQUENTIAL checks shuffle
        // off, any other mode checks shuffle on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {

                int id = R.id.shuffle_mode_off;

                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem item = shuffleModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int id = R.id.repeat_mode_off;

                // OFF and any other mode fall to the default and keep repeat_mode_off checked.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Items left unhandled go on to the base class through the final return.
        switch (item.getItemId()) {
            // Repeat items only act when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items change the mode but stay unhandled, so the base class also
                // receives them.
                handled = false;
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before the expansion replaces the list contents.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio579665_activity_title);
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // With a current track in the service the message is the listening_to text plus
                // the item's URL; otherwise it comes from the playlist's current item; for example
                // now-playing text "Track A" on a URL item gives listening_to filled with "Track
                // A", then a space and the path.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareBody = "";
                // An empty message falls back to listening_to filled with this activity's title.
                if (message.length() == 0) {
                    shareBody = getString(R.string.listening_to,
                            ActivityTitles.get(this, activityIndex));
                } else {
                    shareBody = message;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // stop command
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                // Counted as handled even without a service, so the base class never sees the stop
                // item.
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        if (audioService != null) {
            return playlist != null && playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back through getItemId.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The track info entry is added only for an existing item; a missing item gets a
                // generic header but keeps the other entries.
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // -1 as item id goes straight to the base class.
        if (index != -1) {
            int group = item.getGroupId();

            if (group == 6) { // track info
                if (playlist != null) {
                    AudioItem toSend = playlist.getItem(index);
                    if (toSend != null) {
                        // onPrepareDialog starts the lookup for this item when the progress dialog
                        // is shown.
                        trackInfoItem = toSend;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else if (group == 1) { // ringtone
                if (ringtoneEnabled) {
                    // Sound groups 1, 2 and 3 need the system-settings write grant first, then
                    // storage permission inside setSoundWithPermission; the group number is passed
                    // on as the sound type.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
            } else if (group == 2) { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
            } else if (group == 3) { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
            } else if (group == 4) { // share
                if (contextShareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text is built the same way as the options menu's fallback.
                            String message = buildNowPlayingText(audioItem);

                            String shareBody = "";
                            if (message.length() == 0) {
                                shareBody = getString(R.string.listening_to,
                                        ActivityTitles.get(this, activityIndex));
                            } else {
                                shareBody = message;
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
            } else if (group == 11) { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent for the cache service to
                        // fire once the download finishes; a second request code for the load
                        // intent keeps the two PendingIntents from matching each other.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio579665_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TITLE",
                                    title);
                        }
                        // The load intent, also passed as a PendingIntent, lets the service reload
                        // this activity's playlist file when the play intent fires.
                        Intent loadIntent = Audio579665_PlaylistManager.createLoadIntent(this,
                                "Audio579665_playlist.json");
                        playIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with autoplay and the PendingIntent goes to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.path, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI",
                                        audioItem.path);
                                downloadIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio579665_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (group == 12) { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Same direct-or-intent choice as download and play, with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.path);
                        } else {
                            Intent intent = new Intent(
                                    "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI",
                                    audioItem.path);
                            intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
            } else if (group == 13) { // stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String fromUri = audioItem.path;
                        if (audioCacheService.currentCache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = audioCacheService.currentCache.getStatus(fromUri);
                            // A cancel is only sent for an item that is still queued or
                            // downloading; it names the item, the current time and the current
                            // cache file.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent(
                                        "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI",
                                        fromUri);
                                intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
            } else if (group == 14) { // play
                // Play and stream both go through playTrack, which lets the service choose how to
                // play the item.
                playTrack(index);
                getEventName();
                getString(R.string.Audio579665_activity_title);
            } else if (group == 15) { // stream
                playTrack(index);
                getEventName();
                getString(R.string.Audio579665_activity_title);
            } else if (group == 16) { // pause
                // Pause and stop only act when the chosen row is the service's current track of
                // this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (group == 17) { // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (group == 18) { // reset progress
                if (audioService != null && playlist != null) {
                    boolean needToRefreshListView = false;
                    // The current track also seeks to 0; any other track only has its stored
                    // progress zeroed, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemPath(index), 0);
                        }
                        needToRefreshListView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemPath(index), 0);
                        needToRefreshListView = true;
                    }
                    if (needToRefreshListView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (group == 19) { // delete local file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or with a DELETE intent when it
                        // is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(audioItem.path);
                        } else {
                            Intent intent = new Intent(
                                    "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.FROM_URI",
                                    audioItem.path);
                            startService(intent);
                        }
                    }
                }
            } else {
                return super.onContextItemSelected(item);
            }

            // Every recognized group reports the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void setSoundWithPermission(int type, int index) {
        // Stored first, so onRequestPermissionsResult and the dialog listeners know which sound
        // and track were requested.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the request only happens after the
            // user presses OK in showPermissionDialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // The sound type doubles as the permission request code, so 1, 2
                                // and 3 map back to ringtone, notification and alarm in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio579665.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(rationale, onClickListener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted; the type is the context menu group

            switch (type) {
                // Permission is already held, so the sound is set at once from the group number
                // and the pending values are cleared.
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by which; dismissing the
        // dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission; each sets the sound for
        // pendingIndex only when the first result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted, denied or passed to the base
        // class.
        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        // OK opens the system screen where this package can be given
                        // write-settings access; request code 50 is matched in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Cleared before posting, so a cancel of the progress dialog meanwhile no longer finds a
        // running task.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted through the handler so the dialogs change on the activity's thread, after the
            // task callback returns.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, so only one is
                    // ever shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.path);
                }
            });
        }
    }

    // a stream whose metadata page failed before is not queried again
    private boolean shouldFetchMetadata(String url) {
        // Null paths also report false.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Activity-managed dialogs are built once per id and reused until removeDialog, so the
        // content is set in onPrepareDialog rather than here.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and forgets its item; with
                // no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // An empty or missing title shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description rows are hidden together when the text is empty; with a description
                // the saved scroll is reapplied in a post, after the ScrollView has laid out its
                // content.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here, so it runs on every showDialog of the progress dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream is queried unless its last lookup failed; a null result
                    // records its path in lastBadHtml, so the next request skips straight to
                    // showTrackInfo with empty metadata.
                    if (shouldFetchMetadata(item.path)) {
                        trackInfoItem = item;
                        StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                if (metadata == null) {
                                    lastBadHtml = item.path;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(streamListener);
                        metadataTask = task;
                        task.execute(item.path);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                // File and asset lookups share this listener; a missing or empty title falls back
                // to the item's title, and the shoutcast line stays empty.
                MetadataTask.Listener fileListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(fileListener);
                    metadataTask = task;
                    try {
                        String path = item.path;
                        String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder; for example folder
                        // "audio" and path "a.mp3" give "audio/a.mp3", while a null or empty
                        // folder uses the path alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything else is read as a file path.
                FileMetadataTask task = new FileMetadataTask(fileListener);
                metadataTask = task;
                task.execute(item.path);
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed in a
            // post.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Heading, divider and text are shown or hidden together; trackInfoView must already be
     * inflated, which onPrepareDialog checks before calling.
     */
    private void showTrackInfoLine(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
        // false.
        return (tm == null) ||
                (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: writable storage, playlist, valid index, not a live stream, and
     * telephony for ringtones; each failure shows a long toast and stops.
     */
    private void setSound(int index, int soundType) {

        if (Audio579665.isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    boolean isLiveStream = audioItem.source.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(Audio579665.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasModem = hasTelephony();
                    if (hasModem == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio579665.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type, and reports back with RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(Audio579665.this, SetRingtoneService.class);
                    intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio579665.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio579665.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio579665.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers only pass the three RingtoneManager types; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Unlike CacheStatusTask, read-only storage counts as not mounted here.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 50 is the code used by requestWriteSettings; the result code is ignored and the grant is
        // checked again directly, continuing with the pending sound when it is now granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // For example title "T" with artist "A", no album and year "Y" gives "T (A, Y)";
                // with only an album it gives "T (album)"; with no extras just "T".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = audioItem.title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = audioItem.title;
                }
                // Items with a URL get the path appended after a space.
                if (audioItem.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + audioItem.path;
                }
            } else if (audioItem.path != null && audioItem.path.length() > 0) {
                // With no title the path alone is used.
                trackInfo = audioItem.path;
            }
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent prepareIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                prepareIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                prepareIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.extra.PLAYER_TYPE",
                        0);

                startService(prepareIntent);

                getEventName();
                getString(R.string.Audio579665_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // stop command
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next are service commands;
            // otherwise only the local current index moves and the list is redrawn, without
            // playing anything.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio579665.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio579665.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) { // shuffle mode
            // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
            // mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void startRefreshing() {
        if (refreshItem != null) {
            // A ProgressBar replaces the refresh icon; without the menu item the request is
            // deferred until onCreateOptionsMenu.
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Also drops a deferred start, so a later menu creation shows no spinner.
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // Looked up on each call since onStop clears the field; without a seek bar nothing else in
        // the bar is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // The seek bar maximum is the duration in milliseconds, so progress values are
                // positions in milliseconds.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when none was set yet or it shows the no-track
                    // string, so an error message already in the bar stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPositionMillis = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00; the duration uses the
                    // same rule.
                    if (currentPositionMillis != -1) {
                        seekBar.setProgress(currentPositionMillis);

                        setCurrentTime(TimeFormat.format(currentPositionMillis));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int durationMillis = audioService.getDuration();
                    if (durationMillis != -1) {
                        setTotalTime(TimeFormat.format(durationMillis));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress updates while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser) {

                                // Only user drags seek, and only while the service holds this
                                // playlist; programmatic setProgress calls pass fromUser false.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        });

                updatePlayPause(audioService.isPlaying());
                return;
            }
            // Idle state when the service is missing or holds another playlist: disabled bar, zero
            // times, no-track title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPause(false); // the buttons
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the JSON playlist file no older than maxAgeMillis and replies with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent(
                "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.action.LOAD",
                null, this, Audio579665_PlaylistManager.class);
        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME",
                "Audio579665_playlist.json");
        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Reschedules itself every second only while the service is playing, so the updates stop on
     * pause or stop and refreshPlayerUi starts them again.
     */
    private final Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPositionMillis = audioService.getCurrentPosition();
                    if (currentPositionMillis != -1) {
                        seekBar.setProgress(currentPositionMillis);
                        setCurrentTime(TimeFormat.format(currentPositionMillis));
                    } else {
                        seekBar.setProgress(currentPositionMillis);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.action.SAVE",
                null, this, Audio579665_PlaylistManager.class);
        serviceIntent.putExtra("com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.PlaylistManager.extra.FILENAME",
                "Audio579665_playlist.json");
        // The manager reads the playlist from its static current-playlist slot, so it must be set
        // before the save request is sent.
        Audio579665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updatePlayPause(boolean isPlaying) {
        // The play button shows unless this playlist is playing in the service; for example a
        // service playing another activity's playlist still leaves play visible, and exactly one
        // of the two buttons is visible.
        boolean playButtonEnabled = !(isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playButtonEnabled) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playButtonEnabled) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Shuffle on tints the current icon with the primary color; off and any other mode
            // reset the icon and use the dimmer secondary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK switches to the repeat-one icon, ALL_TRACKS uses the plain icon in the
            // primary color, and OFF uses the plain icon in the secondary color.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));

                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(
                            ThemeUtil.getAttributeColor(this, R.attr.colorPrimary));

                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(Audio579665.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Looked up once and cached after the player bar exists.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the saved state and the no-track comparisons
        // stay correct.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetBlink() {
        // Stopping the blink also makes the time visible, so it is not left hidden mid-blink.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the cache service to turn a file name into a path; a null or empty name reports
        // false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata is compared by identity with the shared empty instance, so only that instance
        // counts as empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // For example item title "Radio" and song "News" give "Radio", a blank line, then
                // "News".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream block lists online status, current and unique listeners, peak, maximum
            // and bitrate on separate lines.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream items never show artist, album or year.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Looks the seek bar up when the field was cleared, so a stop still resets the bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkHandler != null) {
            // The running flag keeps repeated Paused broadcasts from posting extra ticks.
            if (!blinkHandler.running) {
                blinkHandler.handler.postDelayed(blinkHandler.runnable, blinkHandler.interval);
                blinkHandler.running = true;
            }
        }
    }

    // hands the new playlist to the service, keeping the current track when the service playlist changed
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Compares the activity's playlist with the service's field by field unless they
                // are the same object; any difference, or a null playlist here, marks them as
                // different.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtil.equal(servicePlaylist.name, current.name)
                                || !ObjectUtil.equal(servicePlaylist.id, current.id)
                                || !ObjectUtil.equal(servicePlaylist.path, current.path)
                                || !ObjectUtil.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtil.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtil.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtil.equal(servicePlaylist.items, current.items)
                                || !ObjectUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When they differ, the service is left alone unless its playlist isSameAs the
                    // new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's own index no longer points at its current item, that item
                    // is searched in the new playlist, first by equals and then by path ignoring
                    // case; for example a current item at position 4 of the new list sets the new
                    // current index to 4.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String path = currentItem.path;
                                if (newPlaylist.items != null && path != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (path.equalsIgnoreCase(newPlaylist.items.get(i).path)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands fetched stream info for this audio item to showTrackInfo.
     */
    final class StreamInfoHandler implements StreamInfoFetcher.Listener {
        final AudioItem audio;

        StreamInfoHandler(final AudioItem audio) {
            this.audio = audio;
        }

        @Override
        public final void onStreamInfo(final StreamInfo streamInfo) {
            showTrackInfo(audio, streamInfo);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only codes -3 and -1 show the message in the player bar; other codes are ignored.
            if (code == -3 || code == -1) {
                setTrackTitle(message);
            }
        }
    }

    final class TrackInfoHandler implements TrackInfoCallback {
        final AudioItem audio;

        TrackInfoHandler(final AudioItem audio) {
            this.audio = audio;
        }

        /**
         * A null trackInfo still shows the track info dialog, with artist and album blank; the
         * title always comes from the AudioItem.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Clears the lookup state and removes the progress dialog before filling the fields,
            // the same steps as the file metadata listener.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            metadataTask = null;
            trackInfoItem = null;
            trackInfoTitle = audio.title;
            if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
            }
            else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
            }
            // The description is always blank on this path.
            trackInfoDescription = "";
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog with only the item's title; artist, album and description are
     * cleared.
     */
    final class TitleOnlyTrackInfo implements Runnable {
        final AudioItem audio;

        TitleOnlyTrackInfo(final AudioItem audio) {
            this.audio = audio;
        }

        public final void run() {
            new TrackInfoHandler(audio).onTrackInfo(null);
        }
    }

    /**
     * Posting this to handler dismisses the progress dialog and shows a toast; unlike the other
     * paths it leaves metadataTask and trackInfoItem unchanged.
     */
    final class TrackInfoFailure implements Runnable {
        /**
         * Dismisses the progress dialog and shows a long toast; no track dialog opens.
         */
        public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio579665.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
