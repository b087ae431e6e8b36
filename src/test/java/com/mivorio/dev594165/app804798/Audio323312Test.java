/*
 * Runs the shared PlaylistScreenTest checks on Audio323312 and adds one test: launching this
 * screen must not interrupt a track that another screen started.
 */
package com.mivorio.dev594165.app804798;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio323312Test extends PlaylistScreenTest {
    public Audio323312Test() {
        super(Audio323312.class, R.string.Audio323312_activity_title, true, "http://localhost:8089/audio/remote2.ogg",
                "Ring One", "Ring Two", "Ring Radio", "Remote Ring");
    }

    @Test
    public void launchWhileAnotherListPlaysLeavesItPlaying() {
        // The screen the base class opened is taken down first, so Audio323311 is the one that
        // drives the player.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(Audio323311.class).setup().get();
        TestHost.idle();
        // Row 1 of Audio323311 is "Soft Chime", the second title its test lists.
        tapRow(1);
        Robolectric.buildActivity(Audio323312.class).setup();
        TestHost.idle();
        assertTrue(player.isPlaying());
        assertEquals("Soft Chime", player.getCurrentItem().title);
    }
}
