package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, as Android plays it: it launches the launcher activity, creates each service
 * the app starts or binds once, delivers the recorded starts to it, and hands binds the
 * AudioService's binder. Robolectric's MediaPlayer gets one second of media for any source, the
 * length of the shipped clips, and the device has its shared storage mounted.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost() {
        // Each host is a new process: what the app keeps in static fields starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio579665_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioService audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    public Audio579665 launch() {
        return launch(new Intent(app, Audio579665.class));
    }

    public Audio579665 launch(Intent intent) {
        ActivityController<Audio579665> controller = Robolectric.buildActivity(Audio579665.class, intent).setup();
        pump();
        return controller.get();
    }

    /**
     * Delivers every service start and runs the main thread and the services' worker threads until
     * the app's work has been quiet for a while.
     */
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                deliver(intent);
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Hands the app a playlist as the playlist manager does when it has loaded one.
     */
    public void deliverPlaylist(Playlist playlist) {
        Audio579665_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi.Audio579665.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        pump();
    }

    /**
     * Moves the main thread's clock on, as time passing while the app runs.
     */
    public void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(serviceClass);
            services.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the screen shows: the action bar title, each track row and the player bar.
     */
    public static List<String> screen(Audio579665 activity) {
        List<String> lines = new ArrayList<>();
        lines.add("[" + activity.getSupportActionBar().getTitle() + "]");
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            lines.add("  " + text(row, R.id.title) + " - " + text(row, R.id.description));
        }
        View screen = activity.getWindow().getDecorView();
        lines.add("  |> " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / "
                + text(screen, R.id.time_total)
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  playing" : ""));
        return lines;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
