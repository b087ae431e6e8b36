/*
 * Immutable value whose fields are all set once by the constructor. The shared EMPTY instance,
 * with zero counts and an empty title, stands for "no data".
 */
package com.mivorio.dev594165.app804798;

/**
 * A live stream's status as its SHOUTcast server reports it on its 7.html page, whose one line
 * reads "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class MetadataInfo implements TrackResult {
    private static final MetadataInfo EMPTY = new MetadataInfo(0, 0, 0, 0, 0, 0, "");

    /** The server's stream status: 1 when a source is connected. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    /** The page's text field: the song on air, which stations without song titles fill with their name. */
    private final String title;

    /**
     * The parameters follow the page's field order, with status second rather than first as the
     * fields are declared; swapping two int arguments would compile and silently mix up values.
     */
    public MetadataInfo(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
                        final int uniqueListeners, final int bitrate, final String title) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty one, which is what lets getCurrentSong promise a
        // non-null result.
        this.title = title != null ? title : "";
    }

    /** The one instance meaning "no metadata"; callers compare it by identity. */
    public static MetadataInfo empty() {
        return EMPTY;
    }

    /** The status page's text line (never null): the song on air. */
    public String getCurrentSong() {
        return this.title;
    }
}
