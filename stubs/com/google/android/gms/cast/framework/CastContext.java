/*
 * Stand-in for com.google.android.gms.cast.framework.CastContext (Google Cast framework, not to be had here: the
 * served releases need AndroidX and Google Play services). One per process; it knows one stand-in receiver
 * device, so the cast state starts at NOT_CONNECTED and follows the sessions of its SessionManager. Cast state
 * listeners are told on the main thread.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

    private static CastContext sInstance;

    private final SessionManager mSessionManager = new SessionManager(this);
    private final List<CastStateListener> mCastStateListeners = new ArrayList<CastStateListener>();
    private int mCastState = CastState.NOT_CONNECTED;

    private CastContext() {
    }

    /**
     * The library must be called on the main thread and reads an OptionsProvider from the
     * manifest; this stub checks neither.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null)
            sInstance = new CastContext();
        return sInstance;
    }

    /** Nothing to register: the stand-in keeps no per-activity state. */
    public void registerLifecycleCallbacksBeforeIceCreamSandwich(FragmentActivity activity, Bundle savedInstanceState) {
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public int getCastState() {
        return mCastState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (!mCastStateListeners.contains(listener))
            mCastStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        mCastStateListeners.remove(listener);
    }

    /** Called on the main thread by SessionManager. */
    void setCastState(int state) {
        mCastState = state;
        for (CastStateListener listener : new ArrayList<CastStateListener>(mCastStateListeners))
            listener.onCastStateChanged(state);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
