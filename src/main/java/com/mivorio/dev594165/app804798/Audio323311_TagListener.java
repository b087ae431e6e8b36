/*
 * Turns the tags read for one playlist item into the owning screen's track-info fields, then opens
 * its details dialog. The title and description always come from the item itself. Only artist,
 * album and year come from the loaded tags. Every field is assigned and the views updated before
 * trackInfoShowing is set, the state refreshed and the dialog shown, so nothing reads half-filled
 * values.
 */
package com.mivorio.dev594165.app804798;

final class Audio323311_TagListener implements TagLoadListener {
    final Audio323311 activity;
    final AudioItem item;

    Audio323311_TagListener(Audio323311 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Views are filled first so the dialog opens
        // with current values.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Null trackInfo still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // A tag result never carries stream status, so the shoutcast field is always blank on this
        // path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoShowing = true;
        this.activity.refreshTrackInfoState();
        this.activity.showDialog(2);
    }
}
