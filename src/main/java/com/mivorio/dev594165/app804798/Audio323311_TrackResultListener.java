/*
 * Passes a lookup's outcome back to the owning screen for the item it was built with. A result
 * goes straight to showTrackInfo. An error shows nothing to the user and at most stores the URL in
 * the screen's lastBadUrl.
 */
package com.mivorio.dev594165.app804798;

final class Audio323311_TrackResultListener implements TrackInfoFetcher.DialogListener {
    final Audio323311 activity;
    final AudioItem item;

    Audio323311_TrackResultListener(Audio323311 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // Only error codes -3 and -1 keep the failed URL. Any other code is dropped silently.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadUrl = url;
                break;
        }
    }
}
