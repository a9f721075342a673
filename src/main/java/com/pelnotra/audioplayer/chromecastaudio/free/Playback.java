/*
 * Declares state and position accessors, media id, transport controls, initialize and start, plus
 * a Callback registered with setCallback. Through that Callback an implementation reports
 * completion, status changes, errors, metadata changes and a connected player.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

/**
 * Interface representing either Local or Remote Playback.
 */
public interface Playback {
    void setState(int state);

    int getState();

    boolean isConnected();

    boolean isPlaying();

    int getCurrentStreamPosition();

    void setCurrentStreamPosition(int pos);

    void setCurrentMediaId(String mediaId);

    void play(int position);

    void pause();

    void stop(boolean notifyListeners);

    void seekTo(int position);

    /**
     * Prepares the playback for the application and the device's Wi-Fi address.
     */
    void initialize(MuzigridApplication app, String ipAddress);

    void resume();

    void setCallback(Callback callback);

    long getDuration();

    String getCurrentMediaId();

    boolean start();

    interface Callback {
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);

        void onMetadataChanged(String mediaId);

        void onPlayerConnected();
    }
}
