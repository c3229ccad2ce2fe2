/*
 * Control runs from the sign-in button to SignIn, which checks the fields and the connection and
 * then starts a CredentialsLogin task. The task builds the service URL off the UI thread by
 * filling placeholders in a resource template with the typed credentials and the stored device
 * values, then fetches the answer. onPostExecute runs back on the UI thread, parses the JSON into
 * one result word and switches on it to pick the next screen or message. The sign-in button is
 * disabled from onPreExecute until onPostExecute, so only one request runs at a time.
 */
package com.belvevel.gotv.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with user name and password through the credentials-login web service. On success it
 * stores the user data and replaces itself with HomeActivity; when all the account's sessions are
 * in use elsewhere it opens ConcurrentSessionsActivity; otherwise it shows the invalid user text.
 */
public class CredentialsLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before Load, because Load looks up the button with
        // findViewById.
        setContentView(R.layout.credentials_login_activity);
        Load();
    }

    private void Load() {
        Button btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SignIn();
            }
        });
    }

    /**
     * Empty fields are told on the status line and nothing is sent; without a connection only the
     * toast is shown.
     */
    private void SignIn() {
        Context oAppContext = getApplicationContext();
        EditText txtUserName = (EditText) findViewById(R.id.txtUserName);
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        TextView txtStatus = (TextView) findViewById(R.id.txtStatus);

        // Only the user name is trimmed, so a name of only spaces counts as empty, while spaces in
        // the password are kept and sent.
        String strUserName = txtUserName.getText().toString().trim();
        String strPassword = txtPassword.getText().toString();

        if (strUserName.equals("") || strPassword.equals("")) {
            txtStatus.setText(R.string.empty_credentials);
            return;
        }
        // Clears an earlier empty-fields or invalid-user message before a new attempt.
        txtStatus.setText("");

        if (!new Functions().IsConnected(oAppContext)) {
            Functions.ShowMessageToastLong(oAppContext, oAppContext.getString(R.string.without_connection));
        } else {
            // execute() passes no parameters; the task reads the values given to its constructor.
            new CredentialsLogin(oAppContext, strUserName, strPassword).execute();
        }
    }

    /**
     * Calling finish() removes the login screen from the back stack, so Back from HomeActivity
     * does not return here; the transition override applies the zoom animation to this switch.
     */
    private void LoginOkProcess() {
        Intent oIntent = new Intent(CredentialsLoginActivity.this, HomeActivity.class);
        startActivityForResult(oIntent, 0);
        finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }

    private void ConcurrentSessionsProcess() {
        Intent oIntent = new Intent(CredentialsLoginActivity.this, ConcurrentSessionsActivity.class);
        startActivityForResult(oIntent, 0);
        finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }

    /**
     * The String result is the raw service answer, or null when URL encoding fails; onPostExecute
     * treats null as a connection error.
     */
    private class CredentialsLogin extends AsyncTask<String, Float, String> {

        Context oAppContext;
        String strUserName;
        String strPassword;

        public CredentialsLogin(Context oContext, String pUserName, String pPassword) {
            this.oAppContext = oContext;
            this.strUserName = pUserName;
            this.strPassword = pPassword;
        }

        @Override
        protected void onPreExecute() {
            // No second request while this one runs.
            findViewById(R.id.btnSignIn).setEnabled(false);
        }

        protected String doInBackground(String... params) {
            // The stored DeviceId and Token and the device identifiers are read on the background
            // thread and fill the matching placeholders below.
            String strDeviceIdValue = Functions.GetStorageValue(oAppContext, "DeviceId");
            String strSerialNumberValue = Functions.GetSerialNumber(oAppContext);
            String strVersionValue = Functions.GetVersion();
            String strMacEthernetValue = Functions.GetMacEthernet(oAppContext);
            String strMacWirelessValue = Functions.GetMacWireless(oAppContext);
            String strTokenValue = Functions.GetStorageValue(oAppContext, "Token");

            // The template may hold placeholders such as [UserName]; String.replace swaps every
            // occurrence, and a placeholder absent from the template is simply left untouched.
            String strUrlCredentialsLogin = oAppContext.getString(R.string.ws_root_url) + "/" + oAppContext.getString(R.string.ws_credentials_login);
            try {
                // User name and password are typed by the user, so they may hold any character.
                strUrlCredentialsLogin = strUrlCredentialsLogin.replace("[UserName]", URLEncoder.encode(strUserName, "UTF-8"));
                // URLEncoder uses form encoding, so for example the password "a b&c" is sent as
                // "a+b%26c".
                strUrlCredentialsLogin = strUrlCredentialsLogin.replace("[Password]", URLEncoder.encode(strPassword, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support; if encoding fails anyway,
                // the null result leads to the without-connection toast.
                Log.e("Error", "Error: " + e.toString(), e);
                return null;
            }
            // The device values are inserted as they are, without URL encoding.
            strUrlCredentialsLogin = strUrlCredentialsLogin.replace("[DeviceId]", strDeviceIdValue);
            strUrlCredentialsLogin = strUrlCredentialsLogin.replace("[SerialNumber]", strSerialNumberValue);
            strUrlCredentialsLogin = strUrlCredentialsLogin.replace("[Version]", strVersionValue);
            strUrlCredentialsLogin = strUrlCredentialsLogin.replace("[MacEthernet]", strMacEthernetValue);
            strUrlCredentialsLogin = strUrlCredentialsLogin.replace("[MacWireless]", strMacWirelessValue);
            strUrlCredentialsLogin = strUrlCredentialsLogin.replace("[Token]", strTokenValue);

            // The request URL carries the password, so it is not logged
            Log.e("DEBUG", "CredentialsLogin WS request");
            // A blocking network call, allowed here because doInBackground runs off the UI thread.
            return Functions.GetStringFromHTML(strUrlCredentialsLogin);
        }

        protected void onPostExecute(String strResult) {
            // Re-enabled before any branch, so the user can try again after any outcome.
            findViewById(R.id.btnSignIn).setEnabled(true);
            // Kept when there is no answer, the call failed or the answer cannot be read.
            String strLoginResult = "error-connection";
            try {
                if (strResult != null) {
                    JSONObject oJsonObject = new JSONObject(strResult);
                    // When Result is anything other than "success", strLoginResult stays
                    // "error-connection", and a service-level failure shows the same toast as a
                    // lost connection.
                    if (oJsonObject.getString("Result").equals("success")) {
                        JSONObject oJsonResponseObject = oJsonObject.getJSONObject("Response");
                        // The inner result word, such as "LoginSuccess", "ConcurrentSessions" or
                        // "InvalidUser", drives the switch below.
                        strLoginResult = oJsonResponseObject.getJSONObject("LoginResult").getString("Result");
                        if (strLoginResult.equals("LoginSuccess")) {
                            if (oJsonResponseObject.has("User")) {
                                // Stores the user data (token included) before HomeActivity opens.
                                Functions.LoadUserData(oJsonResponseObject.getJSONObject("User"), oAppContext);
                            } else {
                                // A "LoginSuccess" answer without a User object is treated as an
                                // invalid user, so HomeActivity never opens without stored user
                                // data.
                                strLoginResult = "InvalidUser";
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // getString and getJSONObject throw on a missing key, so any answer with an
                // unexpected shape ends on the connection-error path.
                Log.e("Error", "Error: " + e.toString(), e);
                strLoginResult = "error-connection";
            }
            switch (strLoginResult) {
                case "LoginSuccess":
                    LoginOkProcess();
                    break;
                case "ConcurrentSessions":
                    ConcurrentSessionsProcess();
                    break;
                case "error-connection":
                    // The same message SignIn shows when the device has no connection.
                    Functions.ShowMessageToastLong(oAppContext, oAppContext.getString(R.string.without_connection));
                    break;
                default:
                    // InvalidUser or any other result: the screen stays for another try.
                    TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
                    txtStatus.setText(R.string.invalid_user);
                    break;
            }
        }
    }
}
