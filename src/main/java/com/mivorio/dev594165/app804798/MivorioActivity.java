package com.mivorio.dev594165.app804798;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the screen's layout through the setContentView()
 * hook and sets up the action bar; once the screen has built its views, the toolbar colours are
 * handed to onToolbarSwatchReady. Up navigation goes to the first parent class named by
 * getParentClassNamesArray() that this app declares, shown only when isParentReachable().
 * onDelayedAdLoad runs a little after the screen starts, so the ad does not slow the start.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Delay between onStart and onDelayedAdLoad.
     */
    static final long AD_LOAD_DELAY = 1500L;

    private final Handler adHandler = new Handler();
    private final Runnable adLoadRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!MivorioActivity.this.isFinishing()) {
                MivorioActivity.this.onDelayedAdLoad();
            }
        }
    };

    /**
     * Tells whether up navigation can reach a parent screen in the given UI style: "material"
     * stands for the AppCompat toolbar/action bar, anything else for the platform action bar.
     */
    public static class ParentHelper
    {
        public boolean isReachable(final Activity activity, final String theme) {
            if (activity == null || !(activity instanceof MivorioActivity)) {
                return false;
            }
            if ("material".equals(theme)) {
                if (!(activity instanceof AppCompatActivity) || ((AppCompatActivity)activity).getSupportActionBar() == null) {
                    return false;
                }
            }
            else if (activity.getActionBar() == null) {
                return false;
            }
            return ((MivorioActivity)activity).findParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView();
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (!this.isToolbarEnabled()) {
                actionBar.hide();
            }
            else {
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
        }
    }

    /**
     * The screen's views exist by now, so the colours are handed over here: the vibrant colour
     * is the theme's colorPrimary (the toolbar's colour), the medium colour is left to the screen
     * (-1), which then takes the toolbar theme's text colour.
     */
    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        if (!this.isToolbarEnabled()) {
            return;
        }
        final int vibrantColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        if (vibrantColor != -1 && this.getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            final float[] hsv = new float[3];
            Color.colorToHSV(vibrantColor, hsv);
            hsv[2] *= 0.8f;
            this.getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
        this.onToolbarSwatchReady(vibrantColor, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.adHandler.removeCallbacks(this.adLoadRunnable);
        this.adHandler.postDelayed(this.adLoadRunnable, AD_LOAD_DELAY);
    }

    @Override
    protected void onStop() {
        this.adHandler.removeCallbacks(this.adLoadRunnable);
        super.onStop();
    }

    /**
     * Sets the screen's layout (each screen its own).
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 for either colour means it is not known.
     */
    protected void onToolbarSwatchReady(final int vibrantColor, final int mediumColor) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null && vibrantColor != -1) {
            actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(vibrantColor));
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return this.findParentClassName() != null;
    }

    /**
     * Cancels a pending delayed call, so a screen that loads its ad early is not asked twice.
     */
    public void onDelayedAdLoad() {
        this.adHandler.removeCallbacks(this.adLoadRunnable);
    }

    public void setToolbarTitle(final int stringResId) {
        this.setTitle(stringResId);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
    }

    /**
     * Finishes the options menu the screen has inflated. With tintIcons the action icons take the
     * toolbar theme's text colour.
     */
    public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean tintIcons) {
        if (tintIcons) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            final int color = ThemeUtils.getTextColor(themeResId != 0 ? ThemeUtils.getThemedContext(this, themeResId) : this);
            for (int i = 0; i < menu.size(); ++i) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            final String parent = this.findParentClassName();
            if (parent != null) {
                final Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The first class of getParentClassNamesArray() that this app declares as an activity, or null.
     */
    String findParentClassName() {
        final String[] names = this.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        final PackageManager packageManager = this.getPackageManager();
        for (final String name : names) {
            if (name == null || name.length() == 0) {
                continue;
            }
            try {
                packageManager.getActivityInfo(new ComponentName(this, name), 0);
                return name;
            }
            catch (PackageManager.NameNotFoundException ex) {
                // Not declared here: try the next one.
            }
        }
        return null;
    }
}
