/*
 * Shows a list of catch-up channels fetched from a web service, after first checking that the app
 * version is accepted. onCreate checks connectivity and starts ValidateAppVersion, and only a
 * valid version starts LoadChannels. LoadChannels builds the request URL from the stored token and
 * device values, then parses the JSON reply into Child items for the ListView. Other replies send
 * the user to a no-plan screen or, after clearing storage, to login. Tapping a channel opens its
 * group list. A session listener, added in onCreate and removed in onDestroy, tracks the current
 * Cast session.
 */
package com.belvevel.gotv.mobile.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.AutoResizeTextView;
import com.belvevel.gotv.mobile.objects.Child;
import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.objects.ListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListActivity extends AppCompatActivity {
    /**
     * Created in LoadVariables, shown by LoadChannels, and dismissed both when the load finishes
     * and in onDestroy.
     */
    private ProgressDialog dialog;
    private boolean boolChromecastMessageDisplayed = false;
    private CastContext mCastContext;

    /**
     * Null while no session is connected; updated by MySessionManagerListener.
     */
    private CastSession mCastSession;
    private final SessionManagerListener<CastSession> mSessionManagerListener =
            new MySessionManagerListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_list_activity);
        // Must run before the background tasks because LoadChannels and onDestroy both use the
        // dialog it creates.
        LoadVariables();

        Context context = getApplicationContext();
        Functions objFunctions = new Functions();
        Boolean boolHasConnection = objFunctions.IsConnected(context);
        // Offline, neither task runs and the list stays empty, but the Cast session is still set
        // up below.
        if (!boolHasConnection) { //If there is not connection
            Functions.ShowMessageToastLong(
                    context,
                    context.getString(R.string.without_connection));
        } else { //If there is connection
            new ValidateAppVersion().execute();
        }

        GetCastSession(savedInstanceState);
    }

    private void GetCastSession(Bundle savedInstanceState) {
        //Open play cast session
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // The listener is removed again in onDestroy.
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog in case the activity is destroyed while a load is still showing it.
        dialog.dismiss();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private void LoadVariables() {
        // A missing Title extra falls back to an empty string; the same default is used again when
        // a channel is opened.
        String strTitle = getIntent().hasExtra("Title") ? getIntent().getStringExtra("Title") : "";

        //Toolbar
        final ActionBar ab = getSupportActionBar();
        Functions.SetActionBar(ab,
                strTitle,
                "",
                true,
                this,
                false,
                R.color.module_vod);

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(R.style.ProgressBar);
        // Not cancelable, so the user cannot dismiss it while the channel request runs.
        dialog.setCancelable(false);
    }

    /**
     * Binds each Child to a row image and name, and opens the chosen channel on click.
     */
    private void LoadChannelList(ArrayList<Child> itemList) {
        final ListView lst = (ListView) findViewById(R.id.lstChannels);
        final ListAdapter adapter = new ListAdapter(this, R.layout.child_item, itemList) {
            @Override
            public void onChild(Object newChild, View view) {
                final ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.item_image_progress);
                final Child child = (Child) newChild;

                // The image is kept as the string form of a drawable resource id (see where items
                // are built) and parsed back here; a non-numeric value would throw
                // NumberFormatException.
                imageView.setImageResource(Integer.parseInt(child.getImage()));
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                final AutoResizeTextView txtChannelName = (AutoResizeTextView) view.findViewById(R.id.item_name);
                txtChannelName.setText(child.getName());
            }
        };

        lst.setAdapter(adapter);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View row, int position, long rowid) {
                Child objChild = (Child) listview.getItemAtPosition(position);
                String strTitle = getIntent().hasExtra("Title") ? getIntent().getStringExtra("Title") : "";
                // Passes the channel's id and name, plus the same Title this screen received, on
                // to the group list.
                Intent intent = new Intent(ChannelListActivity.this, ShowGroupListActivity.class).putExtra("ChannelId", objChild.getId()).putExtra("ChannelName", objChild.getName()).putExtra("Title", strTitle);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cast, menu);

        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }

    /**
     * Runs the version check on a background thread; onPostExecute then acts on the result on the
     * UI thread.
     */
    private class ValidateAppVersion extends AsyncTask<String, Float, Boolean> {
        protected void onPreExecute() {
        }

        protected Boolean doInBackground(String... arg0) {
            Context context = getApplicationContext();

            //Launch API Validate App Version
            boolean boolValidVersion = Functions.ValidateAppVersion(context);
            return boolValidVersion;
        }

        protected void onProgressUpdate(Float... values) {
        }

        @Override
        protected void onPostExecute(Boolean boolValidVersion) {
            // Only an accepted version goes on to load channels; otherwise this screen is replaced
            // by the update screen.
            if (boolValidVersion) {
                new LoadChannels().execute();
            } else {
                Intent intent = new Intent(ChannelListActivity.this, UpdateAppVersionActivity.class);
                startActivityForResult(intent, 0);
                finish();
                overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
            }
        }
    }

    private class LoadChannels extends AsyncTask<String, Float, String> {
        /**
         * Holds the reply's Result value; set in onPostExecute, and hidden inside doInBackground
         * by a local of the same name.
         */
        String strResult;

        protected void onPreExecute() {
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.setMessage(getApplicationContext().getString(R.string.getting_channels));
            dialog.show();
        }

        protected String doInBackground(String... arg0) {
            // Progress is reported only before the URL is built and after it is ready, not while
            // the request is running.
            publishProgress(0f);
            Context context = getApplicationContext();

            //Get token and check it to know if the user is logged
            String strToken = Functions.GetStorageValue(context, "Token");
            // No stored token means the user is not logged in; null makes onPostExecute leave the
            // list empty.
            if (strToken.equals("")) {
                return null;
            }

            //Get device parameters
            String strSerialNumber = Functions.GetSerialNumber(context);
            // The serial number, version and both MAC values fill the URL placeholders below.
            String strVersion = Functions.GetVersion();
            String strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            String strMacWireless = Functions.GetStorageValue(context, "MacWireless");

            //Get service url
            String strUrl = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_catchup_get_channels);

            //Replace url parameters
            strUrl = strUrl.replace("[SerialNumber]", strSerialNumber);
            // Each placeholder is replaced by plain text substitution; a template without that
            // placeholder is left unchanged.
            strUrl = strUrl.replace("[Token]", strToken);
            strUrl = strUrl.replace("[Version]", strVersion);
            strUrl = strUrl.replace("[MacEthernet]", strMacEthernet);
            strUrl = strUrl.replace("[MacWireless]", strMacWireless);

            publishProgress(100f);

            //Launch service
            String strResult = Functions.GetStringFromHTML(strUrl);

            // Passed to onPostExecute as is; a null result leaves the list empty there.
            return strResult;
        }

        protected void onProgressUpdate(Float... values) {//Showing current progress
            int intProgress = Math.round(values[0] * 100);
            dialog.setProgress(intProgress);
        }

        @Override
        protected void onPostExecute(String strApiResult) {
            dialog.dismiss();
            // Covers the missing-token case: the dialog is already gone and nothing else happens.
            if (strApiResult == null) return;
            try {
                JSONObject jObj = new JSONObject(strApiResult);
                ArrayList<Child> itemList = new ArrayList<Child>();
                // Dispatches on Result: "success" fills the list, "withoutplan" opens the no-plan
                // screen, and any other value logs the user out.
                strResult = jObj.getString("Result");

                // Success
                if (strResult.equals("success")) {
                    //Get Channel List
                    JSONObject objJsonObject = jObj.getJSONObject("Response");
                    // Channels are read from Response.Channels; getJSONObject or getJSONArray
                    // throws if either is missing.
                    JSONArray result = objJsonObject.getJSONArray("Channels");

                    for (int i = 0; i < result.length(); i++) {
                        JSONObject chan = result.getJSONObject(i);
                        Child objChild = new Child();

                        // Every channel gets the same folder drawable, stored as its id string
                        // because Child keeps images as strings.
                        objChild.setImage(Integer.toString(R.drawable.folder));
                        objChild.setName(chan.getString("Title"));
                        // A channel missing Title or ChannelId throws, and the catch below drops
                        // the whole list, not just that item.
                        objChild.setId(chan.getInt("ChannelId"));
                        // EpgId is optional and is only set when present.
                        if (chan.has("EpgId"))
                            objChild.setEpgId(chan.getInt("EpgId"));

                        itemList.add(objChild);
                    }

                    //Load List Items
                    LoadChannelList(itemList);
                } else if (strResult.equals("withoutplan")) {
                    Intent intent = new Intent(ChannelListActivity.this, WithoutPlanActivity.class);
                    startActivityForResult(intent, 0);
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                } else {
                    // Clears stored values, including the token read in doInBackground, before
                    // sending the user to login.
                    Functions.ClearStorageValues(getApplicationContext());
                    Intent intent = new Intent(ChannelListActivity.this, CredentialsLoginActivity.class);
                    startActivityForResult(intent, 0);
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                }
            } catch (JSONException e) {
                // A malformed reply is only logged: no list is shown and no screen change happens.
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    /**
     * Same session tracking as the cast info screen: it updates mCastSession, refreshes the menu
     * and cancels the notification when a session ends, is ending or is suspended.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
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
}
