/*
 * Registers with ShadowMediaPlayer what each track of the three playlist screens holds, so the
 * app's MediaPlayer prepares each track at once and reports DURATION ms. register() reads each
 * screen's parallel file and type arrays: asset tracks are keyed by their descriptor offset, and
 * all others by their URL or path. fail() marks a source whose setDataSource throws an
 * IOException. Call register() in each test, because Robolectric clears the shadow's tables
 * between tests.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The host's part of playback under Robolectric, whose MediaPlayer plays nothing: tells
 * ShadowMediaPlayer what each track of the three playlists holds (DURATION ms, prepared at once),
 * so that a screen can play any of its tracks, and which sources fail. Call register() in each
 * test (Robolectric clears it between tests).
 */
final class TestMedia {
    /**
     * Duration in ms that every registered track reports.
     */
    static final int DURATION = 3000;
    private static final String[] SCREENS = {"Audio323311", "Audio323312", "Audio323314"};
    /**
     * One row per entry of SCREENS: the track file names, then their types, read index by index in
     * parallel.
     */
    private static final int[][] ARRAYS = {
            {R.array.Audio323311_track_files, R.array.Audio323311_track_types},
            {R.array.Audio323312_track_files, R.array.Audio323312_track_types},
            {R.array.Audio323314_track_files, R.array.Audio323314_track_types}};

    private TestMedia() {
    }

    static void register() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        // An asset is played through a file descriptor into the app's package, which Robolectric
        // names after the descriptor object; its offset in the package names it for good.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int s = 0; s < SCREENS.length; s++) {
            final String screen = SCREENS[s];
            final String[] files = context.getResources().getStringArray(ARRAYS[s][0]);
            final String[] types = context.getResources().getStringArray(ARRAYS[s][1]);
            for (int i = 0; i < files.length; i++) {
                // An asset track is opened from the assets folder named after its screen; any
                // other entry is used as written.
                if ("asset".equals(types[i])) {
                    final AssetFileDescriptor fd = context.getAssets().openFd(screen + "/" + files[i]);
                    // Keyed by descriptor, offset and length, so after the transform above it
                    // matches the source the app builds from the same asset.
                    add(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
                    // Only the key is kept, so the descriptor can be closed right away.
                    fd.close();
                } else {
                    add(files[i]);
                }
            }
        }
    }

    /** A URL or file path that plays DURATION ms. */
    static void add(String source) {
        add(DataSource.toDataSource(source));
    }

    /** A URL or file path whose MediaPlayer.setDataSource fails. */
    static void fail(String source) {
        // The IOException is thrown when the app sets this exact source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("unreachable: " + source));
    }

    private static void add(DataSource source) {
        // The second argument is the preparation delay in ms; 0 makes the player prepared at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }
}
