/*
 * Shows the titles of one category as a list fetched from a web service, opens a detail screen for
 * a tapped title, and tracks the current Cast session. onCreate reads the intent extras, sets up
 * the action bar and progress dialog, then starts a background task. That task's JSON response is
 * turned into Child items and bound to the list view. The progress dialog is shared: the task
 * shows it before the request and dismisses it when the result arrives. A "success" result fills
 * the list, "withoutplan" opens another screen, and any other result clears stored values and
 * opens the login screen, finishing this activity in both of those cases.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodTitleListActivity extends AppCompatActivity {
    private CastContext mCastContext;
    private CastSession mCastSession;
    /**
     * Kept in a final field so the same listener object added in GetCastSession is the one removed
     * in onDestroy.
     */
    private final SessionManagerListener<CastSession> mSessionManagerListener = new VodTitleListActivity.MySessionManagerListener();

    private boolean boolChromecastMessageDisplayed = false;
    /**
     * Defaults to 0 when the intent has no "VodCategoryId" extra, and is substituted into the
     * request URL.
     */
    private int VodCategoryId;
    /**
     * Read from the intent here, and read again in the list click handler before it is passed on.
     */
    private String CategoryName;
    /**
     * Created in LoadVariables and used by both the background task and onDestroy, so it must
     * exist before either runs.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_title_list_activity);

        // Must run before LoadVodTitleList, because the task reads VodCategoryId and shows the
        // dialog created here.
        LoadVariables();

        LoadVodTitleList();

        //Cast Section
        GetCastSession(savedInstanceState);
    }

    //CAST SECTION
    private void GetCastSession(Bundle savedInstanceState)
    {
        // The shared instance belongs to the whole app, so a session started on another screen is
        // found by the next line.
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // The listener keeps mCastSession and the cast menu button in step with session changes
        // that happen after this screen opens, until onDestroy removes it.
        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dialog.dismiss();
        // Removing the listener stops session callbacks from reaching this destroyed activity.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    /**
     * Runs from onCreate and again from onActivityResult, each time with a new task instance,
     * because an AsyncTask can be executed only once. With no connection it only shows a toast and
     * leaves the current list as it is.
     */
    protected void LoadVodTitleList() {
        Context context = getApplicationContext();
        Functions functions = new Functions();
        if (functions.IsConnected(context)) {
            new VodTitleList().execute();
        }
        else { Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection)); }
    }

    private void LoadVariables()
    {
        VodCategoryId = getIntent().getIntExtra("VodCategoryId", 0);
        CategoryName = getIntent().getStringExtra("CategoryName");

        // The title stays empty when the intent has no "Title" extra.
        String strTitle = "";
        if (getIntent().hasExtra("Title")) { strTitle = getIntent().getStringExtra("Title"); }

        Functions.SetActionBar(getSupportActionBar(), strTitle, CategoryName, true, this, false, R.color.module_vod);

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(R.style.ProgressBar);
        // Not cancelable, so the user cannot dismiss it while the request is running.
        dialog.setCancelable(false);
    }

    /**
     * Builds a new adapter from the parsed items on every load, so a reload replaces the whole
     * list.
     */
    private void VodTitleListList(ArrayList<Child> ChildList)
    {
        ListView viewList = (ListView) findViewById(R.id.lstTitles);
        ListAdapter adapter = new ListAdapter(VodTitleListActivity.this, R.layout.vod_title_item, ChildList) {
            @Override
            public void onChild(Object child, View view) {
                ImageView item_image = (ImageView) view.findViewById(R.id.item_image);
                ProgressBar item_image_progress = (ProgressBar) view.findViewById(R.id.item_image_progress);

                ImageView status_image = (ImageView) view.findViewById(R.id.status_image);
                // The status image is hidden for every row in this list.
                status_image.setVisibility(View.GONE);

                Child newsItem = (Child) child;

                String newsImage = newsItem.getImage();
                // Relies on the image path being non-null; the parser stores an empty string when
                // "ThumbnailFilePath" is missing, so that case shows the placeholder drawable.
                if (newsImage.equals("")) {
                    item_image.setImageResource(R.drawable.no_image);
                    item_image.setVisibility(View.VISIBLE);
                    item_image_progress.setVisibility(View.GONE);
                }
                else {
                    // Picasso loads the image in the background and fills the view later, so the
                    // progress bar is hidden right away in both branches.
                    Picasso.with(VodTitleListActivity.this.getApplicationContext())
                            .load(newsImage)
                            .into(item_image);
                    item_image.setVisibility(View.VISIBLE);
                    item_image_progress.setVisibility(View.GONE);
                }

                TextView item_title = (TextView) view.findViewById(R.id.item_title);
                item_title.setText(newsItem.getName());

                TextView item_date = (TextView) view.findViewById(R.id.item_date);
                item_date.setText(newsItem.getDate());

                TextView item_subtitle = (TextView) view.findViewById(R.id.item_subtitle);
                String SubTitle = newsItem.getSubtitle();
                // An empty subtitle removes the view from the layout; otherwise it is set back to
                // VISIBLE in case it was hidden before.
                if (SubTitle.equals("")) { item_subtitle.setVisibility(View.GONE); }
                else {
                    item_subtitle.setVisibility(View.VISIBLE);
                    item_subtitle.setText(newsItem.getSubtitle());
                }

                TextView item_description = (TextView) view.findViewById(R.id.item_description);
                item_description.setText(newsItem.getDescription());
            }
        };

        viewList.setAdapter(adapter);

        viewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The clicked Child supplies the episode id passed to the detail screen.
                Child child = (Child)adapter.getItemAtPosition(position);

                String strTitle = "";
                // Title and category are read from the intent again at click time, and
                // CategoryName keeps its old value when the extra is absent.
                if (getIntent().hasExtra("Title")) {
                    strTitle = getIntent().getStringExtra("Title");
                }
                if (getIntent().hasExtra("CategoryName")) {
                    CategoryName = getIntent().getStringExtra("CategoryName");
                }
                Intent i = new Intent(VodTitleListActivity.this, VodTitleActivity.class)
                        .putExtra("VodEpisodeId", child.getId())
                        .putExtra("DisplayRemoveButton", false)
                        .putExtra("HeaderBg", R.color.module_vod)
                        .putExtra("Title", strTitle)
                        .putExtra("CategoryName", CategoryName);
                // The detail screen's result comes back through onActivityResult.
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
            }
        });
    }

    //called when a launched activity returns
    @Override
    protected void onActivityResult(int requestCode,  int resultCode, Intent intent){
        // Neither the request code nor the result code is checked; only a returned "Method" extra
        // equal to "UpdateGuide" triggers a reload. A result with no intent, such as a back press,
        // is ignored.
        if (intent != null && intent.hasExtra("Method")) {
            String Method = intent.getStringExtra("Method");
            if (Method.equals("UpdateGuide"))
            {
                //update guides
                LoadVodTitleList();
            }
        }
    }

    /**
     * Takes no real parameters, reports progress as a Float and returns the raw response body;
     * strResult holds the response's "Result" value in onPostExecute.
     */
    private class VodTitleList extends AsyncTask<String, Float, String> {
        String strResult;

        @Override
        protected void onPreExecute() {
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.setMessage(getApplicationContext().getString(R.string.getting_titles));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            publishProgress(0.0f);
            Context context = getApplicationContext();

            // With no stored token, no request is made and null is returned.
            String toke = Functions.GetStorageValue(context,"Token");
            if (!toke.equals("")) {
                String serialNumber = Functions.GetSerialNumber(context);
                String Version = Functions.GetVersion();
                String macEthernet = Functions.GetStorageValue(context,"MacEthernet");
                String macWireless= Functions.GetStorageValue(context,"MacWireless");
                // The URL template comes from string resources and holds bracketed placeholders,
                // each replaced everywhere it appears; for example, with category 12,
                // "[VodCategoryId]" becomes "12". A placeholder missing from the template leaves
                // it unchanged.
                String strUrl = context.getString(R.string.ws_root_url) + "/" + context.getString(R.string.ws_vod_get_titles);

                String url1 = strUrl.replace("[SerialNumber]", serialNumber)
                        .replace("[Token]", toke)
                        .replace("[Version]", Version)
                        .replace("[VodCategoryId]", Integer.toString(VodCategoryId))
                        .replace("[MacEthernet]", macEthernet)
                        .replace("[MacWireless]", macWireless);

                publishProgress(100.0f);

                // The network call runs here on the background thread, not the main thread.
                String strResult = Functions.GetStringFromHTML(url1);
                return strResult;
            }
            else {
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            int progress =Math.round(100*values[0]);
            dialog.setProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before any parsing, so the dialog closes whatever the outcome, including a
            // JSON error.
            dialog.dismiss();
            // A null body (no token, or a failed request) shows no list and changes no screen.
            if (result == null) return;

            try {
                // Any missing key or malformed JSON throws JSONException, which ends the whole
                // parse; no partial list is shown.
                JSONObject jsonRootObject = new JSONObject(result);

                ArrayList<Child> ChildList = new ArrayList<Child>();

                //Get Result
                strResult = jsonRootObject.getString("Result");

                //If result is success, load titles
                if (strResult.equals("success")) {
                    JSONObject jsonResponse = jsonRootObject.getJSONObject("Response");
                    JSONArray jsonArray = jsonResponse.getJSONArray("VodTitles");

                    // Each entry must contain "VodEpisodeId", "Name", "SeasonCountOrDuration",
                    // "Synopsis" and "YearInfo"; only "ThumbnailFilePath" is optional.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        Child child = new Child();

                        child.setId(jsonObject.getInt("VodEpisodeId"));

                        if (!jsonObject.has("ThumbnailFilePath")) {
                            child.setImage("");
                        }
                        else {
                            child.setImage(jsonObject.getString("ThumbnailFilePath"));
                        }
                        child.setName(jsonObject.getString("Name"));

                        child.setSubtitle(jsonObject.getString("SeasonCountOrDuration"));

                        child.setDescription(jsonObject.getString("Synopsis"));

                        // The integer year is stored as text, because the row shows it through
                        // setText.
                        child.setDate(Integer.toString(jsonObject.getInt("YearInfo")));

                        ChildList.add(child);
                    }

                    // onPostExecute runs on the main thread, so the list view can be updated here
                    // directly.
                    VodTitleListList(ChildList);
                }
                else {
                    if (strResult.equals("withoutplan")) {
                        Intent intent = new Intent(VodTitleListActivity.this, WithoutPlanActivity.class);
                        startActivityForResult(intent, 0);
                        // Finishing removes this screen from the back stack, so back from the next
                        // screen does not return here.
                        finish();
                        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                    }
                    else {
                        //remove all the info stored
                        Functions.ClearStorageValues(getApplicationContext());

                        //Redirect to login
                        Intent intent = new Intent(VodTitleListActivity.this, CredentialsLoginActivity.class);
                        // Reached for every "Result" value other than "success" and "withoutplan",
                        // and also for a missing one, after stored values are cleared.
                        startActivityForResult(intent, 0);
                        finish();
                        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                    }
                }
            } catch (JSONException e) {
                // The error is only logged, so the user sees an empty list with the dialog already
                // closed.
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }

    //CAST SECTION
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_cast, menu);
        // Connects the inflated menu item to Cast device selection.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu,
                R.id.media_route_menu_item);

        return true;
    }

    /**
     * Keeps mCastSession current and rebuilds the menu as sessions start, resume or end, and
     * cancels the Cast notification when a session ends, is ending or is suspended.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The field is cleared only when the ended session is the one being tracked.
            if (session == mCastSession) {
                mCastSession = null;
            }
            // Invalidating the menu makes the system call onCreateOptionsMenu again, which
            // refreshes the Cast button.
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
        public void onSessionResuming(CastSession session, String sessionId) {}

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {}

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Functions.CancelChromecastNotification(getApplicationContext());
        }
    }
}
