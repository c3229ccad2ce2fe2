/*
 * Waits at startup for a network connection and then sends the user to the right screen. A
 * background thread polls IsConnected every two seconds while showing animated dots, then calls
 * Load, which starts SaveDeviceInfo to report device details and store the DeviceId,
 * authentication type and token the server returns. The stored authentication type then picks the
 * path. Type 2 goes to UserLinkLoginActivity. Type 1 either logs out and goes to
 * CredentialsLoginActivity, or runs ValidateAppVersion and then UpdateLoginSession, which ends in
 * HomeActivity, UpdateAppVersionActivity or the logout path. Screens opened from here finish this
 * activity, so Back does not return to the splash.
 */
package com.belvevel.gotv.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        // The wait runs on its own thread so that sleeping does not block the UI; text updates are
        // posted back with runOnUiThread.
        Thread oSplashThread = new Thread() {
            public void run(){
                try {
                    Functions oFunctions = new Functions();
                    Context oAppContext = getApplicationContext();

                    final TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
                    final TextView txtStatusProgress = (TextView)findViewById(R.id.txtStatusProgress);

                    // One dot is added on each pass, and a sixth dot resets the string to ".". The
                    // display therefore cycles ".", "..", "...", "....", "....." and back to ".".
                    String strDisplayPoints = "";
                    while (!oFunctions.IsConnected(oAppContext)){
                        strDisplayPoints = strDisplayPoints + ".";
                        if (strDisplayPoints.length() == 6){
                            strDisplayPoints = ".";
                        }

                        // The Runnable can only capture an effectively final local, and
                        // strDisplayPoints changes on every pass, so a final copy is taken.
                        final String strDisplayPoints2 = strDisplayPoints;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtStatus.setText(R.string.wait_connection);
                                txtStatusProgress.setText(strDisplayPoints2);
                            }
                        });

                        // The connection is checked again every two seconds.
                        Thread.sleep(2000);
                    }

                    Load();
                } catch (Exception e) {
                }
            }
        };

        oSplashThread.start();
    }

    /**
     * Checks the connection again and starts SaveDeviceInfo, which begins all the login routing.
     * Without a connection it only shows a toast, and no further screen is opened.
     */
    public void Load() {
        final Context oAppContext = getApplicationContext();

        Functions oFunctions = new Functions();
        if (!oFunctions.IsConnected(oAppContext)) {
            Functions.ShowMessageToastLong(oAppContext, oAppContext.getString(R.string.without_connection));
        } else {
            new SaveDeviceInfo(oAppContext).execute();
        }
    }

    /**
     * This is the logout path for a missing or rejected session. Without a connection it only
     * shows a toast.
     */
    protected void ClearSessionAndLoginWithCredentials() {
        final Context oAppContext = getApplicationContext();

        Functions oFunctions = new Functions();
        if (!oFunctions.IsConnected(oAppContext)) {
            Functions.ShowMessageToastLong(oAppContext, oAppContext.getString(R.string.without_connection));
        } else {
            new ServerLogoutAndLoginWithCredentials().execute();
        }
    }

    /**
     * Refreshes the stored login with the server using the token and LoginLogId. It runs only
     * after ValidateAppVersion returns true.
     */
    private class UpdateLoginSession extends AsyncTask<String, Float, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... values) {
            Context oAppContext = getApplicationContext();

            String strSerialNumber = Functions.GetSerialNumber(oAppContext);
            String strVersion = Functions.GetVersion();
            String strToken = Functions.GetStorageValue(oAppContext, "Token");
            String strLoginLogId = Functions.GetStorageValue(oAppContext, "LoginLogId");
            String strMacEthernet = Functions.GetMacEthernet(oAppContext);
            String strMacWireless = Functions.GetMacWireless(oAppContext);

            // Unlike SaveDeviceInfo's stored values, the MAC addresses here are read fresh from
            // the device on each call.
            String strStringFromHTML = Functions.GetStringFromHTML((getApplicationContext().getString(R.string.ws_root_url) + "/" + getApplicationContext().getString(R.string.ws_update_login_session))
                    .replace("[SerialNumber]", strSerialNumber)
                    .replace("[Version]", strVersion)
                    .replace("[Token]", strToken)
                    .replace("[LoginLogId]", strLoginLogId)
                    .replace("[MacEthernet]", strMacEthernet)
                    .replace("[MacWireless]", strMacWireless)
            );

            return strStringFromHTML;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
        }

        /**
         * No reply, or one that is not "success" or cannot be parsed, drops the session and forces a
         * fresh credentials login. Only "success" goes to HomeActivity.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                ClearSessionAndLoginWithCredentials();
                return;
            }
            try {
                JSONObject json = new JSONObject(result);

                String strJsonResult = json.getString("Result");
                if (strJsonResult.equals("success")) {
                    Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                    startActivityForResult(intent, 0);
                    SplashActivity.this.finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                } else {
                    ClearSessionAndLoginWithCredentials();
                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
                ClearSessionAndLoginWithCredentials();
            }
        }
    }

    /**
     * Checks the app version in the background. True continues to UpdateLoginSession; false opens
     * UpdateAppVersionActivity, which clears stored values when it is created.
     */
    private class ValidateAppVersion extends AsyncTask<String, Float, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... values) {
            Boolean booAppVersionValid = Functions.ValidateAppVersion(getApplicationContext());

            return booAppVersionValid;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
        }

        @Override
        protected void onPostExecute(Boolean booAppVersionValid) {
            if (booAppVersionValid) {
                new UpdateLoginSession().execute();
            } else {
                Intent oIntent = new Intent(SplashActivity.this, UpdateAppVersionActivity.class);
                startActivityForResult(oIntent, 0);
                SplashActivity.this.finish();
                overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
            }
        }
    }

    /**
     * Asks the server to log out, then clears local stored values and opens
     * CredentialsLoginActivity.
     */
    private class ServerLogoutAndLoginWithCredentials extends AsyncTask<String, Float, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... values) {
            Boolean booResultado = Functions.ServerLogout(getApplicationContext());

            return booResultado;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
        }

        @Override
        protected void onPostExecute(Boolean booResultado) {
            // The logout result is not checked: storage is cleared and the login screen opens even
            // when the server call fails.
            Functions.ClearStorageValues(getApplicationContext());

            Intent intent = new Intent(SplashActivity.this, CredentialsLoginActivity.class);
            startActivityForResult(intent, 0);
            SplashActivity.this.finish();
            overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
        }
    }

    /**
     * Sends the device's identifiers and build details with the current token. When the reply is
     * "success" and includes a Device object, it stores the returned DeviceId,
     * DeviceAuthenticationTypeId and Token. The context is the application context passed in from
     * Load.
     */
    private class SaveDeviceInfo extends AsyncTask<String, Float, String> {
        Context oAppContext;

        public SaveDeviceInfo(Context applicationContext) {
            oAppContext = applicationContext;
        }

        @Override
        protected String doInBackground(String... values) {
            String strSerialNumber = Functions.GetSerialNumber(oAppContext);
            String strMacEthernet = Functions.GetMacEthernet(oAppContext);
            String strMacWireless = Functions.GetMacWireless(oAppContext);
            String strBrand = Build.BRAND;
            String strModel = Build.MODEL;
            String strVersion = Functions.GetVersion();
            String strVersionIncremental = Build.VERSION.INCREMENTAL;
            String strVersionSdkNumber = Integer.toString(Build.VERSION.SDK_INT);
            String strAppVersion = Functions.GetAppVersion(oAppContext);
            String strFingerprint = Build.FINGERPRINT;
            String strHardware = Build.HARDWARE;
            String strManufacturer = Build.MANUFACTURER;
            String strProduct = Build.PRODUCT;
            String strCpuAbi = Build.CPU_ABI;
            String strCpuAbi2 = Build.CPU_ABI2;
            String strToken = Functions.GetStorageValue(oAppContext, "Token");

            // Each bracketed name in the resource template is replaced with the matching value.
            String strStringFromHTML = Functions.GetStringFromHTML((oAppContext.getString(R.string.ws_root_url) + "/" + oAppContext.getString(R.string.ws_save_device_info))
                    .replace("[SerialNumber]", strSerialNumber)
                    .replace("[MacEthernet]", strMacEthernet)
                    .replace("[MacWireless]", strMacWireless)
                    .replace("[Brand]", strBrand)
                    .replace("[Model]", strModel)
                    .replace("[Version]", strVersion)
                    .replace("[VersionIncremental]", strVersionIncremental)
                    .replace("[VersionSdkNumber]", strVersionSdkNumber)
                    .replace("[AppVersion]", strAppVersion)
                    .replace("[Fingerprint]", strFingerprint)
                    .replace("[Hardware]", strHardware)
                    .replace("[Manufacturer]", strManufacturer)
                    .replace("[Product]", strProduct)
                    .replace("[CpuAbi]", strCpuAbi)
                    .replace("[CpuAbi2]", strCpuAbi2)
                    .replace("[Token]", strToken)
            );

            return strStringFromHTML;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reply or a failed parse still falls through to the routing below, which then
            // uses whatever values were stored earlier.
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);

                    String strJsonResult = json.getString("Result");
                    if (strJsonResult.equals("success")) {
                        JSONObject jsonObjectResponse = json.getJSONObject("Response");

                        // Without a Device object nothing is stored, and earlier values remain.
                        if (jsonObjectResponse.has("Device")) {
                            JSONObject jsonObjectDevice = jsonObjectResponse.getJSONObject("Device");

                            Functions.SetStorageValue(oAppContext, "DeviceId", jsonObjectDevice.getString("DeviceId"));
                            Functions.SetStorageValue(oAppContext, "DeviceAuthenticationTypeId", jsonObjectDevice.getString("DeviceAuthenticationTypeId"));
                            Functions.SetStorageValue(oAppContext, "Token", jsonObjectDevice.getString("Token"));
                        }
                    }
                } catch (JSONException e) {
                    Log.e("Error", "Error: " + e.toString(), e);
                }
            }
            
            // Defaults to 1 when nothing is stored and writes that back, so later reads also see
            // 1. For example, on a first run with no Device reply, the type becomes 1 and
            // LoginLogId is empty, so the logout path runs.
            String strValue = Functions.GetStorageValue(oAppContext, "DeviceAuthenticationTypeId");
            if (strValue == null || strValue.equals("")) {
                strValue = "1";
            }

            Functions.SetStorageValue(oAppContext, "DeviceAuthenticationTypeId", strValue);

            int intValue = Integer.parseInt(strValue);

            // 1: login with credentials, 2: login with user link
            switch (intValue) {
                case 1:
                    String strLoginLogId = Functions.GetStorageValue(oAppContext, "LoginLogId");
                    String strToken = Functions.GetStorageValue(oAppContext, "Token");
                    // A missing or non-positive LoginLogId, or an empty token, forces a logout and
                    // fresh login. Otherwise the app version is checked and the session refreshed.
                    if (strLoginLogId.equals("") || Integer.parseInt(strLoginLogId) <= 0 || strToken.equals("") || strToken.equals("")) {

                        new ServerLogoutAndLoginWithCredentials().execute();
                    } else {
                        // A stored session goes through ValidateAppVersion, which starts
                        // UpdateLoginSession only for a valid version.
                        new ValidateAppVersion().execute();
                    }
                    break;
                case 2:
                    // Type 2 skips the version check and the session refresh.
                    Intent intent = new Intent(SplashActivity.this, UserLinkLoginActivity.class);
                    startActivityForResult(intent, 0);
                    SplashActivity.this.finish();
                    overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
                    break;
                default:
                    // Any other type starts nothing, so the splash screen stays up.
                    break;
            }
        }
    }
}
