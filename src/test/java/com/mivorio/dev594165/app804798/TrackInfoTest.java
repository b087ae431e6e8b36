/*
 * Each test starts a LoopbackServer, resets the host and registers the tracks, then opens a screen
 * and idles until its startup work is done. trackInfo() lays out the list, long-presses a row and
 * picks "Track info", which shows dialog 3; TestHost.idle() then runs the lookup until dialog 2
 * replaces it, and shown() reads its views. Row 0 plays an asset, row 3 a remote file served by
 * the loopback server, and on Audio323312 row 2 is a live stream whose status page is served at
 * /7.html.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** "Track info" from a row's context menu: dialog 3 while looking up, then dialog 2 with what was found. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A new server for each test; tearDown stops it.
     */
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        TestHost.start();
        TestMedia.register();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity open(Class<? extends Activity> screen) {
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Idling after setup lets bound services and startup tasks finish before the test touches
        // the screen.
        TestHost.idle();
        return activity;
    }

    /** Long-presses the row, picks "Track info" from its context menu and returns dialog 3. */
    static Dialog trackInfo(Activity screen, int row) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // With UNSPECIFIED specs and a 1080x1920 layout the rows are laid out from the top, so
        // child index row is adapter position row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the menu as a long-press would, through its own context menu listeners.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Items are matched by their shown title, so this follows the string resource and not
            // an item id.
            if (screen.getString(R.string.audio_context_menu_track_info).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                // The newest dialog at this point is dialog 3, which the item has just shown.
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no Track info item");
    }

    /** The text of a view of the shown dialog 2, or null when hidden. */
    static String shown(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if dialog 2 is not showing, for example when the lookup was cancelled.
        assertTrue(dialog.isShowing());
        final TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE both count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static byte[] asset(Activity screen, String path) throws Exception {
        final InputStream in = screen.getAssets().open(path);
        // Takes available() as the whole size, and the assertion checks that one read filled the
        // array.
        final byte[] bytes = new byte[in.available()];
        assertEquals(bytes.length, in.read(bytes));
        in.close();
        return bytes;
    }

    @Test
    public void assetTagsOnEachScreen() throws Exception {
        // Only the first two screens are covered here.
        for (Class<? extends Activity> screen : new Class[] {Audio323311.class, Audio323312.class}) {
            final Activity activity = open(screen);
            final AssetFileDescriptor fd = activity.getAssets().openFd(screen.getSimpleName() + "/"
                    + activity.getResources().getStringArray(screen == Audio323311.class
                    ? R.array.Audio323311_track_files : R.array.Audio323312_track_files)[0]);
            // The same key as the source TestMedia registered, so the metadata below is found for
            // the track the app opens.
            final DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20240101T000000.000Z");
            trackInfo(activity, 0);
            TestHost.idle();
            assertEquals("Mivorio Tones", shown(R.id.artist_text));
            assertEquals("Test Tones", shown(R.id.album_text));
            // Of the date only the year, its first four characters, is expected to be shown.
            assertEquals("2024", shown(R.id.year_text));
            // The stream status view stays hidden for a track that is not a live stream.
            assertNull(shown(R.id.shoutcast_text));
        }
    }

    @Test
    public void remoteFileTagsReadOverHttpOnEachScreen() throws Exception {
        final Activity first = open(Audio323311.class);
        // Real asset bytes are served, and the same tags are expected as from the assets, without
        // adding any metadata to the shadow.
        server.serve("/audio/remote1.ogg", asset(first, "Audio323311/morning_bell.ogg"), "audio/ogg")
                .serve("/audio/remote2.ogg", asset(first, "Audio323312/ring_two.ogg"), "audio/ogg");
        for (Activity screen : new Activity[] {first, open(Audio323312.class)}) {
            trackInfo(screen, 3);
            TestHost.idle();
            // Only the first 65536 bytes of the file are requested.
            assertEquals("bytes=0-65535", server.lastRequestHeaders.getFirst("Range"));
            assertEquals("Mivorio Tones", shown(R.id.artist_text));
            assertEquals("Test Tones", shown(R.id.album_text));
            assertEquals("2024", shown(R.id.year_text));
        }
    }

    @Test
    public void remoteFileThatFailsShowsTheDialogWithoutTags() throws Exception {
        server.serve("/audio/remote1.ogg", 404, new byte[0], "text/plain", 0);
        final Activity screen = open(Audio323311.class);
        trackInfo(screen, 3);
        TestHost.idle();
        // Without tags the title still comes from the playlist, and the tag views are hidden.
        assertEquals("Remote Bell", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // A comma-separated status line: current listeners 5 and 4, peak 9, max 100, bitrate 128,
        // and after the sixth comma the song title, entity decoded, with its own comma kept.
        server.serve("/7.html", ("<html><head></head><body>5,1,9,100,4,128,Ring &amp; Roll, live</body></html>")
                .getBytes(StandardCharsets.UTF_8), "text/html");
        final Activity screen = open(Audio323312.class);
        // Dialog 3 is already showing before any lookup work has run.
        assertTrue(trackInfo(screen, 2).isShowing());
        TestHost.idle();
        assertTrue(server.lastRequestHeaders.getFirst("User-Agent").startsWith("Mozilla"));
        // Station name, then a blank line, then the song from the status line.
        assertEquals("Ring Radio\n\nRing & Roll, live", shown(R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 5, 4) + "\n"
                + screen.getString(R.string.metadata_peak_listeners, 9) + "\n"
                + screen.getString(R.string.metadata_max_listeners, 100) + "\n"
                + screen.getString(R.string.metadata_bitrate, 128), shown(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamWhoseStatusPageFailsIsShownWithoutMetadataAndNotFetchedAgain() throws Exception {
        // A body with no status line, so the status cannot be read.
        server.serve("/7.html", "<html><body>Not a status line</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
        final Activity screen = open(Audio323312.class);
        for (int time = 0; time < 2; time++) {
            // Cleared so that the check below shows whether this round sent a request.
            server.lastRequestHeaders = null;
            trackInfo(screen, 2);
            TestHost.idle();
            // Only the first lookup reaches the server; the second uses the failed result from the
            // first and sends nothing.
            assertEquals(time == 0, server.lastRequestHeaders != null);
            assertEquals("Ring Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            // Dismissed so that the next round's dialog is the newest one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void cancellingDialog3StopsTheLookup() throws Exception {
        // A one-byte body is enough, since the lookup is cancelled before it runs.
        server.serve("/audio/remote1.ogg", new byte[] {1}, "audio/ogg");
        final Audio323311 screen = (Audio323311) open(Audio323311.class);
        final Dialog progress = trackInfo(screen, 3);
        // Kept now, because cancelling clears the screen's pending item and the task must still be
        // checked afterwards.
        final PlaylistTask task = screen.pendingTask;
        // Cancelled before idling, so the queued lookup is cancelled before it runs.
        progress.cancel();
        TestHost.idle();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingItem);
        assertFalse(progress.isShowing());
        // No dialog 2 was shown: the newest dialog is still the cancelled dialog 3.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        // Cancelling shows no error toast either.
        assertNull(ShadowToast.getLatestToast());
    }
}
