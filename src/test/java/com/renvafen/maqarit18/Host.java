package com.renvafen.maqarit18;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part in the tests: Robolectric only records started and bound services, so
 * this hands each recorded intent to the real service class, as the system would.
 */
final class Host {
    private static final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static int startId;

    private Host() {
    }

    /**
     * The running instance of a service, created on first use; a bindService with one of the
     * given actions reaches it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls, String... bindActions) {
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent(application(), cls)).create().get();
            running.put(cls, service);
        }
        for (String action : bindActions) {
            Intent intent = new Intent(action, null, application(), cls);
            shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service.onBind(intent));
        }
        return (T) service;
    }

    /** Starts one intent on its service, as startService would. */
    static void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers every recorded start until nothing is left, waiting for IntentService threads. */
    static void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(application()).getNextStartedService()) != null) {
                started.add(next);
            }
            for (Intent intent : started) {
                deliver(intent);
            }
            boolean busy = false;
            for (Service service : running.values()) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (started.isEmpty() && !busy
                    && shadowOf(application()).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("services did not settle");
    }

    /**
     * Plays the host's media part: its player knows the two bundled tunes, each lasting
     * durationMs, told apart by their place in the package.
     */
    static void addBundledTracks(int durationMs) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] {"morning.wav", "evening.wav"}) {
            AssetFileDescriptor afd = application().getAssets().openFd("Audio469695/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new MediaInfo(durationMs, 0));
            afd.close();
        }
    }

    /** Launches the screen as the launcher would, with the services it binds in place. */
    static ActivityController<Audio469695> launch() {
        // AsyncTasks run where they are executed, so their results are in when settle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service(AudioService.class, "com.renvafen.maqarit18.audio.action.START",
                "com.renvafen.maqarit18.audio.action.PLAY");
        service(AudioCacheService.class, "com.renvafen.maqarit18.AudioCache.action.START");
        ActivityController<Audio469695> controller =
                Robolectric.buildActivity(Audio469695.class).setup();
        screens.add(controller);
        settle();
        return controller;
    }

    /**
     * Closes the screens and stops the services this started, so the next test begins with none
     * (the support library's one LocalBroadcastManager would otherwise keep their receivers).
     */
    static void reset() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.close();
            }
        }
        screens.clear();
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio469695_PlaylistManager.setCurrentPlaylist(null);
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }
}
