/*
 * Hands a lookup outcome to the owning screen. A result goes to showTrackInfo together with the
 * item, and an error may only set lastBadUrl. Nothing else on the screen changes on error.
 */
package com.mivorio.dev594165.app804798;

final class Audio323312_TrackResultListener implements TrackInfoFetcher.DialogListener {
    final Audio323312 activity;
    final AudioItem item;

    Audio323312_TrackResultListener(Audio323312 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResult(final TrackResult trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onTrackError(final String url, final int errorCode) {
        // For any other code the previous lastBadUrl stays as it was.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadUrl = url;
                break;
        }
    }
}
