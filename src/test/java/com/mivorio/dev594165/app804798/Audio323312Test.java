package com.mivorio.dev594165.app804798;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio323312Test extends PlaylistScreenTest {
    public Audio323312Test() {
        super(Audio323312.class, R.string.Audio323312_activity_title, true, "http://localhost:8089/audio/remote2.ogg",
                "Ring One", "Ring Two", "Ring Radio", "Remote Ring");
    }
}
