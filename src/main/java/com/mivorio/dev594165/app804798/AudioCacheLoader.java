/*
 * IntentService that loads a saved cache map on its worker thread. It reads the named file, parses
 * the JSON with AudioCacheMap.fromJson, registers the map, and reports the outcome through a local
 * broadcast. Each request is handled and answered on its own, and the request's merge flag is sent
 * back unchanged.
 */
package com.mivorio.dev594165.app804798;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file (extra FILENAME, in the app's files) and registers the map with
 * AudioCacheService.registerMap under that name, then broadcasts LOADED, or FILE_NOT_FOUND / ERROR;
 * each carries FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev594165.app804798.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev594165.app804798.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804798.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev594165.app804798.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev594165.app804798.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a null or empty filename, or a read or parse exception, still
        // sends a reply and the receiver is never left waiting.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            try {
                final AudioCacheMap map = readMap(this, filename);
                if (map == null) {
                    action = BROADCAST_FILE_NOT_FOUND;
                } else {
                    // The map is registered before the broadcast is sent, so a receiver of LOADED
                    // can already look it up under the filename.
                    AudioCacheService.registerMap(filename, map);
                    action = BROADCAST_LOADED;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The filename extra is echoed even when null; a request without MERGE_AND_DELETE is
        // answered with false.
        broadcast(this, new Intent(action).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    /** Sends a service's answer locally, in the category its receivers filter on. */
    static void broadcast(final Context context, final Intent result) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }

    /** The map stored in the app's file of that name, or null when there is no such file. */
    static AudioCacheMap readMap(final Context context, final String filename) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileOutput writes to.
        final File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        final InputStream in = new FileInputStream(file);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            // The whole file is collected as bytes before any decoding, so a multi-byte UTF-8
            // character split across two 8192-byte reads is still decoded correctly.
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } finally {
            // The stream is closed in finally, so a read error or a JSON exception does not leave
            // the file handle open.
            in.close();
        }
    }
}
