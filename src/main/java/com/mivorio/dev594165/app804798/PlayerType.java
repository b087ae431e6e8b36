/*
 * Declares a single playback mode, whose ordinal 0 is what the screens put in their intents.
 */
package com.mivorio.dev594165.app804798;

/**
 * How the audio is played. The screens send the ordinal as the PLAYER_TYPE extra of their
 * service intents (0: STREAM, a MediaPlayer fed from an asset, a cached file or a URL).
 */
public enum PlayerType {
    STREAM
}
