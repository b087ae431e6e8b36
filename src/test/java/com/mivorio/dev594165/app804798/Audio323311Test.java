/*
 * Runs the shared PlaylistScreenTest checks on Audio323311 with its title, a false flag, its
 * remote track url and the four row titles it should show.
 */
package com.mivorio.dev594165.app804798;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio323311Test extends PlaylistScreenTest {
    public Audio323311Test() {
        super(Audio323311.class, R.string.Audio323311_activity_title, false, "http://localhost:8089/audio/remote1.ogg",
                "Morning Bell", "Soft Chime", "Low Hum", "Remote Bell");
    }
}
