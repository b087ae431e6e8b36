/*
 * lookUp fetches at most the first 65536 bytes of the url and passes them to readVorbisComment.
 * That method joins the data of the Ogg pages after the first into one buffer and parses a comment
 * packet from it. The url is kept in a field so the progress, failure and result callbacks can
 * report which track they concern. found reports the title when tags were read and the url
 * otherwise.
 */
package com.mivorio.dev594165.app804798;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a remote track's tags over HTTP: the Vorbis comment (TITLE, ARTIST, ALBUM, DATE) of an
 * Ogg file, which lies in its first pages, so only the file's head is asked for (a Range request;
 * a server that sends the whole file is read no further). A file without such a comment has no
 * tags (null); an HTTP or network error is an ioError.
 */
public class ShoutcastTask extends PlaylistTask<String> {
    /**
     * The range "bytes=0-65535" asks for exactly this many bytes, because a byte range's end is
     * inclusive.
     */
    private static final int HEAD_BYTES = 65536;
    private final PlaylistItemLoadProgressListener listener;
    /**
     * Set by lookUp and read by the callbacks, which may run on another thread, hence volatile.
     */
    private volatile String url;

    public ShoutcastTask(final PlaylistItemLoadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    MetadataInfo lookUp(final String url) throws IOException {
        this.url = url;
        return readVorbisComment(this.fetch(url, new String[] { "Range", "bytes=0-" + (HEAD_BYTES - 1) }, HEAD_BYTES));
    }

    /**
     * Ogg pages: "OggS", 22 header bytes, a segment count, the segment sizes, then the data. The
     * first page holds the identification header alone; the comment header starts the data of the
     * pages after it.
     */
    static TrackInfo readVorbisComment(final byte[] head) {
        final ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int pos = 0;
        int page = 0;
        // A page needs its 27-byte fixed header inside the head and must begin with "OggS".
        // Anything else, such as junk or a truncated header, ends the walk.
        while (pos + 27 <= head.length && head[pos] == 'O' && head[pos + 1] == 'g' && head[pos + 2] == 'g' && head[pos + 3] == 'S') {
            // Byte 26 is the segment count, 0 to 255 once masked. Two segments of 255 and 30 bytes
            // give a 285-byte body that starts at pos + 29.
            final int segments = head[pos + 26] & 0xff;
            final int start = pos + 27 + segments;
            if (start > head.length) {
                break;
            }
            int size = 0;
            for (int i = 0; i < segments; i++) {
                size += head[pos + 27 + i] & 0xff;
            }
            // page++ skips only the first page. Every later body is appended, setup header and
            // audio included, but parsing stops after the comment's fields.
            if (page++ > 0) {
                // A body cut off by the end of the head is copied only up to that end. pos then
                // lands past head.length and the loop stops.
                packets.write(head, start, Math.min(size, head.length - start));
            }
            pos = start + size;
        }
        // Vorbis header lengths are 32-bit little-endian integers, hence the byte order.
        final ByteBuffer comment = ByteBuffer.wrap(packets.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // Packet type 3 followed by the letters "vorbis" marks a comment header. An empty
            // buffer throws BufferUnderflowException here and yields null.
            if (comment.get() != 3 || !"vorbis".equals(new String(take(comment, 6), StandardCharsets.US_ASCII))) {
                return null;
            }
            // A length of 2^31 or more reads as negative and ends in NegativeArraySizeException,
            // which the catch handles.
            take(comment, comment.getInt()); // vendor
            final Map<String, String> tags = new HashMap<String, String>();
            // Fields with no '=' or an empty name are skipped, and a repeated name keeps its last
            // value. Names are upper-cased, so "title=Dusk" is stored under TITLE.
            for (int n = comment.getInt(); n > 0; n--) {
                final String field = new String(take(comment, comment.getInt()), StandardCharsets.UTF_8);
                final int equals = field.indexOf('=');
                if (equals > 0) {
                    tags.put(field.substring(0, equals).toUpperCase(Locale.US), field.substring(equals + 1));
                }
            }
            return new TrackInfo(tags.get("TITLE"), tags.get("ARTIST"), tags.get("ALBUM"), TrackInfo.yearOf(tags.get("DATE")));
        } catch (final BufferUnderflowException | NegativeArraySizeException e) {
            // Not a Vorbis comment, or cut off by the end of the head.
            return null;
        }
    }

    private static byte[] take(final ByteBuffer buffer, final int length) {
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        // The first two published values are passed on unchanged, so every publish must carry at
        // least two.
        this.listener.progress(1, 1, this.url, values[0], values[1]);
    }

    @Override
    void failed(final IOException e) {
        this.listener.ioError(this.url, e);
    }

    @Override
    void found(final MetadataInfo info) {
        // A null info means no comment was found, so the url is reported in place of a title.
        this.listener.completed(info != null ? info.getCurrentSong() : this.url, info);
    }
}
