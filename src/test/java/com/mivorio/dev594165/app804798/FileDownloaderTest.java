/*
 * Checks FileDownloader on its own: a complete download with its broadcasts, a cancel in
 * mid-transfer, and the refusal of an unaccepted MIME type or an HTTP error. request builds every
 * download in the shape AudioCacheService uses: a source URL, a target path under the app cache
 * directory, an Accept header, a timestamp and a list of refused MIME types. Results are read only
 * from the downloader's broadcasts and from what is left on disk, so each test checks both the
 * outcome reported and the files that remain.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FileDownloader on its own, started as AudioCacheService starts it, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 3 MiB crosses the 2 MiB progress interval once, so exactly one PROGRESS broadcast is
     * expected.
     */
    private static final int SIZE = 3 * 1024 * 1024;
    private LoopbackServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        TestHost.start();
        // All five downloader broadcasts are recorded, so the tests can also assert on those that
        // must not appear.
        TestHost.listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File target(String name) {
        return new File(app.getCacheDir(), name);
    }

    /** A download request as AudioCacheService makes it. */
    private Intent request(String url, String name) {
        final Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target(name).getPath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        // Cancel requests carry a timestamp as well, built the same way.
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        // text/html is refused, and refusedMimeTypeAndHttpErrorAreBroadcastAsErrors relies on it.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadBroadcastsProgressAndWritesTheFile() throws Exception {
        final byte[] body = TestHost.body(SIZE);
        final String url = LoopbackServer.url("/a.mp3");
        // Served in one go with no delay, because this test waits only for completion.
        server.serve("/a.mp3", body, "audio/mpeg");
        app.startService(request(url, "a.mp3"));

        final Intent done = TestHost.await("FileDownloader.broadcast.DOWNLOADED", 1);
        assertEquals(url, done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(target("a.mp3").getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(target("a.mp3").toPath()));
        // The Accept header reached the server as set in the request.
        assertEquals("audio/*", server.lastRequestHeaders.getFirst("Accept"));
        assertEquals(1, TestHost.received("FileDownloader.broadcast.DOWNLOADING").size());
        // One report at the 2 MiB interval, with the total from Content-Length.
        final List<Intent> progress = TestHost.received("FileDownloader.broadcast.PROGRESS");
        assertEquals(1, progress.size());
        assertEquals(SIZE, progress.get(0).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The single report comes at or after 2097152 bytes.
        assertTrue(progress.get(0).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) >= 2 * 1024 * 1024);
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() {
        final String url = LoopbackServer.url("/slow.mp3");
        // About a second spread over 48 delayed pieces, so the cancel arrives while the fetch is
        // still running.
        server.serve("/slow.mp3", 200, TestHost.body(SIZE), "audio/mpeg", 20);
        app.startService(request(url, "slow.mp3"));
        TestHost.await("FileDownloader.broadcast.DOWNLOADING", 1);

        // The cancel names the URL it targets, with a timestamp taken after the request's.
        final Intent cancel = new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD, null, app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        app.startService(cancel);
        // One from the cancel request, one when the fetch stops at its next progress report.
        assertEquals(url, TestHost.await("FileDownloader.broadcast.CANCELLED", 2).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(TestHost.received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        // Neither the target nor its .part file remains, so the partial download was removed.
        assertFalse(target("slow.mp3").exists());
        assertFalse(target("slow.mp3.part").exists());
        // A cancel with no extras at all cancels whatever runs.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD, null, app, FileDownloader.class));
        TestHost.await("FileDownloader.broadcast.CANCELLED", 3);
    }

    @Test
    public void refusedMimeTypeAndHttpErrorAreBroadcastAsErrors() {
        // The Content-Type has a charset parameter, and the response must still be refused as
        // text/html.
        server.serve("/page.mp3", 200, "<html></html>".getBytes(), "text/html; charset=utf-8", 0);
        // An empty body makes LoopbackServer send length -1, so the 404 comes with no body.
        server.serve("/missing.mp3", 404, new byte[0], "text/plain", 0);
        // A cancel that matches no download is queued like any request and must not turn into an error.
        final Intent strayCancel = new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD, null, app, FileDownloader.class);
        strayCancel.putExtra(FileDownloader.EXTRA_FROM_URI, LoopbackServer.url("/other.mp3"));
        // The requests are handled in the order they were started, which is why the errors below
        // are expected page first, then missing.
        app.startService(strayCancel);
        app.startService(request(LoopbackServer.url("/page.mp3"), "page.mp3"));
        app.startService(request(LoopbackServer.url("/missing.mp3"), "missing.mp3"));

        // Two errors in all: the stray cancel adds none.
        TestHost.await("FileDownloader.broadcast.ERROR", 2);
        final List<Intent> errors = TestHost.received("FileDownloader.broadcast.ERROR");
        assertEquals(LoopbackServer.url("/page.mp3"), errors.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(errors.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(LoopbackServer.url("/missing.mp3"), errors.get(1).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(errors.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(TestHost.received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        // A failed request leaves no target file behind.
        assertFalse(target("page.mp3").exists());
        assertFalse(target("missing.mp3").exists());
    }
}
