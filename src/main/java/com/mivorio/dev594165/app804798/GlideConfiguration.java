package com.mivorio.dev594165.app804798;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 takes four bytes per pixel and keeps transparency.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Prefer ARGB_8888 bitmaps.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
