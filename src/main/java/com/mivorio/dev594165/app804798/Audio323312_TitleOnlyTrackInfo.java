/*
 * A Runnable fallback for the owning screen when tags cannot be read. It clears dialog 3 and
 * resets the track-info fields, keeping only the item's title and description. It then updates the
 * views, sets showingTrackInfo and opens dialog 2, in the same order the tag listener uses.
 */
package com.mivorio.dev594165.app804798;

final class Audio323312_TitleOnlyTrackInfo implements Runnable {
    final Audio323312 activity;
    final AudioItem item;

    Audio323312_TitleOnlyTrackInfo(Audio323312 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows title and description only, with all tag fields blank.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoState();
        this.activity.showDialog(2);
    }
}
