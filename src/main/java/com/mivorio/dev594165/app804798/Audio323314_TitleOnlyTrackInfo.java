/*
 * Runnable that fills the activity's track-info fields from the item alone, with no tag lookup,
 * then refreshes the track info and opens dialog 2 in the same order as the tag callback.
 */
package com.mivorio.dev594165.app804798;

final class Audio323314_TitleOnlyTrackInfo implements Runnable
{
    final Audio323314 activity;
    final AudioItem item;

    Audio323314_TitleOnlyTrackInfo(final Audio323314 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Used when no tag data is available. Only title and description come from the item, and every
     * tag field is blanked before dialog 2 is shown.
     */
    @Override
    public final void run()
    {
    	this.activity.removeDialog(3);
    	this.activity.clearLoadingState();
    	// Artist, album, year and Shoutcast are set to "" so no values from an earlier track are
    	// left showing.
    	this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.hideTrackInfo();
        this.activity.showDialog(2);
    }
}
