/*
 * Reads the chosen player type from the default shared preferences and falls back to STREAM. The
 * class has only static members and cannot be instantiated.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app-wide playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type (a PlayerType name); STREAM when none or an unknown name is stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String name = preferences.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // Names are compared one by one instead of with valueOf, which would throw
        // IllegalArgumentException for a stored name that no constant has.
        for (final PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
