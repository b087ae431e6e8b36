/*
 * Answers the cache settings and gives the cache folder through static methods that all read one
 * shared application context, set by init(). Every reader first copies the volatile context into a
 * local variable. A context set by init() on one thread is therefore seen on others, and each call
 * works with a single value throughout.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The audio cache settings, read from the SharedPreferences file "CachePrefs" (keys cache_enabled,
 * keep_cached, auto_download; all on unless set otherwise), and the cache directory. AudioCacheService
 * hands over the application context in onCreate; until then the settings read as their defaults,
 * getContext() is null and getCacheDirectory() cannot be called.
 */
public class CachePrefs {
    private static final String PREFS_NAME = "CachePrefs";
    /**
     * Holds the application context rather than the one passed in, so keeping it in a static field
     * does not keep a screen or service alive.
     */
    private static volatile Context appContext;

    static void init(final Context context) {
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    /** Downloads go to the cache only while the cache is enabled. */
    public static boolean isCacheEnabled() {
        return getBoolean("cache_enabled");
    }

    /** Downloaded files are kept after they have been played. */
    public static boolean isKeepCached() {
        return getBoolean("keep_cached");
    }

    /** Downloads left queued are started again on their own. */
    public static boolean isAutoDownload() {
        return getBoolean("auto_download");
    }

    /** The folder of the cached audio files: in the app's external files, else in its own files. */
    static File getCacheDirectory() {
        final Context context = appContext;
        // getExternalFilesDir returns null when external storage is not available; only then is
        // the folder placed under the app's internal files.
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir;
    }

    private static boolean getBoolean(final String key) {
        final Context context = appContext;
        if (context == null) {
            // With no context yet this gives the same true that the stored preferences default to,
            // so a setting reads alike before and after init() until a value is stored.
            return true;
        }
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, true);
    }
}
