/*
 * Answers two yes/no questions about the device with checks made fresh on each call, taking the
 * context from CachePrefs; nothing is remembered between calls.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** What the device offers right now for the audio cache: mounted external storage, a network. */
public class DeviceStatus {

    public static boolean isStorageAvailable() {
        // Only the MEDIA_MOUNTED state counts, so a read-only mount or any other state gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True while a network is connected; unknown (no context handed to CachePrefs yet) counts as true. */
    public static boolean isNetworkAvailable() {
        final Context context = CachePrefs.getContext();
        if (context == null) {
            return true;
        }
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // A missing connectivity service is treated like a missing context: the device is
            // assumed online.
            return true;
        }
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
