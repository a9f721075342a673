/*
 * Stand-in for com.google.android.gms.cast.framework.CastSession (Google Cast framework, not to be had here): a
 * session with the stand-in receiver. Its RemoteMediaClient is there once the session has connected.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {

    final String mSessionId;
    boolean mConnected;
    boolean mEnding;
    final RemoteMediaClient mRemoteMediaClient = new RemoteMediaClient();

    CastSession(String sessionId) {
        mSessionId = sessionId;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mConnected ? mRemoteMediaClient : null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return !mConnected && !mEnding;
    }
}
