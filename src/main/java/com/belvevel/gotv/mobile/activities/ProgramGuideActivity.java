/*
 * Shows the TV program guide: on creation it sets up the action bar and a non-cancelable progress
 * dialog, then fetches the guide from a web service on a background task and hands the parsed
 * channels and events to the EPG view. Tapping a channel first asks the service whether this
 * device may watch, stores the returned watch-session values, then fetches the live stream and
 * plays it either on an active Cast session or in the local player. Tapping an event opens the
 * show detail screen, whose result can trigger a guide reload. Cast session callbacks keep
 * mCastSession and the menu's cast button current; the listener is registered in onCreate and
 * removed in onDestroy.
 */
package com.belvevel.gotv.mobile.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.epg.EPG;
import com.belvevel.gotv.mobile.epg.EPGClickListener;
import com.belvevel.gotv.mobile.epg.EPGData;
import com.belvevel.gotv.mobile.epg.domain.EPGChannel;
import com.belvevel.gotv.mobile.epg.domain.EPGEvent;
import com.belvevel.gotv.mobile.epg.misc.EPGDataImpl;
import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.objects.Streaming;
import com.belvevel.gotv.mobile.player.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGuideActivity extends AppCompatActivity {

    /**
     * Shared by the guide load, Logout and onDestroy; it is created in LoadVariables, so it must
     * exist before LoadGuide runs or onDestroy is reached.
     */
    private ProgressDialog dialog;
    private EPG epg;

    private CastContext mCastContext;
    /**
     * Last known Cast session, null when there is none; the listener updates it, and it is re-read
     * from the session manager before playback.
     */
    private CastSession mCastSession;
    private final SessionManagerListener<CastSession> mSessionManagerListener =
            new MySessionManagerListener();

    //Sobreescribe el método onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_guide_activity);

        epg = (EPG) findViewById(R.id.epg);
        epg.setEPGClickListener(new EPGClickListener() {

            @Override
            public void onChannelClicked(int position, EPGChannel epgChannel) {
                Context context = getApplicationContext();
                // Without a connection only a toast is shown; otherwise the watch check runs and,
                // if it succeeds, leads on to playback.
                if (!new Functions().IsConnected(context)) {
                    Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
                } else {
                    new ValidateCanWatch(epgChannel.getChannelID(), epgChannel.getName(), epgChannel.getImageURL()).execute();
                }
            }

            @Override
            public void onEventClicked(int channelPosition, int eventPosition, EPGEvent epgEvent, EPGChannel epgChannel) {
                // Current and non-current events take the same path: both open ShowActivity with
                // the event's EPG id, the guide title and the header color, for a result that
                // onActivityResult can use to reload.
                if (epgEvent.isCurrent()) {
                    Intent toScreen = new Intent(ProgramGuideActivity.this, ShowActivity.class)
                            .putExtra("EpgId", epgEvent.getEpgId())
                            .putExtra("Title", getApplicationContext().getString(R.string.guide))
                            .putExtra("HeaderBg", R.color.module_guide);
                    startActivityForResult(toScreen, 0);
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                } else {
                    Intent toScreen = new Intent(ProgramGuideActivity.this, ShowActivity.class)
                            .putExtra("EpgId", epgEvent.getEpgId())
                            .putExtra("Title", getApplicationContext().getString(R.string.guide))
                            .putExtra("HeaderBg", R.color.module_guide);
                    startActivityForResult(toScreen, 0);
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                }
            }

            @Override
            public void onResetButtonClicked() {
                // Passes true to recalculateAndRedraw, unlike the false used after new data is
                // loaded.
                epg.recalculateAndRedraw(true);
            }
        });

        // LoadVariables must run before LoadGuide, because the load task's onPreExecute shows the
        // dialog created there.
        LoadVariables();
        LoadGuide();

        // mCastContext is set here and is needed later by onDestroy and by GetLiveUrl when
        // playback starts.
        GetCastSession(savedInstanceState);

    }

    private void GetCastSession(Bundle savedInstanceState) {
        mCastContext = CastContext.getSharedInstance(this);

        // Reads the session already running, if any, so it is known without waiting for a listener
        // callback.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);

    }

    /**
     * Keeps mCastSession in step with the session manager and calls invalidateOptionsMenu so the
     * cast button is rebuilt; ending, suspending or a finished session also cancels the Cast
     * notification.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Clears the field only when the ended session is the one being tracked.
            if (session == mCastSession) {
                mCastSession = null;
            }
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
        public void onSessionStarting(CastSession session) {}

        @Override
        public void onSessionStartFailed(CastSession session, int error) {}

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
     * Checks connectivity before starting the background load; called at creation and again when a
     * child screen asks for a guide update.
     */
    protected void LoadGuide() {
        Context context = getApplicationContext();
        if (!new Functions().IsConnected(context)) {
            Functions.ShowMessageToastLong(context,context.getString(R.string.without_connection));
        } else {
            new AsyncLoadEPGData(epg).execute();
        }
    }

    private void LoadVariables() {
        Functions.SetActionBar(getSupportActionBar(), getApplicationContext().getString(R.string.guide), "", true, this, false, R.color.module_guide);

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(R.style.ProgressBar);
        // The user cannot dismiss the dialog; it closes in onPostExecute, Logout or onDestroy.
        dialog.setCancelable(false);
    }


    // AsyncTask to load programs and channels from the internet
    private class AsyncLoadEPGData extends AsyncTask<Void, Float, EPGData> {
        /**
         * Holds the view passed in by LoadGuide and shadows the activity field of the same name.
         */
        EPG epg;
        public AsyncLoadEPGData(EPG epg) {
            this.epg = epg;
        }

        @Override
        protected void onPreExecute() {
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.setMessage(getApplicationContext().getString(R.string.getting_shows));
            dialog.show();
        }

        @Override
        protected EPGData doInBackground(Void... params) {
            publishProgress(0.0f);

            Context context = getApplicationContext();

            // An empty stored token ends the task with null before any request is made.
            String token = Functions.GetStorageValue(context, "Token");
            if (token.equals("")) {
                return null;
            }

            String SerialNumber = Functions.GetSerialNumber(context);
            String Version = Functions.GetVersion();

            String MacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            String MacWireless= Functions.GetStorageValue(context, "MacWireless");

            // Day counts sent to the service; for example before=2 turns [BeforeDaysCount] into
            // "2" in the query.
            int before=2;
            int after=4;

            // The URL is a template from resources whose bracketed placeholders are swapped for
            // device and session values; String.replace replaces every occurrence of each.
            String qry = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_get_shows_to_guide);
            qry = qry.replace("[SerialNumber]", SerialNumber)
                    .replace("[Token]", token)
                    .replace("[Version]",Version)
                    .replace("[BeforeDaysCount]",Integer.toString(before))
                    .replace("[AfterDaysCount]",Integer.toString(after))
                    .replace("[MacEthernet]",MacEthernet)
                    .replace("[MacWireless]", MacWireless);

            String qryResult = Functions.GetStringFromHTML(qry);
            // A null response ends the load with null.
            if (qryResult == null) return null;

            try {
                JSONObject jsonObject = new JSONObject(qryResult);
                String qryNotificationResult = jsonObject.getString("Result");

                // Only a "success" Result yields data: the GuideItems array under Response is
                // turned into channel and event objects and wrapped for the view. Any other
                // Result, or a JSON error, falls through to return null.
                if (qryNotificationResult.equals("success")) {

                    JSONObject joResponse = jsonObject.getJSONObject("Response");
                    JSONArray jaGuideItems = joResponse.getJSONArray("GuideItems");

                    return new EPGDataImpl(Functions.MakeProgramGuideObjects(getApplicationContext(), jaGuideItems));
                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }

            publishProgress(100f);

            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Scales the published value by 100 and rounds it; the 0.0f published at the start
            // gives 0.
            int value = Math.round(values[0] * 100);
            dialog.setProgress(value);
        }

        @Override
        protected void onPostExecute(EPGData epgData) {

            // The dialog is dismissed before the data is applied.
            dialog.dismiss();

            // Runs for a null result too, so the view receives null whenever the load did not
            // produce data.
            epg.setEPGData(epgData);
            epg.recalculateAndRedraw(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees images cached by the guide view.
        if (epg != null) {
            epg.clearEPGImageCache();
        }
        dialog.dismiss();
        // Unregisters the listener added in GetCastSession so callbacks stop reaching this
        // activity.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        super.onDestroy();
    }

    private void PlayInPlayer(Streaming streaming,Integer channelId, String title, String imageUrl) {
        // Starts the local player with the stream URI as intent data, the stream's MIME type and
        // resize mode, a subtitle built from the localized live label, Duration 0 and Mode "live".
        startActivity(new Intent(ProgramGuideActivity.this, PlayerActivity.class).setData(Uri.parse(streaming.uri))
                        .putExtra("ChannelId", channelId)
                        .putExtra("Title", title)
                        .putExtra("Subtitle", "("+getApplicationContext().getString(R.string.live)+")")
                        .putExtra("Image", imageUrl)
                        .putExtra("Duration", 0)
                        .putExtra("Mode", "live")
                        .putExtra("MimeType", streaming.mimeType)
                        .putExtra("ResizeMode",streaming.resizeMode)
        );
    }

    /**
     * Looks up the live stream for a channel in the background, then decides where to play it.
     */
    public class GetLiveUrl extends AsyncTask<String, String, Streaming> {

        int intChannelId;
        String strChannelName;
        String strImage;

        public GetLiveUrl(int intChannelId,String strChannelName,String strImage)
        {
            this.intChannelId = intChannelId;
            this.strChannelName = strChannelName;
            this.strImage =strImage;
        }

        protected Streaming doInBackground(String... args) {
            return Functions.GetLiveUrl(getApplicationContext(), intChannelId);
        }

        protected void onPostExecute(Streaming streaming) {
            // Re-reads the current session instead of trusting the field, which may still be unset
            // or out of date if a callback has not arrived.
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

            // With no session the stream plays locally. With a session where PlayInChromecast
            // returns true, a Cast notification pointing to HomeActivity is shown. With a session
            // where it returns false, the local player is used instead.
            if (mCastSession == null) {
                PlayInPlayer(streaming, intChannelId,  strChannelName, strImage);
            } else if (Functions.PlayInChromecast(mCastSession, streaming, strChannelName, "", strImage, 0)) {
                Context context = getApplicationContext();
                Functions.ShowChromecastNotification(context, strImage, strChannelName, "(" + context.getString(R.string.live) + ")", HomeActivity.class);
            } else {
                PlayInPlayer(streaming, intChannelId, strChannelName, strImage);
            }
        }
    }

    /**
     * Clears the stored values, including the token, and replaces this screen with the login
     * screen; finish() removes this activity from the back stack.
     */
    protected void Logout()
    {
        Functions.ClearStorageValues(getApplicationContext());

        dialog.dismiss();

        Intent toLogin = new Intent(ProgramGuideActivity.this, CredentialsLoginActivity.class);
        startActivityForResult(toLogin, 0);
        finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted; only a returned intent whose Method extra is "UpdateGuide"
        // reloads the guide.
        if (data != null) {
            if (data.hasExtra("Method")) {
                if (data.getStringExtra("Method").equals("UpdateGuide")) {
                    LoadGuide();
                }
            }
        }
    }

    /**
     * Asks the service whether this device may watch before any stream is fetched; the response is
     * handled on the UI thread.
     */
    private class ValidateCanWatch extends AsyncTask<String, Float, String> {
        int intChannelId;
        String strChannelName;
        String strImage;

        public ValidateCanWatch(int intChannelId,String strChannelName,String strImage)
        {
            this.intChannelId = intChannelId;
            this.strChannelName = strChannelName;
            this.strImage =strImage;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... params) {
            Context context = getApplicationContext();

            String SerialNumber = Functions.GetSerialNumber(context);
            String Version = Functions.GetVersion();

            String Token = Functions.GetStorageValue(context, "Token");
            // The current watch session and login log ids are sent with the check; a successful
            // check overwrites WatchSessionId.
            String WatchSessionId= Functions.GetStorageValue(context, "WatchSessionId");
            String LoginLogId= Functions.GetStorageValue(context, "LoginLogId");
            String MacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            String MacWireless= Functions.GetStorageValue(context, "MacWireless");

            String qry = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_validate_can_watch);
            qry = qry.replace("[SerialNumber]", SerialNumber)
                    .replace("[Version]",Version)
                    .replace("[Token]", Token)
                    .replace("[WatchSessionId]",WatchSessionId)
                    .replace("[LoginLogId]",LoginLogId)
                    .replace("[MacEthernet]",MacEthernet)
                    .replace("[MacWireless]", MacWireless);

            // Returns the raw response, possibly null; parsing happens in onPostExecute so dialogs
            // and navigation run on the UI thread.
            String qryResult = Functions.GetStringFromHTML(qry);

            return qryResult;
        }

        @Override
        protected void onProgressUpdate(Float... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            Context context = getApplicationContext();
            // A failed request (null) or a response that is not valid JSON has no visible effect;
            // the latter is logged.
            if (result == null) return;
            try {
                JSONObject jsonObject = new JSONObject(result);
                String qryNotificationResult = jsonObject.getString("Result");

                // A top-level Result other than "success" has no visible effect.
                if (qryNotificationResult.equals("success")) {
                    JSONObject joResponse = jsonObject.getJSONObject("Response");
                    JSONObject jaCanWatch = joResponse.getJSONObject("CanWatch");

                    String wsResult = jaCanWatch.getString("Result");

                    if (wsResult.equals("CanWatch")) {
                        // Both the new watch-session id and its update interval are stored before
                        // the stream lookup starts.
                        Functions.SetStorageValue(context, "WatchSessionId", Integer.toString(jaCanWatch.getInt("WatchSessionId")));
                        Functions.SetStorageValue(context, "WatchSessionUpdateTimeSeconds", Integer.toString(jaCanWatch.getInt("WatchSessionUpdateTimeSeconds")));
                        new GetLiveUrl(intChannelId, strChannelName, strImage).execute();
                    } else if (wsResult.equals("WithoutPlan")) {
                        Functions.ShowMessageDialog(ProgramGuideActivity.this, getApplicationContext().getString(R.string.without_plan_title), getApplicationContext().getString(R.string.without_plan_text));
                    } else if (wsResult.equals("NotSessionAvailable")) {
                        Functions.ShowMessageDialog(ProgramGuideActivity.this, getApplicationContext().getString(R.string.not_watch_session_available_title), getApplicationContext().getString(R.string.not_watch_session_available_text));
                    } else {
                        // Any CanWatch result other than the three handled ones logs the user out.
                        Logout();
                    }

                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_cast, menu);
        // Places the Cast button in the menu item from menu_cast; the listener's
        // invalidateOptionsMenu calls rebuild it when the session changes.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
                R.id.media_route_menu_item);
        return true;
    }
}
