package com.mivorio.dev594165.app804798;

import android.widget.Toast;

final class Audio323311$19 implements Runnable {
    final Audio323311 audio;

    Audio323311$19(Audio323311 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
