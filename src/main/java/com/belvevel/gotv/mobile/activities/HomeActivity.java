/*
 * The activity sends each module button through OpenModule, which stacks the chosen screen on top
 * of this one. Casting state lives in the shared CastContext. onCreate reads the current session
 * and registers a listener, and onDestroy removes that same listener. The listener keeps
 * mCastSession pointing at the active session and rebuilds the options menu so the cast button
 * matches the current state. It also cancels the app's cast notification when a session is ending,
 * has ended or is suspended.
 */
package com.belvevel.gotv.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;

/**
 * Main menu reached after sign-in: one button a module (live TV, guide, recordings, catch-up and
 * video on demand). The catch-up and VOD screens read the module's name from the "Title" extra.
 */
public class HomeActivity extends AppCompatActivity {
    private CastContext mCastContext;
    /**
     * Holds the active cast session, or null when none is running; it is set in GetCastSession and
     * kept current by the listener.
     */
    private CastSession mCastSession;
    /**
     * A single final instance, because removeSessionManagerListener must receive the same object
     * that was added.
     */
    private final SessionManagerListener<CastSession> mSessionManagerListener =
            new MySessionManagerListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        LoadVariables();
        GetCastSession(savedInstanceState);
    }

    private void GetCastSession(Bundle savedInstanceState) {
        mCastContext = CastContext.getSharedInstance(this);
        // Returns null when no session is running, for example when nothing is being cast at
        // launch.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal, the shared session manager would keep calling back into a
        // destroyed activity.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private void LoadVariables() {
        //Toolbar: logo, no back button (this is the first screen after sign-in)
        Functions.SetActionBar(getSupportActionBar(), "", "", false, this, true, 0);

        Button btnLiveTv = (Button) findViewById(R.id.btnLiveTv);
        Button btnGuide = (Button) findViewById(R.id.btnGuide);
        Button btnRecordings = (Button) findViewById(R.id.btnRecordings);
        Button btnCatchUp = (Button) findViewById(R.id.btnCatchUp);
        Button btnVod = (Button) findViewById(R.id.btnVod);

        btnLiveTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenModule(new Intent(HomeActivity.this, WatchTvActivity.class));
            }
        });
        btnGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenModule(new Intent(HomeActivity.this, ProgramGuideActivity.class));
            }
        });
        btnRecordings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenModule(new Intent(HomeActivity.this, RecordingListActivity.class));
            }
        });
        btnCatchUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenModule(new Intent(HomeActivity.this, ChannelListActivity.class)
                        .putExtra("Title", getString(R.string.catch_up)));
            }
        });
        btnVod.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenModule(new Intent(HomeActivity.this, VodCategoryListActivity.class)
                        .putExtra("Title", getString(R.string.vod)));
            }
        });
    }

    /**
     * HomeActivity is not finished here, unlike the login screen, so Back from a module returns to
     * this menu.
     */
    private void OpenModule(Intent oIntent) {
        startActivityForResult(oIntent, 0);
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_cast, menu);
        // Binds the menu item to the Cast framework, so it shows when cast devices are available
        // and opens the device picker.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }

    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // A session other than the one being tracked does not clear mCastSession.
            if (session == mCastSession) {
                mCastSession = null;
            }
            // Makes the framework rebuild the menu through onCreateOptionsMenu, which refreshes
            // the cast button.
            invalidateOptionsMenu();
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // Both resume and start adopt the session as the current one.
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
            // The notification is cancelled as soon as the session begins ending, and again in
            // onSessionEnded.
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Functions.CancelChromecastNotification(getApplicationContext());
        }
    }
}
