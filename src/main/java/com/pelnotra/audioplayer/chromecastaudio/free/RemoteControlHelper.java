package com.pelnotra.audioplayer.chromecastaudio.free;

import android.media.AudioManager;

/**
 * Registers a remote control client (lock-screen transport controls) with AudioManager.
 */
public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        // Registers the wrapped framework client, the same one that setPlaybackState and
        // editMetadata later update.
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }
}
