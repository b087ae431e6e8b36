package com.mivorio.dev594165.app804798;

final class Audio323314$18 implements Runnable
{
    final Audio323314 owner;
    final AudioItem item;

    Audio323314$18(final Audio323314 dialog, final AudioItem item)
    {
        this.owner = dialog;
        this.item = item;
    }

    /**
     * Used when no tag data is available. Only title and description come from the item, and every
     * tag field is blanked before dialog 2 is shown.
     */
    @Override
    public final void run()
    {
    	this.owner.removeDialog(3);
    	this.owner.clearLoadingState();
    	this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.hideTrackInfo();
        this.owner.showDialog(2);
    }
}
