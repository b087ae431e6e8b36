/*
 * Callback for finished tag loading: it dismisses dialog 3, clears the loading state, and copies
 * the item's title and description plus any returned tags onto the activity's track-info fields.
 * It then refreshes the track info and opens dialog 2.
 */
package com.mivorio.dev594165.app804798;

final class Audio323314_TagListener implements TagLoadListener
{
    final Audio323314 activity;
    final AudioItem item;

    Audio323314_TagListener(final Audio323314 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Title and description always come from the item. Artist, album and year fall back to empty
     * strings when no tag data came back, and Shoutcast is always cleared.
     */
    @Override
    public final void onTagsLoaded(final TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.clearLoadingState();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are all assigned before refreshTrackInfo, so the refresh reads one complete
        // set of values and never a mix of old and new ones.
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.hideTrackInfo();
        this.activity.showDialog(2);
    }
}
