package com.mivorio.dev594165.app804798;

final class Audio323311$16 implements TrackInfoFetcher.DialogListener {
    final Audio323311 this$0;
    final AudioItem val$item;

    Audio323311$16(Audio323311 audio323311, AudioItem audioitem) {
        this.this$0 = audio323311;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackResult trackresult) {  this.this$0.showTrackInfo(this.val$item, trackresult);    }
    @Override
    public final void onTrackError(String s, int i) {
        // Only error codes -3 and -1 keep the returned HTML. Any other code is dropped silently.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastRejectedHtml = s;
                break;
        }
    }
}
