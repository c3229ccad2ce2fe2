package com.google.android.gms.cast.framework;

import android.content.Context;

/** Stand-in for the Google Cast SDK's CastContext: one shared context per application. */
public class CastContext {

    private static CastContext sharedInstance;

    private final Context appContext;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context appContext) {
        this.appContext = appContext;
    }

    public static CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Another application context replaces the instance here; the Cast SDK keeps one.
        if (sharedInstance == null || sharedInstance.appContext != appContext) {
            sharedInstance = new CastContext(appContext);
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
