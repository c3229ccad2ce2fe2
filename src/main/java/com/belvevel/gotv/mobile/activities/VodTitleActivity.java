/*
 * Shows one video-on-demand episode: it fetches the episode's details from a web service by the id
 * passed in the intent, fills the screen, and on Play checks with the server whether the user may
 * watch before it fetches a stream and plays it. Control runs onCreate → LoadTitleInfo →
 * LoadTitleData, then on click ValidateCanWatch → GetVodTitleUrl → either the Cast session or
 * PlayInPlayer. LoadTitleData stores Name, EpisodeInfo, Image and DurationInMinutes in fields that
 * the play chain reads later. A session listener keeps mCastSession current, and GetVodTitleUrl
 * reads the session again just before playback.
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

import org.json.JSONException;
import org.json.JSONObject;

public class VodTitleActivity  extends AppCompatActivity {

    /**
     * Set by LoadTitleData and read when ValidateCanWatch starts GetVodTitleUrl; if the title
     * never loaded they are still null or empty when Play is pressed.
     */
    private String Name;
    private String EpisodeInfo;
    /**
     * Read from the intent extra and 0 when the extra is absent; it is sent to both the title-info
     * request and the stream lookup.
     */
    private int VodEpisodeId;
    /**
     * Stays null when the title has no thumbnail path, and is then passed to the player and the
     * Cast notification as null.
     */
    private String Image;
    private int DurationInMinutes;
    /**
     * Created in LoadVariables, shown by LoadTitleInfo, and dismissed when that task finishes, in
     * Logout and in onDestroy.
     */
    private ProgressDialog dialog;

    private CastContext mCastContext;
    /**
     * The Cast session playback would go to, or null when there is none; the listener below keeps
     * it updated.
     */
    private CastSession mCastSession;
    private final SessionManagerListener<CastSession> mSessionManagerListener =
            new MySessionManagerListener();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_title_activity);

        // This must run before LoadTitleInfo starts, because that task's onPreExecute uses the
        // dialog created here.
        LoadVariables();

        Context context = getApplicationContext();
        Functions functions = new Functions();

        if (!functions.IsConnected(context)) {
            // Without conexion
            functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
        }
        else {
            // With conexion
            new LoadTitleInfo().execute();
        }

        // The Cast lookup and listener registration run whether or not there is a connection.
        GetCastSession(savedInstanceState);
    }

    private void GetCastSession(Bundle savedInstanceState) {
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // The listener is added here and removed in onDestroy.
        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog in case the activity is destroyed while it is still showing.
        dialog.dismiss();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    /**
     * Each start, resume or end updates mCastSession and calls invalidateOptionsMenu, so the cast
     * button in the menu is rebuilt to match the new state.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Only the session this activity holds is cleared, so an unrelated session ending
            // leaves the reference alone.
            if (session == mCastSession) {
                mCastSession = null;
            }
            invalidateOptionsMenu();

            // The playback notification is cancelled when a session ends, is ending, or is
            // suspended.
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

    private void LoadVariables() {
        // Get extra value
        Intent intent = getIntent();
        this.VodEpisodeId = intent.getIntExtra("VodEpisodeId", 0);

        this.dialog = new ProgressDialog(this);
        this.dialog.setProgressStyle(R.style.ProgressBar);
        // Not cancelable, so the user can't dismiss it while the title is loading.
        this.dialog.setCancelable(false);
    }

    /**
     * Loads the episode details: onPreExecute shows the dialog on the UI thread, doInBackground
     * builds the request URL and fetches the body off the UI thread, and onPostExecute parses it
     * back on the UI thread.
     */
    private class LoadTitleInfo extends AsyncTask<String, Float, String> {
        String strResult;
        protected void onPreExecute() {
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.setMessage(getApplicationContext().getString(R.string.getting_title_info));
            dialog.show();
        }

        protected String doInBackground(String... arg0) {
            publishProgress(0f);

            Context context = getApplicationContext();
            Functions functions = new Functions();

            String Token = functions.GetStorageValue(context, "Token");
            // A missing token short-circuits to null without any request. onPostExecute then
            // dismisses the dialog and nothing further happens here.
            if (Token.equals("")) {
                return null;
            }
            else {
                // Device and stored values fill the placeholders of the URL template below.
                String SerialNumber = functions.GetSerialNumber(context);
                String Version = functions.GetVersion();
                String MacEthernet = functions.GetStorageValue(context, "MacEthernet");
                String MacWireless = functions.GetStorageValue(context, "MacWireless");

                String strUrl;
                // The template from resources holds bracketed placeholders, and each replace swaps
                // every copy of one of them; for example, with VodEpisodeId 42, "[VodEpisodeId]"
                // becomes "42".
                strUrl = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_vod_get_title_info);
                strUrl = strUrl.replace("[SerialNumber]", SerialNumber);
                strUrl = strUrl.replace("[Token]", Token);
                strUrl = strUrl.replace("[Version]", Version);
                strUrl = strUrl.replace("[VodEpisodeId]", Integer.toString(VodEpisodeId));
                strUrl = strUrl.replace("[MacEthernet]", MacEthernet);
                strUrl = strUrl.replace("[MacWireless]", MacWireless);

                publishProgress(100f);

                // The raw response body is returned, and onPostExecute treats null as a failed
                // request.
                return functions.GetStringFromHTML(strUrl);
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            Float floatPercentage = values[0];
            // The published fraction is scaled by 100 and rounded, so 0f gives progress 0.
            int percentage = Math.round(floatPercentage * 100);

            dialog.setProgress(percentage);
        }

        protected void onPostExecute(String result) {
            dialog.dismiss();
            if (result == null) return;

            try {
                // Any JSON failure, such as a non-JSON body, is only logged. The dialog was
                // already dismissed above, so the screen stays with whatever layout defaults it
                // had.
                JSONObject root = new JSONObject(result);
                // "success" fills the screen, "withoutplan" opens the no-plan screen, and any
                // other value is taken as an invalid login: stored values are cleared and the
                // login screen opens.
                strResult = root.getString("Result");
                if (strResult.equals("success")) {
                    JSONObject jsonResponse = root.getJSONObject("Response");
                    LoadTitleData(jsonResponse.getJSONObject("VodTitle"));
                }
                else if (strResult.equals("withoutplan")) {
                    Intent myIntent = new Intent(VodTitleActivity.this, WithoutPlanActivity.class);
                    VodTitleActivity.this.startActivityForResult(myIntent, 0);
                    // Finishing right after starting the next screen removes this one from the
                    // back stack.
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                }
                else {
                    Functions.ClearStorageValues(getApplicationContext());
                    Intent myIntent = new Intent(VodTitleActivity.this, CredentialsLoginActivity.class);
                    VodTitleActivity.this.startActivityForResult(myIntent, 0);
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Fills the action bar from intent extras and the views from the VodTitle JSON object, then
     * wires the Play button.
     */
    private void LoadTitleData(JSONObject title) {
        Context context = getApplicationContext();
        Functions functions = new Functions();

        final TextView txtName = (TextView) findViewById(R.id.txtName);
        final TextView txtEpisodeNumber = (TextView) findViewById(R.id.txtEpisodeNumber);
        final TextView txtYear = (TextView) findViewById(R.id.txtYear);
        final TextView txtDuration = (TextView) findViewById(R.id.txtDuration);
        final TextView txtRatingValueAndCategory = (TextView) findViewById(R.id.txtRatingValueAndCategory);
        final TextView txtSynopsis = (TextView) findViewById(R.id.txtSynopsis);

        final ImageView imgTitle = (ImageView) findViewById(R.id.imgTitle);
        final ProgressBar imgTitle_progress = (ProgressBar) findViewById(R.id.imgTitle_progress);

        final Button btnPlay = (Button) findViewById(R.id.btnPlay);

        // getString and getInt throw on a missing key, which abandons the remaining fields. Only
        // Year, Month, Day, RatingValue and Genre are checked with has() first.
        try {
            String strTitle = "";
            String strNameCategory = "";
            String strRatingValue = "";
            String strGenre = "";
            int HeaderBg = 0;

            // Action bar values come from intent extras and default to an empty string or 0 when
            // absent.
            if (getIntent().hasExtra("Title")) {
                strTitle = getIntent().getStringExtra("Title");
            }
            if (getIntent().hasExtra("CategoryName")) {
                strNameCategory = getIntent().getStringExtra("CategoryName");
            }
            if (getIntent().hasExtra("HeaderBg")) {
                HeaderBg = getIntent().getIntExtra("HeaderBg", 0);
            }
            functions.SetActionBar(getSupportActionBar(), strTitle, strNameCategory, true, this, false, HeaderBg);

            this.Name = title.getString("Name");
            txtName.setText(this.Name);

            // Builds the episode label: season 2, episode 5 gives "2"+season_info+" -
            // "+"5"+episode_info. Season 2, episode 0 appends " - ", which the else branch strips
            // again. Season 0, episode 5 gives "5"+episode_info. With both 0 the label is empty
            // and the view is hidden.
            this.EpisodeInfo = "";
            int SeasonNumber = title.getInt("SeasonNumber");
            int EpisodeNumber = title.getInt("EpisodeNumber");
            if (SeasonNumber != 0) {
                this.EpisodeInfo = Integer.toString(SeasonNumber) + context.getString(R.string.season_info);
            }
            if (!this.EpisodeInfo.equals("")) {
                this.EpisodeInfo += " - ";
            }
            if (EpisodeNumber != 0) {
                this.EpisodeInfo += Integer.toString(EpisodeNumber) + context.getString(R.string.episode_info);
            }
            else {
                this.EpisodeInfo = this.EpisodeInfo.replace(" - ", "");
            }

            if (this.EpisodeInfo.equals("")) {
                txtEpisodeNumber.setVisibility(View.GONE);
            } else {
                txtEpisodeNumber.setText(this.EpisodeInfo);
                txtEpisodeNumber.setVisibility(View.VISIBLE);
            }

            // Missing date parts are passed as 0. When FormatDateToText returns an empty string,
            // the date view is hidden.
            int Year = 0;
            if (title.has("Year")) {
                Year = title.getInt("Year");
            }
            int Month = 0;
            if (title.has("Month")) {
                Month = title.getInt("Month");
            }
            int Day = 0;
            if (title.has("Day")) {
                Day = title.getInt("Day");
            }
            String strYear = functions.FormatDateToText(context, Year, Month, Day);
            if (strYear.equals("")) {
                txtYear.setVisibility(View.GONE);
            } else {
                txtYear.setText(strYear);
                txtYear.setVisibility(View.VISIBLE);
            }

            // DurationInMinutes is required; 95 shows "95 " followed by the minutes string, and 0
            // hides the view.
            this.DurationInMinutes = title.getInt("DurationInMinutes");
            String strDuration = "";
            if (this.DurationInMinutes != 0) {
                strDuration = Integer.toString(this.DurationInMinutes) + " " + context.getString(R.string.minutes);
            }
            if (strDuration.equals("")) {
                txtDuration.setVisibility(View.GONE);
            } else {
                txtDuration.setText(strDuration);
                txtDuration.setVisibility(View.VISIBLE);
            }

            if (title.has("RatingValue")) {
                strRatingValue = title.getString("RatingValue");
            }
            if (title.has("Genre")) {
                strGenre = title.getString("Genre");
            }
            // Rating and genre are joined as "rating - genre". When only one is present it is
            // shown alone, and when both are empty the view is hidden.
            String strRatingValueAndCategory = strRatingValue;
            if (!strGenre.equals("")) {
                if (!strRatingValue.equals("")) {
                    strRatingValueAndCategory = strRatingValue + " - " + strGenre;
                }
                else {
                    strRatingValueAndCategory = strGenre;
                }
            }
            if (strRatingValueAndCategory.equals("")) {
                txtRatingValueAndCategory.setVisibility(View.GONE);
            } else {
                txtRatingValueAndCategory.setText(strRatingValueAndCategory);
                txtRatingValueAndCategory.setVisibility(View.VISIBLE);
            }

            txtSynopsis.setText(title.getString("Synopsis"));

            // Picasso loads the thumbnail asynchronously, and the spinner is hidden at once in
            // both branches rather than when the image arrives.
            if (!title.getString("ThumbnailFilePath").equals("")) {
                this.Image = title.getString("ThumbnailFilePath");
                Picasso.with(context).load(this.Image).into(imgTitle);
                imgTitle.setVisibility(View.VISIBLE);
                imgTitle_progress.setVisibility(View.GONE);
            } else {
                imgTitle.setImageResource(R.drawable.no_image);
                imgTitle.setVisibility(View.VISIBLE);
                imgTitle_progress.setVisibility(View.GONE);
            }

            // Reached only when every required key parsed, so a failed parse never makes the Play
            // button visible here.
            btnPlay.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Log.e("Error", "Error: " + e.toString(), e);
        }

        // The listener is attached after the try block, so it is set whether or not parsing
        // succeeded.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                Functions functions = new Functions();
                // Connectivity is checked again on each click, not only when the screen opened.
                if (functions.IsConnected(context)) {
                    new ValidateCanWatch().execute();
                }
                else {
                    functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));
                }
            }
        });
    }

    /**
     * Asks the server whether this device and login may start watching now, with no progress UI.
     */
    private class ValidateCanWatch extends AsyncTask<String, Float, String> {
        protected void onPreExecute() { }

        protected String doInBackground(String... arg0) {
            Context context = getApplicationContext();
            Functions functions = new Functions();

            String strResult;

            String SerialNumber = functions.GetSerialNumber(context);
            String Version = functions.GetVersion();
            String Token = functions.GetStorageValue(context, "Token");
            // The stored watch session and login log ids go in the request, and a "CanWatch"
            // answer replaces the stored WatchSessionId.
            String WatchSessionId = functions.GetStorageValue(context, "WatchSessionId");
            String LoginLogId = functions.GetStorageValue(context, "LoginLogId");
            String MacEthernet = functions.GetStorageValue(context, "MacEthernet");
            String MacWireless = functions.GetStorageValue(context, "MacWireless");

            String strUrl;
            strUrl = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_validate_can_watch);
            strUrl = strUrl.replace("[SerialNumber]", SerialNumber);
            strUrl = strUrl.replace("[Version]", Version);
            strUrl = strUrl.replace("[Token]", Token);
            strUrl = strUrl.replace("[WatchSessionId]", WatchSessionId);
            strUrl = strUrl.replace("[LoginLogId]", LoginLogId);
            strUrl = strUrl.replace("[MacEthernet]", MacEthernet);
            strUrl = strUrl.replace("[MacWireless]", MacWireless);

            strResult = functions.GetStringFromHTML(strUrl);

            return strResult;
        }

        protected void onProgressUpdate(Float... values) {
        }

        protected void onPostExecute(String result) {
            Context context = getApplicationContext();
            // A null body is ignored, and a top-level Result other than "success" falls through
            // with no action.
            if (result == null) return;

            try {
                JSONObject root = new JSONObject(result);
                String strResult = root.getString("Result");
                if (strResult.equals("success")) {
                    JSONObject jsonResponse = root.getJSONObject("Response");
                    JSONObject CanWatch = jsonResponse.getJSONObject("CanWatch");

                    String Result = CanWatch.getString("Result");
                    // Branches on the inner verdict: "CanWatch" proceeds to playback, the two
                    // known refusals show a dialog, and anything else logs the user out.
                    if (Result.equals("CanWatch")) {
                        // Both numbers are stored as strings, since the storage helper is given
                        // string values.
                        Functions.SetStorageValue(context, "WatchSessionId", Integer.toString(CanWatch.getInt("WatchSessionId")));
                        Functions.SetStorageValue(context, "WatchSessionUpdateTimeSeconds", Integer.toString(CanWatch.getInt("WatchSessionUpdateTimeSeconds")));

                        // Uses the fields filled by LoadTitleData, with player mode "vod".
                        new GetVodTitleUrl(VodEpisodeId, Name, EpisodeInfo, Image, DurationInMinutes, "vod").execute();
                    }
                    else if (Result.equals("WithoutPlan")) {
                        Functions.ShowMessageDialog(VodTitleActivity.this, getApplicationContext().getString(R.string.without_plan_title), getApplicationContext().getString(R.string.without_plan_text));
                    }
                    else if (Result.equals("NotSessionAvailable")) {
                        Functions.ShowMessageDialog(VodTitleActivity.this, getApplicationContext().getString(R.string.not_watch_session_available_title), getApplicationContext().getString(R.string.not_watch_session_available_text));
                    }
                    else {
                        Logout();
                    }
                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Fetches the stream for one episode in the background, then chooses on the UI thread between
     * casting and the local player.
     */
    public class GetVodTitleUrl extends AsyncTask<String, String, Streaming> {
        int intVodEpisodeId;
        String strName, strEpisodeInfo, strImage, strPlayerMode;
        int intDurationTime;

        public GetVodTitleUrl(int VodEpisodeId, String Name, String EpisodeInfo, String Image, int DurationInMinutes, String PlayerMode) {
            intVodEpisodeId=VodEpisodeId;
            strName=Name;
            strEpisodeInfo=EpisodeInfo;
            strImage=Image;
            intDurationTime=DurationInMinutes;
            strPlayerMode=PlayerMode;
        }

        protected Streaming doInBackground(String... arg0) {
            Functions functions = new Functions();
            return functions.GetVodVideoUrl(getApplicationContext(), intVodEpisodeId);
        }

        protected void onPostExecute(Streaming streaming) {
            // The current session is read again here instead of trusting the listener's copy, so a
            // session that started or ended during the request is taken into account.
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if (mCastSession == null) {
                PlayInPlayer(streaming, intVodEpisodeId, strName, strEpisodeInfo, strImage);
            }
            else {
                // If PlayInChromecast reports failure, playback falls back to the local player.
                if (Functions.PlayInChromecast(mCastSession, streaming, strName, strEpisodeInfo, strImage, 0)) {
                    // The notification is built with HomeActivity as the class passed to it.
                    Functions.ShowChromecastNotification(getApplicationContext(), strImage, strName, strEpisodeInfo, HomeActivity.class);
                }
                else {
                    PlayInPlayer(streaming, intVodEpisodeId, strName, strEpisodeInfo, strImage);
                }
            }
        }
    }

    private void PlayInPlayer(Streaming streaming, Integer VodEpisodeId, String Name, String EpisodeInfo, String Image) {
        // The stream URI becomes the intent's data, and the stream's mime type and resize mode go
        // along as extras.
        Intent i = new Intent(VodTitleActivity.this, PlayerActivity.class).setData(Uri.parse(streaming.uri));
        // The episode id travels under the "ChannelId" and "EpgId" keys, Duration is always sent as
        // 0, and Mode is fixed to "vod".
        i.putExtra("ChannelId", VodEpisodeId).putExtra("EpgId", VodEpisodeId).putExtra("Title", Name).putExtra("Subtitle", EpisodeInfo).putExtra("Image", Image).putExtra("Duration", 0).putExtra("Mode", "vod").putExtra("MimeType", streaming.mimeType).putExtra("ResizeMode", streaming.resizeMode);
        startActivity(i);
    }

    /**
     * Clears all stored values, dismisses the dialog, and replaces this screen with the login
     * screen.
     */
    protected void Logout() {
        Functions.ClearStorageValues(getApplicationContext());

        dialog.dismiss();

        Intent myIntent = new Intent(VodTitleActivity.this, CredentialsLoginActivity.class);
        startActivityForResult(myIntent, 0);
        finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_cast, menu);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }
}
