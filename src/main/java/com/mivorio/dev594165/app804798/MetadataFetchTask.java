/*
 * Fetches a stream server's status page and turns it into a MetadataInfo. lookUp derives the page
 * URL from the stream URL and fetches it through the PlaylistTask base class. parse picks the
 * seven fields out of the page. The failed and found hooks, and progress updates, forward to the
 * listener together with the url that lookUp saved.
 */
package com.mivorio.dev594165.app804798;

import android.text.Html;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its SHOUTcast server: the page 7.html at the stream's host and
 * port, whose body is the line "currentListeners,streamStatus,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle". A page that cannot be read or has no such line is an ioError.
 */
public class MetadataFetchTask extends PlaylistTask<String> {
    private static final int MAX_PAGE_BYTES = 16384;
    private final MetadataFetchProgressListener listener;
    /**
     * Written by lookUp on the worker thread and read by the UI-thread callbacks, hence volatile.
     */
    private volatile String url;

    public MetadataFetchTask(final MetadataFetchProgressListener listener) {
        this.listener = listener;
    }

    @Override
    MetadataInfo lookUp(final String url) throws IOException {
        this.url = url;
        // The server answers with the stream itself unless the client says it is a browser.
        final byte[] page = this.fetch(new URL(new URL(url), "/7.html").toString(), new String[] { "User-Agent", "Mozilla/5.0" }, MAX_PAGE_BYTES);
        return parse(new String(page, "UTF-8"));
    }

    static MetadataInfo parse(final String page) throws IOException {
        final String lower = page.toLowerCase(Locale.US);
        final int body = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>");
        // Takes the text between <body> and </body>, with the tags found regardless of case, and
        // parses the whole page when they are absent. The offset body + 6 skips the six characters
        // of "<body>".
        final String line = (body >= 0 && end > body ? page.substring(body + 6, end) : page).trim();
        // The song title may hold commas of its own, so it takes the rest of the line.
        final String[] fields = line.split(",", 7);
        if (fields.length == 7) {
            try {
                // The fields are passed in page order, which is also the constructor's parameter
                // order.
                return new MetadataInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                        Html.fromHtml(fields[6]).toString().trim());
            } catch (final NumberFormatException e) {
                // Falls through to the error below.
            }
        }
        throw new IOException("No SHOUTcast status line in 7.html");
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        this.listener.progress(this.url, values[0], values[1]);
    }

    @Override
    void failed(final IOException e) {
        this.listener.ioError(this.url, e);
    }

    @Override
    void found(final MetadataInfo info) {
        this.listener.completed(this.url, info);
    }
}
