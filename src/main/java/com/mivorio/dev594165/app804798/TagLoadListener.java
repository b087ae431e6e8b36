/*
 * A single-method callback, called when one track's tag read ends.
 */
package com.mivorio.dev594165.app804798;

/**
 * Hears a track's tags once they are read; trackInfo is null when the track has none.
 */
public interface TagLoadListener {
    void onTagsLoaded(TrackInfo trackInfo);
}
