/*
 * Stand-in for com.google.android.gms.cast.framework.CastButtonFactory (Google Cast framework, not to be had here):
 * wires the MediaRouteButton that a menu item holds as its action view (app:actionViewClass). There is one
 * stand-in receiver device, so a click starts a session on it and the next click ends that session.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(final Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        View button = item == null ? null : item.getActionView();
        if (!(button instanceof MediaRouteButton))
            throw new IllegalArgumentException("menu item " + menuResourceId + " holds no MediaRouteButton");
        // The library only sets a route selector; the button's dialog picks the device.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
                if (sessionManager.getCurrentCastSession() == null)
                    sessionManager.startSession();
                else
                    sessionManager.endCurrentSession(true);
            }
        });
        return item;
    }
}
