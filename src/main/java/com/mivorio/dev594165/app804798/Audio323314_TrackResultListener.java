/*
 * Listener handed to TrackInfoFetcher for one item: a track result is passed to
 * Audio323314.showTrackInfo together with that item, and an error may record the failing url.
 */
package com.mivorio.dev594165.app804798;

final class Audio323314_TrackResultListener implements TrackInfoFetcher.DialogListener
{
    final Audio323314 activity;
    final AudioItem item;

    Audio323314_TrackResultListener(final Audio323314 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResult(final TrackResult trackResult)
    {
        // The static helper gets the activity and item because this listener holds no other state.
        Audio323314.showTrackInfo(this.activity, this.item, trackResult);
    }

    @Override
    public final void onTrackError(final String resultUrl, final int resultCode)
    {
        // Only result codes -3 and -1 store resultUrl on the activity. Any other code leaves
        // lastBadUrl unchanged.
        if (resultCode != -3)
        {
            if (resultCode != -1)
            {
                return;
            }
        }
        this.activity.lastBadUrl = resultUrl;
    }
}
