/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker, in arrival order,
 * with a foreground notification started in onCreate through AudioCacheSaver's helper. For each
 * request it resolves a map, marks the key as downloaded, writes the whole map back with
 * AudioCacheSaver.writeMap and broadcasts the outcome.
 */
package com.mivorio.dev594165.app804798;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache map file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY, PATH): the registered map of that name,
 * else the one in the file, else a new one, is updated and written back. Broadcasts SAVED with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev594165.app804798.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev594165.app804798.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804798.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev594165.app804798.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev594165.app804798.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev594165.app804798.extra.PATH";
    private static final int NOTIFICATION_ID = 0x5a7e0002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        try {
            // A map registered with AudioCacheService comes first, so its in-memory entries are
            // kept in the written file. Next comes the copy readMap returns, and when that is null
            // as well, a new empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheLoader.readMap(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // The three setters record the key as persisted at path and DOWNLOADED, and the file
            // written next holds that state.
            map.setPath(key, path);
            map.setPersisted(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            // This is set only after the write returns. Any IOException or JSONException on the
            // way, including one from readMap, leads to ERROR.
            saved = true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        // On success every extra of the request is copied back (AUTOPLAY and AUTOPLAY_INTENT among
        // them), so the receiver can act on the original request.
        if (saved) {
            result.putExtras(intent);
        }
        // KEY is put last, so an ERROR broadcast also names the track.
        AudioCacheLoader.broadcast(this, result.putExtra(EXTRA_KEY, key));
    }
}
