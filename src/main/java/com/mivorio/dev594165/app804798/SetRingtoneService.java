/*
 * Each request runs on the IntentService worker thread. onHandleIntent checks the extras and maps
 * the type to a folder, opens the bytes with openTrack, stores them with saveTrack, and only then
 * points the system default at the returned media-store uri. Every refusal or failure, checked or
 * runtime, ends in the same ERROR broadcast through AudioCacheLoader. onHandleIntent owns and
 * closes the input stream, while copy closes each output stream it writes.
 */
package com.mivorio.dev594165.app804798;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
        // A null intent is dropped without any broadcast, since there is no request to answer.
        if (intent == null) {
            return;
        }
        final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev594165.app804798.SetRingtoneService.AUDIO_FOLDER");
        // -1, the default when the extra is missing, is none of the three types, so
        // getPublicDirectoryName returns null and the request is refused below.
        final int type = intent.getIntExtra("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_TYPE", -1);
        final String directory = getPublicDirectoryName(type);
        // Every refusal here happens before any file or media-store row is touched.
        if (audioItem == null || audioItem.url == null || audioItem.url.length() == 0 || directory == null) {
            AudioCacheLoader.broadcast(this, new Intent("com.mivorio.dev594165.app804798.SetRingtoneService.ERROR"));
            return;
        }
        try {
            final InputStream in = openTrack(audioItem, folder);
            final Uri uri;
            try {
                uri = saveTrack(in, audioItem.url.substring(audioItem.url.lastIndexOf('/') + 1), audioItem.title, type, directory);
            }
            finally {
                // The input is closed here whether saveTrack returns or throws, because copy
                // closes only the output side.
                in.close();
            }
            // insert can return null without throwing; turning that into an IOException sends it
            // down the ERROR path.
            if (uri == null) {
                throw new IOException("The media store did not take " + audioItem.url);
            }
            // The default points at the media-store uri, which is why the track was first copied
            // into a public folder.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            AudioCacheLoader.broadcast(this, new Intent("com.mivorio.dev594165.app804798.SetRingtoneService.RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a refused permission or a failing provider also
            // yields ERROR instead of ending the worker with an uncaught exception.
            Log.e(TAG, "Unable to set " + audioItem.url + " as sound type " + type, e);
            AudioCacheLoader.broadcast(this, new Intent("com.mivorio.dev594165.app804798.SetRingtoneService.ERROR"));
        }
    }

    /**
     * The public folder for each sound type, or null for a type that is none of the three.
     */
    private static String getPublicDirectoryName(final int type) {
        // The labels are the RingtoneManager constants, so the extra must carry those exact ints;
        // TYPE_ALARM, for example, gives Environment.DIRECTORY_ALARMS.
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
     * An asset is read from the playlist's asset folder, any other track from its downloaded copy,
     * found as the player finds it.
     */
    private InputStream openTrack(final AudioItem audioItem, final String folder) throws IOException {
        // With folder "Audio323314" and url "evening_tone.ogg", the asset path is
        // "Audio323314/evening_tone.ogg". A null or empty folder opens the url at the asset root.
        if (audioItem.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? audioItem.url : folder + "/" + audioItem.url);
        }
        // Nothing is downloaded here. A track missing from AudioService's cache ends in
        // FileNotFoundException and thus ERROR.
        final String cachedPath = AudioService.getCachedPath(audioItem.url);
        if (cachedPath == null) {
            throw new FileNotFoundException("Not in the cache: " + audioItem.url);
        }
        return new FileInputStream(cachedPath);
    }

    /**
     * Puts the track into the public folder of its type and adds it to the media store flagged
     * for that type. From Android 10 the media store makes the file there and the track is
     * written through it; before, the file is copied there and its path is added. A row left by
     * an earlier copy of the same file is replaced, so the file has one entry.
     */
    private Uri saveTrack(final InputStream in, final String fileName, final String title, final int type,
            final String directory) throws IOException {
        final ContentResolver resolver = getContentResolver();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        final ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name so the entry still has a readable
        // title.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, the one matching type. IS_MUSIC is false so the
        // sound is not listed as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final String selection;
        final String[] selectionArgs;
        final boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scopedStorage) {
            // The same directory + "/" string is used for the new row and for the selection below,
            // so a row written earlier for this name is matched.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[] { directory + "/", fileName };
        }
        else {
            final File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs runs only when the folder is missing. If it fails, the IOException leaves
            // before any row is touched.
            if (!publicDirectory.isDirectory() && !publicDirectory.mkdirs()) {
                throw new IOException("Unable to create " + publicDirectory);
            }
            final File file = new File(publicDirectory, fileName);
            // The copy must finish before SIZE is read from file.length(), or the row would record
            // a partial size.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // Before Q a file is identified by its absolute path, so the old row for it is the one
            // whose DATA equals that path.
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[] { file.getAbsolutePath() };
        }
        // Every matching row is deleted, not only the first, so all duplicates are gone before the
        // insert.
        final Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
                }
            }
            finally {
                cursor.close();
            }
        }
        final Uri uri = resolver.insert(contentUri, values);
        // On Q the insert creates an empty entry, and the track's bytes reach it only through
        // openOutputStream here.
        if (uri != null && scopedStorage) {
            try {
                final OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("Unable to write " + uri);
                }
                copy(in, out);
            }
            catch (IOException e) {
                // A failed write removes the row just inserted so no empty entry is left, then
                // rethrows for the ERROR path.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }

    /**
     * Copies everything and closes the output.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            // Reads in 8 KB chunks until read returns -1. The finally closes out even when a read
            // or write throws and leaves in open for its owner.
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        finally {
            out.close();
        }
    }
}
