package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches system settings; the service registers it and nothing more is asked of it.
 */
public class SettingsContentObserver extends ContentObserver {
    public SettingsContentObserver(Context context, Handler handler) {
        // The context is not kept. Change notifications are dispatched on the given handler's
        // thread.
        super(handler);
    }
}
