/*
 * Describes a single track as a Parcelable. Its type decides where the player takes the audio
 * from, and its url identifies it. writeToParcel and the Parcel constructor must handle the same
 * seven fields in the same order. The type travels by its enum name and is restored with valueOf,
 * so type must be non-null when the item is parcelled.
 */
package com.mivorio.dev594165.app804798;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. For an asset the url is the file name inside the playlist's asset
 * folder; for every other type it is an http(s) URL. The url identifies the track: two items
 * are the same track when their urls are equal, and the cache keys its files by it.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of track, named in the resource arrays by the lower-case words "asset", "remote",
     * "stream" and "playlist".
     */
    public enum TrackType {
        /** A file shipped in the app's assets. */
        ASSET,
        /** An audio file on a server: can be downloaded into the cache. */
        REMOTE,
        /** A live stream: played as it comes, never cached. */
        STREAM,
        /** An .m3u/.pls list on a server; expanding a playlist replaces it by its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by a resource array word; an unknown or missing word gives REMOTE
         * when the file is an http(s) URL, else ASSET.
         */
        static TrackType fromWord(final String word, final String file) {
            if (word != null) {
                for (final TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(word.trim())) {
                        return type;
                    }
                }
            }
            return isHttpUrl(file) ? REMOTE : ASSET;
        }
    }

    /**
     * This is one shared instance whose fields are public and mutable, so a change made through
     * empty() is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String description;
    /**
     * artist, album and year are never set by the constructor; they stay null until assigned and
     * are carried through the parcel.
     */
    public String artist;
    public String album;
    public String year;
    public String url;
    public TrackType type;

    public AudioItem(final String url, final String title, final String description, final TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(final Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        // valueOf throws IllegalArgumentException on an unknown name. A parcel made by
        // writeToParcel always carries a valid name.
        type = TrackType.valueOf(in.readString());
    }

    /** A shared item that is no track: it has no url, so no item is the same track as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote audio file can be downloaded: not an asset, not a live stream. */
    public boolean isCacheable() {
        // Both checks must hold: a REMOTE item whose url is not http(s) is not cacheable, and
        // neither is a STREAM with an http URL.
        return type == TrackType.REMOTE && isRemote();
    }

    /** True when the item has an http(s) URL (so the screens show it). */
    public boolean isRemote() {
        return isHttpUrl(url);
    }

    public boolean sameTrack(final AudioItem other) {
        return sameTrack(this, other);
    }

    /** Null-safe: two nulls are the same; otherwise both urls must be set and equal. */
    public static boolean sameTrack(final AudioItem a, final AudioItem b) {
        if (a == b) {
            return true;
        }
        // A null a.url gives false even when b.url is null too. So two different items without a
        // url never match, and only the same reference or two nulls do.
        if (a == null || b == null || a.url == null) {
            return false;
        }
        return a.url.equals(b.url);
    }

    static boolean isHttpUrl(final String url) {
        if (url == null) {
            return false;
        }
        final String lower = url.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(type.name());
    }

    /**
     * The Parcelable mechanism uses this creator to rebuild items, one at a time or as arrays.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
