/*
 * Asks the package manager for every activity in this package that answers a MAIN/LAUNCHER intent.
 * Each one is built through Robolectric with an explicit copy of that intent, and TestHost.idle
 * lets pending work settle. The test then prints the action-bar title, the visible rows and the
 * now-playing line. It asserts nothing; its result is the printed text.
 */
package com.mivorio.dev594165.app804798;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: opens each launcher screen of the manifest through its
 * launcher intent, as the Android launcher does, and prints what the screen shows.
 * Run with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void launch() throws Exception {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            // TestHost.start and TestMedia.register are called again for each screen, before it is
            // built.
            TestHost.start();
            TestMedia.register();
            // The explicit class name and FLAG_ACTIVITY_NEW_TASK make the intent match what a
            // launcher sends for that entry.
            final Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setup() takes the activity through create, start and resume, so its views exist
            // before they are read.
            final Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name)
                    .asSubclass(Activity.class), launch).setup().get();
            TestHost.idle();
            // Every launcher screen must be an AppCompatActivity with a support action bar, or
            // this line throws.
            System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle()
                    + " (" + info.activityInfo.name + ")");
            final RecyclerView list = screen.findViewById(R.id.recycler);
            // Without a measure and layout pass the RecyclerView has no children. The 1080x1920
            // bounds decide how many rows get printed.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                final View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_subtitle));
            }
            System.out.println("  now: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                    + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
                    + " / " + text(screen.getWindow().getDecorView(), R.id.time_total)
                    + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  [play]" : "  [pause]"));
        }
    }

    private static String text(View parent, int id) {
        final TextView view = parent.findViewById(id);
        // A view missing from the screen prints as an empty string instead of failing.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
