/*
 * Shows live TV channels grouped by category and plays a chosen channel either in the local player
 * or on a Cast device. On creation it sets up the action bar and progress dialog, then, if a
 * connection exists, runs a chain of background tasks: a version check, then channel loading that
 * fills the expandable list. Tapping a channel checks the connection, asks the server whether the
 * user may watch, stores the returned session values, fetches the stream and sends it to the
 * current cast session or to PlayerActivity. Unhandled server results clear stored values and
 * return to the login screen. Cast session state lives in mCastSession, kept current by a listener
 * registered on create and removed on destroy.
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
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Child;
import com.belvevel.gotv.mobile.objects.ExpandListAdapter;
import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.objects.Group;
import com.belvevel.gotv.mobile.objects.Streaming;
import com.belvevel.gotv.mobile.player.PlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchTvActivity extends AppCompatActivity {
    /**
     * Static reference to the current instance, set in LoadVariables; each newly created instance
     * overwrites it.
     */
    public static WatchTvActivity watchtv_object;
    /**
     * Created in LoadVariables, so onDestroy, Logout and LoadChannels all depend on onCreate
     * having reached that call first.
     */
    private ProgressDialog dialog;
    /**
     * Becomes true after the first successful cast playback.
     */
    private boolean boolChromecastMessageDisplayed = false;

    private CastContext mCastContext;
    /**
     * Current cast session, or null when none; updated by the listener and read again from the
     * session manager right before each playback.
     */
    private CastSession mCastSession;
    /**
     * Created once with the activity so that the same instance is passed to both
     * addSessionManagerListener and removeSessionManagerListener.
     */
    private final SessionManagerListener<CastSession> mSessionManagerListener = new MySessionManagerListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watchtv_activity);
        // LoadVariables must run before Load, because the loading tasks show and dismiss the
        // dialog it creates.
        LoadVariables();
        Load();
        GetCastSession(savedInstanceState);
    }

    /**
     * Takes the shared cast context and any session already running, then registers the listener;
     * savedInstanceState is not used.
     */
    private void GetCastSession(Bundle savedInstanceState){
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // The listener is added here and removed in onDestroy.
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
        // Unregisters the same listener instance added in GetCastSession, so session callbacks
        // stop reaching a destroyed activity.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private void LoadVariables(){
        watchtv_object = this;
        Functions.SetActionBar(getSupportActionBar(), "" + getApplicationContext().getString(R.string.live_tv),"", true, this, false, R.color.module_watch);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(R.style.ProgressBar);
        // Not cancelable, so the user cannot dismiss it while channels are loading; only
        // onPostExecute, Logout or onDestroy close it.
        dialog.setCancelable(false);
    }

    /**
     * Without a connection only a toast is shown and no task starts, so the list stays empty until
     * the activity is created again.
     */
    protected void Load() {
        Context context = getApplicationContext();

        if(!new Functions().IsConnected(context))
        {
            Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
        }else{
            new ValidateAppVersion().execute();
        }
    }

    /**
     * Background version check whose result decides whether channels load or the update screen
     * replaces this one.
     */
    private class ValidateAppVersion extends AsyncTask<String, Float, Boolean> {


        protected void onPreExecute() {
        }


        @Override
        protected void onProgressUpdate(Float... values) {

        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Runs off the main thread; the boolean it returns is handed to onPostExecute.
            return Functions.ValidateAppVersion(getApplicationContext());
        }

        @Override
        protected void onPostExecute(Boolean bolValidated) {
            // On a valid version the channels load as usual; otherwise this screen is replaced by
            // the update screen.
            if(bolValidated) {
                new LoadChannels().execute();
            } else {
                Intent intent = new Intent(WatchTvActivity.this, UpdateAppVersionActivity.class);
                startActivityForResult(intent, 0);
                finish();
                overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
            }
        }
    }

    /**
     * Keeps mCastSession in step with the cast framework and rebuilds the menu so the cast button
     * reflects the current state.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionEnded(CastSession session, int error) {

            // Only clears the reference when the ended session is the one being tracked, so the
            // end of some other session does not drop it.
            if (session == mCastSession) {
                mCastSession = null;
            }
            invalidateOptionsMenu();

            // Ending, suspension and end all cancel the notification that GetLiveUrl shows when
            // casting starts.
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
        public void onSessionEnding(CastSession session) {
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {}

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {}

        @Override
        public void onSessionStarting(CastSession session) {}

        @Override
        public void onSessionStartFailed(CastSession session, int error) {}
    }

    /**
     * Fetches the channel categories and, for each, its channels, then builds the expandable list
     * or redirects based on the server result.
     */
    private class LoadChannels extends AsyncTask<String, Float, ArrayList<Group>> {

        /**
         * Server result read from the JSON reply; stays null when there is no token, the request
         * fails or "Result" is missing, and onPostExecute then logs out.
         */
        String strResult;

        protected void onPreExecute() {
            Log.e("DEBUG", "LoadChannels");
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.setMessage(getApplicationContext().getString(R.string.getting_channels));
            dialog.show();

        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Scales a 0–1 fraction to the dialog's 0–100 range, e.g. 0.25 becomes 25.
            int progress = Math.round(values[0]* 100);
            dialog.setProgress(progress);
        }

        @Override
        protected ArrayList<Group> doInBackground(String... params) {
            publishProgress(0f);

            ArrayList<Group> arrCategories = new ArrayList<Group>();
            arrCategories.clear();

            Context context = getApplicationContext();
            String strToken = Functions.GetStorageValue(context, "Token");
            Log.e("DEBUG", "Token stored: " + !strToken.equals(""));

            // With no stored token the task returns null, strResult stays null, and onPostExecute
            // logs out.
            if(strToken.equals("")) {
                return null;
            }

            String strSerialNumber = Functions.GetSerialNumber(context);
            String strVersion = Functions.GetVersion();
            String strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            String strMacWireless = Functions.GetStorageValue(context, "MacWireless");

            // The request URL is the root URL plus the endpoint resource, with each bracketed
            // placeholder such as "[Token]" replaced by the stored or device value.
            String strUrl = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_get_channel_categories);
            strUrl = strUrl.replace("[SerialNumber]", strSerialNumber).replace("[Token]", strToken).
                    replace("[Version]", strVersion).replace("[MacEthernet]", strMacEthernet).replace("[MacWireless]", strMacWireless);

            // The URL carries the token, so it is not logged.
            Log.e("DEBUG", "GetCategories WS request");

            String strHTML = Functions.GetStringFromHTML(strUrl);
            // A failed request (null) returns the empty list with strResult still null, so
            // onPostExecute logs the user out.
            if (strHTML == null) return arrCategories;

            try {
                JSONObject mainObject = new JSONObject(strHTML);
                // getString throws JSONException if "Result" is absent, leaving strResult null.
                strResult = mainObject.getString("Result");

                // Only "success" is parsed here; any other value returns the empty list, and
                // onPostExecute decides what to do from strResult.
                switch (strResult) {
                    case "success":
                        JSONObject responseObject = mainObject.getJSONObject("Response");

                        JSONArray arrayChannelCategories = responseObject.getJSONArray("ChannelCategories");

                        for (int k = 0; k < arrayChannelCategories.length(); k++) {

                            // Reports the share of categories finished before this one: with 4
                            // categories, k from 0 to 3 gives 0, 0.25, 0.5 and 0.75, so the bar
                            // never reaches 1 inside this loop.
                            publishProgress((float)k / arrayChannelCategories.length());

                            JSONObject objectChannelCategory = arrayChannelCategories.getJSONObject(k);
                            Group oCategory = new Group();
                            oCategory.setName(objectChannelCategory.getString("Title"));
                            // Each category's channels are fetched one after another within this
                            // background task, using the URL given per category.
                            oCategory.setItems(Functions.GetCategoryChannels(objectChannelCategory.getString("ChannelsWsUrl")));

                            arrCategories.add(oCategory);
                        }
                        break;
                }

            } catch (JSONException e) {

                // An error after strResult was set to "success" still returns the categories added
                // so far, so a partial list is shown.
                Log.e("Error", "Error: " + e.toString(), e);
            }

            return arrCategories;
        }

        @Override
        protected void onPostExecute(final ArrayList<Group> result) {
            dialog.dismiss();

            // Needs both a "success" result and a list; the null returned for a missing token
            // fails here and falls to Logout.
            if("success".equals(strResult) && result != null) {
                ExpandableListView channelList = (ExpandableListView) findViewById(R.id.channel_list);
                ExpandListAdapter adapter = new ExpandListAdapter(WatchTvActivity.this, result);
                channelList.setAdapter(adapter);
                channelList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    int previousItem = -1;

                    // Keep only one group expanded at a time
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        // Expanding the already tracked group collapses nothing; otherwise the
                        // previous group closes, e.g. opening group 2 then group 5 collapses 2.
                        if (groupPosition != previousItem)
                            channelList.collapseGroup(previousItem);

                        previousItem = groupPosition;
                    }
                });
                channelList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v,
                                                int groupPosition, int childPosition, long id) {

                        // Indexes the same list the adapter was built from, so the group and child
                        // positions map directly to a Child.
                        Child oChild = result.get(groupPosition).getItems().get(childPosition);

                        Context context = getApplicationContext();

                        if(!new Functions().IsConnected(context))
                        {
                            Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
                        }else{
                            new ValidateCanWatch(oChild).execute();
                        }

                        // Returning true marks the click as handled.
                        return true;
                    }
                });
            }
            else if("withoutplan".equals(strResult)) {
                Intent intent = new Intent(WatchTvActivity.this, WithoutPlanActivity.class);
                startActivityForResult(intent, 0);
                finish();
            }
            else{
                // Every other outcome, including a null strResult from a missing token, failed
                // request or parse error, clears storage and returns to login.
                Logout();
            }
        }
    }

    /**
     * Fetches the stream for one channel and plays it on the current Cast session when one exists,
     * otherwise in the local player.
     */
    protected class GetLiveUrl extends AsyncTask<String, String, Streaming> {

        int intChannelId;
        String strChannelName;
        String strChannelImage;

        public GetLiveUrl(int channelId, String channelName, String channelImage){
            intChannelId = channelId;
            strChannelName = channelName;
            strChannelImage = channelImage;
        }

        @Override
        protected Streaming doInBackground(String... params) {
            return Functions.GetLiveUrl(getApplicationContext(), intChannelId);
        }

        @Override
        protected void onPostExecute(final Streaming mObjStreaming) {

            // Read again here because a session may have started or ended while the stream was
            // being fetched.
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

            if(mCastSession == null){
                PlayInPlayer(mObjStreaming, intChannelId, strChannelName, strChannelImage);
            }else{
                // Returns whether cast playback began; false falls back to the local player with
                // the same stream.
                boolean isChromeCast = Functions.PlayInChromecast(mCastSession, mObjStreaming, strChannelName, "", strChannelImage, 0);

                if(isChromeCast){
                    Context context = getApplicationContext();
                    String chromecastMessage = "(" + context.getString(R.string.live) + ")";
                    // Passes HomeActivity as the activity class given to the notification, with
                    // the live label as its message.
                    Functions.ShowChromecastNotification(context, strChannelImage, strChannelName, chromecastMessage, HomeActivity.class);
                    if(!boolChromecastMessageDisplayed)
                        boolChromecastMessageDisplayed = true;
                }else{
                    PlayInPlayer(mObjStreaming, intChannelId, strChannelName, strChannelImage);
                }
            }
        }
    }

    /**
     * Starts PlayerActivity with the stream URI as intent data and the channel details as extras;
     * a live stream is sent with Duration 0 and Mode "live".
     */
    private void PlayInPlayer(Streaming mObjStreaming, Integer channelId, String channelName, String channelImage){
        startActivity(new Intent(WatchTvActivity.this, PlayerActivity.class)
                .setData(Uri.parse(mObjStreaming.uri))

                .putExtra("ChannelId", channelId)
                .putExtra("Title", channelName)
                .putExtra("Subtitle", "(" + getApplicationContext().getString(R.string.live) + ")")
                .putExtra("Image", channelImage)
                .putExtra("Duration", 0)
                .putExtra("Mode", "live")
                .putExtra("MimeType", mObjStreaming.mimeType)
                .putExtra("ResizeMode", mObjStreaming.resizeMode)

        );
    }

    /**
     * Asks the server whether the user may watch now, sending the stored watch session and login
     * log ids along with the device values.
     */
    private class ValidateCanWatch extends AsyncTask<String, Float, String> {

        Child oChild;

        public ValidateCanWatch(Child oChild){
            this.oChild = oChild;
        }

        protected void onPreExecute() {
            Log.e("DEBUG", "ValidateCanWatch");
        }

        @Override
        protected String doInBackground(String... params) {

            Context context = getApplicationContext();
            String strSerialNumber = Functions.GetSerialNumber(context);
            String strVersion = Functions.GetVersion();
            String strToken = Functions.GetStorageValue(context, "Token");
            // Holds the id saved from the previous "CanWatch" reply, so each check carries the
            // last session forward.
            String strWatchSessionId = Functions.GetStorageValue(context, "WatchSessionId");
            String strLoginLogId = Functions.GetStorageValue(context, "LoginLogId");
            String strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            String strMacWireless = Functions.GetStorageValue(context, "MacWireless");

            String strUrl = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_validate_can_watch);
            strUrl = strUrl.replace("[SerialNumber]", strSerialNumber).replace("[Version]", strVersion).
                    replace("[Token]", strToken).replace("[WatchSessionId]", strWatchSessionId).
                    replace("[LoginLogId]", strLoginLogId).
                    replace("[MacEthernet]", strMacEthernet).replace("[MacWireless]", strMacWireless);

            // The URL carries the token, so it is not logged.
            Log.e("DEBUG", "ValidateCanWatch WS request");

            String strHTML = Functions.GetStringFromHTML(strUrl);

            // Returns the raw body, null when the request fails; parsing happens on the main
            // thread in onPostExecute.
            return strHTML;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
        }

        @Override
        protected void onPostExecute(final String strHTML) {
            Context context = getApplicationContext();

            // A null body returns at once, and a non-JSON one throws JSONException and is only
            // logged, so a failed check leaves the screen unchanged.
            if (strHTML == null) return;
            try {
                JSONObject mainObject = new JSONObject(strHTML);

                String strResult = mainObject.getString("Result");

                // A top-level Result other than "success" matches no case and changes nothing.
                switch (strResult) {
                    case "success":

                        JSONObject responseObject = mainObject.getJSONObject("Response");
                        JSONObject canWatchObject = responseObject.getJSONObject("CanWatch");

                        switch (canWatchObject.getString("Result"))
                        {
                            case "CanWatch":
                                // The new session id and update interval are stored before the
                                // stream is fetched, so the next check sends this id; if either
                                // key is missing getInt throws and no stream is fetched.
                                Functions.SetStorageValue(context, "WatchSessionId", Integer.toString(canWatchObject.getInt("WatchSessionId")));
                                Functions.SetStorageValue(context, "WatchSessionUpdateTimeSeconds", Integer.toString(canWatchObject.getInt("WatchSessionUpdateTimeSeconds")));
                                new GetLiveUrl(oChild.getId(), oChild.getName(), oChild.getImage()).execute();
                                break;
                            case "WithoutPlan":
                                Functions.ShowMessageDialog(WatchTvActivity.this, getApplicationContext().getString(R.string.without_plan_title), getApplicationContext().getString(R.string.without_plan_text));
                                break;
                            case "NotSessionAvailable":
                                Functions.ShowMessageDialog(WatchTvActivity.this, getApplicationContext().getString(R.string.not_watch_session_available_title), getApplicationContext().getString(R.string.not_watch_session_available_text));
                                break;
                            default:
                                // Any unrecognised can-watch result clears storage and returns to
                                // login.
                                Logout();
                                break;
                        }
                        break;
                }

            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Clears every stored value, including the token, dismisses the dialog, opens the login screen
     * and finishes this activity with the zoom transition.
     */
    protected void Logout() {
        Context context = getApplicationContext();

        Functions.ClearStorageValues(context);

        dialog.dismiss();
        Intent intent = new Intent(this, CredentialsLoginActivity.class);
        startActivityForResult(intent, 0);
        finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_cast, menu);
        // Attaches the cast route button to the menu item; invalidateOptionsMenu calls from the
        // listener rebuild this menu.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }
}
