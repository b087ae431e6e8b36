package com.mivorio.dev594165.app804798;

final class Audio323312$18 implements Runnable {
    final Audio323312 audio;
    final AudioItem item;

    Audio323312$18(Audio323312 audio323312, AudioItem audioitem) {
        this.audio = audio323312;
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
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoState();
        this.audio.showDialog(2);
    }
}
