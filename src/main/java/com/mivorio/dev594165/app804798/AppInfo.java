/*
 * Supplies the screens with two values: the accent colour, taken from the current theme's
 * colorAccent, and the app's display name. The name comes from the package manager's label for
 * this application, with the app_name string as fallback. The two methods share no state and can
 * be called in any order.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's own identity as the screens show it: its accent colour and its name.
 */
public class AppInfo
{
    /**
     * The theme's colorAccent, or -1 when the theme has none.
     */
    public static int getAccentColor(final Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name as shown to the user (its label), for texts such as "Listening to ...".
     * The accent colour names no other app here, so it does not change the name.
     */
    public static String getAccentName(final Context context, final int accentColor) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final CharSequence label = applicationInfo != null ? context.getPackageManager().getApplicationLabel(applicationInfo) : null;
        // An empty label counts the same as a missing one, so the string resource is used whenever
        // the package manager gives nothing printable.
        return label != null && label.length() > 0 ? label.toString() : context.getString(R.string.app_name);
    }
}
