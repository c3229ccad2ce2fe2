/*
 * Lists video-on-demand categories from a web service and opens the title list of the chosen one,
 * while tracking the current Cast session for the cast button in the menu. onCreate sets up the
 * action bar and a progress dialog, starts the fetch only when connected, then registers a session
 * listener that onDestroy removes. The fetch task fills a URL template with device identifiers and
 * the stored token. A "success" reply fills the list, "withoutplan" switches to
 * WithoutPlanActivity, and any other result clears stored values and sends the user to the
 * credentials login. Each row shows a folder icon and the category title.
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

public class VodCategoryListActivity extends AppCompatActivity {
    /**
     * Set from the session manager at start-up and then kept current by the listener callbacks.
     */
    private CastSession mCastSession;
    private CastContext mCastContext;
    /**
     * One final instance, so the same object that GetCastSession adds is the one onDestroy
     * removes.
     */
    private final SessionManagerListener<CastSession> mSessionManagerListener = new MySessionManagerListener();
    private boolean boolChromecastMessageDisplayed = false;
    /**
     * Created in LoadVariables and used by the fetch task and onDestroy, so LoadVariables must run
     * before the task or onDestroy.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_category_list_activity);
        // Must come before the fetch below, because it creates the dialog that onPreExecute shows.
        LoadVariables();

        Context oAppContext = getApplicationContext();
        Functions oFunctions = new Functions();
        boolean boolResult = oFunctions.IsConnected(oAppContext);
        if (boolResult == false) {
            String strMessage = oAppContext.getString(R.string.without_connection);
            Functions.ShowMessageToastLong(oAppContext, strMessage);
        } else {
            new LoadVodCategories().execute();
        }

        // Registered after the fetch starts; the fetch does not use the Cast fields.
        GetCastSession(savedInstanceState);
    }


    /**
     * Reads any session already running so mCastSession is set before the first callback arrives.
     */
    private void GetCastSession(Bundle savedInstanceState) {
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext
                .getSessionManager().getCurrentCastSession();
        mCastContext.getSessionManager()
                .addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog in case the activity is destroyed while the fetch is still showing
        // it.
        dialog.dismiss();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    private void LoadVariables(){
        String strModuleValue="";
        if(getIntent().hasExtra("Title")==true){
            strModuleValue = getIntent().getStringExtra("Title");
        }
        // The Title extra is optional and defaults to an empty action-bar title; the click handler
        // forwards the same value.
        Functions.SetActionBar(getSupportActionBar(), strModuleValue, "", true, VodCategoryListActivity.this, false, R.color.module_vod);

        dialog = new ProgressDialog(VodCategoryListActivity.this);
        dialog.setProgressStyle(R.style.ProgressBar);
        // Not cancelable, so the user cannot dismiss it while the fetch is running; only
        // onPostExecute or onDestroy closes it.
        dialog.setCancelable(false);

    }
    /**
     * Called only from onPostExecute on a success reply; it replaces the adapter on each call and
     * binds each Child to a child_item row.
     */
    private void LoadVodCategoriesList(ArrayList<Child> oCategoriesList) {
        ListView lstCategories = (ListView) findViewById(R.id.lstCategories);
        lstCategories.setAdapter(new ListAdapter(VodCategoryListActivity.this, R.layout.child_item, oCategoriesList) {
            @Override
            public void onChild(Object oObject, View v) {
                final ImageView item_image = (ImageView) v
                        .findViewById(R.id.item_image);
                final ProgressBar item_image_progress = (ProgressBar) v
                        .findViewById(R.id.item_image_progress);
                Child oChild = (Child) oObject;

                // getImage holds a drawable resource id as a decimal string, set in onPostExecute,
                // so parseInt turns it back into the id.
                item_image.setImageResource(Integer.parseInt(oChild.getImage()));
                item_image.setVisibility(View.VISIBLE);
                // The icon is local, so the loading spinner is hidden at once.
                item_image_progress.setVisibility(View.GONE);

                AutoResizeTextView item_name = (AutoResizeTextView) v
                        .findViewById(R.id.item_name);
                item_name.setText(oChild.getName());
            }
        });
        lstCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Child oItem = (Child) parent.getItemAtPosition(position);
                String strModuleValue="";
                // The Title extra is read again at click time and passed on, so the next screen
                // keeps the same module title.
                if(getIntent().hasExtra("Title")==true){
                    strModuleValue = getIntent().getStringExtra("Title");
                }
                // The next screen receives the category id and name plus the module title under
                // the keys VodCategoryId, CategoryName and Title.
                Intent oIntent = new Intent(VodCategoryListActivity.this, VodTitleListActivity.class).putExtra("VodCategoryId", oItem.getId()).putExtra("CategoryName", oItem.getName()).putExtra("Title", strModuleValue);
                startActivityForResult(oIntent, 0);
                overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
            }
        });
    }
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_cast, menu);
        // Binds the cast button to the media_route_menu_item entry of the inflated menu.
        CastButtonFactory.setUpMediaRouteButton(this.getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }


    /**
     * Keeps mCastSession matching the current session and rebuilds the menu whenever a session
     * starts, resumes or ends.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Clears the field only if the ended session is the one being tracked, so a late end
            // event for another session leaves the current one in place.
            if (session == mCastSession) {
                mCastSession = null;
            }
            invalidateOptionsMenu();
            // The notification is cancelled on end, ending and suspension alike.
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
     * Shows the dialog, builds and sends the category request off the UI thread, then turns the
     * reply into list rows or a change of screen.
     */
    private class LoadVodCategories extends AsyncTask<String, Float, String> {
        String strResult;
        @Override
        protected void onPreExecute() {
            dialog.setProgress(0);
            dialog.setMax(100);
            dialog.setMessage(getApplicationContext().getString(R.string.getting_categories));
            dialog.show();
        }

        protected String doInBackground(String... params) {
            // Each published value is multiplied by 100 and rounded in onProgressUpdate, so 0f
            // sets the dialog to 0.
            publishProgress(0f);

            Context oAppContext = getApplicationContext();

            String strTokenValue = Functions.GetStorageValue(oAppContext, "Token");
            // With no stored token no request is made; the null result makes onPostExecute close
            // the dialog and stop, leaving the list empty.
            if(strTokenValue.equals("")==true){
                return null;
            }

            String strSerialNumberValue = Functions.GetSerialNumber(oAppContext);
            String strVersionValue = Functions.GetVersion();
            String strMacEthernetValue = Functions.GetMacEthernet(oAppContext);
            String strMacWirelessValue = Functions.GetMacWireless(oAppContext);


            String strUrlVodCategoryList = oAppContext.getString(R.string.ws_root_url) + "/" + oAppContext.getString(R.string.ws_vod_get_categories);
            strUrlVodCategoryList = strUrlVodCategoryList.replace("[SerialNumber]", strSerialNumberValue);
            strUrlVodCategoryList = strUrlVodCategoryList.replace("[Token]", strTokenValue);
            strUrlVodCategoryList = strUrlVodCategoryList.replace("[Version]", strVersionValue);
            strUrlVodCategoryList = strUrlVodCategoryList.replace("[MacEthernet]", strMacEthernetValue);
            strUrlVodCategoryList = strUrlVodCategoryList.replace("[MacWireless]", strMacWirelessValue);
            // Published before the request itself, so it marks the URL as ready, not the reply as
            // received.
            publishProgress(100f);

            String strServerResponse = Functions.GetStringFromHTML(strUrlVodCategoryList);
            return strServerResponse;
        }

        protected void onProgressUpdate(Float... progress) {
            int intValue = Math.round(progress[0] * 100);
            dialog.setProgress(intValue);
        }

        protected void onPostExecute(String strServerResponse) {
            dialog.dismiss();
            // A null response means no token or no reply, and ends the task with no message.
            if (strServerResponse == null) return;
            try {
                JSONObject oJsonObject = new JSONObject(strServerResponse);
                ArrayList<Child> oCategoriesList = new ArrayList<Child>();
                // A missing Result key throws JSONException, which is only logged, so the screen
                // stays empty.
                strResult = oJsonObject.getString("Result");
                if (strResult.equals("success")) {
                    JSONObject oJsonObjectResponse = oJsonObject.getJSONObject("Response");
                    JSONArray oJsonCategoriesListArray = oJsonObjectResponse.getJSONArray("VodCategories");
                    for (int i = 0; i < oJsonCategoriesListArray.length(); i++) {
                        JSONObject oJsonObjectVodCategories = oJsonCategoriesListArray.getJSONObject(i);
                        Child oChild = new Child();
                        // Every category gets the same folder drawable, stored as its id in string
                        // form because Child keeps the image as a String.
                        oChild.setImage(Integer.toString(R.drawable.folder));
                        // Both keys must exist in every category; one bad entry throws before
                        // LoadVodCategoriesList runs, so none of the list is shown.
                        oChild.setId(oJsonObjectVodCategories.getInt("VodCategoryId"));
                        oChild.setName(oJsonObjectVodCategories.getString("Title"));
                        oCategoriesList.add(oChild);
                    }
                    LoadVodCategoriesList(oCategoriesList);
                } else if (strResult.equals("withoutplan") == true) {
                    Intent oIntent = new Intent(VodCategoryListActivity.this, WithoutPlanActivity.class);
                    startActivityForResult(oIntent, 0);
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                } else {

                    // Any other result is treated as a lost session: stored values are cleared
                    // before the credentials login opens, so the old token is not sent again.
                    Functions.ClearStorageValues(getApplicationContext());

                    Intent oIntent = new Intent(VodCategoryListActivity.this, CredentialsLoginActivity.class);
                    startActivityForResult(oIntent, 0);
                    finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }
        }
    }


}
