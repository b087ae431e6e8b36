/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev594165.app804798;

import android.widget.Toast;

final class Audio323314_TrackInfoFailure implements Runnable
{
    final Audio323314 activity;

    Audio323314_TrackInfoFailure(final Audio323314 activity)
    {
        this.activity = activity;
    }

    /**
     * Only dismisses dialog 3. The loading state and track fields are left untouched.
     */
    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // The activity is the Context for the toast, so the message is tied to that screen.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
