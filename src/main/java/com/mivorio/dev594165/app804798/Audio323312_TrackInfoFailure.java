/*
 * A Runnable for a track-info lookup that ends with nothing to show. The owning screen is kept
 * only to close its dialog and to serve as the toast's Context.
 */
package com.mivorio.dev594165.app804798;

import android.widget.Toast;

final class Audio323312_TrackInfoFailure implements Runnable {
    final Audio323312 activity;

    Audio323312_TrackInfoFailure(Audio323312 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast saying track info could not be fetched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
