package com.mivorio.dev594165.app804798;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4), the
 * RingtoneManager.TYPE_* values. The track is copied into the public folder for its type, added
 * to the media store and set as the default. RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_TYPE", -1);
        final String directory = getPublicDirectoryName(type);
        if (audioItem == null || audioItem.url == null || audioItem.url.length() == 0 || directory == null) {
            broadcast("com.mivorio.dev594165.app804798.SetRingtoneService.ERROR");
            return;
        }
        try {
            final File file = copyTrack(audioItem, folder, Environment.getExternalStoragePublicDirectory(directory));
            final Uri uri = addToMediaStore(file, audioItem.title, type);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set " + audioItem.url + " as sound type " + type, e);
            broadcast("com.mivorio.dev594165.app804798.SetRingtoneService.ERROR");
        }
    }

    /**
     * The public folder for each sound type, or null for a type that is none of the three.
     */
    private static String getPublicDirectoryName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return Environment.DIRECTORY_RINGTONES;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            case RingtoneManager.TYPE_ALARM: {
                return Environment.DIRECTORY_ALARMS;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * An asset is read from the playlist's asset folder, any other track from its cached copy.
     * The copy keeps the track's file name.
     */
    private File copyTrack(final AudioItem audioItem, final String folder, final File directory) throws IOException {
        final InputStream in;
        if (audioItem.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? audioItem.url : folder + "/" + audioItem.url);
        }
        else {
            in = new FileInputStream(getCachedFile(audioItem));
        }
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            final File file = new File(directory, audioItem.url.substring(audioItem.url.lastIndexOf('/') + 1));
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            finally {
                out.close();
            }
            return file;
        }
        finally {
            in.close();
        }
    }

    private File getCachedFile(final AudioItem audioItem) throws IOException {
        throw new IOException("Not cached: " + audioItem.url);
    }

    /**
     * A row left by an earlier copy of the same file is replaced, so the file has one entry.
     */
    private Uri addToMediaStore(final File file, final String title, final int type) {
        final String path = file.getAbsolutePath();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        final ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return resolver.insert(contentUri, values);
    }

    private void broadcast(final String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
