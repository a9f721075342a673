/*
 * Wraps one framework RemoteControlClient, built from the media-button PendingIntent passed in,
 * and forwards playback state, transport flags and metadata to it. The raw client stays reachable
 * so it can be registered with AudioManager. Metadata goes through the MetadataEditorCompat that
 * editMetadata returns: its put calls return the same editor so they can be chained, and none of
 * them reach the client until apply is called on that editor.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps {@link RemoteControlClient}: playback state, transport flags and now-playing metadata.
 */
public class RemoteControlClientCompat {
    private RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /* State is one of RemoteControlClient.PLAYSTATE_* */
    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /* Flags are RemoteControlClient.FLAG_KEY_MEDIA_* */
    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * startEmpty is passed straight to the framework. Each call returns a new wrapper, so the puts
     * and the apply must all go through the one object this call returned.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public final RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }

    /**
     * Wraps {@link RemoteControlClient.MetadataEditor}; the put calls can be chained.
     */
    public static class MetadataEditorCompat {
        // The framework key for the artwork bitmap
        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private RemoteControlClient.MetadataEditor mActualMetadataEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        /**
         * Pushes everything put on this editor to the client in one step; without this call the
         * puts have no effect.
         */
        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
