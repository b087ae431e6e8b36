/*
 * Closes the owning screen's dialog 3 and shows a long toast saying the track info could not be
 * got. The screen doubles as the toast's Context.
 */
package com.mivorio.dev594165.app804798;

import android.widget.Toast;

final class Audio323311_TrackInfoFailure implements Runnable {
    final Audio323311 activity;

    Audio323311_TrackInfoFailure(Audio323311 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
