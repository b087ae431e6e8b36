package com.mivorio.dev594165.app804798;

import android.widget.Toast;

final class Audio323314$19 implements Runnable
{
    final Audio323314 owner;

    Audio323314$19(final Audio323314 dialog)
    {
        this.owner = dialog;
    }

    /**
     * Only dismisses dialog 3. The loading state and track fields are left untouched.
     */
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
