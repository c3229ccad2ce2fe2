/*
 * Shows the details of one program-guide entry, chosen by the EpgId intent extra and fetched from
 * a web service, and lets the user play it or add or remove a recording of it. onCreate reads the
 * extras and, when connected, runs LoadShowInfo, whose response fills the views through
 * LoadShowsInfo, which also wires the buttons. Play runs ValidateCanWatch, which stores a watch
 * session and then runs GetVodUrl; that sends the stream to the current cast session if it accepts
 * it, otherwise to PlayerActivity. Playback reads the ChannelId, ShowName, Subtitle, Image,
 * Duration and PlayerMode fields, so it depends on the info load having filled them.
 */
package com.belvevel.gotv.mobile.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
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
import com.belvevel.gotv.mobile.objects.Streaming;
import com.belvevel.gotv.mobile.player.PlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each network call runs in its own AsyncTask inner class. Their onPostExecute callbacks run on
 * the UI thread, which is why they touch views and start activities directly.
 */
public class ShowActivity extends AppCompatActivity
{

    /**
     * Set in GetCastSession and never replaced. It is used again when playback starts and when the
     * listener is removed in onDestroy.
     */
    private CastContext mCastContext;
    private final SessionManagerListener<CastSession> mSessionManagerListener = new MySessionManagerListener();
    /**
     * The session current at startup, kept up to date by MySessionManagerListener. GetVodUrl also
     * reads it again just before playing.
     */
    private CastSession mCastSession;

