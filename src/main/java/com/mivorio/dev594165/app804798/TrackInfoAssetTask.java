/*
 * lookUp reads the asset's region with MediaMetadataRetriever and builds a TrackInfo from the
 * title, artist, album and year keys. It releases the retriever and closes the descriptor on every
 * path. failed and found forward to the listener.
 */
package com.mivorio.dev594165.app804798;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's own tags (title, artist, album, year) through its AssetFileDescriptor,
 * which it closes. A file the retriever cannot open is an ioError.
 */
public class TrackInfoAssetTask extends PlaylistTask<AssetFileDescriptor> {
    private final PlaylistItemLoadProgressListener listener;

    public TrackInfoAssetTask(final PlaylistItemLoadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    MetadataInfo lookUp(final AssetFileDescriptor fd) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset sits inside the APK file, so the retriever needs the region's start offset
            // and length, not just the descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // When the year key is absent, the year is cut from the date key, so "2023-11-02"
            // gives "2023".
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    year != null ? year : TrackInfo.yearOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)));
        } catch (final RuntimeException e) {
            // Unreadable data shows up as runtime exceptions. Wrapping them sends them to failed()
            // like any I/O error.
            throw new IOException("Cannot read the asset's tags", e);
        } finally {
            // Both resources are freed even on failure, so the caller must not reuse fd after this
            // call.
            retriever.release();
            fd.close();
        }
    }

    @Override
    void failed(final IOException e) {
        // An asset has no url, so ioError receives null.
        this.listener.ioError(null, e);
    }

    @Override
    void found(final MetadataInfo info) {
        this.listener.completed(info.getCurrentSong(), info);
    }
}
