/*
 * Downloads one URL over HTTP into a file. The response is first checked for status 200 and an
 * allowed Content-Type. The body is then streamed into a sibling ".part" file while the listener
 * gets the total size and periodic progress, and a finished download is renamed into place. The
 * outer finally always disconnects, and it removes the ".part" file unless the rename succeeded.
 */
package com.mivorio.dev594165.app804798;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file with an HTTP GET. */
public class FileFetcher {

    public interface FetchListener {
        /** Told once, before any progress, with the Content-Length (0 when unknown). */
        void setTotalBytes(long totalBytes);

        /** Told the bytes written so far, every getProgressInterval() bytes; returns true to stop the fetch. */
        boolean onProgress(long progressBytes);

        int getProgressInterval();
    }

    /**
     * At most this many bytes arrive per read, so a progress report can land up to 16384 bytes
     * past the interval boundary that triggered it.
     */
    private static final int BUFFER_SIZE = 16384;

    /**
     * Fetches url into file, sending acceptHeader as Accept. A response other than 200 or one whose
     * Content-Type is in unacceptableMimeTypes fails with an IOException. The body goes to a
     * ".part" file that replaces file only when complete, so neither a failure nor a stop asked
     * for by the listener leaves a partial file (a stop returns normally, without the file).
     */
    public static void fetch(final String url, final File file, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final FetchListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        final File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            // Allows 15 s to connect and 30 s per read. A timeout surfaces as an IOException, and
            // the ".part" file is still removed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters is compared, ignoring case, so
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (final String refused : unacceptableMimeTypes) {
                    if (mimeType.equals(refused.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
                    }
                }
            }
            long totalBytes = 0;
            final String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    // A malformed Content-Length is treated like a missing one and reported as 0.
                    totalBytes = 0;
                }
            }
            listener.setTotalBytes(totalBytes);
            // Clamped to at least 1 so the division in the progress step below can never be by
            // zero.
            final long interval = Math.max(1, listener.getProgressInterval());
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            boolean stopped = false;
            try {
                final byte[] buffer = new byte[BUFFER_SIZE];
                long written = 0;
                long nextReport = interval;
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    if (written >= nextReport) {
                        // The next report is due at the next multiple of interval past written, so
                        // one large read never triggers several reports. With interval 10000 and
                        // written 32768, nextReport becomes (3 + 1) * 10000 = 40000.
                        nextReport = (written / interval + 1) * interval;
                        stopped = listener.onProgress(written);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!stopped) {
                // If the rename fails, complete stays false, so the outer finally deletes the
                // ".part" file as well.
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                complete = true;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
