/*
 * Unit tests of Playlist's rules. list() builds N remote tracks on the loopback server, passing
 * the same URL array for the first three addTracks arguments, with the repeat mode set on the
 * builder before build. Tests move the current index with advance and previous under each repeat
 * and shuffle mode. They save and reload the list as JSON in the app's private files through
 * PlaylistLoader. They also expand m3u and pls entries fetched from a LoopbackServer, checking
 * that failures and cancellation leave entries out.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The list's rules: advance/previous under the repeat and shuffle modes, and its JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist list(final Playlist.RepeatMode repeat, final int size) {
        final String[] files = new String[size];
        final String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = LoopbackServer.url("/audio/t" + i + ".ogg");
            types[i] = "remote";
        }
        // The folder read back later is "Test", the part of the first argument before the slash;
        // "Audio323314/x" below gives "Audio323314" the same way.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/list", "Test");
        builder.repeatMode = repeat;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        final Playlist off = list(Playlist.RepeatMode.OFF, 3);
        // A new list starts before its first track, so the first advance lands on index 0.
        // Previous at index 0 returns false and stays there.
        assertTrue(off.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat OFF, both kinds of advance at the last index return false and leave the
        // index at 2.
        assertFalse(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(off.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        final Playlist one = list(Playlist.RepeatMode.ONE_TRACK, 3);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on automatic advance (1 stays 1). A manual advance still moves on
        // (1 to 2), and previous steps back (2 to 1).
        assertTrue(one.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.previous());
        assertEquals(1, one.getCurrentIndex());

        final Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, 3);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: advance from 2 goes to 0, and previous from 0 goes back to
        // 2.
        assertTrue(all.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleMakesAPlayOrderThatAdvanceAndPreviousFollowWithoutMovingRows() {
        final Playlist p = list(Playlist.RepeatMode.OFF, 8);
        final Playlist sequential = list(Playlist.RepeatMode.OFF, 8);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        // The shuffle keeps the current track first in the play order, so the automatic walk
        // starts at 3 and visits all 8 indices exactly once before advance returns false.
        p.shuffle();
        final List<Integer> visited = new ArrayList<Integer>();
        visited.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(8, visited.size());
        assertEquals(8, new HashSet<Integer>(visited).size());
        assertEquals(3, (int) visited.get(0));
        for (int i = 0; i < 8; i++) {
            // The keys by index are unchanged, so shuffling changes only the play order and never
            // the positions of the items.
            assertEquals(LoopbackServer.url("/audio/t" + i + ".ogg"), p.getItemKey(i));
        }
        // Previous retraces the shuffled order exactly in reverse, from visited[7] back to
        // visited[0].
        for (int k = 7; k > 0; k--) {
            assertTrue(p.previous());
            assertEquals(visited.get(k - 1), Integer.valueOf(p.getCurrentIndex()));
        }
        assertFalse(p.matchesOrder(sequential));
        assertTrue(p.matchesOrder(p));

        p.setCurrentIndex(visited.get(7));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last track of the shuffled order, repeat-all wraps to the first track of that
        // order, index 3, not to index 0.
        assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL mode, a manual advance goes by index (3 to 4), and the play order
        // again equals an unshuffled list's order.
        assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(4, p.getCurrentIndex());
        assertTrue(p.matchesOrder(sequential));
    }

    @Test
    public void savedListLoadsBackWithItsStateAndTimestamp() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist p = list(Playlist.RepeatMode.ALL_TRACKS, 4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        p.getItem(1).artist = "Artist";
        final long before = System.currentTimeMillis();
        // The saver stamps the file with the current time, which the check below bounds between
        // before and after the save.
        new Playlist.PlaylistLoader(p).save(context, "round.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        final Playlist q = loader.createPlaylist(context);
        // The loaded list has the same tracks and the same play order but is not the same list by
        // isSame. indexOf still finds p's item at 1 in q, although the loaded items are new
        // objects, so lookup is not by identity.
        assertTrue(q.isSameList(p));
        assertFalse(q.isSame(p));
        assertTrue(q.matchesOrder(p));
        assertEquals(2, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("Artist", q.getItem(1).artist);
        assertEquals("Test", q.folder);
        // Items loaded from their URLs are cacheable, as remote items built directly are.
        assertTrue(q.getItem(0).isCacheable());
        assertEquals(1, q.indexOf(p.getItem(1)));
    }

    @Test
    public void missingCorruptOrCancelledFilesGiveNoList() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file surfaces as FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        final FileOutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        final Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
        try {
            // Unparseable content raises an IOException and leaves the loader marked as failed.
            corrupt.load(context, "corrupt.json");
            fail();
        } catch (IOException expected) {
            assertTrue(corrupt.hasFailed());
        }

        final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list(Playlist.RepeatMode.OFF, 2));
        // A saver already cancelled throws and leaves no file behind.
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            saver.save(context, "cancelled.json");
            fail();
        } catch (IOException expected) {
            assertFalse(context.getFileStreamPath("cancelled.json").exists());
        }

        new Playlist.PlaylistLoader(list(Playlist.RepeatMode.OFF, 2)).save(context, "kept.json");
        final Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        // A loader cancelled before load returns without an exception, but createPlaylist then
        // gives null.
        reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        reader.load(context, "kept.json");
        assertTrue(reader.isCancelled());
        assertNull(reader.createPlaylist(context));
    }

    @Test
    public void addTracksExpandsM3uAndPlsListsAndLeavesOutOneThatFails() throws IOException {
        final LoopbackServer server = new LoopbackServer();
        try {
            // The relative "../audio/a.ogg" resolves against the list's own URL to /audio/a.ogg.
            // The EXTINF text after the comma becomes the title, and the -1 duration marks the
            // second entry as a live stream.
            server.serve("/lists/a.m3u", ("#EXTM3U\n#EXTINF:12,First\n../audio/a.ogg\n"
                    + "#EXTINF:-1,Live\n" + LoopbackServer.url("/stream/live?sid=1") + "\n").getBytes("UTF-8"), "audio/x-mpegurl");
            server.serve("/lists/b.pls", ("[playlist]\nFile1=" + LoopbackServer.url("/audio/b.mp3")
                    + "\nTitle1=Bee\nNumberOfEntries=1\n").getBytes("UTF-8"), "audio/x-scpls");
            server.serve("/lists/gone.m3u", 404, new byte[0], "text/plain", 0);
            final String[] files = {"tone.ogg", LoopbackServer.url("/lists/a.m3u"),
                    LoopbackServer.url("/lists/gone.m3u"), LoopbackServer.url("/lists/b.pls")};
            final String[] types = {"asset", "playlist", "playlist", "playlist"};
            final Playlist p = new Playlist.PlaylistBuilder("Audio323314/x", "X")
                    .addTracks(files, files, files, types).build();
            // The count is 1 asset + 2 from the m3u + 1 from the pls = 4; the list that returns
            // 404 adds nothing and does not stop the others.
            assertEquals(4, p.size());
            assertEquals("Audio323314", p.folder);
            assertTrue(p.getItem(0).isAsset());
            assertEquals(LoopbackServer.url("/audio/a.ogg"), p.getItem(1).url);
            assertEquals("First", p.getItem(1).title);
            assertTrue(p.getItem(1).isCacheable());
            assertEquals("Live", p.getItem(2).title);
            assertTrue(p.getItem(2).type.isLiveStream());
            assertEquals("Bee", p.getItem(3).title);

            final Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Audio323314/x", "X");
            // Cancelling before addTracks makes it add nothing, so the built list is empty.
            cancelled.cancel();
            assertEquals(0, cancelled.addTracks(files, files, files, types).build().size());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop();
        }
    }
}
