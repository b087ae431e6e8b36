package com.mivorio.dev594165.app804798;

final class Audio323311$18 implements Runnable {
    final Audio323311 audio;
    final AudioItem item;

    Audio323311$18(Audio323311 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Shows title and description only, with all tag fields blank.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoShowing = true;
        this.audio.refreshTrackInfoState();
        this.audio.showDialog(2);
    }
}
