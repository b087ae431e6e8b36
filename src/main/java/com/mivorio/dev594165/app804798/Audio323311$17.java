package com.mivorio.dev594165.app804798;

final class Audio323311$17 implements TagLoadListener {
    final Audio323311 this$0;
    final AudioItem val$item;

    Audio323311$17(Audio323311 audio323311, AudioItem audioitem) {
        this.this$0 = audio323311;
        this.val$item = audioitem;
    }

    @Override
    public final void onTagsLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Views are filled first so the dialog opens
        // with current values.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null trackInfo still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoShowing = true;
        this.this$0.refreshTrackInfoState();
        this.this$0.showDialog(2);
    }
}
