/*
 * Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (Google Cast framework, not to be had
 * here): the media player of the stand-in receiver device, acting as a receiver would. load() reports BUFFERING,
 * fetches the content URL (a Range request from byte 0) and the first image URL over HTTP on a background thread,
 * reads the track's length from the fetched MP3 (mp3agic), then reports PLAYING (PAUSED without autoPlay), or IDLE
 * with IDLE_REASON_ERROR when the fetch or the decoding fails. While PLAYING the position follows the clock
 * (SystemClock.elapsedRealtime); at the end the player goes IDLE with IDLE_REASON_FINISHED. Listeners are told of
 * each change on the main thread.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.mpatric.mp3agic.Mp3File;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private static final String TAG = "StandInReceiver";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<Listener>();
    private MediaInfo mMediaInfo;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mDuration;
    /** The position at mPositionTime; while PLAYING it advances with the clock from there. */
    private long mPosition;
    private long mPositionTime;
    /** Counts loads and stops, so a fetch that a later load or stop overtook is dropped. */
    private int mRequest;

    private final Runnable mFinished = new Runnable() {
        @Override
        public void run() {
            synchronized (RemoteMediaClient.this) {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
            }
            notifyListeners(false);
        }
    };

    public synchronized void addListener(Listener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** customData travels inside mediaInfo as well; the receiver reports the MediaInfo's own. */
    public synchronized void load(final MediaInfo mediaInfo, final boolean autoPlay, long position, JSONObject customData) {
        final int request = ++mRequest;
        mMediaInfo = mediaInfo;
        mDuration = 0;
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        setPosition(position);
        notifyListeners(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long duration = fetch(mediaInfo);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loaded(request, duration, autoPlay);
                    }
                });
            }
        }, TAG).start();
    }

    private void loaded(int request, long duration, boolean autoPlay) {
        synchronized (this) {
            if (request != mRequest)
                return;
            if (duration < 0) {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
            } else {
                mDuration = duration;
                setState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                        MediaStatus.IDLE_REASON_NONE);
            }
        }
        notifyListeners(false);
    }

    /** Fetches the media and its art as a receiver does; returns the media's length in ms, or -1 on failure. */
    private static long fetch(MediaInfo mediaInfo) {
        File file = null;
        try {
            file = File.createTempFile("cast", ".mp3");
            get(mediaInfo.getContentId(), file);
            List<WebImage> images = mediaInfo.getMetadata() != null ? mediaInfo.getMetadata().getImages() : null;
            if (images != null && !images.isEmpty()) {
                try {
                    get(images.get(0).getUrl().toString(), null);
                } catch (IOException e) {
                    // Art is optional: a receiver plays on without it.
                    Log.w(TAG, "no art: " + e.getMessage());
                }
            }
            return new Mp3File(file).getLengthInMilliseconds();
        } catch (Exception e) {
            Log.e(TAG, "load failed: " + e);
            return -1;
        } finally {
            if (file != null)
                file.delete();
        }
    }

    /** GETs url with "Range: bytes=0-" and writes the body to file (or reads it through when file is null). */
    private static void get(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Range", "bytes=0-");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("HTTP " + code + " for " + url);
            InputStream in = connection.getInputStream();
            OutputStream out = file != null ? new FileOutputStream(file) : null;
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (out != null)
                        out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                if (out != null)
                    out.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Freezes the position at its current value and moves to state. */
    private void setState(int state, int idleReason) {
        long position = getApproximateStreamPosition();
        mPlayerState = state;
        mIdleReason = idleReason;
        setPosition(position);
    }

    /** Sets the position from now on, and while PLAYING schedules the end of the media. */
    private void setPosition(long position) {
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
        mHandler.removeCallbacks(mFinished);
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING)
            mHandler.postDelayed(mFinished, Math.max(0, mDuration - position));
    }

    private void notifyListeners(final boolean metadata) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Listener> listeners;
                synchronized (RemoteMediaClient.this) {
                    listeners = new ArrayList<Listener>(mListeners);
                }
                for (Listener listener : listeners) {
                    listener.onStatusUpdated();
                    if (metadata)
                        listener.onMetadataUpdated();
                }
            }
        });
    }

    /**
     * Any thread may call this here; the real client throws IllegalStateException when called off
     * the main thread.
     */
    public synchronized long getApproximateStreamPosition() {
        if (mPlayerState != MediaStatus.PLAYER_STATE_PLAYING)
            return mPosition;
        return Math.min(mDuration, mPosition + SystemClock.elapsedRealtime() - mPositionTime);
    }

    public synchronized long getStreamDuration() {
        return mDuration;
    }

    public synchronized int getPlayerState() {
        return mPlayerState;
    }

    public synchronized int getIdleReason() {
        return mIdleReason;
    }

    public synchronized boolean isPlaying() {
        return mPlayerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public synchronized boolean isPaused() {
        return mPlayerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public synchronized MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    /**
     * Returns nothing here; the real pause, play, seek, stop and load each return a PendingResult
     * with the receiver's answer.
     */
    public synchronized void pause() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            notifyListeners(false);
        }
    }

    public synchronized void play() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
            notifyListeners(false);
        }
    }

    public synchronized void seek(long position) {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING || mPlayerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setPosition(Math.max(0, Math.min(mDuration, position)));
            notifyListeners(false);
        }
    }

    public synchronized void stop() {
        mRequest++;
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        notifyListeners(false);
    }
}
