package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of hardware and headset media buttons.
 */
public class MediaButtonHelper {
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        // The system sends media button events to the receiver registered last.
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
