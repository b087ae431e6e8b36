/*
 * Keeps what the audio cache knows of one track in four public fields. The copy constructor
 * duplicates them, and empty() gives a fresh record with status NONE.
 */
package com.mivorio.dev594165.app804798;

/**
 * One record of an AudioCacheMap: what the cache knows of a track, keyed by the track's url.
 * fileName is the name of the cached file inside the cache directory (empty while none is
 * assigned); persisted is true while that file is kept as a cached copy; progress is the stored
 * playback position of the track in milliseconds.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean persisted;
    public String fileName = "";
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field, so later changes to the copy leave the other record as it was.
     */
    CacheItem(final CacheItem other) {
        status = other.status;
        persisted = other.persisted;
        fileName = other.fileName;
        progress = other.progress;
    }

    /** A record for an untracked item: status NONE, no file. */
    public static CacheItem empty() {
        // A new object on each call, so a caller may change the record it gets without touching
        // anyone else's.
        return new CacheItem();
    }
}
