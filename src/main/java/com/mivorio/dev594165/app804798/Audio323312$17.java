package com.mivorio.dev594165.app804798;

final class Audio323312$17 implements TagLoadListener {
    final Audio323312 audio;
    final AudioItem item;

    Audio323312$17(Audio323312 audio323312, AudioItem audioitem) {
        this.audio = audio323312;
        this.item = audioitem;
    }

    @Override
    public final void onTagsLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Views are filled first so the dialog opens
        // with current values.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Null trackInfo still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoState();
        this.audio.showDialog(2);
    }
}
