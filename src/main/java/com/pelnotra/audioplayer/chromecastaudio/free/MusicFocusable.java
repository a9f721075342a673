package com.pelnotra.audioplayer.chromecastaudio.free;

/**
 * Callbacks that tell the music player about audio focus changes.
 */
public interface MusicFocusable {
    /* When we gain audio focus */
    void onGainedAudioFocus();

    /* We lost audio focus; canDuck tells whether we may keep playing
     * with the sound at a low level */
    void onLostAudioFocus(boolean canDuck);
}
