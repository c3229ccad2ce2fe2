/*
 * Shows the user's recordings as a list and opens a show's detail screen when one is tapped.
 * onCreate sets up the action bar and progress dialog, then checks connectivity and runs
 * ValidateAppVersion in the background. Only if that check passes does LoadShows fetch the
 * recordings JSON, turn each show into a Child and hand the list to LoadShowsList for binding. A
 * failed check, a "withoutplan" result or any other result replaces this screen with another
 * activity. A Cast session listener is registered on creation and removed in onDestroy, and keeps
 * mCastSession and the Cast menu button current.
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

public class RecordingListActivity extends AppCompatActivity {

    private boolean boolChromecastMessageDisplayed = false;
    private ProgressDialog dialog;
    private CastContext mCastContext;
    private CastSession mCastSession;
    private final SessionManagerListener<CastSession> mSessionManagerListener = new MySessionManagerListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_list_activity);

        //Cargar elementos graficos
        LoadVariables();

        //Cargar grabaciones
        LoadRecordingList();

        //ChromeCast
        GetCastSession(savedInstanceState);

    }

    /**
     * Reads the current session from the shared CastContext, which is null when nothing is
     * connected, then registers the listener. The listener must be removed again in onDestroy,
     * because the session manager outlives this activity.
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
        // Dismissed here so a dialog still shown by a running LoadShows is not left attached to a
        // destroyed window.
        dialog.dismiss();
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    /**
     * Also called again from onActivityResult, so a reload repeats the version check and the
     * fetch.
     */
    protected void LoadRecordingList(){

        Context context = getApplicationContext();
        Functions objFuctions = new Functions();

        // When offline only a toast is shown; nothing is loaded and nothing retries automatically.
        if(!objFuctions.IsConnected(context)){
            //Si no existe una conexión muestro un mensaje de advertencia
            Functions.ShowMessageToastLong(context, context.getString(R.string.without_connection));

        }
        else{

            // The version check has to finish first, because its onPostExecute is what starts
            // LoadShows.
            new RecordingListActivity.ValidateAppVersion().execute();

        }

    }

    /**
     * Must run before LoadRecordingList, since LoadShows.onPreExecute uses the dialog created
     * here.
     */
    private void LoadVariables(){
        //Cargar la barra con el estilo requerido
        Functions.SetActionBar(
                getSupportActionBar(),
                getApplicationContext().getString(R.string.recordings),
                "",
                true,
                this,
                false,
                R.color.module_recordings
        );

        //Inicializar el dialog
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(R.style.ProgressBar);
        // Not cancelable, so the dialog blocks the screen until LoadShows.onPostExecute dismisses
        // it.
        dialog.setCancelable(false);

    }

    /**
     * Replaces the adapter on every call, so a reload rebuilds the whole list from the newly
     * parsed shows.
     */
    private void LoadShowsList(ArrayList<Child> channels){

        ListView lstChannels = (ListView)findViewById(R.id.lstChannels);
        // The anonymous adapter fills one show_item row per Child through onChild, receiving the
        // element and the row's layout.
        lstChannels.setAdapter(new ListAdapter(this, R.layout.show_item, channels) {
            @Override
            public void onChild(Object tempChild, View layout) {

                //Mostrar imagen del show
                ImageView imgShow = (ImageView) layout.findViewById(R.id.item_image);
                ProgressBar prgShow = (ProgressBar) layout.findViewById(R.id.item_image_progress);
                ImageView imgStatus = (ImageView) layout.findViewById(R.id.status_image);

                imgStatus.setVisibility(View.GONE);

                Child objShow = (Child) tempChild;
                // Status 1 shows the completed icon; any other status value falls to the recording
                // icon, so the status icon ends up visible in both cases.
                if(objShow.getStatus() == 1){
                    imgStatus.setImageResource(R.drawable.complete);
                    imgStatus.setVisibility(View.VISIBLE);

                }
                else{
                    imgStatus.setImageResource(R.drawable.rec);
                    imgStatus.setVisibility(View.VISIBLE);
                }

                //Mostrar imagen del show
                String ShowImage = objShow.getImage();
                // An empty URL is what LoadShows stores when the JSON has no ShowImageUrl, and it
                // gets the local placeholder image.
                if (ShowImage.equals("")){

                    imgShow.setImageResource(R.drawable.no_image);
                    imgShow.setVisibility(View.VISIBLE);
                    prgShow.setVisibility(View.GONE);

                }
                else{

                    // Picasso loads the image asynchronously into the view, and the spinner is
                    // hidden right away rather than when the download finishes.
                    Picasso.with(getApplicationContext())
                            .load(ShowImage)
                            .into(imgShow);


                    //Mostrar el contenido
                    imgShow.setVisibility(View.VISIBLE);
                    prgShow.setVisibility(View.GONE);

                }

                //Nombre del programa
                TextView txtName = (TextView) layout.findViewById(R.id.item_title);
                txtName.setText(objShow.getName());

                //fecha del programa
                TextView txtDate = (TextView) layout.findViewById(R.id.item_date);
                txtDate.setText(objShow.getDate());

                //Subtitulo del programa
                TextView txtSubtitle = (TextView)layout.findViewById(R.id.item_subtitle);
                // Rows with an empty subtitle collapse the subtitle view with GONE, so it takes no
                // space in the row.
                if(objShow.getSubtitle().equals("")) {

                    //Ocultar el subtitulo si no hay un valor
                    txtSubtitle.setVisibility(View.GONE);
                }
                else{

                    //Mostrar el subtitulo
                    txtSubtitle.setVisibility(View.VISIBLE);
                    txtSubtitle.setText(objShow.getSubtitle());
                }

                //Descripcion del programa
                TextView txtDescription = (TextView)layout.findViewById(R.id.item_description);
                txtDescription.setText(objShow.getDescription());

            }
        });

        //Click en alguna grabación
        lstChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The Child at the tapped position carries the fields passed on; its id holds the
            // show's EpgId, and getNameAux holds the channel name set by LoadShows.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Información seleccionada
                Child objSelect = (Child) parent.getItemAtPosition(position);

                //Lanzar la actividad con los datos del show seleccionado
                Intent nextScreen =
                        new Intent(RecordingListActivity.this, ShowActivity.class)
                                .putExtra("EpgId", objSelect.getId())
                                .putExtra("ChannelName", objSelect.getNameAux())
                                .putExtra("ShowName", objSelect.getName())
                                .putExtra("Title",  getApplicationContext().getString (R.string.recordings))
                                .putExtra("HeaderBg", R.color.module_recordings);

                // Started for result with request code 0 so that returning from ShowActivity
                // reaches onActivityResult, which may reload the list.
                startActivityForResult(nextScreen, 0);

                //Transceción entre pantallas
                RecordingListActivity.this.overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

            }
        });

    }

    /**
     * Request and result codes are ignored; only a returned intent whose "Method" extra equals
     * "UpdateGuide" triggers a reload. A null intent or any other value leaves the list as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (intent != null) {

            if (intent.hasExtra("Method")) {
                String strCall = intent.getStringExtra("Method");

                if (strCall.equals("UpdateGuide")) {

                    //Inicializar la vista de nuevo
                    LoadRecordingList();

                }

            }

        }

    }

    /**
     * Runs Functions.ValidateAppVersion off the UI thread; the Boolean it returns decides in
     * onPostExecute whether recordings are fetched or the update screen opens.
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
                new RecordingListActivity.LoadShows().execute();

            }
            else {

                //La aplicación no es la más reciente

                //Lanzar la actividad para descarga de nuevo apk
                Intent nextScreen = new Intent(RecordingListActivity.this, UpdateAppVersionActivity.class);
                // finish() right after the launch takes this screen off the back stack, so
                // pressing back on the update screen does not return here.
                startActivityForResult(nextScreen, 0);
                finish();

                //Transceción entre pantallas
                RecordingListActivity.this.overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

            }

        }

    }

    /**
     * Builds the recordings URL from stored device and login values, downloads the response in the
     * background, then parses it on the UI thread and branches on its "Result" field.
     */
    private class LoadShows extends AsyncTask<String, Float, String> {

        /**
         * Holds the "Result" string of the last parsed response; it is set and read only inside
         * onPostExecute.
         */
        String strResult;

        protected void onPreExecute() {

            //Inicializar el progreso de la barra en cero
            dialog.setProgress(0);

            //Especificar el valor máximo del la barra
            dialog.setMax(100);

            //Mostrar el dialog
            dialog.setMessage(getApplicationContext().getString(R.string.getting_recordings));

            // Shown before doInBackground starts and hidden at the start of onPostExecute,
            // whatever the outcome.
            dialog.show();

        }

        protected String doInBackground(String... urls) {

            //Inicializar el progreso en cero
            publishProgress(0f);

            //Obtenemos el contexto
            Context context = getApplicationContext();

            //Obtener el valor del Token desde SharedPreferences
            String strToken = Functions.GetStorageValue(context, "Token");
            // Without a stored token the task returns null, and onPostExecute then leaves the list
            // empty.
            if (strToken.equals("")) return null;

            // These values, together with the token, fill the placeholders of the URL template
            // built below.
            String strSerialNumber = Functions.GetSerialNumber(context);
            String strVersion = Functions.GetVersion();
            String strMacEthernet = Functions.GetStorageValue(context, "MacEthernet");
            String strMacWireless = Functions.GetStorageValue(context, "MacWireless");

            // The URL is the root URL from resources, a slash and the recordings template. Each
            // replace swaps every occurrence of its bracketed placeholder, and a placeholder
            // missing from the template leaves the URL unchanged.
            String strChannelsURL =
                    context.getString(R.string.ws_root_url) + "/" +
                    context.getString(R.string.ws_get_recording_shows);

            //Agregar los parametros a la url
            strChannelsURL = strChannelsURL.replace("[SerialNumber]", strSerialNumber);
            strChannelsURL = strChannelsURL.replace("[Token]", strToken);
            strChannelsURL = strChannelsURL.replace("[Version]", strVersion);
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
            // Dismissing comes first so that the null result from a missing token still closes the
            // dialog before returning.
            if (strContent == null) return;

            //Obtener el contenido del objeto json
            try {

                //Objeto JSON global
                JSONObject jsonObject = new JSONObject(strContent);

                //ArrayList que contendra los shows
                ArrayList<Child> objShows = new ArrayList<Child>();

                //Objeto result
                strResult = jsonObject.getString("Result");
                // There are three outcomes: "success" fills the list, "withoutplan" opens
                // WithoutPlanActivity, and any other value clears the stored login data and sends
                // the user to the login screen.
                if (strResult.equals("success")) {

                    JSONObject jsonResponse = jsonObject.getJSONObject("Response");
                    // Each element of Response.Shows becomes one Child, kept in the array's order.
                    JSONArray jsonArray = jsonResponse.getJSONArray("Shows");

                    //Evaluar cada uno de los shows
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonChannel = jsonArray.getJSONObject(i);

                        //Objeto del show
                        Child objShow = new Child();

                        //Id del show
                        objShow.setId(jsonChannel.getInt("EpgId"));
                        // EpgId is stored both as id and as epgId; the id is what the click
                        // handler sends to ShowActivity as "EpgId".
                        objShow.setEpgId(jsonChannel.getInt("EpgId"));

                        //Image del show
                        if(!jsonChannel.has("ShowImageUrl")){
                            // Only ShowImageUrl is optional; every other key is read with
                            // getString or getInt, which throw JSONException when the key is
                            // missing.
                            objShow.setImage("");
                        }
                        else{
                            objShow.setImage(jsonChannel.getString("ShowImageUrl"));
                        }

                        //Nombre del show
                        objShow.setName(jsonChannel.getString("ShowName"));

                        //Nombre del canal
                        objShow.setNameAux(jsonChannel.getString("ChannelName"));

                        //Subtitle del show
                        objShow.setSubtitle(jsonChannel.getString("Subtitle"));

                        //Descripcion del show
                        objShow.setDescription(jsonChannel.getString("ShowSynopsis"));

                        //Obtener la fecha
                        String JSonStartTime = jsonChannel.getString("StartTime");
                        // StartTime is reduced to a day/month string with the "dd/MM" pattern, and
                        // only that string is kept on the Child.
                        String StartTime = Functions.JSonDateToString(JSonStartTime, "dd/MM");

                        objShow.setDate(StartTime);

                        //Status del show
                        objShow.setStatus(jsonChannel.getInt("Status"));

                        //Ańadir el show al listado
                        objShows.add(objShow);

                    }

                    //Cargar el listado de shows
                    LoadShowsList(objShows);

                } else if (strResult.equals("withoutplan")) {

                    //Lanzar la actividad WithoutPlanActivity
                    Intent nextScreen = new Intent(RecordingListActivity.this, WithoutPlanActivity.class);
                    startActivityForResult(nextScreen, 0);
                    // finish() removes this screen, so leaving WithoutPlanActivity does not return
                    // to an empty recordings list.
                    finish();

                    //Transceción entre pantallas
                    RecordingListActivity.this.overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

                } else {

                    //El identificador no existe por lo cual se debe borrar los datos guardades
                    Functions.ClearStorageValues(getApplicationContext());

                    //El objeto es incorrecto entonces volver a la pantalla de inicio
                    Intent nextScreen = new Intent(RecordingListActivity.this, CredentialsLoginActivity.class);
                    // Storage is cleared before launching, so the login screen starts without the
                    // old token.
                    startActivityForResult(nextScreen, 0);
                    finish();

                    //Transceción entre pantallas
                    RecordingListActivity.this.overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);

                }

            } catch (JSONException e) {
                // One malformed show or missing key aborts the whole parse; the error is only
                // logged and no list is shown.
                Log.e("Error", "Error: " + e.toString(), e);
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        super.onCreateOptionsMenu(menu);

        // Inflates the Cast menu, and the factory binds the cast button to media_route_menu_item.
        // Returning true makes the menu show.
        getMenuInflater().inflate(R.menu.menu_cast, menu);

        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                                                menu,
                                                R.id.media_route_menu_item);

        return true;

    }

    /**
     * Keeps mCastSession in step with the shared session manager and calls invalidateOptionsMenu
     * so the Cast button is redrawn. The Cast notification is cancelled when a session is ending,
     * ended or suspended.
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
