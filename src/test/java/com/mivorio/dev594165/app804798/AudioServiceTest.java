/*
 * Tests AudioService through its start intents: what happens when a track ends under each repeat
 * mode, the foreground notification while streaming, the ERROR broadcast when a source fails, and
 * a PLAY naming a playlist the player does not hold yet. TestMedia provides media with a fixed
 * DURATION, so endTrack ends the current track by advancing the main looper by that time. Each
 * test builds the Audio323311 playlist from resource arrays, hands it to the service, then sends
 * PLAY or STOP intents and lets TestHost run them before asserting.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The player at a track's end, on a failing source, and on a PLAY that waits for its playlist. Its screen jobs: PlaylistScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.start();
        TestMedia.register();
        service = TestHost.service(AudioService.class);
        // Records the player's ERROR broadcasts, which failingSourceBroadcastsError reads back
        // from TestHost.broadcasts.
        TestHost.listen("broadcast.ERROR");
    }

    private static Playlist playlist(Playlist.RepeatMode repeat) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .fromResources(RuntimeEnvironment.getApplication(), R.array.Audio323311_track_files, R.array.Audio323311_track_titles,
                        R.array.Audio323311_track_descriptions, R.array.Audio323311_track_types);
        // The key and owner tie the list to the Audio323311 screen; the notification test expects
        // the owner's class as the screen to reopen.
        builder.key = "Audio323311/playlist_804798_594165_323311";
        builder.ownerName = Audio323311.class.getName();
        builder.repeatMode = repeat;
        return builder.build();
    }

    private void play(int index) {
        // PLAY picks its track through the TRACK_INDEX extra, and the intent has run completely
        // before play returns.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.mivorio.dev594165.app804798.extra.TRACK_INDEX", index));
        TestHost.idle();
    }

    private void endTrack() {
        // Advancing the main looper by exactly one track's duration makes the playing track end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestMedia.DURATION));
        TestHost.idle();
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // {repeat mode, track played, track after its end (-1: stopped)}
        final Object[][] cases = {
                {Playlist.RepeatMode.OFF, 0, 1}, {Playlist.RepeatMode.OFF, 3, -1},
                {Playlist.RepeatMode.ONE_TRACK, 1, 1}, {Playlist.RepeatMode.ALL_TRACKS, 3, 0}};
        for (Object[] c : cases) {
            // A fresh playlist for each case, so no repeat mode or position carries over from the
            // previous case.
            service.setPlaylist(playlist((Playlist.RepeatMode) c[0]));
            play((Integer) c[1]);
            assertEquals(AudioService.PlayerState.Playing, service.getState());
            assertEquals(TestMedia.DURATION, service.getDuration());
            endTrack();
            final int next = (Integer) c[2];
            // Names the case in the failure message, for example "OFF after 3".
            final String mode = c[0] + " after " + c[1];
            assertEquals(mode, next == -1 ? AudioService.PlayerState.Stopped : AudioService.PlayerState.Playing, service.getState());
            if (next != -1) {
                assertEquals(mode, next, service.getPlaylist().getCurrentIndex());
                assertEquals(mode, service.getPlaylist().getItem(next), service.getCurrentItem());
            }
            // STOP returns the player to Stopped before the next case plays.
            app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
            TestHost.idle();
        }
    }

    @Test
    public void playingShowsNotificationThatReopensTheScreen() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        play(3);
        // Track 3 is the remote URL, so it streams instead of playing a file.
        assertTrue(service.isStreaming());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Remote Bell", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must reopen Audio323311 with fromNotification set to true.
        final Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio323311.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void failingSourceBroadcastsError() {
        // Marks the URL of track 3 as failing before play(3) reaches it.
        TestMedia.fail("http://localhost:8089/audio/remote1.ogg");
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        play(3);
        // The error must be the last broadcast, sent after anything else the failed start
        // broadcast.
        final Intent last = TestHost.broadcasts.get(TestHost.broadcasts.size() - 1);
        assertEquals("com.mivorio.dev594165.app804798.broadcast.ERROR", last.getAction());
        assertEquals("Unable to play Remote Bell", last.getStringExtra("com.mivorio.dev594165.app804798.extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() throws Exception {
        final Playlist saved = playlist(Playlist.RepeatMode.OFF);
        // Saves the list to the file named by the load intent, so the player has to load it from
        // there.
        new Playlist.PlaylistLoader(saved).save(app, "Audio323311_playlist.json");
        // The player holds no list with this id, so the test requires it to load the list through
        // the PendingIntent, then play track 2 with the given title.
        final Intent play = new Intent("com.mivorio.dev594165.app804798.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev594165.app804798.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev594165.app804798.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.mivorio.dev594165.app804798.extra.PLAYLIST_MANAGER_PREFIX", Audio323311_PlaylistManager.getActionPrefix())
                .putExtra("com.mivorio.dev594165.app804798.extra.TITLE", "Low Hum")
                .putExtra("com.mivorio.dev594165.app804798.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio323311_PlaylistManager.createLoadIntent(app, "Audio323311_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Sent through a PendingIntent rather than startService, and the whole load-then-play
        // sequence runs within the following idle.
        PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        TestHost.idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(saved.id, service.getPlaylist().id);
        // The now-playing text comes from the TITLE extra.
        assertEquals("Low Hum", service.getNowPlayingText());
        // A new load of the list the player holds replaces it, on the same track.
        final Playlist held = service.getPlaylist();
        app.startService(Audio323311_PlaylistManager.createLoadIntent(app, "Audio323311_playlist.json"));
        TestHost.idle();
        // The reload builds a new Playlist object, yet the current index stays at 2.
        assertNotSame(held, service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
