package com.mivorio.dev594165.app804798;

import java.io.IOException;

/**
 * Hears a tag lookup of a playlist item (TrackInfoAssetTask, ShoutcastTask) on the UI thread.
 * track counts from 1 of count items; title is the item's title tag as far as it is known.
 */
public interface PlaylistItemLoadProgressListener {
    /** read bytes of the item so far; length is -1 when the server did not say. */
    void progress(int track, int count, String title, int read, int length);

    /** The item could not be read. */
    void ioError(String title, IOException e);

    /** The item's tags: a TrackInfo, or null when it has none. */
    void completed(String title, MetadataInfo metadataInfo);
}
