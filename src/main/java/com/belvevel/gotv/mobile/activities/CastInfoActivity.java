/*
 * Shows what is playing on a Cast device: the poster, title and subtitle come from the launching
 * Intent's extras, and a stop button ends playback. onCreate first builds the views, then reads
 * the current Cast session and registers a listener that keeps that session field up to date.
 * onDestroy unregisters the listener, so it stays attached only while the activity exists. The
 * stop button, the listener callbacks and the menu's Cast button all work through the shared
 * session field and the Chromecast notification.
 */
package com.belvevel.gotv.mobile.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;
import com.squareup.picasso.Picasso;

public class CastInfoActivity extends AppCompatActivity {
    /**
     * Set in GetCastSession and used again in onDestroy, so onDestroy depends on onCreate having
     * reached GetCastSession.
     */
    private CastContext mCastContext;
    /**
     * Null while no session is connected; replaced or cleared by the listener, and read by the
     * stop button at click time.
     */
    private CastSession mCastSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cast_info_activity);
        // The stop button's handler reads mCastSession only when clicked, so it still sees the
        // session that GetCastSession stores afterwards.
        LoadVariables();
        GetCastSession(savedInstanceState);
    }

    private void GetCastSession(Bundle savedInstanceState) {
        //Open play cast session
        mCastContext = CastContext.getSharedInstance(this);
        // Can be null if nothing is connected; it then stays null until onSessionStarted or
        // onSessionResumed fills it.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // The listener is added here and removed in onDestroy.
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same listener instance that was added, so the session manager keeps no
        // callback into a destroyed activity.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private void LoadVariables() {
        //Toolbar
        final ActionBar ab = getSupportActionBar();
        Functions.SetActionBar(ab,
                getApplicationContext().getString(R.string.playing_in_chromecast),
                "",
                false,
                this,
                false,
                0);

        // Initialize Stop button
        final Button btnStop = (Button) findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Playback is stopped, then the notification is cancelled, then the screen closes,
                // so nothing is left showing a stopped cast.
                Functions.StopInChromecast(mCastSession);
                Functions.CancelChromecastNotification(getApplicationContext());
                finish();
            }
        });

        // Setup the poster and show info.
        final ImageView imgShow = (ImageView) findViewById(R.id.imgShow);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.imgShow_progress);
        final TextView txtShowTitle = (TextView) findViewById(R.id.txtShowTitle);
        final TextView txtShowSubtitle = (TextView) findViewById(R.id.txtShowSubtitle);

        // Three outcomes: a URL while online loads the poster, a URL while offline only shows a
        // toast, and no URL shows the placeholder.
        if (getIntent().hasExtra("ImageUrl")) {
            String strShowImage = getIntent().getStringExtra("ImageUrl");
            Context context = getApplicationContext();
            Functions objFunctions = new Functions();
            Boolean boolHasConnection = objFunctions.IsConnected(context);
            if (boolHasConnection) {
                Picasso.with(context)
                        .load(strShowImage)
                        .into(imgShow);
                // Picasso loads in the background, so the view is shown and the spinner hidden at
                // once; the poster appears when the download finishes.
                imgShow.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                // Offline, the image view and progress bar are left as the layout defines them.
                Functions.ShowMessageToastLong(
                        context,
                        context.getString(R.string.without_connection));
            }
        } else {
            // With no ImageUrl extra, the bundled placeholder is shown instead.
            imgShow.setImageResource(R.drawable.no_image);
            imgShow.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // A missing Title or Subtitle extra leaves the layout's default text.
        if (getIntent().hasExtra("Title")) {
            txtShowTitle.setText(getIntent().getStringExtra("Title"));
        }

        if (getIntent().hasExtra("Subtitle")) {
            txtShowSubtitle.setText(getIntent().getStringExtra("Subtitle"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cast, menu);

        // Connects the menu item to the Cast framework so it works as the device picker.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }

    /**
     * Keeps mCastSession in step with the session manager and cancels the notification when a
     * session ends, is ending or is suspended.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Clears the field only if the ended session is the tracked one, so another session's
            // end cannot drop it.
            if (session == mCastSession) {
                mCastSession = null;
            }
            // Rebuilds the options menu through onCreateOptionsMenu, which refreshes the Cast
            // button.
            invalidateOptionsMenu();
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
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

    /**
     * Created with the activity, before onCreate registers it, and the same instance is passed to
     * both add and remove.
     */
    private final SessionManagerListener<CastSession> mSessionManagerListener =
            new MySessionManagerListener();
}
