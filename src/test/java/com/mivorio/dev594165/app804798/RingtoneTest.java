/*
 * Checks setting a track as ringtone, notification or alarm sound from the row context menus of
 * the two playlist screens. listen() starts the test host and records the service's two result
 * broadcasts, and results() strips their common action prefix so tests compare a short list. Each
 * helper opens a screen, selects a group and row, idles the host, and inspects the default sound
 * URIs, the media store row and its bytes, the settings intent, permission requests and toasts.
 * Permissions, storage state, the write-settings app-op and the phone type are set through
 * Robolectric shadows before or between selections.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ringtone, notification and alarm sounds set from a row's context menu (groups 1, 2, 3). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Full broadcast actions begin with this prefix, so a substring of its length leaves names
     * such as RINGTONE_SET.
     */
    private static final String SERVICE = "com.mivorio.dev594165.app804798.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void listen() {
        TestHost.start();
        TestHost.listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
    }

    /** The service's broadcasts so far. */
    private static String results() {
        final List<String> names = new ArrayList<>();
        for (final Intent intent : TestHost.broadcasts) {
            names.add(intent.getAction().substring(SERVICE.length()));
        }
        return names.toString();
    }

    private static Activity open(final Class<? extends Activity> screen) {
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        TestHost.idle();
        return activity;
    }

    private static void select(final Activity screen, final int group, final int row) {
        // The item id is the row position and the group picks the sound type, matching how the
        // screens build a row's context menu.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        TestHost.idle();
    }

    private void allowWriteSettings(final boolean allowed) {
        // MODE_ERRORED stands for the user refusing write settings, and MODE_ALLOWED for granting
        // it.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void setsEachType(final Class<? extends Activity> screenClass, final String file, final String title) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Activity screen = open(screenClass);
        // Assets are kept in a folder named after the screen class, so the expected bytes come
        // from the same file the screen plays.
        final byte[] track = read(app.getAssets().open(screenClass.getSimpleName() + "/" + file));
        final String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
        final String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int group = 1; group <= 3; group++) {
            // Groups 1 and 2 equal TYPE_RINGTONE and TYPE_NOTIFICATION, but TYPE_ALARM is 4, so
            // group 3 is mapped explicitly.
            final int type = group == 3 ? RingtoneManager.TYPE_ALARM : group;
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
            select(screen, group, 0);
            final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            final Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, flags[group - 1]}, null, null, null);
            assertTrue(row.moveToFirst());
            // The four columns are joined into one string for a single comparison, for example
            // "Morning Bell Ringtones/morning_bell.ogg 1": title, folder, file name and the set
            // flag.
            assertEquals(title + " " + folders[group - 1] + file + " 1",
                    row.getString(0) + " " + row.getString(1) + row.getString(2) + " " + row.getInt(3));
            row.close();
            // The stored sound must be a byte-for-byte copy of the asset.
            assertArrayEquals(track, read(app.getContentResolver().openInputStream(uri)));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results());
    }

    private void refusedPermissionSetsNothing(final Class<? extends Activity> screenClass) {
        final Activity screen = open(screenClass);
        final ShadowActivity shadow = shadowOf(screen);
        // Write settings refused on the system screen.
        allowWriteSettings(false);
        select(screen, 2, 0);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        final ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " 50", settings.intent.getAction() + " " + settings.requestCode);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The cancelled result ends the request, so the later OK result, even with the app-op now
        // allowed, asks for no storage permission.
        allowWriteSettings(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadow.getLastRequestedPermission());
        // Storage refused.
        select(screen, 2, 0);
        final ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // The pending request is gone: a late settings result with everything granted sets nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        TestHost.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("[]", results());
    }

    private void refusalsShowTheirToasts(final Class<? extends Activity> screenClass, final int streamRow) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Activity screen = open(screenClass);
        select(screen, 2, 0);
        // Storage permission is granted, but the external storage is not mounted here, so the
        // notification request is refused with a toast.
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A negative streamRow skips the live-stream case; Audio323312 has one at row 2.
        if (streamRow >= 0) {
            select(screen, 3, streamRow);
            assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        }
        // A device with no phone type cannot take a ringtone, so group 1 gives the no-telephony
        // toast.
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(screen, 1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // One toast per refusal: 2 without a stream row, 3 with one. No refusal reaches the
        // service, so no broadcast is sent.
        assertEquals(streamRow >= 0 ? 3 : 2, ShadowToast.shownToastCount());
        assertEquals("[]", results());
    }

    private static byte[] read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Copies in blocks of 8192 bytes until read returns -1. The stream is then closed, but not
        // in a finally block.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void audio323311SetsEachType() throws IOException {
        setsEachType(Audio323311.class, "morning_bell.ogg", "Morning Bell");
    }

    @Test
    public void audio323312SetsEachType() throws IOException {
        setsEachType(Audio323312.class, "ring_one.ogg", "Ring One");
    }

    @Test
    public void audio323311RefusedPermissionSetsNothing() {
        refusedPermissionSetsNothing(Audio323311.class);
    }

    @Test
    public void audio323312RefusedPermissionSetsNothing() {
        refusedPermissionSetsNothing(Audio323312.class);
    }

    @Test
    public void audio323311RefusalsShowTheirToasts() {
        refusalsShowTheirToasts(Audio323311.class, -1);
    }

    @Test
    public void audio323312RefusalsShowTheirToasts() {
        refusalsShowTheirToasts(Audio323312.class, 2);
    }

    @Test
    public void aRemoteTrackIsSetFromItsCachedCopyOnly() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Activity screen = open(Audio323311.class);
        // Row 3 of Audio323311 is remote. With no cached copy the alarm stays unset and the
        // service broadcasts ERROR.
        select(screen, 3, 3);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        final String url = "http://localhost:8089/audio/remote1.ogg";
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        final File file = new File(cache.createPath(url));
        file.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();
        // Recording the path and marking it persisted lets the second selection find the cached
        // copy, so the alarm gets exactly those three bytes and RINGTONE_SET follows the earlier
        // ERROR.
        cache.setPath(url, file.getPath());
        cache.setPersisted(url, true);
        select(screen, 3, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, read(app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))));
        assertEquals("[ERROR, RINGTONE_SET]", results());
    }
}
