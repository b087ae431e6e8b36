/*
 * Turns a millisecond count into the clock text of the music controls, cut to whole seconds.
 */
package com.mivorio.dev594165.app804798;

import java.util.Locale;

/**
 * Track times as the music controls show them.
 */
public class TimeFormatter
{
    /**
     * "m:ss", or "h:mm:ss" from one hour on; negative times show as "0:00".
     */
    public static String format(final int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Integer division drops fractions. 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s,
        // so "1:02:05"; 999 ms shows "0:00".
        final int seconds = ms / 1000;
        final int hours = seconds / 3600;
        final int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
