/*
 * Holds one track's tags. The title goes to the MetadataInfo constructor with every numeric field
 * set to 0, and artist, album and year are stored as given.
 */
package com.mivorio.dev594165.app804798;

/**
 * A track's own tags. The title tag is kept as the current song of the MetadataInfo it extends
 * (empty when the file lacks it); the other tags the file lacks are null.
 */
public class TrackInfo extends MetadataInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(final String title, final String artist, final String album, final String year) {
        super(0, 0, 0, 0, 0, 0, title);
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The year of a date tag ("2024", "2024-05-01" or "20240501T000000.000Z"), or null. */
    static String yearOf(final String date) {
        // Only strings longer than 4 characters are cut, so "2024", "24" and null come back
        // unchanged.
        return date != null && date.length() > 4 ? date.substring(0, 4) : date;
    }
}
