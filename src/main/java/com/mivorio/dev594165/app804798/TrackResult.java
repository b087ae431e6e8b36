package com.mivorio.dev594165.app804798;

/**
 * The result of a track-info lookup, as a screen's track-info dialog receives it: a live stream's
 * status (MetadataInfo) or a track's tags (TrackInfo).
 */
public interface TrackResult {
}
