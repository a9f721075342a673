/*
 * Stand-in for com.google.android.gms.cast.framework.CastStateListener (Google Cast framework, not to be had
 * here): told of each CastState change, on the main thread.
 */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
