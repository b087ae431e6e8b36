/*
 * Declares what the screens may ask of the audio cache, every item being a track url. They can set
 * a record's progress, status or persisted flag, start, cancel or delete downloads, switch to or
 * preload a file, and query a record, whether it is tracked or cached, or its file path.
 * StatusListener is the callback side, told after each change.
 */
package com.mivorio.dev594165.app804798;

import android.app.PendingIntent;

/** The audio cache as the screens use it; AudioCacheService implements it. Items are track urls. */
public interface CacheListener {

    /** Told of every change to a record of the cache map, with the record's status afterwards. */
    interface StatusListener {
        void onStatusChanged(String item, CacheItem.CacheStatus status);
    }

    void setItemProgress(String item, int progress);

    void setItemStatus(String item, CacheItem.CacheStatus status);

    void setItemPersisted(String item, boolean persisted);

    void switchTo(String filename);

    void preload(String filename);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String item);

    void cancelDownload(String fromUri);

    boolean deleteItem(String item);

    CacheItem getItem(String item);

    boolean isTracked(String item);

    boolean isCached(String item);

    String getItemPath(String item);
}
