/*
 * Only groups the DialogListener contract. The class holds no state, and its private constructor
 * keeps it from being instantiated elsewhere.
 */
package com.mivorio.dev594165.app804798;

/**
 * Names the callbacks by which a track-info lookup answers a screen's track-info dialog.
 */
public final class TrackInfoFetcher {
    private TrackInfoFetcher() {
    }

    /** What the track-info dialog hears from a lookup. */
    public interface DialogListener {
        /** The lookup's result, to be shown. */
        void onTrackResult(TrackResult trackResult);

        /**
         * The lookup at url failed (code -1: its status page could not be read or understood);
         * for -1 and -3 the dialog remembers url so that it is not fetched again.
         */
        void onTrackError(String url, int code);
    }
}
