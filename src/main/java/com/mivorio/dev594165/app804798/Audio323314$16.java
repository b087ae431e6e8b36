package com.mivorio.dev594165.app804798;

final class Audio323314$16 implements TrackInfoFetcher.DialogListener
{
    final Audio323314 owner;
    final AudioItem item;

    Audio323314$16(final Audio323314 dialog, final AudioItem item)
    {
        this.owner = dialog;
        this.item = item;
    }

    @Override
    public final void onTrackResult(final TrackResult trackResult)
    {
        Audio323314.showTrackInfo(this.owner, this.item, trackResult);
    }

    @Override
    public final void onTrackError(final String resultUrl, final int resultCode)
    {
        // Only result codes -3 and -1 store resultUrl on the owner. Any other code leaves
        // lastBadHtml unchanged.
        if (resultCode != -3)
        {
            if (resultCode != -1)
            {
                return;
            }
        }
        this.owner.lastBadHtml = resultUrl;
    }
}
