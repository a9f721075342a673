/*
 * Stand-in for com.google.android.gms.cast.framework.SessionManagerListener (Google Cast framework, not to be had
 * here): told of a session's life, on the main thread. The stand-in SessionManager calls onSessionStarting,
 * onSessionStarted, onSessionEnding and onSessionEnded; the others belong to resuming a session, which it does not do.
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResumeFailed(T session, int error);

    void onSessionSuspended(T session, int reason);
}
