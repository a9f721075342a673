/*
 * Stand-in for com.google.android.gms.cast.framework.SessionManager (Google Cast framework, not to be had here):
 * holds the current session with the stand-in receiver. startSession is what choosing that device in the cast
 * button's dialog does, endCurrentSession what "stop casting" does; the cast button (CastButtonFactory) calls one
 * or the other. Listeners and the cast state are told on the main thread.
 */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final CastContext mCastContext;
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<SessionManagerListener<CastSession>>();
    private CastSession mSession;
    private int mSessionCount;

    SessionManager(CastContext castContext) {
        mCastContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return mSession;
    }

    /**
     * No null or main-thread check here, unlike the real SessionManager, which throws on a null
     * listener or a call off the main thread.
     */
    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // CastSession is the only session type here.
        if (sessionClass == CastSession.class && !mListeners.contains(listener))
            mListeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.remove(listener);
    }

    private List<SessionManagerListener<CastSession>> listeners() {
        return new ArrayList<SessionManagerListener<CastSession>>(mListeners);
    }

    /**
     * Starts a session on the stand-in receiver, unless one is current: CONNECTING and onSessionStarting, then
     * CONNECTED and onSessionStarted.
     */
    public void startSession() {
        if (mSession != null)
            return;
        final CastSession session = new CastSession("stand-in-session-" + (++mSessionCount));
        mSession = session;
        CastContext.post(new Runnable() {
            @Override
            public void run() {
                mCastContext.setCastState(CastState.CONNECTING);
                for (SessionManagerListener<CastSession> listener : listeners())
                    listener.onSessionStarting(session);
            }
        });
        CastContext.post(new Runnable() {
            @Override
            public void run() {
                if (session.mEnding)
                    return;
                session.mConnected = true;
                mCastContext.setCastState(CastState.CONNECTED);
                for (SessionManagerListener<CastSession> listener : listeners())
                    listener.onSessionStarted(session, session.mSessionId);
            }
        });
    }

    /**
     * Ends the current session, if any: onSessionEnding, then NOT_CONNECTED and onSessionEnded. With stopCasting
     * the receiver's player is stopped as well.
     */
    public void endCurrentSession(final boolean stopCasting) {
        final CastSession session = mSession;
        if (session == null || session.mEnding)
            return;
        session.mEnding = true;
        CastContext.post(new Runnable() {
            @Override
            public void run() {
                for (SessionManagerListener<CastSession> listener : listeners())
                    listener.onSessionEnding(session);
            }
        });
        CastContext.post(new Runnable() {
            @Override
            public void run() {
                if (stopCasting)
                    session.mRemoteMediaClient.stop();
                session.mConnected = false;
                if (mSession == session)
                    mSession = null;
                mCastContext.setCastState(CastState.NOT_CONNECTED);
                for (SessionManagerListener<CastSession> listener : listeners())
                    listener.onSessionEnded(session, 0);
            }
        });
    }
}
