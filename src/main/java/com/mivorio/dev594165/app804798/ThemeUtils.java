/*
 * Static helpers that read a context's theme: resource ids through resolveAttribute, colours
 * through obtainStyledAttributes, a wrapper context for overlays, and an alpha-scaled colour. Each
 * TypedArray is recycled in a finally so it is returned even if reading throws.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups for the screens' toolbar and music controls.
 */
public class ThemeUtils
{
    /**
     * The resource id the theme attribute points at (a style, drawable, ...), or 0 when the
     * theme does not set it.
     */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so references are followed to the final value. resourceId is also 0
        // when that value is a literal rather than a resource.
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return 0;
        }
        return typedValue.resourceId;
    }

    /**
     * The context with the given theme (overlay) applied on top of the context's own theme.
     */
    public static Context getThemedContext(final Context context, final int themeResId) {
        // A new wrapper is made on every call. The given context keeps its own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getTextColor(final Context context) {
        final TypedArray typedArray = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // Black is returned when the theme lacks textColorPrimary; a colour state list yields
            // its default colour.
            return typedArray.getColor(0, Color.BLACK);
        }
        finally {
            typedArray.recycle();
        }
    }

    /**
     * The muted variant of a colour, for inactive icons: its alpha scaled by the theme's
     * disabledAlpha.
     */
    public static int getTintedColor(final Context context, final int color) {
        final TypedArray typedArray = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float disabledAlpha;
        try {
            disabledAlpha = typedArray.getFloat(0, 0.5f);
        }
        finally {
            typedArray.recycle();
        }
        // Only alpha changes: 0xFF336699 with disabledAlpha 0.5 gives round(127.5) = 128, so the
        // result is 0x80336699.
        return Color.argb(Math.round(Color.alpha(color) * disabledAlpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour the theme attribute holds, or -1 when it holds none.
     */
    public static int resolveColor(final Context context, final int attr) {
        final TypedArray typedArray = context.obtainStyledAttributes(new int[] { attr });
        try {
            return typedArray.getColor(0, -1);
        }
        finally {
            typedArray.recycle();
        }
    }
}
