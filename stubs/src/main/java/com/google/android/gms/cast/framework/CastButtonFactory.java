package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the Google Cast SDK's CastButtonFactory: makes a menu item or a MediaRouteButton the
 * Cast button. A tap starts a session with the stand-in device when there is none and ends the
 * current session otherwise.
 */
public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(final Context context, Menu menu, int menuResourceId) {
        menu.findItem(menuResourceId).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toggleSession(context);
                return true;
            }
        });
    }

    public static void setUpMediaRouteButton(final Context context, MediaRouteButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSession(context);
            }
        });
    }

    private static void toggleSession(Context context) {
        SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        if (sessionManager.getCurrentCastSession() == null) {
            sessionManager.startSession();
        } else {
            sessionManager.endCurrentSession();
        }
    }
}
