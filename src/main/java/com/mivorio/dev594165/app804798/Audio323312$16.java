package com.mivorio.dev594165.app804798;

final class Audio323312$16 implements TrackInfoFetcher.DialogListener {
    final Audio323312 audio;
    final AudioItem item;

    Audio323312$16(Audio323312 audio323312, AudioItem audioitem) {
        this.audio = audio323312;
        this.item = audioitem;
    }

    @Override
    public final void onTrackResult(final TrackResult trackResult) {
        this.audio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onTrackError(final String html, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                break;
        }
    }
}
