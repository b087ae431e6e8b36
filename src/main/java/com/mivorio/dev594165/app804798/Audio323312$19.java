package com.mivorio.dev594165.app804798;

import android.widget.Toast;

final class Audio323312$19 implements Runnable {
    final Audio323312 audio;

    Audio323312$19(Audio323312 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast saying track info could not be fetched.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
