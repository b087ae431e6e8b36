package com.mivorio.dev594165.app804798;

final class Audio323314$17 implements TagLoadListener
{
    final Audio323314 owner;
    final AudioItem item;

    Audio323314$17(final Audio323314 dialog, final AudioItem item)
    {
        this.owner = dialog;
        this.item = item;
    }

    /**
     * Title and description always come from the item. Artist, album and year fall back to empty
     * strings when no tag data came back, and Shoutcast is always cleared.
     */
    @Override
    public final void onTagsLoaded(final TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.clearLoadingState();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.hideTrackInfo();
        this.owner.showDialog(2);
    }
}