    /**
     * Created in LoadVariables and shown only by LoadShowInfo. It is dismissed by
     * LoadShowInfo.onPostExecute, Logout and onDestroy.
     */
    private ProgressDialog dialog;
    /**
     * Comes from the caller's intent and defaults to 0 when the extra is missing. It goes into the
     * show-info, record and stream requests.
     */
    private int EpgId;
    /**
     * ShowName starts as the intent extra and is overwritten by the server's ShowName in
     * LoadShowsInfo. PlayerMode stays null unless CanWatch is 1 or 2, and only in those cases is
     * the play button made visible.
     */
    private String ShowName, Image, Subtitle, PlayerMode;
    /**
     * Duration holds seconds: the server sends minutes and LoadShowsInfo multiplies by 60, so 45
     * becomes 2700.
     */
    private int ChannelId, Duration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_activity);
        // Must run before LoadShowInfo starts, because its onPreExecute shows the dialog and
        // doInBackground reads EpgId.
        LoadVariables();
        Context context = getApplicationContext();
        Functions functions = new Functions();
        // With no connection only a toast appears. LoadShowsInfo never runs, so the screen stays
        // unfilled and the buttons get no click listeners.
        if (!functions.IsConnected(context))
            Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
        else
        {
            LoadShowInfo loadShowInfo = new LoadShowInfo();
            loadShowInfo.execute();
        }
        // Runs whether or not the info load started, so onDestroy always has a context and a
        // registered listener to remove.
        GetCastSession(savedInstanceState);
    }

    private void GetCastSession(Bundle savedInstanceState)
    {
        mCastContext = CastContext.getSharedInstance(this);
        // Picks up a session that was already active before this screen opened; later changes
        // arrive through the listener.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // The listener keeps mCastSession current until onDestroy removes it.
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The dialog always exists here because LoadVariables created it in onCreate.
        dialog.dismiss();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private void LoadVariables()
    {
        EpgId = getIntent().getIntExtra("EpgId", 0);
        ShowName = getIntent().getStringExtra("ShowName");
        this.dialog = new ProgressDialog(this);
        this.dialog.setProgressStyle(R.style.ProgressBar);
        // Not cancelable, so the user cannot close the loading dialog; only the code dismisses it.
        this.dialog.setCancelable(false);
    }

    /**
     * Fetches the show's details from the service. The String parameters are unused, and the raw
     * response text is passed to onPostExecute.
     */
    private class LoadShowInfo extends AsyncTask<String, Float, String>
    {
        /**
         * Holds the top-level Result value of the last parsed response.
         */
        String strResult;

        @Override
        protected void onPreExecute()
        {
            dialog.setProgress(0);
            // The progress range is 0 to 100.
            dialog.setMax(100);
            dialog.setMessage(getApplicationContext().getString(R.string.getting_show_info));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            publishProgress(0.0f);
            Context context = getApplicationContext();
            String strToken = Functions.GetStorageValue(context, "Token");
            String strUrl;
            // With no stored token, no request is made and null is handed to onPostExecute, which
            // then shows nothing.
            if (strToken.equals("")) return null;
            else
            {
                String strSerialNumber = Functions.GetSerialNumber(context);
                String strVersion = Functions.GetVersion();
                // Both MAC values are read from storage here, not from the device.
                String strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
                String strMacWireless = Functions.GetStorageValue(context, "MacWireless");
                // The URL is the service root plus a template. Each bracketed placeholder is then
                // replaced with the matching value, and String.replace substitutes every
                // occurrence and leaves the string unchanged if the placeholder is absent.
                strUrl = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.get_show_info);
                strUrl = strUrl.replace("[SerialNumber]", strSerialNumber);
                strUrl = strUrl.replace("[Token]", strToken);
                strUrl = strUrl.replace("[Version]", strVersion);
                strUrl = strUrl.replace("[EpgId]", Integer.toString(EpgId));
                strUrl = strUrl.replace("[MacEthernet]", strMacEthernet);
                strUrl = strUrl.replace("[MacWireless]", strMacWireless);
                // Progress is published as full before the request is sent, so the dialog shows
                // full while waiting for the server.
                publishProgress(100.0f);
                return Functions.GetStringFromHTML(strUrl);
            }
        }

        @Override
        protected void onProgressUpdate(Float... values)
        {
            int progress = Math.round(100 * values[0]);
            dialog.setProgress(progress);
        }

        @Override
        protected void onPostExecute(String response)
        {
            // The dialog is dismissed before the null check, so it closes even when no request was
            // made.
            dialog.dismiss();
            if (response == null) return;
            try
            {
                JSONObject json = new JSONObject(response);
                strResult = json.getString("Result");
                // There are three outcomes: "success" fills the screen, "withoutplan" opens
                // WithoutPlanActivity, and any other value is treated as an invalid login.
                if (strResult.equals("success"))
                {
                    json = json.getJSONObject("Response");
                    LoadShowsInfo(json.getJSONObject("Show"));
                }
                else if (strResult.equals("withoutplan"))
                {
                    Intent intent = new Intent(ShowActivity.this, WithoutPlanActivity.class);
                    startActivityForResult(intent, 0);
                    // finish right after starting the next activity removes this screen from the
                    // back stack. overridePendingTransition after finish applies the zoom
                    // animation to that switch.
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                }
                else
                {
                    // Stored values are cleared before the login screen opens, so the next session
                    // starts from empty storage.
                    Functions.ClearStorageValues(getApplicationContext());
                    Intent intent = new Intent(ShowActivity.this, CredentialsLoginActivity.class);
                    startActivityForResult(intent, 0);
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON or a missing key is only logged, and the screen stays unfilled.
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Fills every view from the Show object, stores the fields playback needs, and sets button
     * visibility from CanWatch, Status and CanRecord. The click listeners are attached after the
     * try block, so they are wired even if a missing key aborted the filling partway.
     */
    private void LoadShowsInfo(JSONObject jsonObj)
    {
        TextView txtTitle = findViewById(R.id.txtShowTitle);
        TextView txtSubtitle = findViewById(R.id.txtShowSubtitle);
        TextView txtStartTime = findViewById(R.id.txtStartTime);
        TextView txtDuration = findViewById(R.id.txtDuration);
        TextView txtRemainder = findViewById(R.id.txtRemainder);
        TextView txtRating = findViewById(R.id.txtRatingValueAndCategory);
        TextView txtCredits = findViewById(R.id.txtCredits);
        TextView txtSynopsis = findViewById(R.id.txtSynopsis);
        ImageView imgShow = findViewById(R.id.imgShow);
        ProgressBar imgProgress = findViewById(R.id.imgShow_progress);
        ImageView imgStatus = findViewById(R.id.imgStatus);
        Button btnPlay = findViewById(R.id.btnPlay);
        Button btnAdd = findViewById(R.id.btnAdd);
        Button btnRemove = findViewById(R.id.btnRemove);
        try
        {
            String title = getIntent().hasExtra("Title") ? getIntent().getStringExtra("Title") : "";
            // Title and HeaderBg come from the caller's intent, defaulting to "" and 0, and are
            // only used to style the action bar.
            int headerBg = getIntent().hasExtra("HeaderBg") ? getIntent().getIntExtra("HeaderBg", 0) : 0;
            Functions.SetActionBar(getSupportActionBar(), title, jsonObj.getString("ChannelName"), true, this, false, headerBg);
            // The assignment inside setText also updates the ShowName field that later goes to the
            // player.
            txtTitle.setText(ShowName = jsonObj.getString("ShowName"));
            ChannelId = jsonObj.getInt("ChannelId");
            Subtitle = jsonObj.getString("ChannelName");
            Duration = jsonObj.getInt("Duration") * 60;
            Image = jsonObj.getString("ShowImageUrl");
            // An empty Subtitle hides the view entirely instead of leaving a blank line.
            if (!jsonObj.getString("Subtitle").equals(""))
            {
                txtSubtitle.setText(jsonObj.getString("Subtitle"));
                txtSubtitle.setVisibility(View.VISIBLE);
            }
            else txtSubtitle.setVisibility(View.GONE);
            // The start time is formatted with the given pattern and followed by " hs".
            txtStartTime.setText(Functions.JSonDateToString(jsonObj.getString("StartTime"), "dd/MM/yyyy HH:mm") + " hs");
            txtDuration.setText(Integer.toString(jsonObj.getInt("Duration")) + " " + getString(R.string.minutes));
            // The remainder line stays hidden unless the key is present and non-zero. A value of 1
            // uses the singular word, so 1 gives "ends 1 minute" and 5 gives "ends 5 minutes",
            // using the localized strings.
            txtRemainder.setVisibility(View.GONE);
            if (jsonObj.has("Remainder"))
            {
                int intRemainder = jsonObj.getInt("Remainder");
                String strMinute = getString(R.string.minutes);
                if (intRemainder != 0)
                {
                    strMinute = (intRemainder == 1) ? getString(R.string.minute) : strMinute;
                    txtRemainder.setText(getString(R.string.ends) + " " + Integer.toString(intRemainder) + " " + strMinute);
                    txtRemainder.setVisibility(View.VISIBLE);
                }
            }
            // Every action view is hidden first and then revealed by the rules below, so leftover
            // visibility from the layout never shows through.
            imgStatus.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            btnRemove.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            Log.e("DEBUG","Cah Watch: " + Integer.toString(jsonObj.getInt("CanWatch")));
            // CanWatch 1 selects vod and 2 selects live. Any other value keeps play hidden and
            // leaves PlayerMode unchanged.
            if (jsonObj.getInt("CanWatch") == 1)
            {
                btnPlay.setVisibility(View.VISIBLE);
                PlayerMode = "vod";
                Log.e("DEBUG","VOD");
            }
            else if (jsonObj.getInt("CanWatch") == 2)
            {
                btnPlay.setVisibility(View.VISIBLE);
                PlayerMode = "live";
                Log.e("DEBUG","LIVE");
            }
            // Add appears only for an unrecorded show (Status 0) that the server allows recording
            // (CanRecord 1).
            if (jsonObj.getInt("Status") == 0 && jsonObj.getInt("CanRecord") == 1)
                btnAdd.setVisibility(View.VISIBLE);
            // Status 1 shows the complete icon and anything above 1 shows the rec icon. Both show
            // Remove, while 0 or negative values show neither.
            if (jsonObj.getInt("Status") == 1)
            {
                imgStatus.setImageResource(R.drawable.complete);
                imgStatus.setVisibility(View.VISIBLE);
                btnRemove.setVisibility(View.VISIBLE);
            }
            else if (jsonObj.getInt("Status") > 1)
            {
                imgStatus.setImageResource(R.drawable.rec);
                imgStatus.setVisibility(View.VISIBLE);
                btnRemove.setVisibility(View.VISIBLE);
            }
            // The caller can hide Remove by passing DisplayRemoveButton as false; if the extra is
            // missing or true, the button is left as set above.
            if (getIntent().hasExtra("DisplayRemoveButton"))
                if (!getIntent().getBooleanExtra("DisplayRemoveButton", true))
                    btnRemove.setVisibility(View.GONE);
            // The result is the rating prefix plus the value, and the category is added only when
            // a rating exists. For example, value "7" and category "Drama" give prefix + "7 |
            // Drama", while an empty value gives an empty line even if a category is set.
            String ratingValueAndCategory = "";
            if (!jsonObj.getString("RatingValue").equals("")) ratingValueAndCategory = getString(R.string.rating_prefix) + jsonObj.getString("RatingValue");
            if (!ratingValueAndCategory.equals("") && !jsonObj.getString("CategoryName").equals("")) ratingValueAndCategory += " | " + jsonObj.getString("CategoryName");
            txtRating.setText(ratingValueAndCategory);
            if (txtRating.getText().equals("")) txtRating.setVisibility(View.GONE);
            else txtRating.setVisibility(View.VISIBLE);
            if (jsonObj.getString("Credits").equals("")) txtCredits.setVisibility(View.GONE);
            else
            {
                txtCredits.setVisibility(View.VISIBLE);
                // Html.fromHtml bolds the label, and the Credits text itself is also read as HTML.
                txtCredits.setText(Html.fromHtml("<b>" + getString(R.string.credits_label) + ":</b> " + jsonObj.getString("Credits")));
            }
            txtSynopsis.setText(jsonObj.getString("ShowSynopsis"));
            // The spinner is hidden right away in both branches, not when Picasso finishes
            // loading.
            if (jsonObj.getString("ShowImageUrl").equals(""))
            {
                imgShow.setImageResource(R.drawable.no_image);
                imgShow.setVisibility(View.VISIBLE);
                imgProgress.setVisibility(View.GONE);
            }
            else
            {
                // Picasso loads the image asynchronously into the view.
                Picasso.with(getApplicationContext()).load(jsonObj.getString("ShowImageUrl")).into(imgShow);
                imgShow.setVisibility(View.VISIBLE);
                imgProgress.setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
            Log.e("Error", "Error: " + e.toString(), e);
        }
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                Functions functions = new Functions();
                // Connectivity is checked again at click time, since it may have changed since the
                // screen loaded.
                if (!functions.IsConnected(context))
                    Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
                else {
                    ValidateCanWatch validateCanWatch = new ValidateCanWatch();
                    validateCanWatch.execute();
                }
            }
        });
        // Adding and removing use the same service call; the server toggles the record
        btnAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Context context = getApplicationContext();
                Functions functions = new Functions();
                if (!functions.IsConnected(context))
                    Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
                else
                {
                    // The activity result is set right after the request starts, before the server
                    // answers and whatever it answers, so the caller is told to refresh its guide.
                    SaveShowRecord saveShowRecord = new SaveShowRecord(EpgId);
                    saveShowRecord.execute();
                    Intent intent = new Intent();
                    intent.putExtra("Method", "UpdateGuide");
                    setResult(RESULT_OK, intent);
                }
            }
        });
        // Behaves exactly like the Add listener: same request, same result for the caller.
        btnRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Context context = getApplicationContext();
                Functions functions = new Functions();
                if (!functions.IsConnected(context))
                    Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
                else
                {
                    SaveShowRecord saveShowRecord = new SaveShowRecord(EpgId);
                    saveShowRecord.execute();
                    Intent intent = new Intent();
                    intent.putExtra("Method", "UpdateGuide");
                    setResult(RESULT_OK, intent);
                }
            }
        });
    }

    /**
     * Sends the record request for one EPG entry and updates the Add/Remove buttons and status
     * icon from the server's message.
     */
    private class SaveShowRecord extends AsyncTask<String, Float, String>
    {
        /**
         * The EPG id is captured when the task is built, not read from the activity field later.
         */
        int intEpgId;

        public SaveShowRecord(int intEpgId)
        {
            this.intEpgId = intEpgId;
        }

        @Override
        protected void onPreExecute(){}

        @Override
        protected String doInBackground(String... arg0)
        {
            Context context = getApplicationContext();
            String strSerialNumber = Functions.GetSerialNumber(context);
            String strVersion = Functions.GetVersion();
            String strToken = Functions.GetStorageValue(context, "Token");
            String strLoginLogId = Functions.GetStorageValue(context, "LoginLogId");
            // The MAC values are taken from the device here, unlike the other requests, which read
            // stored values.
            String strMacEthernet = Functions.GetMacEthernet(context);
            String strMacWireless = Functions.GetMacWireless(context);
            String strUrl = getApplicationContext().getString(R.string.ws_root_url) + "/" + getApplicationContext().getString(R.string.ws_save_show_record);
            strUrl = strUrl.replace("[SerialNumber]", strSerialNumber);
            strUrl = strUrl.replace("[Version]", strVersion);
            strUrl = strUrl.replace("[Token]", strToken);
            strUrl = strUrl.replace("[LoginLogId]", strLoginLogId);
            strUrl = strUrl.replace("[EpgId]", Integer.toString(intEpgId));
            strUrl = strUrl.replace("[MacEthernet]", strMacEthernet);
            strUrl = strUrl.replace("[MacWireless]", strMacWireless);
            return Functions.GetStringFromHTML(strUrl);
        }

        @Override
        protected void onProgressUpdate(Float... values) {}

        @Override
        protected void onPostExecute(String response)
        {
            // A null response is ignored with no message to the user.
            if (response == null) return;
            try
            {
                JSONObject json = new JSONObject(response);
                new ArrayList<>();
                String strResult = json.getString("Result");
                // Any top-level result other than "success" clears storage and sends the user to
                // login.
                if (strResult.equals("success"))
                {
                    json = json.getJSONObject("Response");
                    String strMessage = json.getString("Message").toString();
                    // "withoutplan" and "maxrecordcount" only show a dialog and leave the buttons
                    // unchanged. "added" and "deleted" swap Add and Remove, and any other message
                    // does nothing.
                    if (strMessage.equals("withoutplan"))
                    {
                        Context context = getApplicationContext();
                        Functions.ShowMessageDialog(ShowActivity.this, context.getString(R.string.without_plan_title), context.getString(R.string.without_plan_text));
                    }
                    else if (strMessage.equals("maxrecordcount"))
                    {
                        Context context = getApplicationContext();
                        Functions.ShowMessageDialog(ShowActivity.this,  context.getString(R.string.max_count_records_title),  context.getString(R.string.max_count_records_text));
                    }
                    else
                    {
                        Button btnAdd = findViewById(R.id.btnAdd);
                        Button btnRemove = findViewById(R.id.btnRemove);
                        ImageView imgStatus = findViewById(R.id.imgStatus);
                        if (strMessage.equals("added"))
                        {
                            Context context = getApplicationContext();
                            Functions.ShowMessageToast(context, context.getString(R.string.show_record_added));
                            btnAdd.setVisibility(View.GONE);
                            btnRemove.setVisibility(View.VISIBLE);
                            // The status icon is made visible with whatever image it currently
                            // holds; the image is not changed here.
                            imgStatus.setVisibility(View.VISIBLE);
                        }
                        else if (strMessage.equals("deleted"))
                        {
                            Context context = getApplicationContext();
                            Functions.ShowMessageToast(context, context.getString(R.string.show_record_deleted));
                            btnAdd.setVisibility(View.VISIBLE);
                            btnRemove.setVisibility(View.GONE);
                            imgStatus.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    Functions.ClearStorageValues(getApplicationContext());
                    Intent intent = new Intent(ShowActivity.this, CredentialsLoginActivity.class);
                    startActivityForResult(intent, 0);
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                }
            }
            catch (JSONException e)
            {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Asks the service whether a watch session may be opened before any stream is requested.
     */
    private class ValidateCanWatch extends AsyncTask<String, Float, String>
    {
        public ValidateCanWatch()
        {
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            Context context = getApplicationContext();
            String strSerialNumber = Functions.GetSerialNumber(context);
            String strVersion = Functions.GetVersion();
            String strToken = Functions.GetStorageValue(context, "Token");
            // Sends the WatchSessionId stored by an earlier successful check, if there is one.
            String strWatchSessionId = Functions.GetStorageValue(context, "WatchSessionId");
            String strLoginLogId = Functions.GetStorageValue(context, "LoginLogId");
            String strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            String strMacWireless = Functions.GetStorageValue(context, "MacWireless");
            String strUrl = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_validate_can_watch);
            strUrl = strUrl.replace("[SerialNumber]", strSerialNumber);
            strUrl = strUrl.replace("[Version]", strVersion);
            strUrl = strUrl.replace("[Token]", strToken);
            strUrl = strUrl.replace("[WatchSessionId]", strWatchSessionId);
            strUrl = strUrl.replace("[LoginLogId]", strLoginLogId);
            strUrl = strUrl.replace("[MacEthernet]", strMacEthernet);
            strUrl = strUrl.replace("[MacWireless]", strMacWireless);
            return Functions.GetStringFromHTML(strUrl);
        }

        @Override
        protected void onProgressUpdate(Float... values)
        {
        }

        @Override
        protected void onPostExecute(String response)
        {
            Context context = getApplicationContext();
            if (response == null) return;
            try
            {
                JSONObject json = new JSONObject(response);
                String Result = json.getString("Result");
                // If the top-level Result is not "success", nothing happens: no message and no
                // logout.
                if (Result.equals("success"))
                {
                    json = json.getJSONObject("Response");
                    json = json.getJSONObject("CanWatch");
                    String strResult = json.getString("Result");
                    // The decision is in the nested CanWatch object's own Result field.
                    if (strResult.equals("CanWatch"))
                    {
                        // The session id and update interval are stored as strings, and the id
                        // goes into the next validation request.
                        Functions.SetStorageValue(context, "WatchSessionId", Integer.toString(json.getInt("WatchSessionId")));
                        Functions.SetStorageValue(context, "WatchSessionUpdateTimeSeconds", Integer.toString(json.getInt("WatchSessionUpdateTimeSeconds")));
                        // Uses the fields filled by LoadShowsInfo, so it plays whatever show that
                        // load described.
                        GetVodUrl getVodUrl = new GetVodUrl(ChannelId, EpgId, ShowName, Subtitle, Image, Duration, PlayerMode);
                        getVodUrl.execute();
                    }
                    else if (strResult.equals("WithoutPlan"))
                    {
                        Functions.ShowMessageDialog(ShowActivity.this, getApplicationContext().getString(R.string.without_plan_title), getApplicationContext().getString(R.string.without_plan_text));
                    }
                    else if (strResult.equals("NotSessionAvailable"))
                    {
                        Functions.ShowMessageDialog(ShowActivity.this, getApplicationContext().getString(R.string.not_watch_session_available_title), getApplicationContext().getString(R.string.not_watch_session_available_text));
                    }
                    else
                    {
                        // Any nested result other than the three known ones ends the login.
                        Logout();
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Resolves a Streaming for the show off the UI thread, then plays it on a cast device or in
     * the local player.
     */
    public class GetVodUrl extends AsyncTask<String, String, Streaming>
    {
        int intChannelId, intEpgId, intDuration;
        String strShowName, strSubtitle, strImage, strPlayerMode;

        public GetVodUrl(int intChannelId, int intEpgId, String strShowName, String strSubtitle, String strImage, int intDuration, String strPlayerMode)
        {
            this.intEpgId = intEpgId;
            this.intChannelId = intChannelId;
            this.strShowName = strShowName;
            this.strSubtitle = strSubtitle;
            this.strImage = strImage;
            this.intDuration = intDuration;
            this.strPlayerMode = strPlayerMode;
        }

        @Override
        protected Streaming doInBackground(String... params)
        {
            // "live" fetches the channel's stream by ChannelId. Any other mode, including "vod",
            // fetches the EPG entry's stream.
            if (strPlayerMode.equals("live"))
                return Functions.GetLiveUrl(ShowActivity.this.getApplicationContext(), intChannelId);
            return Functions.GetVodUrl(ShowActivity.this.getApplicationContext(), intEpgId);
        }

        @Override
        protected void onPostExecute(final Streaming streaming)
        {
            // Re-reads the current session at this moment instead of trusting the field, in case
            // it changed after the last listener callback.
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if (mCastSession == null)
            {
                Log.e("DEBUG", "No hay un video en chromecast");
                PlayInPlayer(streaming, intChannelId, strShowName, strSubtitle, strImage, strPlayerMode, intEpgId);
            }
            else
            {
                Log.e("DEBUG", "Hay un video en chromecast");
                // Playback on the cast device starts at position 0. On success a notification that
                // opens HomeActivity is shown; if the cast device rejects it, the local player is
                // used instead.
                boolean playInChromecast = Functions.PlayInChromecast(mCastSession, streaming, strShowName, strSubtitle, strImage, 0);
                if (playInChromecast)
                {
                    Functions.ShowChromecastNotification(ShowActivity.this.getApplicationContext(), strImage, strShowName, strSubtitle, HomeActivity.class);
                }
                else
                {
                    PlayInPlayer(streaming, intChannelId, strShowName, strSubtitle, strImage,strPlayerMode, intEpgId);
                }

            }
        }
    }

    /**
     * Starts PlayerActivity with the stream URI as data and the show metadata, mode, MIME type and
     * resize mode as extras. The Duration extra is sent as 0.
     */
    private void PlayInPlayer(Streaming streaming, Integer intChannelId, String strShowName, String strSubtitle, String strImage, String strPlayerMode, Integer intEpgId) {
        startActivity(new Intent(ShowActivity.this, PlayerActivity.class)
                .setData(Uri.parse(streaming.uri))
                .putExtra("ChannelId", intChannelId)
                .putExtra("Title", strShowName)
                .putExtra("Subtitle", strSubtitle)
                .putExtra("Image", strImage)
                .putExtra("Duration", 0)
                .putExtra("Mode", strPlayerMode)
                .putExtra("MimeType", streaming.mimeType)
                .putExtra("ResizeMode", streaming.resizeMode)
                .putExtra("EpgId", intEpgId));
    }

    /**
     * Clears stored values, closes the dialog, opens the login screen and finishes this one with
     * the zoom animation.
     */
    protected void Logout()
    {
        Context context = getApplicationContext();
        Functions.ClearStorageValues(context);
        ShowActivity.this.dialog.dismiss();
        Intent intent = new Intent(ShowActivity.this, CredentialsLoginActivity.class);
        ShowActivity.this.startActivityForResult(intent, 0);
        ShowActivity.this.finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // invalidateOptionsMenu in the session listener causes this to run again, rebuilding the
        // cast button for the new session state.
        getMenuInflater().inflate(R.menu.menu_cast, menu);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }

    /**
     * Tracks cast session changes. Start and resume replace mCastSession; ending, suspension and
     * end cancel the cast notification; the other callbacks do nothing.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession>
    {
        @Override
        public void onSessionEnded(CastSession session, int error)
        {
            // Compares by reference, so the end of a different session leaves the current one in
            // place.
            if (session == mCastSession) mCastSession = null;
            invalidateOptionsMenu();
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended)
        {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId)
        {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionEnding(CastSession session)
        {
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason)
        {
            Functions.CancelChromecastNotification(getApplicationContext());
        }
    }
}
