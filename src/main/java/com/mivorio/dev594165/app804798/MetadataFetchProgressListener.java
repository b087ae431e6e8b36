/*
 * Declares the callbacks a MetadataFetchTask makes: progress while the status page downloads, then
 * ioError on failure or completed with the parsed info.
 */
package com.mivorio.dev594165.app804798;

import java.io.IOException;

/**
 * Hears a MetadataFetchTask on the UI thread. url is the stream's URL as the task was given it.
 */
public interface MetadataFetchProgressListener {
    /** read bytes of the status page so far; length is -1 when the server did not say. */
    void progress(String url, int read, int length);

    /** The status page could not be read or understood. */
    void ioError(String url, IOException e);

    void completed(String url, MetadataInfo metadataInfo);
}
