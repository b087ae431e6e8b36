/*
 * Each test serves an M3U listing Tone A and Tone B from a LoopbackServer and registers the three
 * tone urls with TestMedia. It then opens Audio323314 and checks its rows, playback, refresh and
 * track-info dialog through the views and the AudioService. Rows are read only after a measure and
 * layout pass, and every Robolectric step is followed by TestHost.idle so loads and callbacks
 * finish before the asserts.
 */
package com.mivorio.dev594165.app804798;

import static com.mivorio.dev594165.app804798.TrackInfoTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The third screen: its list has a "playlist" entry, so it is loaded, expanded and saved through
 * Audio323314_PlaylistManager, and its track info runs through its own handlers (TrackResultListener,
 * TagListener, TitleOnlyTrackInfo, TrackInfoFailure).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio323314Test {
    /**
     * The refresh test replaces this server, so tearDown stops whichever one is current.
     */
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts before TestHost and the screen, so the playlist url answers on the
        // first load.
        server = new LoopbackServer();
        serveList(server, "Tone A", "Tone B");
        TestHost.start();
        TestMedia.register();
        // Tone C is registered in advance because only the refresh test lists it.
        for (String track : new String[] {"Tone A", "Tone B", "Tone C"}) {
            TestMedia.add(LoopbackServer.url("/audio/" + track.replace(' ', '_') + ".ogg"));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void serveList(LoopbackServer server, String... titles) {
        final StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String title : titles) {
            // Each entry is a 3-second #EXTINF line followed by a root-relative path with spaces
            // as underscores, such as "#EXTINF:3,Tone B" then "/audio/Tone_B.ogg".
            m3u.append("#EXTINF:3,").append(title).append("\n/audio/").append(title.replace(' ', '_')).append(".ogg\n");
        }
        server.serve("/playlist/list.m3u", m3u.toString().getBytes(StandardCharsets.UTF_8), "audio/x-mpegurl");
    }

    private static Audio323314 open() {
        final Audio323314 screen = Robolectric.buildActivity(Audio323314.class).setup().get();
        // idle lets loading, expansion and any playback start finish before the caller reads the
        // screen.
        TestHost.idle();
        return screen;
    }

    private static RecyclerView list(Audio323314 screen) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // measure and layout make the RecyclerView create its visible rows. Before that, rows()
        // would see none.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> rows(Audio323314 screen) {
        final RecyclerView list = list(screen);
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Audio323314 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listIsExpandedFromThePlaylistUrlOnceThenLoadedFromItsFile() throws Exception {
        // LOAD: no file yet, so PLAYLIST_NOT_LOADED; EXPAND fetches the .m3u; the manager saves.
        final Audio323314 first = open();
        // The asset row and the stream row surround the two tracks expanded from the .m3u.
        assertEquals(Arrays.asList("Evening Tone", "Tone A", "Tone B", "Evening Radio"), rows(first));
        assertEquals(PlaylistStatus.SAVED, Audio323314_PlaylistManager.getStatus(first));
        assertTrue(first.getFileStreamPath("Audio323314_playlist.json").exists());

        // A fresh file is loaded as it is: the playlist URL is not fetched again.
        server.stop();
        assertEquals(Arrays.asList("Evening Tone", "Tone A", "Tone B", "Evening Radio"), rows(open()));
        assertEquals("Audio323314", Audio323314_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void playbackStartsOnLaunchAndFromAnExpandedRow() throws Exception {
        final Audio323314 screen = open();
        final AudioService player = TestHost.service(AudioService.class);
        // A fresh launch plays the first track once the list has arrived.
        assertTrue(player.isPlaying());
        assertEquals("Evening Tone", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Child 2 is "Tone B", since child 0 is Evening Tone and child 1 is Tone A.
        list(screen).getChildAt(2).performClick();
        TestHost.idle();
        assertTrue(player.isPlaying());
        assertEquals(LoopbackServer.url("/audio/Tone_B.ogg"), player.getCurrentItem().url);
        assertEquals("Tone B", text(screen, R.id.track_title));
        // "0:03" is what TimeFormatter prints for 3000 ms, matching the 3 of the #EXTINF line.
        assertEquals("0:03", text(screen, R.id.time_total));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() throws Exception {
        final Audio323314 screen = open();
        server.stop();
        // The fresh server now lists Tone C too, so the refreshed rows differ from the first load.
        server = new LoopbackServer();
        serveList(server, "Tone A", "Tone B", "Tone C");

        final MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        final MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item carries an action view only while expansion runs. After idle lets the
        // load finish, it is gone.
        assertNotNull(refresh.getActionView());
        TestHost.idle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Evening Tone", "Tone A", "Tone B", "Tone C", "Evening Radio"), rows(screen));
    }

    /** Picks "Track info" from the row's context menu; shown(id) then reads dialog 2. */
    private static void trackInfo(Audio323314 screen, int row) {
        TrackInfoTest.trackInfo(screen, row);
        TestHost.idle();
    }

    @Test
    public void trackInfoRunsThroughItsHandlers() throws Exception {
        // The status page served here supplies the "Dusk" line under the stream row's title below.
        server.serve("/7.html", "<html><body>5,1,9,100,4,128,Dusk</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
        // Tone A's url now answers 404, so its tag read fails.
        server.serve("/audio/Tone_A.ogg", 404, new byte[0], "text/plain", 0);
        final Audio323314 screen = open();
        final AssetFileDescriptor fd = screen.getAssets().openFd("Audio323314/evening_tone.ogg");
        // The artist is registered on the shadow under the same descriptor, offset and length that
        // TrackInfoAssetTask passes to setDataSource, so its retriever finds it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");

        // TagListener: the asset's tags.
        trackInfo(screen, 0);
        assertEquals("Evening Tone", shown(R.id.title_text));
        assertEquals("Mivorio Tones", shown(R.id.artist_text));
        assertEquals("A calm tone for the evening.", shown(R.id.description_text));

        // TitleOnlyTrackInfo: a remote file that cannot be read shows what the list knows.
        trackInfo(screen, 1);
        assertEquals("Tone A", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));

        // TrackResultListener: the stream's status page.
        trackInfo(screen, 3);
        assertEquals("Evening Radio\n\nDusk", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // pendingItem is cleared once the result has arrived.
        assertNull(screen.pendingItem);

        // TrackInfoFailure: dialog 3 with nothing left to look up.
        screen.showDialog(3);
        TestHost.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamWhoseStatusPageFailsIsShownWithoutItAndRemembered() throws Exception {
        server.serve("/7.html", 500, new byte[0], "text/plain", 0);
        final Audio323314 screen = open();
        for (int time = 0; time < 2; time++) {
            // Clearing lastRequestHeaders shows whether this pass reached the server at all.
            server.lastRequestHeaders = null;
            trackInfo(screen, 3);
            // Only the first pass requests the status page. After the 500 the stream url is kept
            // as lastBadUrl and is not fetched again.
            assertEquals(time == 0, server.lastRequestHeaders != null);
            // Both passes still show the stream title, only without status text.
            assertEquals("Evening Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals(LoopbackServer.url("/stream/evening"), screen.lastBadUrl);
        }
    }
}
