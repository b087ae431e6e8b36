/*
 * Glide module that sets app-wide decoding options while Glide builds its instance.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    /**
     * ARGB_8888 stores four bytes per pixel against RGB_565's two, keeping alpha and smoother
     * colour gradients at twice the memory.
     */
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Prefer ARGB_8888 bitmaps.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {
        // Glide's default components serve the app: none is added.
    }
}
