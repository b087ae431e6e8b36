/*
 * Exercises AudioCacheService the way the screens call it: a download with a play intent, a
 * cancel, a delete, and a save and restore of its cache map across a service restart. setUp
 * listens for every cache and downloader broadcast the tests wait on. It then switches the service
 * to audio_cache.dat and waits for the ERROR caused by the missing cache file, so every test
 * starts from an empty map. Downloads come from a LoopbackServer whose delayed, chunked replies
 * keep a transfer running long enough to see its progress or cancel it.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** AudioCacheService driven as the screens drive it, with its worker services run by TestHost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 3 MiB, that is 3145728 bytes: large enough to pass the 2 MiB progress interval that
     * FileDownloaderTest checks.
     */
    private static final int SIZE = 3 * 1024 * 1024;
    private LoopbackServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        TestHost.start();
        // Listening has to start before switchTo, or the ERROR awaited below could arrive
        // unrecorded.
        TestHost.listen("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED");
        service = TestHost.service(AudioCacheService.class);
        service.switchTo("audio_cache.dat");
        // The first start finds no cache file.
        TestHost.await("AudioCache.broadcast.ERROR", 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadAndPlayThenDeleteTheCachedCopy() throws Exception {
        final String url = LoopbackServer.url("/track.mp3");
        // 3145728 bytes make 48 pieces of 64 KB, each after a 10 ms wait, about half a second in
        // all, so progress is reported before the end.
        server.serve("/track.mp3", 200, TestHost.body(SIZE), "audio/mpeg", 10);
        // The intent the service must start once the download is done; FLAG_IMMUTABLE keeps the
        // intent exactly as built here.
        final PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(TestHost.P + "audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(url, false, true, play));

        TestHost.await("FileDownloader.broadcast.PROGRESS", 1);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
        // The progress notification's maximum is the server's Content-Length, 3145728.
        assertEquals(SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        final Intent done = TestHost.await("AudioCache.broadcast.DOWNLOADED", 1);
        // The play intent was started after the download finished.
        assertEquals(TestHost.P + "audio.action.PLAY", shadowOf(app).peekNextStartedService().getAction());
        TestHost.idle();
        final CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.persisted);
        final File file = new File(service.getCachePath(item.fileName));
        assertEquals(file.getAbsolutePath(), done.getStringExtra(TestHost.P + "extra.TO_PATH"));
        // The copy sits directly in CachePrefs' cache directory, not in a subfolder.
        assertEquals(CachePrefs.getCacheDirectory(), file.getParentFile());
        assertEquals(SIZE, file.length());
        // Foreground has ended once no download is running.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Asking again for the cached track reports it without a download or its notification.
        assertTrue(service.download(url, false, false, null));
        // Still stopped, so the repeat request did not start foreground again.
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.deleteItem(url));
        TestHost.await("AudioCache.broadcast.DELETED", 1);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After the delete the entry is still known, but its status is back to READY and isCached
        // is false.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void cancelDownloadStopsItAndLeavesNoFile() {
        final String url = LoopbackServer.url("/slow.mp3");
        // 20 ms before each of the 48 pieces, close to a second in all, so the cancel lands
        // mid-transfer.
        server.serve("/slow.mp3", 200, TestHost.body(SIZE), "audio/mpeg", 20);
        assertTrue(service.downloadItem(url));
        TestHost.await("AudioCache.broadcast.DOWNLOADING", 1);

        service.cancelDownload(url);
        // Two CANCELLED broadcasts, as in FileDownloaderTest: one for the cancel request and one
        // when the fetch stops.
        TestHost.await("FileDownloader.broadcast.CANCELLED", 2);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        // Nothing is left at the item's path after the cancel.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheMapSurvivesRestartAndScreenFileIsMergedOnPreload() throws Exception {
        final String kept = LoopbackServer.url("/kept.mp3");
        final String old = LoopbackServer.url("/old.mp3");
        // STOPPED at progress 1234 are the values the restored map must still hold.
        service.setItemStatus(kept, CacheItem.CacheStatus.STOPPED);
        service.setItemProgress(kept, 1234);
        // SAVE_CACHE is sent straight to onStartCommand, so the map is written before the service
        // stops.
        service.onStartCommand(new Intent(TestHost.P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        TestHost.await("AudioCache.broadcast.SAVED", 1);
        TestHost.stop(AudioCacheService.class);
        // Registers null under audio_cache.dat so no map in memory carries over, and the values
        // checked below can only come from the saved file.
        AudioCacheService.registerMap("audio_cache.dat", null);

        // A screen's cache file from before the shared one.
        final AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setProgress(old, 99);
        // Written under the screen's own file name, which preload merges into the shared map.
        AudioCacheSaver.writeMap(app, "Audio323311_cache.dat", screenMap);

        final AudioCacheService restarted = TestHost.service(AudioCacheService.class);
        restarted.switchTo("audio_cache.dat");
        restarted.preload("Audio323311_cache.dat");
        // Waits for the second LOADED broadcast, after both switchTo and preload.
        TestHost.await("AudioCache.broadcast.LOADED", 2);
        assertEquals(CacheItem.CacheStatus.STOPPED, restarted.getItem(kept).status);
        assertEquals(1234, restarted.getItem(kept).progress);
        assertEquals(99, restarted.getItem(old).progress);
        // The merged entry from the screen file lives in the shared map itself, not only in what
        // getItem returns.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isTracked(old));
    }
}
