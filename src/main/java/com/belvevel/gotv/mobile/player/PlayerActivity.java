/*
 * Runs a full-screen player that plays the stream named in its launching Intent through PlayerMng,
 * shows a programme info overlay fetched from the web service, and lets the user switch live
 * channels by swiping or by tapping an expandable channel list. onCreate wires the views and
 * gestures, starts LoadChannels, which fills lstChannels for swiping, and schedules two
 * self-repeating heartbeat runnables on one shared Handler. onResume builds the player manager and
 * starts playback from the Intent extras, and onPause releases it. A tap on a list channel runs
 * ValidateCanWatch and then PlayLiveUrl, which rewrites the current mode and ids that SaveRating
 * reports and restarts the heartbeats. Every background task builds its URL by replacing bracketed
 * placeholders in string resources with stored values and device details.
 */
package com.belvevel.gotv.mobile.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.activities.CredentialsLoginActivity;
import com.belvevel.gotv.mobile.activities.WatchTvActivity;
import com.belvevel.gotv.mobile.activities.WithoutPlanActivity;
import com.belvevel.gotv.mobile.objects.Child;
import com.belvevel.gotv.mobile.objects.ExpandListAdapterSmall;
import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.objects.Group;
import com.belvevel.gotv.mobile.objects.OnSwipeTouchListener;
import com.belvevel.gotv.mobile.objects.Streaming;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, PlayerMng.ChromecastEventListener {

    /**
     * Hides overlayInfo after a delay; SplashOverlayInfo replaces it on each call and onDestroy
     * cancels it.
     */
    private Timer oTimerOverlayInfo;
    /**
     * Created while the activity is constructed on the main thread, so the Timer's worker thread
     * can post view changes back to the UI thread through it.
     */
    private Handler oTimerHandlerOverlayInfo = new Handler();
    private TimerTask oTimerTaskOverlayInfo;
    /**
     * Flat channel list that LoadChannels builds while it loads the categories; it stays null
     * until that request succeeds, and the swipe handlers do nothing while it is null.
     */
    private ArrayList<Streaming> lstChannels;
    /**
     * Either "live" or "vod", taken from the Intent or forced to "live" by PlayLiveUrl; it picks
     * the control bar and the info endpoint, and SaveRating sends it as Mode.
     */
    private String strPlayerMode;
    /**
     * Ids of what is playing now; SaveRating unboxes them on a background thread, so onResume
     * assigns both before the first rating run.
     */
    private Integer intCurrentChannelId, intCurrentEpgId;
    private ProgressDialog dialog;
    private PlayerView localPlayerView;
    private LinearLayout overlayControls, overlayInfo;
    private RecyclerView mediaQueueList;
    private PlayerControlView castControlView;
    private CastContext castContext;
    private MediaRouteButton buttonCast;
    private PlayerMng playerManager;

    /**
     * Milliseconds between SaveRating runs, 60000 ms = 60 s.
     */
    private final int ratingInterval = 60000;
    /**
     * Milliseconds between UpdateWatchSession runs, 20000 ms = 20 s.
     */
    private int updateWatchSessionInterval = 20000;
    /**
     * Main-thread handler shared by both repeating runnables; removeCallbacks on it is the one way
     * their cycles are stopped.
     */
    private Handler handler = new Handler();

    /**
     * Sets up the window, views, cast button and gestures, starts loading the channel list, and
     * arms the rating and watch-session heartbeats; playback itself starts in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The shared cast context is kept so onResume can hand it to
        // PlayerMng.createPlayerManager.
        castContext = CastContext.getSharedInstance(this);
        setContentView(R.layout.player_activity);
        localPlayerView = findViewById(R.id.local_player_view);
        localPlayerView.requestFocus();
        castControlView = findViewById(R.id.cast_control_view);
        findViewById(R.id.root);

        overlayControls = (LinearLayout) findViewById(R.id.overlay_controls);
        overlayInfo = (LinearLayout) findViewById(R.id.overlay_info);

        dialog = new ProgressDialog(PlayerActivity.this);
        dialog.setProgressStyle(R.style.ProgressBar);
        dialog.setCancelable(false);

        buttonCast = findViewById(R.id.button_cast);
        // Binds the route button to the app's cast session so picking a device moves playback
        // there.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), buttonCast);

        // Dismissing help with this button stores "1" under HidePlayerSwipeHelp, so later launches
        // skip it; a swipe or tap hides it just for this session.
        Button btnHideSwipeHelp = (Button) findViewById(R.id.btnHideSwipeHelp);
        btnHideSwipeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowSwipeHelp(false);
                Functions.SetStorageValue(getApplicationContext(), "HidePlayerSwipeHelp", "1");
            }
        });

        // With auto-show off and a timeout of 0, the ExoPlayer controller neither appears by
        // itself nor hides on a timer; the tap handler below shows and hides it together with
        // overlayControls.
        localPlayerView.setControllerAutoShow(false);
        localPlayerView.setControllerShowTimeoutMs(0);
        // A right swipe goes to the previous channel and a left swipe to the next, each one
        // checked for connectivity first; vertical swipes only dismiss the help panel.
        localPlayerView.setOnTouchListener(new OnSwipeTouchListener(PlayerActivity.this) {

            // Evaluated once, when the anonymous listener is built inside onCreate.
            Context oContext = getApplicationContext();
            public void onSwipeTop() {
                ShowSwipeHelp(false);
            }
            public void onSwipeRight() {
                if(!new Functions().IsConnected(oContext)) {
                    Functions.ShowMessageToastLong(oContext, oContext.getString(R.string.without_connection));
                } else {
                    ChangePrevChannel();
                    ShowSwipeHelp(false);
                }
            }
            public void onSwipeLeft() {
                if(!new Functions().IsConnected(oContext)) {
                    Functions.ShowMessageToastLong(oContext, oContext.getString(R.string.without_connection));
                } else {
                    ChangeNextChannel();
                    ShowSwipeHelp(false);
                }
            }
            public void onSwipeBottom() {
                ShowSwipeHelp(false);
            }
            // A tap toggles the custom controls and the player controller as a pair; showing them
            // also hides the info overlay, so the two panels are never shown at once by a tap.
            public void onClick() {
                ShowSwipeHelp(false);
                if(overlayControls.getVisibility() == View.VISIBLE) {
                    overlayControls.setVisibility(View.GONE);
                    localPlayerView.hideController();
                } else {
                    overlayControls.setVisibility(View.VISIBLE);
                    localPlayerView.showController();
                    overlayInfo.setVisibility(View.GONE);
                }
                super.onClick();
            }
        });

        // The channel list loads once per activity instance, not on every resume.
        Load();

        // A null or empty flag means the help button was never used, so the swipe help is shown.
        String strValue = Functions.GetStorageValue(getApplicationContext(), "HidePlayerSwipeHelp");
        if (strValue == null || strValue.equals("")) {
            ShowSwipeHelp(true);
        }

        /* Me genera 0 de entrada para luego al primer intento de guardar el rating mandar 0 y sino mandar el id. */
        Functions.SetStorageValue(getApplicationContext(), "RatingLogId", "0");
        // The first run of each heartbeat comes one full interval after creation; after that each
        // runnable reposts itself.
        handler.postDelayed(runnableSaveRating, ratingInterval);
        handler.postDelayed(runnableUpdateWatchSession, updateWatchSessionInterval);
    }

    /**
     * Starts a SaveRating request when online, then reposts itself either way, so a period offline
     * skips reports without ending the cycle.
     */
    private Runnable runnableSaveRating = new Runnable(){
        public void run() {
            Context context = getApplicationContext();
            Functions oFunctions = new Functions();
            if(oFunctions.IsConnected(context)) {
                new SaveRating().execute();
            }
            handler.postDelayed(this, ratingInterval);
        }
    };

    /**
     * Same self-repeating pattern as runnableSaveRating, on the shorter 20 s interval, for
     * UpdateWatchSession.
     */
    private Runnable runnableUpdateWatchSession = new Runnable(){
        public void run() {
            Context context = getApplicationContext();
            Functions oFunctions = new Functions();
            if(oFunctions.IsConnected(context)) {
                new UpdateWatchSession().execute();
            }
            handler.postDelayed(this, updateWatchSessionInterval);
        }
    };

    /**
     * Removing both runnables ends their self-reposting loops, and cancelling the timer stops a
     * pending overlay hide from touching views of a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnableSaveRating);
        handler.removeCallbacks(runnableUpdateWatchSession);
        if (oTimerOverlayInfo != null) {
            oTimerOverlayInfo.cancel();
        }
    }

    /**
     * Called by PlayerMng when playback moves to a Cast device: posts a notification built from
     * the stream's big image and titles that opens WatchTvActivity, then closes this screen.
     */
    @Override
    public void onChromecastPlaying(Streaming oStreaming) {
        Functions.ShowChromecastNotification(getApplicationContext(),
                oStreaming.bigImage,
                oStreaming.title,
                oStreaming.subtitle,
                WatchTvActivity.class);

        finish();
    }

    /**
     * A new player manager is built on each resume because onPause releases the old one. The
     * Intent must carry a data Uri and a "Mode" extra, since both are dereferenced; ChannelId and
     * ResizeMode default to 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        playerManager = PlayerMng.createPlayerManager(this, localPlayerView, castControlView, overlayControls,this, castContext);

        Intent i = getIntent();
        Uri uri = i.getData();
        String strTitle = i.getStringExtra("Title");
        String strSubtitle = i.getStringExtra("Subtitle");
        String strImage = i.getStringExtra("Image");
        strPlayerMode = i.getStringExtra("Mode");
        intCurrentChannelId = i.getIntExtra("ChannelId", 0);
        String strMimeType = i.getStringExtra("MimeType");
        Integer intResizeMode = i.getIntExtra("ResizeMode", 0);

        // EpgId falls back to 0 when absent, as for a live channel.
        if (getIntent().hasExtra("EpgId") == true) {
            intCurrentEpgId = getIntent().getIntExtra("EpgId", 0);
        } else {
            intCurrentEpgId = 0;
        }
        // The same image string is passed for both image arguments of Streaming.
        playerManager.Play(new Streaming(uri.toString(), strTitle, strSubtitle, strMimeType, strImage, strImage, strPlayerMode, 0L));
        localPlayerView.setResizeMode(intResizeMode);

        SetControllBar();

        // Live programmes are looked up by channel id and VOD by EPG id; any other mode plays with
        // no info overlay.
        if(strPlayerMode.equals("live")) {
            new LoadShowInfo(intCurrentChannelId, strPlayerMode).execute();
            SplashOverlayInfo();
        }
        if(strPlayerMode.equals("vod")) {
            new LoadShowInfo(intCurrentEpgId, strPlayerMode).execute();
            SplashOverlayInfo();
        }
    }

    /**
     * Pairs with onResume: the player is released here and rebuilt there.
     */
    @Override
    public void onPause() {
        super.onPause();
        playerManager.release();
    }

    /**
     * The activity handles a key first; PlayerMng only sees it when super did not consume it,
     * because || short-circuits.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event) || playerManager.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) { }

    /**
     * When offline a toast is shown and no retry is scheduled, so lstChannels stays null and
     * channel swipes do nothing.
     */
    protected void Load() {
        Context context = getApplicationContext();
        Functions oFunctions = new Functions();
        if(!oFunctions.IsConnected(context)) {
            Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
        } else {
            new LoadChannels().execute();
        }
    }

    /**
     * Clears every stored value, the token included, then opens the login screen and finishes this
     * one; overridePendingTransition follows finish so the zoom animation is used.
     */
    protected void Logout() {
        Functions.ClearStorageValues(getApplicationContext());
        dialog.dismiss();
        Intent i = new Intent(PlayerActivity.this, CredentialsLoginActivity.class);
        startActivityForResult(i, 0);
        finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }

    /**
     * Fetches the channel categories, then each category's channels in turn, and fills the
     * expandable list; a "withoutplan" result leads to WithoutPlanActivity and any other failure
     * to Logout.
     */
    private class LoadChannels extends AsyncTask<String, Float, ArrayList<Group>> {

        /**
         * Set on the background thread and read in onPostExecute; it stays null when there is no
         * token, no response, or the JSON has no Result.
         */
        String strResult;

        @Override
        protected void onPreExecute() {
        }

        /**
         * Progress values are published, but onProgressUpdate ignores them.
         */
        @Override
        protected ArrayList<Group> doInBackground(String... params) {
            publishProgress(0f);
            ArrayList<Group> lst_ret = new ArrayList<>();
            lst_ret.clear();
            Context context = getApplicationContext();
            String strUrlToGo = "", strJSONResponse = "", strToken, strSerialNumber, strVersion, strMacWireless, strMacEthernet;
            strToken = Functions.GetStorageValue(context, "Token");
            // With no stored token no request is made and null is returned; onPostExecute then
            // reaches the logout branch.
            if (strToken.equals("")) {
                return null;
            }
            strSerialNumber = Functions.GetSerialNumber(context);
            strVersion = Functions.GetVersion();
            strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            strMacWireless = Functions.GetStorageValue(context, "MacWireless");
            strUrlToGo = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_get_channel_categories);
            strUrlToGo = strUrlToGo
                    .replace("[SerialNumber]", strSerialNumber)
                    .replace("[Token]", strToken)
                    .replace("[Version]", strVersion)
                    .replace("[MacEthernet]", strMacEthernet)
                    .replace("[MacWireless]", strMacWireless);
            strJSONResponse = Functions.GetStringFromHTML(strUrlToGo);
            // With a null response an empty list comes back and strResult stays null, so
            // onPostExecute takes the Logout branch.
            if (strJSONResponse == null) return lst_ret;

            try {
                JSONObject result = new JSONObject(strJSONResponse);
                strResult = result.getString("Result");
                if (strResult.equals("success")) {
                    JSONObject oCarouselResponse = result.getJSONObject("Response");
                    JSONArray arrayItem = oCarouselResponse.getJSONArray("ChannelCategories");

                    // A new list is created just when the server reports success;
                    // GetCategoryChannels receives it for each category, and the swipe handlers
                    // later search it.
                    lstChannels = new ArrayList<Streaming>();
                    for (int i = 0, count = arrayItem.length(); i < count; i++) {
                        // The fraction of categories done, e.g. i = 2 of count = 4 gives 0.5.
                        publishProgress((float) i / count);
                        JSONObject oItem = arrayItem.getJSONObject(i);
                        Group o_group = new Group();
                        o_group.setName(oItem.getString("Title"));
                        // Each category makes its own request to its ChannelsWsUrl, one after
                        // another on this background thread.
                        o_group.setItems(Functions.GetCategoryChannels(oItem.getString("ChannelsWsUrl"), lstChannels));
                        lst_ret.add(o_group);
                    }
                }
            } catch (JSONException e) {
                // A parse error returns the groups built so far; if Result had already read
                // "success", that partial list is shown.
                Log.e("Error", "Error: " + e.toString(), e);
            }
            return lst_ret;
        }

        @Override
        protected void onProgressUpdate(Float... param) {

        }

        /**
         * Runs on the UI thread; the success check uses "success".equals so a null strResult falls
         * through to the else branch.
         */
        @Override
        protected void onPostExecute(final ArrayList<Group> lstResult) {
            if ("success".equals(strResult) && lstResult != null) {
                final ExpandableListView channelList = (ExpandableListView) findViewById(R.id.channel_list);
                channelList.setAdapter(new ExpandListAdapterSmall(PlayerActivity.this, lstResult));
                channelList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    // Keeps one group open: expanding group 3 while group 1 is open collapses 1
                    // and records 3.
                    int previousItem = -1;

                    @Override
                    public void onGroupExpand(int groupPosition) {
                        if (groupPosition != previousItem)
                            channelList.collapseGroup(previousItem);
                        previousItem = groupPosition;
                    }
                });
                channelList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                int childPosition, long id) {
                        // The child comes from the same list given to the adapter, so the
                        // positions match.
                        Child oChild = lstResult.get(groupPosition).getItems().get(childPosition);
                        Context context = getApplicationContext();
                        Functions oFunctions = new Functions();
                        if (!oFunctions.IsConnected(context)) {
                            Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
                        } else {
                            new ValidateCanWatch(oChild).execute();
                        }
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
            } else {
                // Anything besides success or "withoutplan", including a failed request, logs the
                // user out.
                if ("withoutplan".equals(strResult)) {
                    Intent i = new Intent(PlayerActivity.this, WithoutPlanActivity.class);
                    startActivityForResult(i, 0);
                    finish();
                } else {
                    Logout();
                }
            }
        }
    }

    /**
     * Asks the server whether the user may start watching; on "CanWatch" it stores the new watch
     * session and starts PlayLiveUrl for the chosen child, otherwise it shows a dialog or logs
     * out.
     */
    private class ValidateCanWatch extends AsyncTask<String, Float, String> {
        Child oChild;

        public ValidateCanWatch(Child oChild) {
            this.oChild = oChild;
        }

        /**
         * Sends the stored token, watch session and login log ids with the device details; the raw
         * response is parsed in onPostExecute.
         */
        protected String doInBackground(String... params) {
            Context context = getApplicationContext();
            String strResult = "", strSerialNumber, strToken, strVersion, strWatchSessionId, strLoginLogId,
                    strUrlToGo,
                    strMacEthernet,
                    strMacWireless;

            strSerialNumber = Functions.GetSerialNumber(context);
            strVersion = Functions.GetVersion();
            strToken = Functions.GetStorageValue(context, "Token");
            strWatchSessionId = Functions.GetStorageValue(context, "WatchSessionId");
            strLoginLogId = Functions.GetStorageValue(context, "LoginLogId");
            strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            strMacWireless = Functions.GetStorageValue(context, "MacWireless");

            strUrlToGo = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_validate_can_watch);
            strUrlToGo = strUrlToGo
                    .replace("[SerialNumber]", strSerialNumber)
                    .replace("[Version]", strVersion)
                    .replace("[Token]", strToken)
                    .replace("[WatchSessionId]", strWatchSessionId)
                    .replace("[LoginLogId]", strLoginLogId)
                    .replace("[MacEthernet]", strMacEthernet)
                    .replace("[MacWireless]", strMacWireless);
            strResult = Functions.GetStringFromHTML(strUrlToGo);

            return strResult;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Float... param) {
        }

        /**
         * A null response or a top-level Result other than "success" ends here and shows no
         * message.
         */
        @Override
        protected void onPostExecute(String strResult) {
            Context context = getApplicationContext();
            if (strResult == null) return;
            try {
                JSONObject result = new JSONObject(strResult);
                String strBaseResult = result.getString("Result");
                if (strBaseResult.equals("success")) {
                    JSONObject oResponse = result.getJSONObject("Response");
                    JSONObject oCanWatchResponse = oResponse.getJSONObject("CanWatch");
                    String strCanWatchResult = oCanWatchResponse.getString("Result");
                    if (strCanWatchResult.equals("CanWatch")) {
                        // This WatchSessionId is what UpdateWatchSession and the next
                        // ValidateCanWatch send.
                        Functions.SetStorageValue(context, "WatchSessionId", Integer.toString(oCanWatchResponse.getInt("WatchSessionId")));
                        Functions.SetStorageValue(context, "WatchSessionUpdateTimeSeconds", Integer.toString(oCanWatchResponse.getInt("WatchSessionUpdateTimeSeconds")));
                        new PlayLiveUrl(oChild.getId(), oChild.getName(), oChild.getImage(), oChild.getEpgId()).execute();
                    } else if (strCanWatchResult.equals("WithoutPlan")) {
                        Functions.ShowMessageDialog(PlayerActivity.this, getApplicationContext().getString(R.string.without_plan_title), getApplicationContext().getString(R.string.without_plan_text));
                    } else if (strCanWatchResult.equals("NotSessionAvailable")) {
                        Functions.ShowMessageDialog(PlayerActivity.this, getApplicationContext().getString(R.string.not_watch_session_available_title), getApplicationContext().getString(R.string.not_watch_session_available_text));
                    } else {
                        // Any other CanWatch result, e.g. an unknown string, logs out.
                        Logout();
                    }
                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Resolves the playable URL for a channel in the background, then switches playback and the
     * shared current-channel state on the UI thread.
     */
    protected class PlayLiveUrl extends AsyncTask<String, String, Streaming> {
        int intChannelId, intEpgId;
        String  strChannelName, strChannelImage;
        public PlayLiveUrl(int intChannelId, String strChannelName, String strChannelImage, int intEpgId) {
            this.intChannelId = intChannelId;
            this.strChannelName = strChannelName;
            this.strChannelImage = strChannelImage;
            this.intEpgId = intEpgId;
        }

        @Override
        protected Streaming doInBackground(String... params) {
            return Functions.GetLiveUrl(getApplicationContext(), intChannelId);
        }

        /**
         * State is changed here on the UI thread, after the URL is known, so a SaveRating run in
         * between still reports the previous channel.
         */
        protected void onPostExecute(Streaming oStreaming) {
            strPlayerMode = "live";
            intCurrentChannelId = intChannelId;
            intCurrentEpgId = intEpgId;
            // The subtitle is the localized live label wrapped in parentheses; the channel image
            // is used for both image arguments.
            playerManager.Play(new Streaming(oStreaming.uri, strChannelName, "(" + getApplication().getString(R.string.live) + ")", oStreaming.mimeType, strChannelImage, strChannelImage, "live", 0L));
            localPlayerView.setResizeMode(oStreaming.resizeMode);
            SetControllBar();

            // Restarts both heartbeat cycles and resets RatingLogId, so rating for the new channel
            // starts a fresh log.
            ResetTimers();
        }
    }

    /**
     * Reports every 60 s what is being watched. The id returned by each call is stored and sent on
     * the next one, which chains the reports into one log until ResetTimers sets it back to "0".
     */
    private class SaveRating extends AsyncTask<String, Float, String>{
        @Override
        protected void onPreExecute() { }

        @Override
        protected  String doInBackground(String... params) {
            Context context = getApplicationContext();

            String strSerialNumber = Functions.GetSerialNumber(getApplicationContext());

            String strVersion = Functions.GetVersion();

            String strToken = Functions.GetStorageValue(context, "Token");

            String strLoginLogId = Functions.GetStorageValue(context, "LoginLogId");

            // Unlike the other tasks, the MAC addresses here come from Functions helpers, not from
            // stored values.
            String strMacEthernet = Functions.GetMacEthernet(context);

            String strMacWireless = Functions.GetMacWireless(context);

            int intChannelId = intCurrentChannelId;

            int intEpgId = intCurrentEpgId;

            String strMode = strPlayerMode;

            // An empty stored id is sent as "0", the same value onCreate and ResetTimers store.
            String strRatingLogId = Functions.GetStorageValue(context, "RatingLogId");
            if(strRatingLogId.equals("")) {
                strRatingLogId = "0";
            }

            String strUrlToGo = getApplicationContext().getString(R.string.ws_root_url) + "/" + getApplicationContext().getString(R.string.ws_save_rating);
            strUrlToGo = strUrlToGo
                    .replace("[Token]", strToken)
                    .replace("[SerialNumber]", strSerialNumber)
                    .replace("[Version]",  strVersion)
                    .replace("[LoginLogId]", strLoginLogId)
                    .replace("[ChannelId]", Integer.toString(intChannelId))
                    .replace("[Mode]", strMode)
                    .replace("[EpgId]", Integer.toString(intEpgId))
                    .replace("[RatingLogId]", strRatingLogId)
                    .replace("[MacEthernet]", strMacEthernet)
                    .replace("[MacWireless]", strMacWireless);
            String strResult = Functions.GetStringFromHTML(strUrlToGo);

            return strResult;
        }

        @Override
        protected void onProgressUpdate(Float... params) { }

        @Override
        protected void onPostExecute(String strResult) {
            if (strResult != null) {
                // The server answers with the new rating log id unless it reports an error or plain success
                if(!strResult.equals("Invalid device") && !strResult.equals("success")) {
                    // E.g. the first call sends RatingLogId 0; if the server returns "123", that
                    // is stored and the next call sends 123.
                    Functions.SetStorageValue(getApplicationContext(), "RatingLogId", strResult);
                }
            }
        }
    }

    /**
     * Heartbeat every 20 s that sends the stored WatchSessionId with the login details; the
     * server's reply is not read.
     */
    private class UpdateWatchSession extends AsyncTask<String, Float, String>{

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected  String doInBackground(String... params) {

            Context context = getApplicationContext();

            String strSerialNumber = Functions.GetSerialNumber(getApplicationContext());

            String strToken = Functions.GetStorageValue(context, "Token");

            String strVersion = Functions.GetVersion();

            String strLoginLogId = Functions.GetStorageValue(context, "LoginLogId");

            String strWatchSessionId = Functions.GetStorageValue(context, "WatchSessionId");

            String strUrlToGo = getApplicationContext().getString(R.string.ws_root_url) + "/" + getApplicationContext().getString(R.string.ws_update_watch_session);
            strUrlToGo = strUrlToGo
                    .replace("[Token]", strToken)
                    .replace("[SerialNumber]", strSerialNumber)
                    .replace("[Version]", strVersion)
                    .replace("[LoginLogId]", strLoginLogId)
                    .replace("[WatchSessionId]", strWatchSessionId);
            String strResult = Functions.GetStringFromHTML(strUrlToGo);

            return strResult;

        }

        @Override
        protected void onProgressUpdate(Float... params) {

        }

        @Override
        protected void onPostExecute(String strResult) {
        }
    }

    /**
     * Toggles between VISIBLE and GONE, so a hidden panel takes no layout space.
     */
    protected void ShowSwipeHelp(boolean isShow) {
        LinearLayout layoutSwipeHelp = (LinearLayout) findViewById(R.id.swipe_help);
        if (isShow) {
            layoutSwipeHelp.setVisibility(View.VISIBLE);
        } else {
            layoutSwipeHelp.setVisibility(View.GONE);
        }
    }

    /**
     * Removing the pending runnables first matters: each one reposts itself, so posting without
     * removing would start a second chain and double the request rate after every channel change.
     */
    private void ResetTimers(){
        handler.removeCallbacks(runnableSaveRating);
        handler.removeCallbacks(runnableUpdateWatchSession);

        Functions.SetStorageValue(getApplicationContext(), "RatingLogId", "0");

        handler.postDelayed(runnableSaveRating, ratingInterval);
        handler.postDelayed(runnableUpdateWatchSession, updateWatchSessionInterval);
    }

    /**
     * Fetches the info for the overlay: intId is a channel id in "live" mode and an EPG id in
     * "vod" mode.
     */
    private class LoadShowInfo extends AsyncTask<String, Float, String> {

        String strResult;
        Integer intId;
        String strMode;
        public LoadShowInfo(Integer intId, String strMode) {
            this.intId = intId;
            this.strMode = strMode;
        }

        /**
         * The spinner over the title image stays up until LoadShowDataOverlay hides it.
         */
        @Override
        protected void onPreExecute() {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.imgTitle_progress_overlay);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress(0f);
            Context context = getApplicationContext();
            String strUrlToGo = "", strToken, strSerialNumber, strMacWireless, strMacEthernet, strVersion, strContactId;

            strToken = Functions.GetStorageValue(context, "Token");
            strContactId = Functions.GetStorageValue(context, "ContactId");
            strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            strMacWireless = Functions.GetStorageValue(context, "MacWireless");

            // The token check comes after the storage reads, and the progress bar shown in
            // onPreExecute stays visible when null is returned, because onPostExecute then
            // returns at once.
            if (strToken.equals("")) {
                return null;
            }

            strSerialNumber = Functions.GetSerialNumber(context);
            strVersion = Functions.GetVersion();
            // The live endpoint takes [ChannelId] and the VOD one takes [EpgId]; the replacements
            // after the switch apply to both.
            switch (strMode) {
                case "live":
                    strUrlToGo = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_carousel_get_live_info);
                    strUrlToGo = strUrlToGo.replace("[ChannelId]", Integer.toString(intId));
                    break;
                case "vod":
                    strUrlToGo = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_carousel_get_show_info);
                    strUrlToGo = strUrlToGo.replace("[EpgId]", Integer.toString(intId));
                    break;
            }
            strUrlToGo = strUrlToGo
                    .replace("[SerialNumber]", strSerialNumber)
                    .replace("[Token]", strToken)
                    .replace("[Version]", strVersion)
                    .replace("[ContactId]", strContactId)
                    .replace("[MacEthernet]", strMacEthernet)
                    .replace("[MacWireless]", strMacWireless);
            publishProgress(100f);
            return  Functions.GetStringFromHTML(strUrlToGo);
        }

        @Override
        protected void onProgressUpdate(Float... params) {
        }

        /**
         * On success the "Item" object under CarouselResponse fills the overlay; "withoutplan"
         * opens WithoutPlanActivity; any other result or a parse error leaves the overlay as it
         * was.
         */
        @Override
        protected void onPostExecute(String strResponse) {
            if (strResponse == null) return;
            try {
                JSONObject result = new JSONObject(strResponse);
                strResult = result.getString("Result");
                if (strResult.equals("success")) {
                    JSONObject oCarouselResponse = result.getJSONObject("CarouselResponse");
                    JSONObject oDataArray = oCarouselResponse.getJSONObject("Item");

                    LoadShowDataOverlay(oDataArray, intId, strMode);
                } else if (strResult.equals("withoutplan")) {
                    Intent i = new Intent(PlayerActivity.this, WithoutPlanActivity.class);
                    startActivityForResult(i, 0);
                    finish();
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Fills the overlay from optional JSON keys, hiding each view whose value is missing, zero or
     * empty. A JSONException stops it at that step, and views not yet reached keep their earlier
     * content.
     */
    private void LoadShowDataOverlay(JSONObject data, int intId, String strMode) {
        Context context;
        context = getApplicationContext();
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_overlay);
        TextView txtSubtitle = (TextView) findViewById(R.id.txtSubtitle_overlay);
        TextView txtDateInfo = (TextView) findViewById(R.id.txtDateInfo_overlay);
        TextView txtStartTime = (TextView) findViewById(R.id.txtStartTime_overlay);
        TextView txtDuration = (TextView) findViewById(R.id.txtDuration_overlay);
        TextView txtRatingValueAndCategory = (TextView) findViewById(R.id.txtRatingValueAndCategory_overlay);
        TextView txtSynopsis = (TextView) findViewById(R.id.txtSynopsis_overlay);
        ImageView imgTitle = (ImageView) findViewById(R.id.imgTitle_overlay);
        ProgressBar progressImgTitle = (ProgressBar) findViewById(R.id.imgTitle_progress_overlay);
        try {
            String strDuration = "", strTxtRatingValueAndCategory = "",
                    strGenre = "", strSubtitle = "";
            Integer intDuration = 0, intSeason = 0, intEpisode = 0, intDateYear = 0, intDateMonth = 0, intDateDay = 0;

            if (data.has("Title")) {
                // The "[Live]" marker in the title is replaced by the localized live-programming
                // text.
                txtTitle.setText(data.getString("Title").replace("[Live]", context.getString(R.string.live_programming)));
                txtTitle.setVisibility(View.VISIBLE);
            }
            if (data.has("Subtitle")) {
                txtSubtitle.setText(data.getString("Subtitle"));
                txtSubtitle.setVisibility(View.VISIBLE);
            } else {
                txtSubtitle.setVisibility(View.GONE);
            }

            // Season and episode stay 0 when their keys are absent; 0 counts as not set below.
            if (data.has("SeasonNumber")) {
                intSeason = data.getInt("SeasonNumber");
            }
            if (data.has("EpisodeNumber")) {
                intEpisode = data.getInt("EpisodeNumber");
            }
            // E.g. season 2, episode 5 gives "2" + season text + " - " + "5" + episode text;
            // season 2, episode 0 drops the " - "; season 0, episode 5 gives just the episode
            // part.
            if (intSeason != 0) {
                strSubtitle = Integer.toString(intSeason) + context.getString(R.string.season_info);
            }
            if (!strSubtitle.equals("")) {
                strSubtitle = strSubtitle + " - ";
            }
            if (intEpisode != 0) {
                strSubtitle = strSubtitle + Integer.toString(intEpisode) + context.getString(R.string.episode_info);
            } else {
                strSubtitle = strSubtitle.replace(" - ", "");
            }
            if (!strSubtitle.equals("")) {
                txtSubtitle.setText(strSubtitle);
                txtSubtitle.setVisibility(View.VISIBLE);
            } else {
                txtSubtitle.setVisibility(View.GONE);
            }

            // A ready-made DateInfo string wins; otherwise the date is formatted from its parts,
            // and all three parts at 0 hide the view.
            if (data.has("DateInfo")) {
                txtDateInfo.setVisibility(View.VISIBLE);
                txtDateInfo.setText(data.getString("DateInfo"));
            } else {
                if (data.has("DateYear")) {
                    intDateYear = data.getInt("DateYear");
                }
                if (data.has("DateMonth")) {
                    intDateMonth = data.getInt("DateMonth");
                }
                if (data.has("DateDay")) {
                    intDateDay = data.getInt("DateDay");
                }
                if (intDateYear == 0 && intDateMonth == 0 && intDateDay == 0) {
                    txtDateInfo.setVisibility(View.GONE);
                } else {
                    txtDateInfo.setText(Functions.FormatDateToText(context, intDateYear, intDateMonth, intDateDay));
                    txtDateInfo.setVisibility(View.VISIBLE);
                }
            }
            // A literal "0" from the server hides the date as well.
            if (txtDateInfo.getText().toString().equals("0")) {
                txtDateInfo.setVisibility(View.GONE);
            }

            if (data.has("StartTime")) {
                // StartTime is reformatted as day/month/year and 24-hour time, followed by " hs".
                txtStartTime.setText(Functions.JSonDateToString(data.getString("StartTime"), "dd/MM/yyyy HH:mm") + " hs");
                txtStartTime.setVisibility(View.VISIBLE);
            } else {
                txtStartTime.setVisibility(View.GONE);
            }

            // Duration is in minutes, e.g. 45 becomes "45 " + the minutes string; 0 or a missing
            // key hides the view.
            if (data.has("Duration")) {
                intDuration = data.getInt("Duration");
            }
            if (intDuration != 0) {
                strDuration = Integer.toString(intDuration) + " " + context.getString(R.string.minutes);
            }
            if (!strDuration.equals("")) {
                txtDuration.setText(strDuration);
                txtDuration.setVisibility(View.VISIBLE);
            } else {
                txtDuration.setVisibility(View.GONE);
            }

            if (data.has("RatingValue")) {
                strTxtRatingValueAndCategory = data.getString("RatingValue");
            }
            if (data.has("Genre")) {
                strGenre = data.getString("Genre");
            }
            // E.g. rating "PG" with genre "Drama" shows "PG - Drama"; when one is empty the other
            // is shown alone.
            if (!strGenre.equals("")) {
                if (!strTxtRatingValueAndCategory.equals("")) {
                    strTxtRatingValueAndCategory = strTxtRatingValueAndCategory + " - " + strGenre;
                } else {
                    strTxtRatingValueAndCategory = strGenre;
                }
            }

            if (!strTxtRatingValueAndCategory.equals("")) {
                txtRatingValueAndCategory.setText(strTxtRatingValueAndCategory);
                txtRatingValueAndCategory.setVisibility(View.VISIBLE);
            } else {
                txtRatingValueAndCategory.setVisibility(View.GONE);
            }

            if (data.has("Synopsis")) {
                txtSynopsis.setText(data.getString("Synopsis"));
                txtSynopsis.setVisibility(View.VISIBLE);
            } else {
                txtSynopsis.setVisibility(View.GONE);
            }
            // An empty ImageUrl shows the no_image drawable; the spinner is hidden in both
            // branches.
            if (data.getString("ImageUrl").equals("")) {
                imgTitle.setImageResource(R.drawable.no_image);
                imgTitle.setVisibility(View.VISIBLE);
                progressImgTitle.setVisibility(View.GONE);
            } else {
                // Picasso loads asynchronously, so the spinner goes away before the image has
                // arrived.
                Picasso.with(context).load(data.getString("ImageUrl")).into(imgTitle);
                imgTitle.setVisibility(View.VISIBLE);
                progressImgTitle.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Any mode other than "live" gets the VOD controls.
     */
    private void SetControllBar(){
        LinearLayout vodControlls = (LinearLayout) findViewById(R.id.vod_controls);
        LinearLayout liveControlls = (LinearLayout) findViewById(R.id.live_controls);
        if(strPlayerMode.equals("live")) {
            vodControlls.setVisibility(View.GONE);
            liveControlls.setVisibility(View.VISIBLE);
        } else {
            vodControlls.setVisibility(View.VISIBLE);
            liveControlls.setVisibility(View.GONE);
        }
    }

    /**
     * Works in live mode once the channel list has loaded; when GetNextStreaming returns null
     * nothing changes. Unlike a list tap, this goes straight to PlayLiveUrl without
     * ValidateCanWatch.
     */
    private void ChangeNextChannel() {
        if(strPlayerMode.equals("live") && lstChannels !=null) {
            Streaming oNextStreaming = Functions.GetNextStreaming(lstChannels, intCurrentChannelId);
            // The id is set before the tasks start so LoadShowInfo asks for the new channel;
            // PlayLiveUrl sets it again on completion.
            if(oNextStreaming !=null){
                intCurrentChannelId = oNextStreaming.id;
                new PlayLiveUrl(oNextStreaming.id, oNextStreaming.title, oNextStreaming.smallImage, oNextStreaming.epgid).execute();
                new LoadShowInfo(intCurrentChannelId, strPlayerMode).execute();
                SplashOverlayInfo();
            }
        }
    }

    /**
     * Mirror of ChangeNextChannel, using GetPrevStreaming for the channel before the current one.
     */
    private void ChangePrevChannel() {
        if(strPlayerMode.equals("live") && lstChannels !=null) {
            Streaming oPrevStreaming = Functions.GetPrevStreaming(lstChannels, intCurrentChannelId);
            if(oPrevStreaming !=null){
                intCurrentChannelId = oPrevStreaming.id;
                new PlayLiveUrl(oPrevStreaming.id, oPrevStreaming.title, oPrevStreaming.smallImage, oPrevStreaming.epgid).execute();
                new LoadShowInfo(intCurrentChannelId, strPlayerMode).execute();
                SplashOverlayInfo();
            }
        }
    }

    /**
     * Shows the info overlay and hides it 5 s later.
     */
    private void SplashOverlayInfo(){
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.overlay_info);
        linearLayout.setVisibility(View.VISIBLE);

        // Cancelling the old timer restarts the countdown on each call, so an earlier timer can't
        // hide the overlay early after a quick channel change.
        if (oTimerOverlayInfo != null) {
            oTimerOverlayInfo.cancel();
            oTimerOverlayInfo.purge();
        }
        oTimerOverlayInfo = new Timer();
        oTimerTaskOverlayInfo = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own thread, and views may only be changed on the
                // UI thread, so the hide is posted through the main handler.
                oTimerHandlerOverlayInfo.post(new Runnable() {
                    public void run() {
                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.overlay_info);
                        linearLayout.setVisibility(View.GONE);
                    }
                });
            }
        };
        // Delay in milliseconds: 5000 ms = 5 s.
        oTimerOverlayInfo.schedule(oTimerTaskOverlayInfo, 5000);//5 segs
    }
}
