/*
 * Thread-safe, ordered store of cache records keyed by url. The setters create a record on first
 * use, change it under the map's lock, and notify statusListener only after the lock is released,
 * and only when a value really changed. Persistence runs through toJson/fromJson. merge combines
 * two maps without holding both locks at once, and setPersisted(false) deletes the record's file
 * from the cache directory.
 */
package com.mivorio.dev594165.app804798;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of the audio cache, keyed by track url, with their files in the cache directory.
 * Every change of a record is told to statusListener. Un-persisting a record whose file is on disk
 * deletes the file (the cached copy is no longer kept), and deleteListener hears of it.
 * Thread-safe: screens' sync tasks change records from worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /** A shared map holding nothing, for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile and copied into a local before use, so one that is cleared from
     * another thread cannot turn null between the check and the call.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheListener.StatusListener statusListener;

    /**
     * LinkedHashMap keeps records in the order they were first tracked, and toJson writes them out
     * in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String directory;

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized String getDirectory() {
        // The directory is resolved once and then cached, so later changes to CachePrefs do not
        // move the paths this map returns.
        if (directory == null) {
            directory = CachePrefs.getCacheDirectory().getAbsolutePath();
        }
        return directory;
    }

    /** The path a download of the url is stored at: the url's file name, made unique by the url's hash. */
    public String createPath(final String key) {
        // The hash is printed as 8 zero-padded hex digits. For example, a url whose hashCode is
        // 255 and whose guessed name is song.mp3 gives 000000ff_song.mp3, so two urls that end in
        // the same file name still get different paths.
        final String name = String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized boolean isTracked(final String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the record, or an empty record for an untracked key. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // Callers get a copy, so the only way to change a record is through the setters, and those
        // always notify the listener.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(final String key) {
        return getItem(key).status;
    }

    /** A record is cached while its file is kept. */
    public synchronized boolean isCached(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.persisted && item.fileName.length() > 0;
    }

    /** The full path of the record's file, or "" when it has none. */
    public synchronized String getPath(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /** Sets the record's file; only its name is kept, the file is looked for in the cache directory. */
    public void setPath(final String key, final String path) {
        // A null path clears the file name to "". Because only the name is stored, a file outside
        // the cache directory is afterwards looked for inside it.
        final String name = path != null ? new File(path).getName() : "";
        synchronized (this) {
            final CacheItem item = track(key);
            // When the value is unchanged the method returns without notifying anyone; setStatus,
            // setProgress and setPersisted follow the same rule.
            if (item.fileName.equals(name)) {
                return;
            }
            item.fileName = name;
        }
        changed(key);
    }

    public void setStatus(final String key, final CacheItem.CacheStatus status) {
        synchronized (this) {
            final CacheItem item = track(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        changed(key);
    }

    public void setProgress(final String key, final int progress) {
        synchronized (this) {
            final CacheItem item = track(key);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
        }
        changed(key);
    }

    public void setPersisted(final String key, final boolean persisted) {
        final String path;
        synchronized (this) {
            final CacheItem item = track(key);
            if (item.persisted == persisted) {
                return;
            }
            item.persisted = persisted;
            // The path is read while still under the lock, before getPath could see a later
            // change. Re-persisting gives "", so no file is deleted in that case.
            path = persisted ? "" : getPath(key);
        }
        changed(key);
        // Deletion happens outside the lock and only when the record had a file name, so slow disk
        // I/O never blocks other threads using the map.
        if (path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                final boolean success = file.delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }
    }

    /**
     * Takes the records of the other map into this one. On a key held by both, the other map's
     * record wins, unless it would drop a cached copy this map keeps.
     */
    public void merge(final AudioCacheMap other) {
        final List<String> taken = new ArrayList<String>();
        // The other map's snapshot is taken under its own lock, which is released before this
        // map's lock is taken, so two maps merging into each other cannot deadlock.
        final Map<String, CacheItem> otherItems = other.snapshot();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                final CacheItem theirs = entry.getValue();
                // Example: if this map has a record persisted with a file and theirs is not
                // persisted, this map keeps its own; in every other case theirs replaces mine.
                if (mine == null || theirs.persisted || !mine.persisted) {
                    // theirs is a snapshot copy, so after the merge the two maps share no record
                    // objects.
                    items.put(entry.getKey(), theirs);
                    taken.add(entry.getKey());
                }
            }
        }
        for (final String key : taken) {
            changed(key);
        }
    }

    /** The records as JSON, for AudioCacheSaver and AudioCacheUpdater. */
    public String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            final CacheItem item = entry.getValue();
            final JSONObject object = new JSONObject();
            object.put("url", entry.getKey());
            object.put("status", item.status.name());
            object.put("persisted", item.persisted);
            object.put("fileName", item.fileName);
            object.put("progress", item.progress);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /** A map of the records written by toJson, without listeners. */
    public static AudioCacheMap fromJson(final String json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            // Only status and url are required here. A missing persisted, fileName or progress
            // becomes false, "" or 0.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.persisted = object.optBoolean("persisted");
            item.fileName = object.optString("fileName");
            item.progress = object.optInt("progress");
            map.items.put(object.getString("url"), item);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        final Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Callers must hold the lock. Creating the record on a key's first set is what makes the
     * setters track new keys.
     */
    private CacheItem track(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Tells statusListener, outside the lock, of a changed record and its status. */
    private void changed(final String key) {
        final CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            // getStatus takes the lock again, so the listener gets the status at the moment of the
            // call, which a faster thread may already have changed.
            listener.onStatusChanged(key, getStatus(key));
        }
    }
}
