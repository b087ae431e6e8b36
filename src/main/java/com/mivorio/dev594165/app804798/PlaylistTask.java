/*
 * Subclasses supply lookUp, run off the UI thread, and failed and found, one of which runs
 * afterwards on the UI thread depending on whether lookUp threw. The static fetch does the HTTP
 * GET that lookups use, capped at a byte limit and checking between reads both the task's own
 * cancellation and an optional Cancellation. Progress goes out as (bytes read, content length)
 * pairs.
 */
package com.mivorio.dev594165.app804798;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Common base of the track-info lookups (MetadataFetchTask, TrackInfoAssetTask, ShoutcastTask).
 * The lookup runs on a worker thread; its progress and outcome reach the subclass's listener on the
 * UI thread. A task cancelled from the screen's progress dialog stops reading and reports nothing.
 */
public abstract class PlaylistTask<Params> extends AsyncTask<Params, Integer, MetadataInfo> {
    /**
     * Set on the worker thread and read in onPostExecute; AsyncTask makes the worker's writes
     * visible there.
     */
    private IOException error;

    /** Looks the item up, on the worker thread. */
    abstract MetadataInfo lookUp(Params param) throws IOException;

    /** The lookup failed (UI thread). */
    abstract void failed(IOException e);

    /** The lookup's result (UI thread). */
    abstract void found(MetadataInfo info);

    @Override
    protected final MetadataInfo doInBackground(final Params... params) {
        try {
            // Only the first parameter is looked up; any others passed to execute are ignored.
            return this.lookUp(params[0]);
        } catch (final IOException e) {
            this.error = e;
            // The null returned here is told apart from a lookup that found no tags by the error
            // field, not by the result.
            return null;
        }
    }

    @Override
    protected final void onPostExecute(final MetadataInfo info) {
        // AsyncTask does not call onPostExecute for a cancelled task, which is why a cancelled
        // lookup reports neither failure nor result.
        if (this.error != null) {
            this.failed(this.error);
        } else {
            this.found(info);
        }
    }

    /**
     * GETs url with the given header name/value pairs and returns at most maxBytes of the body,
     * publishing (read, length) as it goes. Any status but 200 or 206 is an IOException.
     */
    final byte[] fetch(final String url, final String[] headers, final int maxBytes) throws IOException {
        // Passes this task so progress is published and its cancellation stops the read; no extra
        // Cancellation is used.
        return fetch((HttpURLConnection) new URL(url).openConnection(), headers, maxBytes, this, null);
    }

    /** Asked between reads whether a fetch is to stop. */
    interface Cancellation {
        boolean isCancelled();
    }

    /**
     * The GET of fetch(url, ...) on a connection the caller has opened; task, when given, hears the
     * progress; the read stops once task or cancellation is cancelled.
     */
    static byte[] fetch(final HttpURLConnection connection, final String[] headers, final int maxBytes,
                        final PlaylistTask<?> task, final Cancellation cancellation) throws IOException {
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Headers are read in name/value pairs, so a trailing unpaired element is ignored:
            // {"A", "1", "B"} sets only A.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            // This call sends the request; 206 is accepted as well as 200 so that range requests
            // succeed.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " from " + connection.getURL());
            }
            // Stays -1 when the server sends no length, and is published as-is.
            final int length = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int count;
                // Both cancellations are checked before each read, and each read asks for no more
                // than what remains of the cap, so the body never exceeds maxBytes: with maxBytes
                // 10000, reads of 4096, 4096 and 1808 bytes end the loop.
                while ((task == null || !task.isCancelled()) && (cancellation == null || !cancellation.isCancelled())
                        && out.size() < maxBytes
                        && (count = in.read(buffer, 0, Math.min(buffer.length, maxBytes - out.size()))) != -1) {
                    out.write(buffer, 0, count);
                    if (task != null) {
                        // Allowed from this static method because publishProgress belongs to
                        // AsyncTask; each call queues an update for the UI thread.
                        task.publishProgress(out.size(), length);
                    }
                }
                // On cancellation or on reaching the cap this returns whatever was read so far,
                // with no error.
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // Runs even when the status check throws, so every path releases the connection.
            connection.disconnect();
        }
    }
}
