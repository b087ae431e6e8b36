/*
 * Runs the three screens' playlist-manager IntentServices, found by name through reflection, and
 * checks the broadcasts each request produces. run clears TestHost.broadcasts, handles one intent
 * on a Robolectric IntentServiceController, drains the main looper and turns each of the screen's
 * broadcasts into its last action segment plus any STATUS extra, so an expectation reads like
 * PLAYLIST_NOT_LOADED:STALE. Expansion reads an M3U list from a LoopbackServer, after each test
 * has set every manager's current playlist to a placeholder. The cancel tests deliver CANCEL
 * through onStartCommand on the same service instance, either before or during the expansion.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** LOAD, EXPAND, SAVE and CANCEL run through the three playlist managers, read from their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev594165.app804798.";
    /**
     * Prefix of the extra names, as in
     * com.mivorio.dev594165.app804798.PlaylistManager.extra.FILENAME.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private Application app;
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackServer();
        TestHost.start();
        for (final String screen : new String[] {"Audio323311", "Audio323312", "Audio323314"}) {
            // Five broadcasts for each of three screens, as in
            // Audio323314.PlaylistManager.broadcast.ERROR.
            for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                TestHost.listen(screen + ".PlaylistManager.broadcast." + name);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Class<? extends IntentService> manager(final String screen) throws ClassNotFoundException {
        // Resolves a name such as Audio323314_PlaylistManager; asSubclass throws
        // ClassCastException if the class is not an IntentService.
        return Class.forName(PKG + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private Intent intent(final String screen, final String action) throws ClassNotFoundException {
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, manager(screen));
    }

    private Intent expandIntent(final String screen) throws ClassNotFoundException {
        // EXPAND always uses Audio323314's track arrays, whichever screen's manager runs it, and
        // asks for a save afterwards, which is why PLAYLIST_SAVED follows.
        return intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio323314_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio323314_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio323314_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio323314_track_types)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The broadcasts of the manager's last request, each as NAME or NAME:STATUS. */
    private List<String> run(final String screen, final Intent intent) throws Exception {
        return run(screen, Robolectric.buildIntentService(manager(screen), intent).create());
    }

    private List<String> run(final String screen, final IntentServiceController<? extends IntentService> controller) {
        // Cleared so that only this request's broadcasts are returned.
        TestHost.broadcasts.clear();
        controller.handleIntent();
        // Runs the work posted to the main thread, so its broadcasts are recorded before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> received = new ArrayList<String>();
        for (final Intent intent : TestHost.broadcasts) {
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            final String action = intent.getAction();
            // Keeps only this screen's broadcasts; an action ending in
            // Audio323314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes
            // PLAYLIST_NOT_LOADED:STALE.
            if (action.startsWith(PKG + screen + ".")) {
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }
        return received;
    }

    private static Playlist placeholder(final String screen) {
        // As the screens do before EXPAND: an empty list with the key and owner.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // substring(5) drops the five letters of Audio, so Audio323314 gives the key
        // Audio323314/playlist_804798_594165_323314.
        builder.key = screen + "/playlist_804798_594165_" + screen.substring(5);
        builder.ownerName = PKG + screen;
        return builder.build();
    }

    private void serveList(final long delayMs) throws Exception {
        final StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        // Padding is added only for a delayed list: 3500 lines of over 60 bytes each make the body
        // larger than 200 KB, so at least four 64 KB pieces, each after the delay.
        for (int i = 0; delayMs > 0 && i < 3500; i++) {
            m3u.append("# padding line so the list arrives in many slow pieces #################\n");
        }
        // The two tracks that must appear in the expanded list, Tone A and Tone B.
        m3u.append("#EXTINF:3,Tone A\n/audio/a.ogg\n#EXTINF:3,Tone B\n/audio/b.ogg\n");
        server.serve("/playlist/list.m3u", 200, m3u.toString().getBytes("UTF-8"), "audio/x-mpegurl", delayMs);
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsTheList() throws Exception {
        serveList(0);
        final AudioService player = TestHost.service(AudioService.class);
        for (final String screen : new String[] {"Audio323311", "Audio323312", "Audio323314"}) {
            final Playlist placeholder = placeholder(screen);
            // Every manager gets the placeholder, because the same loop runs each screen's manager
            // in turn.
            Audio323311_PlaylistManager.setCurrentPlaylist(placeholder);
            Audio323312_PlaylistManager.setCurrentPlaylist(placeholder);
            Audio323314_PlaylistManager.setCurrentPlaylist(placeholder);
            // The player holds the list unexpanded: the expanded list takes its place.
            player.setPlaylist(new Playlist.PlaylistBuilder(placeholder.id, null).fromResources(app, R.array.Audio323314_track_files,
                    R.array.Audio323314_track_titles, R.array.Audio323314_track_descriptions, R.array.Audio323314_track_types).build());

            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(screen, expandIntent(screen)));
            final Playlist expanded = current(screen);
            // The player now holds the very object the manager expanded.
            assertSame(expanded, player.getPlaylist());
            // evening_tone.ogg, the list's two tracks in place of the list, the stream
            assertEquals(4, expanded.size());
            // Index 2 is Tone B, because evening_tone.ogg sits at 0 and Tone A at 1.
            assertEquals("Tone B", expanded.getItem(2).title);
            // The expanded list's folder is the screen name.
            assertEquals(screen, expanded.folder);
            // isSameList still matches the expanded list with the placeholder it replaced.
            assertTrue(expanded.isSameList(placeholder));

            assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                    run(screen, intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")));
            // A successful LOAD records FRESH in SharedPreferences named after the screen's
            // manager.
            assertEquals("FRESH", app.getSharedPreferences(PKG + screen + ".PlaylistManager", 0).getString("STATUS", null));
            final Playlist loaded = current(screen);
            // The loaded list is a new object with the same track order.
            assertTrue(loaded != expanded && loaded.matchesOrder(expanded));
            // Track 3, the stream, keeps its live-stream type through the save and the load.
            assertTrue(loaded.getItem(3).type.isLiveStream());
        }
    }

    private static Playlist current(final String screen) {
        return screen.equals("Audio323311") ? Audio323311_PlaylistManager.getCurrentPlaylist()
                : screen.equals("Audio323312") ? Audio323312_PlaylistManager.getCurrentPlaylist()
                : Audio323314_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void loadTellsFreshFromStaleAndNotFound() throws Exception {
        final String screen = "Audio323314";
        final Intent load = intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "Audio323314_playlist.json");
        // Nothing has been saved yet, so LOAD reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(screen, load));

        new Playlist.PlaylistLoader(PlaylistTest.list(Playlist.RepeatMode.OFF, 2)).save(app, "Audio323314_playlist.json");
        final FileInputStream in = app.openFileInput("Audio323314_playlist.json");
        final JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        // Backdates the saved timestamp by 2 × 86400000 = 172800000 ms, two days, which LOAD
        // rejects as STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        final FileOutputStream out = app.openFileOutput("Audio323314_playlist.json", Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(screen, load));
        // The STALE result is also kept as the manager's status.
        assertEquals(PlaylistStatus.STALE, Audio323314_PlaylistManager.getStatus(app));

        // The player's load intent accepts any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                run(screen, Audio323314_PlaylistManager.createLoadIntent(app, "Audio323314_playlist.json")));
        // The two-track list is loaded even though it is stale.
        assertEquals(2, Audio323314_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void expandAfterACancelReportsTheCancelOnly() throws Exception {
        for (final String screen : new String[] {"Audio323311", "Audio323312", "Audio323314"}) {
            Audio323311_PlaylistManager.setCurrentPlaylist(placeholder(screen));
            Audio323312_PlaylistManager.setCurrentPlaylist(placeholder(screen));
            Audio323314_PlaylistManager.setCurrentPlaylist(placeholder(screen));
            final IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager(screen), expandIntent(screen)).create();
            // CANCEL reaches onStartCommand before the EXPAND intent is handled, so the expansion
            // meets a cancel that is already pending.
            controller.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
            // Only the cancel error is broadcast: no PLAYLIST_EXPANDED and no PLAYLIST_SAVED.
            assertEquals(screen, Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(screen, controller));
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final String screen = "Audio323314";
        // 600 ms before each 64 KB piece of the padded list.
        serveList(600);
        Audio323314_PlaylistManager.setCurrentPlaylist(placeholder(screen));
        final IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager(screen), expandIntent(screen)).create();
        // A second thread sends CANCEL 800 ms in, while this thread is blocked in handleIntent; by
        // then only the first piece, due at 600 ms, has arrived.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException ignored) {
                }
                controller.get().onStartCommand(new Intent(Audio323314_PlaylistManager.ACTION_CANCEL), 0, 2);
            }
        }).start();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(screen, controller));
        // The current playlist is still the empty placeholder, so nothing from the partial list is
        // kept.
        assertEquals(0, Audio323314_PlaylistManager.getCurrentPlaylist().size());
    }
}
