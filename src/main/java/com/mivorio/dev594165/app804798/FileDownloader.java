/*
 * Downloads one URI to a local file per request on the IntentService worker thread, and reports
 * each stage as a local broadcast that carries the request's extras. onStartCommand runs on the
 * main thread and handles cancel requests as soon as they arrive. It sets the shared volatile
 * flags that the fetch callback returns to FileFetcher. Download requests go through
 * onHandleIntent to downloadFile, which resolves the target file, holds a Wi-Fi lock, and fetches
 * through FileFetcher. fromUri and timestamp record the request in progress, so that a cancel can
 * be matched against it.
 */
package com.mivorio.dev594165.app804798;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Actions.
    public static final String ACTION_CANCEL_DOWNLOAD = "com.mivorio.dev594165.app804798.FileDownloader.action.CANCEL";

    // Broadcasts.
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev594165.app804798.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev594165.app804798.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev594165.app804798.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804798.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev594165.app804798.FileDownloader.broadcast.DOWNLOADED";

    // Extras.
    public static final String EXTRA_FROM_URI = "com.mivorio.dev594165.app804798.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev594165.app804798.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev594165.app804798.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev594165.app804798.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev594165.app804798.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev594165.app804798.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev594165.app804798.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev594165.app804798.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev594165.app804798.extra.TOTAL_BYTES";

    /**
     * Written on the main thread by a cancel or by onDestroy, and read on the worker thread after
     * the fetch to choose the cancelled broadcast; volatile makes that write visible across
     * threads.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp hold the URI and timestamp of the latest request taken by
     * onHandleIntent, which onStartCommand compares with each cancel.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set in onCreate and used by every broadcast method, so broadcasts only go to receivers
     * inside this app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so that a cancel flags the listener of the fetch now running.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a fetch that may still be running, so that onProgress returns true to FileFetcher
        // from now on.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
                    final String fromUriToCancel = intent.getStringExtra(EXTRA_FROM_URI);
                    // A missing timestamp extra reads as 0.
                    long timestampToCancel = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side matches. Otherwise the cancel must be no older than
                    // the current request: with a request stamped 1000, a cancel stamped 900 for
                    // the same URI is ignored, and one stamped 1000 or later goes through.
                    boolean timestampGood = (timestampToCancel == 0 || timestamp == 0 ||
                            timestampToCancel >= timestamp);
                    // A cancel with no URI extra stops whatever is running. An empty string never
                    // matches. Any other URI must equal the one now downloading.
                    if (fromUriToCancel == null ||
                            (fromUriToCancel.length() > 0 &&
                                    fromUriToCancel.equals(fromUri) &&
                                    timestampGood)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The cancelled broadcast copies the cancel intent's extras and reports
                        // the current fromUri, which is null if no download has started.
                        broadcastCancelled(fromUri, intent);

                        // Stop the service.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents are passed on as well; onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        // Kept in fields rather than locals, so that onStartCommand can match a cancel against
        // this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is tested first, so a fetch that still returned a file is reported as
            // cancelled. A null file means downloadFile has already sent an error, so nothing more
            // is sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // Reached when the URI or the path extra is missing; the error broadcast then may
            // carry a null URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file after a fetch, or at once if it exists and overwrite is false.
     * Returns null after an IOException, which is broadcast as an error. The
     * IllegalArgumentException for an unnamed URL is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File outFile = new File(toPath);
        // A directory target gets a name guessed from the URL; for example, toPath "/sdcard/dl"
        // with a URI ending in "/a.pdf" gives "/sdcard/dl/a.pdf".
        if (outFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outFile = new File(outFile, filename);
        }
        // An existing file is kept with no network use and no downloading broadcast;
        // onHandleIntent then reports it as downloaded.
        if (!overwrite && outFile.exists()) {
            return outFile;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally undoes the acquire,
                // whatever the acquire count.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws UnsupportedOperationException, the error is logged and the
                    // download goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String outPath = outFile.getAbsolutePath();
            broadcastDownloading(fromUri, outPath, requestIntent);

            // The listener gets its own copy of the request intent, and a fresh listener with a
            // clear cancel flag is made for each download.
            progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
            FileFetcher.fetch(fromUri, outFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return outFile;
        } catch (IOException e) {
            e.printStackTrace();

            // The exception message, which may be null, becomes the error text.
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // The isHeld check covers an acquire that failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Each broadcast first copies the request's extras and then writes its own keys over them.
     * Here EXTRA_TO_PATH becomes the resolved file path instead of the directory the caller may
     * have passed.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is whatever the listener last got from setTotalBytes, or 0 if it was never
     * called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String downloadedFilePath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, downloadedFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Adapts FileFetcher callbacks to broadcasts: it stores the total size, sends a progress
     * broadcast per report, and hands back the cancel flag.
     */
    private final class DownloadProgressListener implements FileFetcher.FetchListener {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        /**
         * Set by the outer class on cancel or destroy; kept separate from the outer flag so that
         * each fetch reads only its own listener's state.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop, and onProgress returns true.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB.
        @Override
        public final int getProgressInterval() {
            // A total of 104,857,600 bytes gives 5,242,880; a total of 10 MiB gives 524,288, so
            // 2,097,152 is used; a total of 0 also gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }
}
