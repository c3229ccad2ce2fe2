/*
 * Lists the shows of one channel fetched from a web service and opens a detail screen for the
 * tapped show. onCreate reads the channel and show name from the launching intent and starts the
 * LoadShows background task. LoadShows builds the request URL, downloads the JSON reply and, back
 * on the UI thread, either fills the ListView through a ListAdapter or leaves for another screen
 * when the result is not "success". One ProgressDialog is shared by every load; it is shown while
 * fetching and dismissed when the reply arrives. A Cast session listener keeps the current
 * session, rebuilds the options menu so the Cast button stays current, and clears the Cast
 * notification when a session ends or is suspended.
 */
package com.belvevel.gotv.mobile.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Child;
import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.objects.ListAdapter;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowListActivity extends AppCompatActivity {
    /**
     * Current Cast session, or null. It is read once in GetCastSession and then kept current by
     * MySessionManagerListener.
     */
    private CastSession mCastSession;

    private CastContext mCastContext;

    private boolean boolChromecastMessageDisplayed = false;

    //Chromecast
    private final SessionManagerListener<CastSession> mSessionManagerListener = new MySessionManagerListener();

    /**
     * These three are filled from the launching intent by LoadVariables before the first load.
     * LoadShows substitutes ChannelId and ShowName into the request URL.
     */
    private String ShowName;
    private String ChannelName;
    private int ChannelId;

    /**
     * Created once in LoadVariables and reused by every LoadShows run, so it must exist before any
     * load starts.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_list_activity);

        // LoadVariables must come first: LoadShows reads ChannelId and ShowName and shows the
        // dialog that LoadVariables creates.
        LoadVariables();
        LoadShowList();

        GetCastSession(savedInstanceState);
    }

    /**
     * The listener is added here and removed in onDestroy.
     */
    private void GetCastSession(Bundle savedInstanceState) {
        mCastContext = CastContext.getSharedInstance(this);

        // The session already connected, if any, is captured before the listener is added; later
        // changes arrive through MySessionManagerListener.
        mCastSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog always exists here because onCreate creates it. Dismissing it closes a dialog
        // still shown by an unfinished LoadShows.
        dialog.dismiss();
        // Pairs with the addSessionManagerListener call in GetCastSession, so the listener stops
        // receiving callbacks once the activity is gone.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    /**
     * Starts a new LoadShows only when the device reports a connection. Otherwise it shows a long
     * toast and leaves the current list as it is. It is called from onCreate and again from
     * onActivityResult to reload.
     */
    protected void LoadShowList() {
        Context oAppContext = getApplicationContext();
        Functions oFunctions = new Functions();
        if (!oFunctions.IsConnected(oAppContext)) {
            Functions.ShowMessageToastLong(oAppContext, oAppContext.getString(R.string.without_connection));
        } else {
            new LoadShows().execute();
        }
    }

    private void LoadVariables() {
        // A missing ChannelId becomes 0, and "0" is then put into the URL.
        ChannelId = getIntent().getIntExtra("ChannelId", 0);
        ShowName = getIntent().getStringExtra("ShowName");
        ChannelName = getIntent().getStringExtra("ChannelName");

        // Title is optional. Without it, an empty string is passed to SetActionBar.
        String strTitle="";
        if(getIntent().hasExtra("Title")){
            strTitle = getIntent().getStringExtra("Title");
        }

        Functions.SetActionBar(getSupportActionBar(),strTitle, ChannelName, true, this,false, R.color.module_vod);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(R.style.ProgressBar);
        // Because it is not cancelable, Back cannot close it during a load; only onPostExecute or
        // onDestroy dismisses it.
        dialog.setCancelable(false);
    }

    /**
     * Binds the parsed shows to the ListView and sends taps to ShowActivity. It runs on the UI
     * thread after each successful load, and each call sets a new adapter, so a reload replaces
     * the list rather than appending to it.
     */
    private void LoadShowsList(ArrayList<Child> arrayOfChilds) {
        final ListView lstShows = (ListView) findViewById(R.id.lstChannels);

        // onChild fills one row for one Child. Every view it touches is set in both branches, so
        // the result does not depend on what the row showed before.
        ListAdapter oListAdapter = new ListAdapter(this, R.layout.show_item, arrayOfChilds) {
            @Override
            public void onChild(Object child, View childView) {
                ImageView item_image = (ImageView) childView.findViewById(R.id.item_image);
                ProgressBar item_image_progress = (ProgressBar) childView.findViewById(R.id.item_image_progress);

                ImageView status_image = (ImageView) childView.findViewById(R.id.status_image);
                // Hidden first, so a status of 0 or below shows no icon; the branches below only
                // turn it on.
                status_image.setVisibility(View.GONE);

                Child oChild = (Child) child;

                // Status 1 shows the complete icon and any value above 1 shows the rec icon; for
                // example, status 3 shows rec.
                if (oChild.getStatus() == 1) {
                    status_image.setImageResource(R.drawable.complete);
                    status_image.setVisibility(View.VISIBLE);
                } else if(oChild.getStatus() > 1){
                    status_image.setImageResource(R.drawable.rec);
                    status_image.setVisibility(View.VISIBLE);
                }

                String strImageUrl = oChild.getImage();
                // An empty URL, which onPostExecute sets when ShowImageUrl is absent, shows the
                // no_image placeholder instead of calling Picasso.
                if (strImageUrl.equals("")) {
                    item_image.setImageResource(R.drawable.no_image);
                    item_image.setVisibility(View.VISIBLE);
                    item_image_progress.setVisibility(View.GONE);
                } else {
                    // Picasso loads the image into the view asynchronously. The progress bar is
                    // hidden at once, not when the load finishes.
                    Picasso
                            .with(getApplicationContext())
                            .load(strImageUrl)
                            .into(item_image);

                    item_image.setVisibility(View.VISIBLE);
                    item_image_progress.setVisibility(View.GONE);
                }

                TextView item_title = (TextView) childView.findViewById(R.id.item_title);
                item_title.setText(oChild.getName());

                TextView item_date = (TextView) childView.findViewById(R.id.item_date);
                item_date.setText(oChild.getDate());

                TextView item_subtitle = (TextView) childView.findViewById(R.id.item_subtitle);
                // An empty subtitle sets the subtitle view to GONE, so it takes no space in the
                // row.
                if (oChild.getSubtitle().equals("")) {
                    item_subtitle.setVisibility(View.GONE);
                } else {
                    item_subtitle.setVisibility(View.VISIBLE);
                    item_subtitle.setText(oChild.getSubtitle());
                }

                TextView item_description = (TextView) childView.findViewById(R.id.item_description);
                item_description.setText(oChild.getDescription());
            }
        };

        lstShows.setAdapter(oListAdapter);

        // A tap opens ShowActivity for that show by its EpgId and passes the optional Title
        // through. Any reply comes back in onActivityResult.
        lstShows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the show at the clicked position
                Child oChild = (Child) parent.getItemAtPosition(position);

                // onPostExecute set Id from the same EpgId field as EpgId, so the two hold the
                // same value.
                int EpgId = oChild.getId();

                String strTitle="";
                if(getIntent().hasExtra("Title")){
                    strTitle = getIntent().getStringExtra("Title");
                }

                Intent intent = new Intent(ShowListActivity.this, ShowActivity.class)
                        .putExtra("EpgId", EpgId)
                        .putExtra("DisplayRemoveButton", false)
                        .putExtra("HeaderBg", R.color.module_vod)
                        .putExtra("Title", strTitle);

                // onActivityResult does not check request code 0; it only looks at the Method
                // extra.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
            }
        });
    }

    /**
     * Reloads only when the returning screen sets Method to "UpdateGuide". A null intent, a
     * missing extra or any other value leaves the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            if (data.hasExtra("Method")) {
                String strMethod = data.getStringExtra("Method");
                if(strMethod.equals("UpdateGuide")){
                    LoadShowList();
                }
            }
        }
    }

    /**
     * doInBackground runs off the UI thread and the other callbacks run on it. Progress is
     * published as a fraction and scaled for the dialog, whose maximum is 100.
     */
    private class LoadShows extends AsyncTask<String, Float, String> {
        /**
         * The Result field of the last parsed reply; it is set only in onPostExecute.
         */
        String strResult;

        @Override
        protected void onPreExecute() {
            // Reset to 0 of 100 on every run because the same dialog is reused across reloads.
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.setMessage(getApplicationContext().getString(R.string.getting_shows));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... values) {
            publishProgress(0f);

            Context oAppContext = getApplicationContext();

            String strToken = Functions.GetStorageValue(oAppContext, "Token");
            // With no stored token the task returns null without a request. onPostExecute then
            // leaves the list empty.
            if (strToken.equals("")) {
                return null;
            }

            String strSerialNumber = Functions.GetSerialNumber(oAppContext);
            String strVersion = Functions.GetVersion();

            String strMacEthernet = Functions.GetStorageValue(oAppContext, "MacEthernet");
            String strMacWireless = Functions.GetStorageValue(oAppContext, "MacWireless");

            // The URL comes from resource templates. Each bracketed placeholder is replaced by
            // plain string substitution, so a placeholder the template lacks is simply ignored.
            String strUrl = oAppContext.getString(R.string.ws_root_url) + "/" + getApplicationContext().getString(R.string.ws_catchup_get_shows);
            strUrl = strUrl.replace("[SerialNumber]", strSerialNumber)
                    .replace("[Token]", strToken)
                    .replace("[Version]", strVersion)
                    .replace("[ChannelId]", Integer.toString(ChannelId))
                    .replace("[MacEthernet]", strMacEthernet)
                    .replace("[MacWireless]", strMacWireless);

            try {
                // Only ShowName is URL-encoded; for example, "Late Show" becomes "Late+Show". Java
                // always supports UTF-8, so the %20 fallback in the catch is not reached in
                // practice.
                strUrl = strUrl.replace("[ShowName]", URLEncoder.encode(ShowName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                strUrl = strUrl.replace("[ShowName]", ShowName.replaceAll(" ", "%20"));
            }

            // Progress reaches 100 before the request is sent, so the bar is full while the
            // download is still pending.
            publishProgress(100f);

            // The raw reply is returned unchanged; parsing happens in onPostExecute on the UI
            // thread.
            String strStringFromHTML = Functions.GetStringFromHTML(strUrl);

            return strStringFromHTML;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            // Values are multiplied by 100: 0f gives 0, and 100f gives 10000, which the progress
            // bar limits to its maximum of 100.
            int intProgress = Math.round(progress[0] * 100);
            dialog.setProgress(intProgress);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before any branch, so it closes for a null reply, a parse error and every
            // result value.
            dialog.dismiss();
            // Null means no request was made or no reply text came back, and the current list is
            // kept.
            if (result == null) return;

            try {
                JSONObject json = new JSONObject(result);

                ArrayList<Child> arrayOfChilds = new ArrayList<Child>();
                Child oChild;

                // "success" builds the list and "withoutplan" goes to WithoutPlanActivity. Any
                // other value clears stored values and forces a credentials login.
                strResult = json.getString("Result");

                if (strResult.equals("success")) {
                    JSONObject response = json.getJSONObject("Response");

                    JSONArray aShows = response.getJSONArray("Shows");

                    // A missing EpgId, ShowName, Subtitle, ShowSynopsis, StartTime or Status
                    // throws JSONException. That ends the loop before LoadShowsList runs, so no
                    // partial list is shown.
                    for (int i = 0; i < aShows.length(); i++) {
                        JSONObject show = (JSONObject) aShows.getJSONObject(i);

                        oChild = new Child();
                        oChild.setId(show.getInt("EpgId"));
                        oChild.setEpgId(show.getInt("EpgId"));
                        // ShowImageUrl is optional; an empty string makes the row show the
                        // placeholder image.
                        if (!show.has("ShowImageUrl")) {
                            oChild.setImage("");
                        } else {
                            oChild.setImage(show.getString("ShowImageUrl"));

                        }
                        oChild.setName(show.getString("ShowName"));
                        oChild.setSubtitle(show.getString("Subtitle"));
                        oChild.setDescription(show.getString("ShowSynopsis"));
                        // StartTime is formatted with the pattern "dd/MM".
                        oChild.setDate(Functions.JSonDateToString(show.getString("StartTime"), "dd/MM"));
                        oChild.setStatus(show.getInt("Status"));

                        arrayOfChilds.add(oChild);
                    }

                    LoadShowsList(arrayOfChilds);
                } else if (strResult.equals("withoutplan")) {
                    Intent intent = new Intent(ShowListActivity.this, WithoutPlanActivity.class);
                    startActivityForResult(intent, 0);
                    // Finishing removes this screen, so Back from the next screen does not return
                    // here.
                    ShowListActivity.this.finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                } else {
                    // Stored values, including the token, are wiped before the login screen opens.
                    Functions.ClearStorageValues(getApplicationContext());
                    Intent intent = new Intent(ShowListActivity.this, CredentialsLoginActivity.class);
                    startActivityForResult(intent, 0);
                    ShowListActivity.this.finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Inflates the menu that holds the Cast button and lets the Cast framework set it up. The
     * listener's invalidateOptionsMenu calls cause it to be rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_cast, menu);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        return true;
    }

    /**
     * Keeps mCastSession in step with the session manager and rebuilds the menu on start, resume
     * and end.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The field is cleared only if the ended session is the one held, so an end event for
            // a different session leaves the current one in place.
            if (session == mCastSession) {
                mCastSession = null;
            }
            invalidateOptionsMenu();
            // The Cast notification is cleared at ending, end and suspend.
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
            // Cleared as soon as ending begins, before onSessionEnded arrives.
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
            // Suspension clears the notification but keeps mCastSession, so a later resume can
            // replace it.
            Functions.CancelChromecastNotification(getApplicationContext());
        }
    }
}
