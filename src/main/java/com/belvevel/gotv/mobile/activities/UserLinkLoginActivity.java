/*
 * Shows the device's serial number and Ethernet MAC, then asks a web service whether this device
 * is linked to a user. Load fills both fields and starts one authentication request right away
 * when a connection exists; the validate button repeats the same check-and-request. The background
 * task fills a URL template with device identifiers and the stored token, and onPostExecute reads
 * the JSON reply. Only a LoginSuccess result that carries a User object loads user data and moves
 * to the home screen. Every other outcome keeps this screen, shows a status message and, if the
 * server sent one, a register code.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLinkLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userlink_login_activity);
        Load();
    }
    /**
     * Runs once from onCreate, after setContentView, because every findViewById here needs the
     * inflated layout.
     */
    private void Load(){
        final Context oAppContext = getApplicationContext();

        TextView txtSerialNumberValue = (TextView) findViewById(R.id.txtSerialNumberValue);
        TextView txtMacEthernetValue = (TextView) findViewById(R.id.txtMacEthernetValue);
        Button btnValidate = (Button) findViewById(R.id.btnValidate);

        String strSerialNumberValue = Functions.GetSerialNumber(oAppContext);
        String strMacEthernetValue=Functions.GetMacEthernet(oAppContext);


        txtSerialNumberValue.setText(strSerialNumberValue);
        txtMacEthernetValue.setText(strMacEthernetValue);

        // The button repeats the connection test at click time, so a retry after connectivity
        // returns sends a fresh request instead of relying on the one made at start-up.
        btnValidate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context oAppContext = getApplicationContext();
                Functions oFunctions = new Functions();
                boolean boolResult = oFunctions.IsConnected(oAppContext);
                if (boolResult == false) {
                    String strMessage = oAppContext.getString(R.string.without_connection);
                    Functions.ShowMessageToastLong(oAppContext, strMessage);
                } else {
                    new UserLinkAuthentication(oAppContext).execute();
                }
            }
        });


        // Starts the first request automatically, so a linked device reaches the home screen
        // without a tap; without a connection only a long toast appears and the layout stays as
        // inflated.
        Context oAppContext2 = getApplicationContext();
        Functions oFunctions2 = new Functions();
        boolean boolResult2 = oFunctions2.IsConnected(oAppContext2);
        if (boolResult2 == false) {
            String strMessage = oAppContext2.getString(R.string.without_connection);
            Functions.ShowMessageToastLong(oAppContext2, strMessage);
        } else {
            new UserLinkAuthentication(oAppContext2).execute();
        }

        // Gives the validate button focus so it is the selected control.
        btnValidate.requestFocusFromTouch();
    }
    /**
     * Called only from onPostExecute after a confirmed login; finish() removes this screen from
     * the back stack so Back does not return to it, and the transition override follows the start
     * and finish calls it applies to.
     */
    private void LoginOkProcess() {
        Intent oIntent = new Intent(UserLinkLoginActivity.this, HomeActivity.class);
        startActivityForResult(oIntent, 0);
        finish();
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
    }
    /**
     * Each execution sends one link-login request; doInBackground returns the raw response body
     * and onPostExecute maps it onto this activity's views.
     */
    private class UserLinkAuthentication extends AsyncTask<String, Float, String> {

        Context oAppContext;

        public UserLinkAuthentication(Context oContext) {
            this.oAppContext = oContext;
        }

        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {

            // DeviceId and Token come from local storage, while the other identifiers are read
            // from the device each time.
            String strDeviceIdValue=Functions.GetStorageValue(oAppContext,"DeviceId");
            String strSerialNumberValue=Functions.GetSerialNumber(oAppContext);
            String strVersionValue=Functions.GetVersion();
            String strMacEthernetValue=Functions.GetMacEthernet(oAppContext);
            String strMacWirelessValue=Functions.GetMacWireless(oAppContext);
            String strTokenValue= Functions.GetStorageValue(oAppContext,"Token");

            // The template's placeholders are swapped one by one, and String.replace swaps every
            // occurrence. Each value must be non-null, since String.replace throws
            // NullPointerException on a null replacement.
            String strUrlUserLinkLogin = oAppContext.getString(R.string.ws_root_url) + "/" + oAppContext.getString(R.string.ws_user_link_login);
            strUrlUserLinkLogin = strUrlUserLinkLogin.replace("[DeviceId]", strDeviceIdValue);
            strUrlUserLinkLogin = strUrlUserLinkLogin.replace("[SerialNumber]", strSerialNumberValue);
            strUrlUserLinkLogin = strUrlUserLinkLogin.replace("[Version]", strVersionValue);
            strUrlUserLinkLogin = strUrlUserLinkLogin.replace("[MacEthernet]", strMacEthernetValue);
            strUrlUserLinkLogin = strUrlUserLinkLogin.replace("[MacWireless]", strMacWirelessValue);
            strUrlUserLinkLogin = strUrlUserLinkLogin.replace("[Token]", strTokenValue);

            // The request URL carries the session token, so it is not logged
            Log.e("DEBUG", "UserLink WS request");
            // Whatever this returns goes straight to onPostExecute, which skips parsing when it is
            // null.
            String strServerResponse = Functions.GetStringFromHTML(strUrlUserLinkLogin);
            return strServerResponse;
        }

        protected void onProgressUpdate(Float... progress) {

        }

        /**
         * Login passes only when the reply's Result is success, Response holds UserLinkResult, its
         * Result is LoginSuccess and Response also holds User. As an example, a UserLinkResult of
         * {"Result":"DeviceNotRegistered","RegisterCode":"AB12"} shows the device_not_registered
         * text and reveals the register-code row with AB12.
         */
        protected void onPostExecute(String strResult) {
            String strResultFunction = "error-connection";
            // Stays empty on a null response or an unlisted result code, so the status text is
            // cleared rather than showing an error.
            String strMessage = "";
            String strRegisterCode="";

            boolean boolPass=false;
            boolean _result = false;
            try {
                if (strResult != null) {
                    JSONObject oJsonObject = new JSONObject(strResult);
                    strResultFunction = oJsonObject.getString("Result");
                    if (strResultFunction.equals("success")) {
                        JSONObject oJsonResponseObject = oJsonObject.getJSONObject("Response");
                        if(oJsonResponseObject.has("UserLinkResult")==true){
                            JSONObject oJsonObjectUserLink=oJsonResponseObject.getJSONObject("UserLinkResult");
                            Log.e("DEBUG","1");
                            strRegisterCode="";
                            if(oJsonObjectUserLink.has("RegisterCode")==true){
                                strRegisterCode=oJsonObjectUserLink.getString("RegisterCode");
                            }
                            // Replaces the outer success value with the link result, which the
                            // switch then matches; a code not listed in any case leaves the
                            // message empty.
                            strResultFunction=oJsonObjectUserLink.getString("Result");
                            Log.e("DEBUG","2 " + strResultFunction);
                            switch (strResultFunction){

                                case "LoginSuccess":
                                    // A LoginSuccess without a User object is still treated as a
                                    // failure, with the invalid_user message.
                                    if(oJsonResponseObject.has("User")==false){
                                        strMessage=oAppContext.getString(R.string.invalid_user);
                                    }else{
                                        JSONObject oJsonUserObject=oJsonResponseObject.getJSONObject("User");
                                        Functions.LoadUserData(oJsonUserObject,oAppContext);
                                        boolPass=true;
                                    }
                                    break;
                                case "InvalidDevice":
                                    strMessage=oAppContext.getString(R.string.invalid_device);
                                    break;
                                case "DeviceNotRegistered":
                                    strMessage=oAppContext.getString(R.string.device_not_registered);
                                    break;
                                case "InvalidDeviceType":
                                    strMessage=oAppContext.getString(R.string.invalid_device_type);
                                    break;
                                case "UnavailableDevice":
                                    strMessage=oAppContext.getString(R.string.unavailable_device);
                                    break;
                                case "DeviceWithoutUser":
                                    strMessage=oAppContext.getString(R.string.device_without_user);
                                    break;


                            }
                        }else{
                            // Without UserLinkResult, the server's own Message text is shown as
                            // is, if present.
                            if(oJsonResponseObject.has("Message")==true){
                                strMessage=oJsonResponseObject.getString("Message");
                            }
                        }
                    } else {
                        // Any top-level Result other than success gets one generic message,
                        // whatever the server said.
                        strMessage = oAppContext.getString(R.string.error_getting_device_data);
                    }
                }
                // getString and getJSONObject throw JSONException on a missing key, so a malformed
                // reply jumps to the catch with boolPass still false and ends in the failure
                // branch.
                if(boolPass==true){
                    _result=true;
                }
            } catch (JSONException e) {
                Log.e("Error", "Error: " + e.toString(), e);
            }
            if(_result == true){
                LoginOkProcess();
            }else{
                // The failure view hides the loading panel and shows the main content, so the user
                // can read the status and press validate again.
                TextView txtDeviceStatus = (TextView) findViewById(R.id.txtDeviceStatus);
                LinearLayout layRegisterCode = (LinearLayout) findViewById(R.id.layRegisterCode);
                LinearLayout layContentMaster = (LinearLayout) findViewById(R.id.layContentMaster);
                LinearLayout layLoading = (LinearLayout) findViewById(R.id.layLoading);
                TextView txtRegisterCodeValue= (TextView) findViewById(R.id.txtRegisterCodeValue);

                txtDeviceStatus.setText(strMessage);
                txtRegisterCodeValue.setText(strRegisterCode);
                // The register-code row appears only when the server supplied a non-empty code.
                if(strRegisterCode.equals("")==true){
                    layRegisterCode.setVisibility(View.GONE);
                }else{
                    layRegisterCode.setVisibility(View.VISIBLE);
                }
                layContentMaster.setVisibility(View.VISIBLE);
                layLoading.setVisibility(View.GONE);
            }

        }
    }


}
