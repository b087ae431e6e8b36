/*
 * Drives the Audio323311 screen's row context menu and its start-up sync against the shared audio
 * cache, and checks both the cache service's records and the subtitles the list rows show. offered
 * finds out which menu groups a row offers by passing a dynamic proxy as the ContextMenu, and
 * select fires one group's item and then lets TestHost run the queued work. The sync test
 * registers a filled AudioCacheMap before the screen is built, so the screen meets it when it
 * connects. The download test serves the remote track from a LoopbackServer and walks through
 * download, restart from zero and delete, in that order.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache actions of a screen's row menu, run in TestHost against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {
    /**
     * Adapter position of the row whose track is URL; row 0 is checked as a row that must not
     * offer group 11.
     */
    private static final int REMOTE_ROW = 3;
    private static final String URL = "http://localhost:8089/audio/remote1.ogg";
    /**
     * Only the download test sets this, so it stays null in the sync test.
     */
    private LoopbackServer server;

    @After
    public void tearDown() {
        // Frees port 8089, which every LoopbackServer binds, so the next test can create a server
        // again.
        if (server != null) server.stop();
    }

    /** The groups of the row's context menu, i.e. the actions offered. */
    private static List<Integer> offered(Audio323311 screen, int row) {
        final List<Integer> groups = new ArrayList<Integer>();
        // The proxy is the only ContextMenu the screen sees, so every call the screen makes on the
        // menu goes through the handler below.
        screen.onCreateItemContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    // Only the four-argument add overload carries a group id, as its first
                    // argument; the other add overloads are not recorded.
                    if (method.getName().equals("add") && args.length == 4) groups.add((Integer) args[0]);
                    // Calls that return ContextMenu get the proxy back, so chained calls keep
                    // working; every other call returns null, so a MenuItem returned by add is
                    // null here.
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                }), row);
        return groups;
    }

    private static void select(Audio323311 screen, int group, int row) {
        // The row goes in as the item id and the action as the group id, the same split the
        // download test builds by hand.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Lets the work queued by the selection finish before the caller asserts on it.
        TestHost.idle();
    }

    @Test
    public void syncTaskKeepsADownloadedCopyWhenTheScreenConnects() throws Exception {
        TestHost.start();
        final AudioCacheService cache = TestHost.service(AudioCacheService.class);
        // The shared cache map, still held from an earlier screen, with a download not yet kept.
        final AudioCacheMap map = new AudioCacheMap(null);
        final String cachedPath = map.createPath(URL);
        new File(cachedPath).getParentFile().mkdirs();
        // Ten zero bytes are enough for a file to exist at the cached path.
        Files.write(new File(cachedPath).toPath(), new byte[10]);
        map.setPath(URL, cachedPath);
        map.setStatus(URL, CacheItem.CacheStatus.DOWNLOADED);
        // A record left playing, which the player isn't playing now.
        map.setStatus("morning_bell.ogg", CacheItem.CacheStatus.PLAYING);
        // Registered under audio_cache.dat, the map name that AudioCacheServiceTest switches the
        // service to.
        AudioCacheService.registerMap("audio_cache.dat", map);

        final Audio323311 screen = Robolectric.buildActivity(Audio323311.class).setup().get();
        TestHost.idle();
        // After the sync, the DOWNLOADED entry counts as cached.
        assertTrue(cache.isCached(URL));
        // The rows show the states the sync left.
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView binds no view holders until it is measured and laid out; 1080 by 1920 is
        // tall enough for row REMOTE_ROW to be bound, so subtitle finds a holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Row 0's PLAYING record is shown as Stopped, because the player is not playing it,
        // followed by a middle dot and the track description.
        assertEquals("Stopped \u00b7 A bright bell tone to start the day.", subtitle(list, 0));
        assertTrue(subtitle(list, REMOTE_ROW).startsWith("Downloaded"));
    }

    private static String subtitle(RecyclerView list, int row) {
        // Reads the subtitle from the row's bound view holder; a row that has not been laid out
        // has no holder, and this line then throws a NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_subtitle)).getText().toString();
    }

    @Test
    public void downloadAndPlayFromTheRowMenuThenStartOverAndDelete() throws Exception {
        // 100000 bytes go out as two pieces, 65536 and 34464, each after a 400 ms wait, so the
        // download is still running when the Downloading subtitle is checked.
        server = new LoopbackServer().serve("/audio/remote1.ogg", 200, TestHost.body(100000), "audio/ogg", 400);
        TestHost.start();
        final AudioCacheService cache = TestHost.service(AudioCacheService.class);
        // The path the cache will use for URL, computed by a throwaway map and added to TestMedia
        // before the screen starts.
        final String cachedPath = new AudioCacheMap(null).createPath(URL);
        TestMedia.add(cachedPath);
        final Audio323311 screen = Robolectric.buildActivity(Audio323311.class).setup().get();
        TestHost.idle();

        // Group 19 is not offered yet; the check after the download shows it appears once the
        // track is cached.
        assertTrue(offered(screen, REMOTE_ROW).containsAll(Arrays.asList(11, 12, 14, 18)));
        assertFalse(offered(screen, REMOTE_ROW).contains(19));
        assertFalse(offered(screen, 0).contains(11));
        // The open screen's row follows the download.
        final RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Listening starts before the selection, so the DOWNLOADING broadcast cannot pass
        // unrecorded.
        TestHost.listen("AudioCache.broadcast.DOWNLOADING");
        final RoboMenuItem download = new RoboMenuItem(REMOTE_ROW);
        download.setGroupId(11);
        screen.onContextItemSelected(download);
        TestHost.await("AudioCache.broadcast.DOWNLOADING", 1);
        // Laying out again rebinds the rows the broadcast changed, so the subtitle shows the new
        // state.
        list.layout(0, 0, 1080, 1920);
        assertTrue(subtitle(list, REMOTE_ROW).startsWith("Downloading"));
        // Runs the rest of the download and the steps that follow it.
        TestHost.idle();
        list.layout(0, 0, 1080, 1920);
        assertTrue(subtitle(list, REMOTE_ROW).startsWith("Downloaded"));

        final CacheItem item = cache.getItem(URL);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(cachedPath, cache.getCachePath(item.fileName));
        assertEquals(100000, new File(cachedPath).length());
        final AudioService player = TestHost.service(AudioService.class);
        // Group 11 also starts playback, and the player uses the local copy instead of streaming
        // URL.
        assertEquals(URL, player.getCurrentItem().url);
        assertFalse(player.isStreaming());

        // Sets a non-zero position first, so the reset to 0 by group 18 can be seen.
        cache.setItemProgress(URL, 1500);
        select(screen, 18, REMOTE_ROW);
        assertEquals(0, cache.getItem(URL).progress);

        assertTrue(offered(screen, REMOTE_ROW).contains(19));
        select(screen, 19, REMOTE_ROW);
        // Group 19 removes both the file and the cache entry.
        assertFalse(new File(cachedPath).exists());
        assertFalse(cache.isCached(URL));
    }
}
