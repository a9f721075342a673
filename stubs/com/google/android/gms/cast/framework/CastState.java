/*
 * Stand-in for com.google.android.gms.cast.framework.CastState (Google Cast framework, not to be had here): the
 * cast states that CastContext.getCastState reports.
 */
package com.google.android.gms.cast.framework;

public final class CastState {

    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    private CastState() {
    }
}
