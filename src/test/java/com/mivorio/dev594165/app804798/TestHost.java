/*
 * Gives tests one static host whose state holds across a test, from start() until the next call.
 * start() resets the app's listed statics and the host's lists, queues AsyncTask work in tasks,
 * and tells the shadow application which binder each service returns. Service controllers are kept
 * by class name: service() creates one on first use and deliver() looks it up from a started
 * intent's component. round() drains started intents, then queued tasks, then idles loopers;
 * idle() repeats rounds until one does nothing, and await() polls rounds until enough broadcasts
 * have been recorded. Call start() before listen(), before opening screens, and before idle() or
 * await().
 */
package com.mivorio.dev594165.app804798;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * Plays the Android host's part under Robolectric, which runs no service by itself: the services
 * that the app binds are created and connected, the intents it starts are delivered to their
 * services, and background tasks and loopers are run until the app is idle. Local broadcasts of
 * chosen actions are recorded.
 */
final class TestHost {
    /**
     * Package prefix; static names in STATICS and the short action names given to listen() and
     * received() are joined to it.
     */
    static final String P = "com.mivorio.dev594165.app804798.";
    /** Static state that Robolectric keeps from one test to the next; start() clears it. */
    private static final String[] STATICS = {"android.support.v4.content.LocalBroadcastManager.mInstance",
            P + "AudioCacheService.cacheMaps", P + "AudioService.instance", P + "CachePrefs.appContext",
            P + "Audio323311_PlaylistManager.currentPlaylist", P + "Audio323312_PlaylistManager.currentPlaylist",
            P + "Audio323314_PlaylistManager.currentPlaylist"};
    static final List<Intent> broadcasts = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<Runnable> tasks = new ArrayList<>();
    private static Application app;
    /**
     * Grows across services and is not reset by start(), so each startCommand gets an id that has
     * not been used before.
     */
    private static int startId;

    private TestHost() {
    }

    /** Call first in each test: the application is new, and so is the app's static state, as in a new process. */
    static void start() {
        for (String name : STATICS) {
            try {
                // Splits at the last dot: "…AudioService.instance" gives the class "…AudioService"
                // and the field "instance", which is then set to null.
                final Field field = Class.forName(name.substring(0, name.lastIndexOf('.')))
                        .getDeclaredField(name.substring(name.lastIndexOf('.') + 1));
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A listed field that cannot be found fails the test at once rather than letting
                // state carry over.
                throw new AssertionError(e);
            }
        }
        app = RuntimeEnvironment.getApplication();
        services.clear();
        tasks.clear();
        broadcasts.clear();
        // AsyncTask work is queued here instead of running on a thread, and round() runs it on the
        // test thread in the order it was queued.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The player is bound by any intent for it; the cache by its START intent.
        final Intent player = new Intent(app, AudioService.class);
        // Creating the service here returns its binder for every bind to that component, so the
        // app is connected to the same instance that service() gives the test.
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(), service(AudioService.class).onBind(player));
        final Intent cache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /** The running instance of a service class, created as the host would on first use. */
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        // The cast is checked, so a controller built for another class fails here instead of
        // later.
        return serviceClass.cast(controller.get());
    }

    /** Destroys a running service, as the host does once it is stopped and unbound; the next use creates a new one. */
    static void stop(Class<? extends Service> serviceClass) {
        // Removing the controller makes the next service() call build and create a new instance.
        services.remove(serviceClass.getName()).destroy();
    }

    /** Records the local broadcasts of these actions (named after P) in {@link #broadcasts}. */
    static void listen(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // Intents that carry the default category match this filter as well as intents that carry
        // none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kept in arrival order across all listened actions; start() empties the list.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The recorded broadcasts of an action (named after P). */
    static List<Intent> received(String action) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Runs started services, background tasks and loopers until nothing is left to do. */
    static void idle() {
        // Work is done in the loop condition; the cap of 200 rounds ends the loop even when a
        // service or looper keeps posting work.
        for (int round = 0; round < 200 && round(true); round++) {
        }
    }

    /**
     * For work that runs on in the services' own threads (downloads): runs the host without waiting
     * for those threads until `count` broadcasts of the action have come; returns the last of them.
     */
    static Intent await(String action, int count) {
        // Waits at most 15 seconds in all, counted from the first call of this loop.
        final long end = System.currentTimeMillis() + 15000;
        while (received(action).size() < count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no broadcast " + action + " (got " + broadcasts + ")");
            }
            // round(false) idles only the main looper, so threads that the services own run on
            // their own; when nothing was done it sleeps 5 ms (5000000 ns) to give them time.
            if (!round(false)) {
                LockSupport.parkNanos(5000000);
            }
        }
        // count is 1-based: for count 2 this returns the broadcast at index 1.
        return received(action).get(count - 1);
    }

    /** A response body of `size` bytes in a repeating pattern. */
    static byte[] body(int size) {
        final byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The product wraps to a byte: i = 9 gives 279, stored as 23; since 31 is odd the
            // pattern repeats every 256 bytes.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    /** One round of delivering started intents, running tasks and idling loopers; false if there was nothing to do. */
    private static boolean round(boolean wait) {
        boolean busy = false;
        Intent intent;
        // Delivers every intent started since the last round, including ones started by services
        // during this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent, wait);
            busy = true;
        }
        while (!tasks.isEmpty()) {
            // A task may queue further tasks; taking from the front runs them after the ones
            // already waiting.
            tasks.remove(0).run();
            busy = true;
        }
        // Iterates over a copy, because idling a looper can create new loopers while the loop
        // runs.
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            // Without wait, only the main looper is idled and the services' own threads are left
            // alone.
            if ((wait || looper == Looper.getMainLooper()) && !shadowOf(looper).isIdle()) {
                shadowOf(looper).idle();
                busy = true;
            }
        }
        return busy;
    }

    private static void deliver(Intent intent, boolean wait) {
        final String name = intent.getComponent().getClassName();
        try {
            // Makes sure an instance exists, creating a new one if it was stopped and destroyed
            // earlier.
            service(Class.forName(name).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        final ServiceController<? extends Service> controller = services.get(name);
        // Flags 0 and a fresh start id, as the host passes to onStartCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
        if (!wait) {
            return;
        }
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            if (looper != Looper.getMainLooper()) {
                // Runs, on the test thread, the work that the start posted to the loopers of other
                // threads.
                shadowOf(looper).idle();
            }
        }
        // A service that is not bound and stopped itself is destroyed, as the host does once its
        // queue is empty; the next start creates a new one.
        if (!name.equals(AudioService.class.getName()) && !name.equals(AudioCacheService.class.getName())
                && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(name);
        }
    }
}
