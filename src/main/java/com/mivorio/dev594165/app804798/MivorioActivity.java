/*
 * Base activity that the playlist screens extend. It runs their layout hook and action bar setup
 * in onCreate and passes toolbar colours in onPostCreate. On each start it schedules a delayed ad
 * load, which each stop cancels. It also turns the Home button into navigation to a declared
 * parent screen. The parent is looked up through the PackageManager on every call, from the names
 * a subclass returns. The base returns none, so up navigation stays off unless a screen overrides
 * getParentClassNamesArray().
 */
package com.mivorio.dev594165.app804798;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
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

    /**
     * Created along with the activity on the main thread, so it posts to the main looper and the
     * ad load runs where views may be touched.
     */
    private final Handler adHandler = new Handler();
    private final Runnable adLoadRunnable = new Runnable() {
        @Override
        public final void run() {
            // A load that fires while the activity is finishing is skipped, so no ad is loaded for
            // a screen being torn down.
            if (!MivorioActivity.this.isFinishing()) {
                MivorioActivity.this.onDelayedAdLoad();
            }
        }
    };

    /**
     * Tells whether up navigation can reach a parent screen: the screen has an action bar and
     * names a parent this app declares. The screens all ask with the "material" (AppCompat) style.
     */
    public static class ParentHelper
    {
        /**
         * Any activity that is not a MivorioActivity is never reachable. For these screens, both
         * an action bar and a declared parent are needed.
         */
        public boolean isReachable(final Activity activity, final String theme) {
            return activity instanceof MivorioActivity && ((MivorioActivity)activity).getSupportActionBar() != null
                    && ((MivorioActivity)activity).findParentClassName() != null;
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView();
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is shown only when a declared parent exists, which is exactly when
            // onOptionsItemSelected can navigate.
            actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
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
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing first keeps at most one load pending, even if onStart runs twice without
        // onStop. Each start restarts the full AD_LOAD_DELAY wait.
        this.adHandler.removeCallbacks(this.adLoadRunnable);
        this.adHandler.postDelayed(this.adLoadRunnable, AD_LOAD_DELAY);
    }

    @Override
    protected void onStop() {
        // Stopping before the delay is up cancels the load, so a screen left quickly never loads
        // its ad.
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
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // By default there are no parents, so findParentClassName() gives null and up navigation
        // is off.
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
     * Runs AD_LOAD_DELAY after onStart; the screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(final int stringResId) {
        // Sets both the activity title, which getActivityTitleForAnalytics() reads, and the action
        // bar's title when there is an action bar.
        this.setTitle(stringResId);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
    }

    /**
     * Finishes the options menu the screen has inflated. The screens all pass tintIcons false.
     */
    public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            final String parent = this.findParentClassName();
            if (parent != null) {
                final Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP brings back an existing instance of the parent and removes the screens
                // above it, instead of stacking a new copy; finish() then closes this screen too.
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
                // getActivityInfo throws NameNotFoundException for a class this app does not
                // declare as an activity; only that outcome matters here, not the returned info.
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
