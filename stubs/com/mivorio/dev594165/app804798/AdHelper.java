/*
 * Fills the ad layout with one placeholder label, skipping layouts tagged with the current
 * generation; refresh() advances it.
 */
package com.mivorio.dev594165.app804798;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad service (not part of this app and not available here). It shows no real
 * ad: the content ad space gets one small "Ad" placeholder label, and refresh() makes the next
 * load put a fresh one.
 */
public class AdHelper
{
    private static int generation = 0;

    public static void loadContentAd(final Activity activity, final LinearLayout layout) {
        if (activity == null || layout == null) {
            return;
        }
        final Object tag = layout.getTag();
        if (tag instanceof Integer && (Integer)tag == generation && layout.getChildCount() > 0) {
            return;
        }
        layout.removeAllViews();
        final TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        layout.addView(placeholder);
        layout.setTag(generation);
        layout.setVisibility(View.VISIBLE);
    }

    public static void refresh() {
        ++generation;
    }
}
