/*
 * Lists the show names of one channel as folder entries and opens that show's episode list when
 * one is tapped. The channel id, channel name and an optional title come from the launching intent
 * and are used for the action bar, the request URL and the next screen. On creation a connectivity
 * check gates ValidateAppVersion, whose success starts LoadShowGroups. LoadShowGroups fetches the
 * JSON and builds one Child per show, with a folder drawable id stored as text that the adapter
 * parses back to an int. A Cast session listener registered on creation and removed in onDestroy
 * keeps mCastSession and the Cast button current.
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

public class ShowGroupListActivity extends AppCompatActivity {

    private boolean boolChromecastMessageDisplayed = false;
    /**
     * Defaults to 0 when the intent has no "ChannelId"; the value is placed in the request URL and
     * passed on to ShowListActivity.
     */
    private int ChannelId;
    /**
     * Null when the intent lacks "ChannelName"; it is used unchanged as the action bar subtitle
     * and forwarded on click.
     */
    private String ChannelName;
    private ProgressDialog dialog;
    private CastContext mCastContext;
    private CastSession mCastSession;
    private final SessionManagerListener<CastSession> mSessionManagerListener = new MySessionManagerListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_group_list_activity);

        //Cargar elementos graficos
        LoadVariables();

        // When there is no connection only a toast is shown, and the version check and group
        // loading never start.
        Context context = getApplicationContext();
        Functions objFuctions = new Functions();

        if(!objFuctions.IsConnected(context)){
            //Si no existe una conexión muestro un mensaje de advertencia
            Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));

        }
        else{

            new ShowGroupListActivity.ValidateAppVersion().execute();

        }

        // Registered after the background work starts; it does not depend on that work finishing.
        GetCastSession(savedInstanceState);

    }

    /**
     * The current session may be null when nothing is connected. The listener added here is
     * removed in onDestroy, since the shared session manager outlives this activity.
     */
    private void GetCastSession(Bundle savedInstanceState){

            mCastContext = CastContext.getSharedInstance(this);
            mCastSession = mCastContext.getSessionManager()
                                                    .getCurrentCastSession();

            mCastContext.getSessionManager()
                            .addSessionManagerListener(mSessionManagerListener, CastSession.class);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that may still be showing, so it does not outlive its window.
        dialog.dismiss();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    /**
     * Must run before LoadShowGroups, which reads the dialog and ChannelId created or set here.
     */
    private void LoadVariables(){

        //Obtener los datos del canal
        ChannelId = getIntent().getIntExtra("ChannelId", 0);
        ChannelName = getIntent().getStringExtra("ChannelName");

        String strTitle = "";
        // Without a "Title" extra the action bar title stays an empty string, and an empty title
        // is also forwarded on click.
        if(getIntent().hasExtra("Title")){
            strTitle = getIntent().getStringExtra("Title");
        }

        //Cargar la barra con el estilo requerido
        Functions.SetActionBar(
                getSupportActionBar(),
                strTitle,
                ChannelName,
                true,
                this,
                false,
                R.color.module_vod
        );

        //Inicializar el dialog
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(R.style.ProgressBar);
        // A non-cancelable dialog keeps the user on this screen until onPostExecute dismisses it.
        dialog.setCancelable(false);

    }

    /**
     * Binds the parsed groups to the list with a new adapter each call; every row shows an icon
     * and the show name.
     */
    private void LoadShowGroupsList(ArrayList<Child> channels){

        ListView lstChannels = (ListView)findViewById(R.id.lstChannels);
        lstChannels.setAdapter(new ListAdapter(this, R.layout.child_item, channels) {
            @Override
            public void onChild(Object tempChild, View layout) {

                ImageView imgChannel = (ImageView)layout.findViewById(R.id.item_image);
                ProgressBar prgChannel = (ProgressBar)layout.findViewById(R.id.item_image_progress);

                Child objChannel = (Child)tempChild;
                String Image = objChannel.getImage();

                // The image string holds a drawable resource id written in decimal by
                // LoadShowGroups, so it parses back to an int; a non-numeric value would throw
                // NumberFormatException here.
                imgChannel.setImageResource(Integer.parseInt(Image));
                imgChannel.setVisibility(View.VISIBLE);
                // The spinner is hidden at once because the icon is a local resource with nothing
                // to download.
                prgChannel.setVisibility(View.GONE);

                AutoResizeTextView txtName = (AutoResizeTextView)layout.findViewById(R.id.item_name);
                txtName.setText(objChannel.getName());

            }
        });

        //Click en algún grupo
        lstChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Información seleccionada
                Child objSelect = (Child)parent.getItemAtPosition(position);

                // The title is read from the launching intent again at click time rather than
                // stored, with the same empty-string default.
                String strTitle = "";
                if(getIntent().hasExtra("Title")){
                    strTitle = getIntent().getStringExtra("Title");
                }

                //Lanzar la actividad con los datos del show seleccionado
                Intent nextScreen =
                        new Intent(ShowGroupListActivity.this, ShowListActivity.class)
                                .putExtra("ChannelId", ChannelId)
                                .putExtra("ShowName", objSelect.getName())
                                .putExtra("ChannelName", ChannelName)
                                .putExtra("Title", strTitle);

                // Request code 0; this activity does not override onActivityResult, so any result
                // that comes back is not used.
                startActivityForResult(nextScreen, 0);

                //Transceción entre pantallas
                ShowGroupListActivity.this.overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

            }
        });

    }

    /**
     * Calls Functions.ValidateAppVersion off the UI thread; true starts LoadShowGroups, and false
     * opens the update screen and closes this one.
     */
    private class ValidateAppVersion extends AsyncTask<String, Float, Boolean> {

        protected void onPreExecute() {

        }

        protected Boolean doInBackground(String... urls) {

            //Obtenemos el contexto
            Context context = getApplicationContext();
            Boolean bolValidate = Functions.ValidateAppVersion(context);

            return bolValidate;

        }

        protected void onProgressUpdate(Float... progress) {



        }

        protected void onPostExecute(Boolean bolResponse) {

            if (bolResponse) {

                //La aplicación es la más reciente

                //Obtener los programas
                new ShowGroupListActivity.LoadShowGroups().execute();

            }
            else {

                //La aplicación no es la más reciente

                //Lanzar la actividad para descarga de nuevo apk
                Intent nextScreen = new Intent(ShowGroupListActivity.this, UpdateAppVersionActivity.class);
                // finish() right after the launch keeps this screen off the back stack behind the
                // update screen.
                startActivityForResult(nextScreen, 0);
                finish();

                //Transceción entre pantallas
                ShowGroupListActivity.this.overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

            }

        }

    }

    /**
     * Fetches the show names for ChannelId in the background, then on the UI thread either fills
     * the list or leaves the screen, depending on the "Result" value.
     */
    private class LoadShowGroups extends AsyncTask<String, Float, String> {

        String strResult;

        protected void onPreExecute() {

            //Inicializar el progreso de la barra en cero
            dialog.setProgress(0);

            //Especificar el valor máximo del la barra
            dialog.setMax(100);

            //Mostrar el dialog
            dialog.setMessage(getApplicationContext().getString(R.string.getting_shows));

            // Shown before the request; onPostExecute dismisses it on every path, including the
            // null result from a missing token.
            dialog.show();

        }

        protected String doInBackground(String... urls) {

            //Inicializar el progreso en cero
            publishProgress(0f);

            //Obtenemos el contexto
            Context context = getApplicationContext();

            //Obtener el valor del Token desde SharedPreferences
            String strToken = Functions.GetStorageValue(context, "Token");
            // A missing token returns null, and onPostExecute then leaves the list empty.
            if (strToken.equals("")) return null;

            // Device values that fill the URL placeholders, along with the token and channel id.
            String strSerialNumber = Functions.GetSerialNumber(context);
            String strVersion = Functions.GetVersion();
            String strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            String strMacWireless = Functions.GetStorageValue(context, "MacWireless");

            // The URL is the root URL from resources, a slash and the show-names template; each
            // replace below substitutes every occurrence of its bracketed placeholder.
            String strChannelsURL =
                context.getString(R.string.ws_root_url) + "/" +
                context.getString(R.string.ws_catchup_get_show_names);

            //Agregar los parametros a la url
            strChannelsURL = strChannelsURL.replace("[SerialNumber]", strSerialNumber);
            strChannelsURL = strChannelsURL.replace("[Token]", strToken);
            strChannelsURL = strChannelsURL.replace("[Version]", strVersion);
            // The channel id is written in decimal; with the default of 0 the URL carries "0".
            strChannelsURL = strChannelsURL.replace("[ChannelId]", Integer.toString(ChannelId));
            strChannelsURL = strChannelsURL.replace("[MacEthernet]", strMacEthernet);
            strChannelsURL = strChannelsURL.replace("[MacWireless]", strMacWireless);

            //Marcar el progreso de la barra al 100%
            publishProgress(100f);

            //Obtener el HTML y devolverlo
            return Functions.GetStringFromHTML(strChannelsURL);

        }

        protected void onProgressUpdate(Float... progress) {

            //Imprimir el progreso en el indicador
            int value = Math.round(progress[0] * 100);
            dialog.setProgress(value);

        }

        protected void onPostExecute(String strContent) {

            //Ocultar el dialog
            dialog.dismiss();
            // The null return from a missing token stops here, after the dialog is already closed.
            if (strContent == null) return;

            //Obtener el contenido del objeto json
            try {

                //Objeto JSON global
                JSONObject jsonObject = new JSONObject(strContent);

                //ArrayList que contendra los grupos
                ArrayList<Child> objGroups = new ArrayList<Child>();

                //Objeto result
                strResult = jsonObject.getString("Result");
                // "success" builds the groups, "withoutplan" opens WithoutPlanActivity, and any
                // other result clears stored data and returns to login.
                if (strResult.equals("success")) {

                    //Objeto Response
                    JSONObject jsonResponse = jsonObject.getJSONObject("Response");

                    //ArrayList de shows
                    JSONArray jsonArray = jsonResponse.getJSONArray("Shows");

                    //Evaluar cada uno de los shows
                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Only "ShowName" is read from each element, and every group gets the same
                        // folder icon.
                        JSONObject jsonChannel = jsonArray.getJSONObject(i);

                        //Objeto del grupo
                        Child objGroup = new Child();

                        //Imagen default
                        objGroup.setImage(Integer.toString(R.drawable.folder));

                        //Nombre del show
                        objGroup.setName(jsonChannel.getString("ShowName"));

                        //Ańadir el grupo al listado
                        objGroups.add(objGroup);

                    }

                    //Cargar el listado de grupos
                    LoadShowGroupsList(objGroups);

                } else if (strResult.equals("withoutplan")) {

                    //Lanzar la actividad WithoutPlanActivity
                    Intent nextScreen = new Intent(ShowGroupListActivity.this, WithoutPlanActivity.class);
                    // finish() removes this screen so going back from WithoutPlanActivity skips
                    // it.
                    startActivityForResult(nextScreen, 0);
                    finish();

                    //Transceción entre pantallas
                    ShowGroupListActivity.this.overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

                } else {

                    //El identificador no existe por lo cual se debe borrar los datos guardades
                    Functions.ClearStorageValues(getApplicationContext());

                    //El objeto es incorrecto entonces volver a la pantalla de inicio
                    Intent nextScreen = new Intent(ShowGroupListActivity.this, CredentialsLoginActivity.class);
                    // Storage is cleared before launching, so the login screen starts without the
                    // old token.
                    startActivityForResult(nextScreen, 0);
                    finish();

                    //Transceción entre pantallas
                    ShowGroupListActivity.this.overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

                }

            } catch (JSONException e) {
                // A missing "ShowName", "Response" or "Shows" key throws here; the error is only
                // logged, and the list stays empty.
                Log.e("Error", "Error: " + e.toString(), e);
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        super.onCreateOptionsMenu(menu);

        // Inflates the Cast menu and binds the cast button to its item; returning true makes the
        // menu display.
        getMenuInflater().inflate(R.menu.menu_cast, menu);

        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                                                menu,
                                                R.id.media_route_menu_item);

        return true;

    }

    /**
     * Keeps mCastSession in step with the session manager and calls invalidateOptionsMenu so the
     * Cast button is redrawn. The Cast notification is cancelled when a session is ending, ended
     * or suspended.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(final CastSession session, final int error) {

            // Cleared only when the ended session is the one held, so an unrelated session's end
            // does not drop the current reference.
            if (session == mCastSession) {
                mCastSession = null;
            }
            invalidateOptionsMenu();

            //Cancelar la notificación
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResumed(final CastSession session, final boolean wasSuspended) {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(final CastSession session, final String sessionId) {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionEnding(final CastSession session) {
            //Cancelar la notificación
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResuming(final CastSession session, final String sessionId) {}

        @Override
        public void onSessionStarting(final CastSession session) {}

        @Override
        public void onSessionStartFailed(final CastSession session, final int error) {}

        @Override
        public void onSessionSuspended(final CastSession session, final int reason) {
            //Cancelar la notificación
            Functions.CancelChromecastNotification(getApplicationContext());
        }

        @Override
        public void onSessionResumeFailed(final CastSession session, final int error) {}

    }

}
