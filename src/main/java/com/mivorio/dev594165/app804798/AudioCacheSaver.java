/*
 * Saves one in-memory cache map to app-private storage on the IntentService worker thread, and
 * runs as a foreground service from onCreate until its work is done. onHandleIntent looks up the
 * map by filename, writes it through writeMap and always answers with one broadcast. writeMap and
 * startForeground are static so that AudioCacheUpdater uses the same file write and the same kind
 * of notification.
 */
package com.mivorio.dev594165.app804798;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under the name in extra FILENAME to the
 * app's file of that name, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev594165.app804798.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev594165.app804798.AudioCacheSaver.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 0x5a7e0001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR and becomes SAVED only after writeMap returns. A map that is
        // not registered and a failed write therefore both report ERROR.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                writeMap(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // Sent in every case with the filename, so a listener can tell which file's save ended.
        AudioCacheLoader.broadcast(this, new Intent(action).putExtra(AudioCacheLoader.EXTRA_FILENAME, filename));
    }

    static void writeMap(final Context context, final String filename, final AudioCacheMap map) throws IOException, JSONException {
        // The JSON is encoded before the file is opened, so a JSONException from toJson leaves the
        // old file untouched.
        final byte[] data = map.toJson().getBytes("UTF-8");
        // getFileStreamPath resolves the name inside the app's private files directory.
        // FileOutputStream truncates an existing file, so the whole map replaces the old content.
        final FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
        try {
            out.write(data);
        } finally {
            // Closed in finally so the descriptor is released even when write throws.
            out.close();
        }
    }

    /** The quiet notification of a cache file service, on AudioCacheService's channel. */
    static void startForeground(final Service service, final int id) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Each service passes its own id (0x5a7e0001 here, 0x5a7e0002 in the updater), so their
        // notifications do not replace each other.
        service.startForeground(id, notification);
    }
}
