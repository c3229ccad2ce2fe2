/*
 * Static helpers for a streaming client, mostly working against one web service. URL templates
 * from string resources get their bracketed placeholders replaced with device and session values.
 * GetStringFromHTML fetches the result, and JSON with a "Result"/"Response" envelope is parsed
 * into Streaming, Child or program-guide objects. Session and device values share one
 * SharedPreferences file: LoadUserData fills it after login, ClearStorageValues removes part of
 * it, and the URL builders read Token and LoginLogId from it, so they depend on LoadUserData
 * having run. The rest covers action bars, dialogs, toasts, a bitmap cache, Cast playback,
 * notifications and connectivity checks.
 */
package com.belvevel.gotv.mobile.objects;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.epg.domain.EPGChannel;
import com.belvevel.gotv.mobile.epg.domain.EPGEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Functions {

    /**
     * Reads the whole body as UTF-8 line by line and joins the lines with no separator, so "a\nb"
     * comes back as "ab". Any exception (malformed URL, HTTP or I/O failure) returns null; each
     * caller here handles that, either with a null check or by comparing through "Ok".equals.
     */
    public static String GetStringFromHTML(String pUrl) {
        // Only spaces are escaped; every other character goes into the URL unchanged.
        String xUrl = pUrl.replace(" ", "%20");
        try {
            InputStream is = new URL(xUrl).openConnection().getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    // readLine strips the line terminator and none is added back, which is why a
                    // body of "Ok" followed by a newline still equals "Ok" for the callers below.
                    sb.append("" + line);
                } else {
                    is.close();
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the live-channel URL from ws_root_url, a slash and the ws_get_live_url template.
     * GetMacEthernet and GetMacWireless look up and cache the MAC addresses on first use. Returns
     * a Streaming holding the URL, a MIME type and a resize mode; returns null when Result is not
     * "success", when Response has no "Url" object, or when the JSON is malformed.
     */
    public static Streaming GetLiveUrl(Context pCurrentActivity, int pChannelId) {
        String xSerialNumber = GetSerialNumber(pCurrentActivity);
        String xVersion = GetVersion();
        String xToken = GetStorageValue(pCurrentActivity, "Token");
        String xLoginLogId = GetStorageValue(pCurrentActivity, "LoginLogId");
        String xMacEthernet = GetMacEthernet(pCurrentActivity);
        String xMacWireless = GetMacWireless(pCurrentActivity);
        // String.replace swaps every occurrence, and a placeholder missing from the template is
        // simply skipped. Stored values default to "", so a missing Token puts an empty value into
        // the URL rather than failing.
        String xUrl = (pCurrentActivity.getString(R.string.ws_root_url) + "/" + pCurrentActivity.getString(R.string.ws_get_live_url)).replace("[SerialNumber]", xSerialNumber).replace("[Version]", xVersion).replace("[Token]", xToken).replace("[ChannelId]", Integer.toString(pChannelId)).replace("[MacEthernet]", xMacEthernet).replace("[MacWireless]", xMacWireless).replace("[LoginLogId]", xLoginLogId);
        String xResponse = GetStringFromHTML(xUrl);
        // A null response from a failed fetch returns null too, as do the failures below.
        if (xResponse == null) {
            return null;
        }
        try {
            JSONObject fullresponse = new JSONObject(xResponse);
            String xResult = fullresponse.getString("Result");
            // The match is exact and case-sensitive, so "Success" counts as a failure.
            if (!xResult.equals("success")) {
                return null;
            }
            JSONObject xDataResponse = fullresponse.getJSONObject("Response");
            if (!xDataResponse.has("Url")) {
                return null;
            }
            JSONObject xUrlInfo = xDataResponse.getJSONObject("Url");
            // Missing inner fields become "", which maps to an empty MIME type and resize mode 0.
            String xInnerUrl = xUrlInfo.has("Url") ? xUrlInfo.getString("Url") : "";
            String xStreamFormat = xUrlInfo.has("StreamFormat") ? xUrlInfo.getString("StreamFormat") : "";
            String xVideoStretching = xUrlInfo.has("VideoStretching") ? xUrlInfo.getString("VideoStretching") : "";
            return new Streaming(xInnerUrl, GetMimeTypeFromStreamFormat(xStreamFormat), GetResizeModeFromVideoStretching(xVideoStretching));
        } catch (JSONException e) {
            Log.e("Error", "Error: " + e.toString(), e);
            return null;
        }
    }

    /**
     * Same envelope and parsing as GetLiveUrl, but it uses the ws_get_recorded_url template with
     * an [EpgId]. Its MAC values are read straight from storage, so they stay "" until
     * GetMacEthernet or GetMacWireless has stored them.
     */
    public static Streaming GetVodUrl(Context pCurrentActivity, int pEpgId) {
        String xSerialNumber = GetSerialNumber(pCurrentActivity);
        String xVersion = GetVersion();
        String xToken = GetStorageValue(pCurrentActivity, "Token");
        String xLoginLogId = GetStorageValue(pCurrentActivity, "LoginLogId");
        String xMacEthernet = GetStorageValue(pCurrentActivity, "MacEthernet");
        String xMacWireless = GetStorageValue(pCurrentActivity, "MacWireless");
        String xUrl = (pCurrentActivity.getString(R.string.ws_root_url) + "/" + pCurrentActivity.getString(R.string.ws_get_recorded_url)).replace("[SerialNumber]", xSerialNumber).replace("[Version]", xVersion).replace("[Token]", xToken).replace("[EpgId]", Integer.toString(pEpgId)).replace("[LoginLogId]", xLoginLogId).replace("[MacEthernet]", xMacEthernet).replace("[MacWireless]", xMacWireless);
        String xResponse = GetStringFromHTML(xUrl);
        if (xResponse == null) {
            return null;
        }
        try {
            JSONObject fullresponse = new JSONObject(xResponse);
            String xResult = fullresponse.getString("Result");
            if (!xResult.equals("success")) {
                return null;
            }
            JSONObject xDataResponse = fullresponse.getJSONObject("Response");
            if (!xDataResponse.has("Url")) {
                return null;
            }
            JSONObject xUrlInfo = xDataResponse.getJSONObject("Url");
            String xInnerUrl = xUrlInfo.has("Url") ? xUrlInfo.getString("Url") : "";
            String xStreamFormat = xUrlInfo.has("StreamFormat") ? xUrlInfo.getString("StreamFormat") : "";
            String xVideoStretching = xUrlInfo.has("VideoStretching") ? xUrlInfo.getString("VideoStretching") : "";
            return new Streaming(xInnerUrl, GetMimeTypeFromStreamFormat(xStreamFormat), GetResizeModeFromVideoStretching(xVideoStretching));
        } catch (JSONException e) {
            Log.e("Error", "Error: " + e.toString(), e);
            return null;
        }
    }

    /**
     * Matches case-insensitively through toUpperCase, so "hls" and "HLS" both give
     * "application/x-mpegURL". A null argument throws NullPointerException before the switch.
     */
    public static String GetMimeTypeFromStreamFormat(String pType) {
        String xMimeType;
        // Any unrecognised format, including an empty string, yields "" rather than null.
        switch (pType.toUpperCase()) {
            case "HLS":
                xMimeType = "application/x-mpegURL";
                break;
            case "DASH":
                xMimeType = "application/dash+xml";
                break;
            case "MP4":
                xMimeType = "video/mp4";
                break;
            case "SS":
                xMimeType = "application/vnd.ms-sstr+xml";
                break;
            default:
                xMimeType = "";
                break;
        }
        return xMimeType;
    }

    /**
     * "NONE", "FIT" and any other text give 0, "FILL" gives 3 and "ZOOM" gives 4. For example,
     * "Fill" upper-cases to "FILL" and returns 3.
     */
    public static int GetResizeModeFromVideoStretching(String pType) {
        int xResizeMode;
        switch (pType.toUpperCase()) {
            case "NONE":
                xResizeMode = 0;
                break;
            case "FIT":
                xResizeMode = 0;
                break;
            case "FILL":
                xResizeMode = 3;
                break;
            case "ZOOM":
                xResizeMode = 4;
                break;
            default:
                xResizeMode = 0;
                break;
        }
        return xResizeMode;
    }

    /**
     * This endpoint returns the URL as the plain string Response.Value instead of a "Url" object.
     * Format and resize are fixed as "HLS" and "ZOOM", giving "application/x-mpegURL" and resize
     * mode 4. A missing "Value" throws JSONException, so the method returns null.
     */
    public static Streaming GetVodVideoUrl(Context pCurrentActivity, int pVodEpisodeId) {
        String xSerialNumber = GetSerialNumber(pCurrentActivity);
        String xVersion = GetVersion();
        String xToken = GetStorageValue(pCurrentActivity, "Token");
        String xLoginLogId = GetStorageValue(pCurrentActivity, "LoginLogId");
        String xMacEthernet = GetMacEthernet(pCurrentActivity);
        String xMacWireless = GetMacWireless(pCurrentActivity);
        String xUrl = (pCurrentActivity.getString(R.string.ws_root_url) + "/" + pCurrentActivity.getString(R.string.ws_vod_get_video_url)).replace("[SerialNumber]", xSerialNumber).replace("[Version]", xVersion).replace("[Token]", xToken).replace("[VodEpisodeId]", Integer.toString(pVodEpisodeId)).replace("[LoginLogId]", xLoginLogId).replace("[MacEthernet]", xMacEthernet).replace("[MacWireless]", xMacWireless);
        String xResponse = GetStringFromHTML(xUrl);
        if (xResponse == null) {
            return null;
        }
        try {
            JSONObject fullresponse = new JSONObject(xResponse);
            String xResult = fullresponse.getString("Result");
            if (!xResult.equals("success")) {
                return null;
            }
            JSONObject xDataResponse = fullresponse.getJSONObject("Response");
            String xInnerUrl = xDataResponse.getString("Value");
            return new Streaming(xInnerUrl, GetMimeTypeFromStreamFormat("HLS"), GetResizeModeFromVideoStretching("ZOOM"));
        } catch (JSONException e) {
            Log.e("Error", "Error: " + e.toString(), e);
            return null;
        }
    }

    /**
     * Convenience overload that builds only the Child list, with no Streaming list alongside.
     */
    public static ArrayList<Child> GetCategoryChannels(String pUrl) {
        return GetCategoryChannels(pUrl, null);
    }

    /**
     * Fetches pUrl exactly as given, with no placeholder substitution, and makes one Child per
     * element of Response.Channels, in array order. When pStreamings is non-null, it also appends
     * one Streaming per channel, passing the logo URL for both image arguments and "" as the
     * third. EpgId is 0 when absent. On a JSONException the partial Child list is dropped and null
     * is returned, but entries already appended to pStreamings stay there.
     */
    public static ArrayList<Child> GetCategoryChannels(String pUrl, ArrayList<Streaming> pStreamings) {
        String xResponse = GetStringFromHTML(pUrl);
        ArrayList<Child> xGroupChild = new ArrayList<>();
        if (xResponse == null) {
            return null;
        }
        try {
            JSONObject fullresponse = new JSONObject(xResponse);
            String xResult = fullresponse.getString("Result");
            if (!xResult.equals("success")) {
                return null;
            }
            JSONObject xDataResponse = fullresponse.getJSONObject("Response");
            JSONArray xArr = xDataResponse.getJSONArray("Channels");
            for (int x = 0; x < xArr.length(); x++) {
                JSONObject child = xArr.getJSONObject(x);
                // The ids arrive as JSON strings and go through Integer.parseInt; a non-numeric
                // value throws NumberFormatException, which this method does not catch.
                Integer xChildId = Integer.parseInt(child.getString("ChannelId"));
                String xChildName = child.getString("Title");
                String xChildImage = child.getString("LogoUrl");
                Integer xEpgId = child.has("EpgId") ? Integer.parseInt(child.getString("EpgId")) : 0;
                Child xTemp = new Child();
                xTemp.setId(xChildId);
                xTemp.setName(xChildName);
                xTemp.setImage(xChildImage);
                xTemp.setEpgId(xEpgId);
                xGroupChild.add(xTemp);
                if (pStreamings != null) {
                    pStreamings.add(new Streaming(xChildId, xChildName, "", xChildImage, xChildImage, xEpgId));
                }
            }
            return xGroupChild;
        } catch (JSONException e) {
            Log.e("Error", "Error in Channels Activity: " + e.toString(), e);
            return null;
        }
    }

    /**
     * All storage helpers use the same private preferences file, named by the app_domain resource.
     * commit() writes synchronously, so a GetStorageValue right afterwards sees the new value.
     */
    public static void SetStorageValue(Context pCurrentActivity, String pKey, String pValue) {
        SharedPreferences settings = pCurrentActivity.getSharedPreferences(pCurrentActivity.getResources().getString(R.string.app_domain), Context.MODE_PRIVATE);
        SharedPreferences.Editor xSettingsEditor = settings.edit();
        xSettingsEditor.putString(pKey, pValue);
        xSettingsEditor.commit();
    }

    /**
     * Returns "" for a missing key, never null, which is why callers test for absence with
     * equals("").
     */
    public static String GetStorageValue(Context pCurrentActivity, String pKey) {
        SharedPreferences settings = pCurrentActivity.getSharedPreferences(pCurrentActivity.getResources().getString(R.string.app_domain), Context.MODE_PRIVATE);
        return settings.getString(pKey, "");
    }

    public static void DeleteStorageValue(Context pCurrentActivity, String pKey) {
        SharedPreferences settings = pCurrentActivity.getSharedPreferences(pCurrentActivity.getResources().getString(R.string.app_domain), Context.MODE_PRIVATE);
        SharedPreferences.Editor xSettingsEditor = settings.edit();
        xSettingsEditor.remove(pKey);
        xSettingsEditor.commit();
    }

    /**
     * Removes exactly seven session keys. Token, SerialNumber, MacEthernet, MacWireless,
     * OrgDescription, OrgImage and WatchSessionId stay stored, so GetSerialNumber still returns
     * the stored serial after this runs.
     */
    public static void ClearStorageValues(Context pCurrentActivity) {
        DeleteStorageValue(pCurrentActivity, "ContactId");
        DeleteStorageValue(pCurrentActivity, "FirstName");
        DeleteStorageValue(pCurrentActivity, "LastName");
        DeleteStorageValue(pCurrentActivity, "LoginLogId");
        DeleteStorageValue(pCurrentActivity, "CurrentSessionId");
        DeleteStorageValue(pCurrentActivity, "DeviceId");
        DeleteStorageValue(pCurrentActivity, "HidePlayerSwipeHelp");
    }

    /**
     * Precedence: first the "SerialNumber" stored by LoadUserData, then Build.SERIAL unless it is
     * "unknown", then the secure "android_id" setting. Unlike the MAC helpers, nothing is cached
     * here.
     */
    public static String GetSerialNumber(Context pCurrentActivity) {
        String xValue = GetStorageValue(pCurrentActivity, "SerialNumber");
        if (!xValue.equals("")) {
            return xValue;
        }
        if (!Build.SERIAL.equals("unknown")) {
            return Build.SERIAL;
        }
        return Settings.Secure.getString(pCurrentActivity.getContentResolver(), "android_id");
    }

    /**
     * Looks up the address of the "eth0" interface once and stores it. If the lookup yields "",
     * that empty value is stored, and because "" counts as absent the next call looks it up again.
     */
    public static String GetMacEthernet(Context pCurrentActivity) {
        String xValue = GetStorageValue(pCurrentActivity, "MacEthernet");
        if (xValue.equals("")) {
            xValue = GetMacAddress("eth0");
            SetStorageValue(pCurrentActivity, "MacEthernet", xValue);
        }
        return xValue;
    }

    /**
     * Same lazy lookup-and-store as GetMacEthernet, for the "wlan0" interface.
     */
    public static String GetMacWireless(Context pCurrentActivity) {
        String xValue = GetStorageValue(pCurrentActivity, "MacWireless");
        if (xValue.equals("")) {
            xValue = GetMacAddress("wlan0");
            SetStorageValue(pCurrentActivity, "MacWireless", xValue);
        }
        return xValue;
    }

    /**
     * Returns the address of the first interface whose name matches case-insensitively; a null
     * name matches the first interface listed. Each byte is printed as two uppercase hex digits,
     * with a colon after each. Formatter treats a negative byte as unsigned, so bytes 0x0A and -1
     * give "0A:FF". Returns "" when nothing matches, when the interface has no hardware address,
     * or on any exception.
     */
    private static String GetMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName == null || intf.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        buf.append(String.format("%02X:", aMac));
                    }
                    // Removes the trailing colon left by the loop; the guard keeps an empty
                    // address as "" instead of failing on deleteCharAt(-1).
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * This is the Android OS release string, which the URL templates take as [Version]; the app's
     * own version comes from GetAppVersion.
     */
    public static String GetVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Shows a dialog with the app icon and a single OK button. Its listener does nothing, because
     * an AlertDialog button already dismisses the dialog.
     */
    public static void ShowMessageDialog(Context pCurrentActivity, String pTitle, String pMessage) {
        new AlertDialog.Builder(pCurrentActivity).setTitle(pTitle).setMessage(pMessage).setIcon(R.drawable.icon).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Returns the package's versionName, or the literal "error" when the package manager cannot
     * find the package.
     */
    public static String GetAppVersion(Context pCurrentActivity) {
        try {
            return pCurrentActivity.getPackageManager().getPackageInfo(pCurrentActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "error";
        }
    }

    public static boolean ValidateAppVersion(Context pCurrentActivity) {
        String xVersionName = GetAppVersion(pCurrentActivity);
        if (xVersionName == "error") {
            return true;
        }
        StringTokenizer xTokens = new StringTokenizer(xVersionName, ".");
        // Each nextToken needs one more dot-separated part; a version like "2.5" has only two, so
        // the third call throws NoSuchElementException.
        String xMajor = xTokens.nextToken();
        String xMinor = xTokens.nextToken();
        String xBuild = xTokens.nextToken();
        String xSerialNumber = GetSerialNumber(pCurrentActivity);
        String xVersion = GetVersion();
        String xUrl = (pCurrentActivity.getString(R.string.ws_root_url) + "/" + pCurrentActivity.getString(R.string.ws_validate_app_version)).replace("[SerialNumber]", xSerialNumber).replace("[Version]", xVersion).replace("[Major]", xMajor).replace("[Minor]", xMinor).replace("[Build]", xBuild);
        String xResponse = GetStringFromHTML(xUrl);
        if ("Ok".equals(xResponse)) {
            return true;
        }
        return false;
    }

    /**
     * Sends the logout request with the same device and session placeholders as the stream
     * requests. It is true only for an "Ok" body. Local storage is left as it is;
     * ClearStorageValues does that separately.
     */
    public static boolean ServerLogout(Context pCurrentActivity) {
        String xSerialNumber = GetSerialNumber(pCurrentActivity);
        String xVersion = GetVersion();
        String xToken = GetStorageValue(pCurrentActivity, "Token");
        String xLoginLogId = GetStorageValue(pCurrentActivity, "LoginLogId");
        String xMacEthernet = GetMacEthernet(pCurrentActivity);
        String xMacWireless = GetMacWireless(pCurrentActivity);
        String xUrl = (pCurrentActivity.getString(R.string.ws_root_url) + "/" + pCurrentActivity.getString(R.string.ws_server_logout)).replace("[SerialNumber]", xSerialNumber).replace("[Version]", xVersion).replace("[Token]", xToken).replace("[LoginLogId]", xLoginLogId).replace("[MacEthernet]", xMacEthernet).replace("[MacWireless]", xMacWireless);
        String xResponse = GetStringFromHTML(xUrl);
        if ("Ok".equals(xResponse)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the digits between "(" and the first "+" or "-" as epoch milliseconds. For
     * "/Date(86400000+0000)/", the split on "(" leaves "86400000+0000)/" and the split on "+"
     * leaves "86400000". Any offset is discarded, and the result is formatted in the device's
     * default time zone. Input with no "(" throws ArrayIndexOutOfBoundsException.
     */
    public static String JSonDateToString(String pDate, String pFormat) {
        String x = pDate.split("\\(")[1].split("\\+")[0].split("\\-")[0];
        Date date = new Date(Long.parseLong(x));
        SimpleDateFormat format = new SimpleDateFormat(pFormat);
        return format.format(date);
    }

    /**
     * Replaces the bar's content with the action_bar layout. pButtonText, when non-zero, is
     * applied with setBackgroundResource to the contentHeader view; 0 leaves the background as it
     * was. The back button, when shown, finishes pActivity.
     */
    public static void SetActionBar(ActionBar pActionBar, String pTitle, String pSubtitle, boolean pDisplayBackButton, Activity pActivity, boolean pDisplayImage, int pButtonText) {
        // DISPLAY_SHOW_CUSTOM as the sole option hides the default title and home views.
        pActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        pActionBar.setDisplayShowCustomEnabled(true);
        pActionBar.setCustomView(R.layout.action_bar);
        View pView = pActionBar.getCustomView();
        // The cast assumes the custom view sits directly inside a Toolbar; removing the content
        // insets lets it span the full width.
        Toolbar parent = (Toolbar) pView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        LinearLayout xHeader = (LinearLayout) pView.findViewById(R.id.contentHeader);
        TextView xTitle = (TextView) pView.findViewById(R.id.txtTitle);
        TextView xSubtitle = (TextView) pView.findViewById(R.id.txtSubtitle);
        Button xButton = (Button) pView.findViewById(R.id.btnBack);
        ImageView xImage = (ImageView) pView.findViewById(R.id.imgLogo);
        if (pButtonText != 0) {
            xHeader.setBackgroundResource(pButtonText);
        }
        xTitle.setText(pTitle);
        xSubtitle.setText(pSubtitle);
        if (pTitle.equals("")) {
            // An empty title or subtitle takes up no space.
            xTitle.setVisibility(View.GONE);
        } else {
            xTitle.setVisibility(View.VISIBLE);
        }
        if (pSubtitle.equals("")) {
            xSubtitle.setVisibility(View.GONE);
        } else {
            xSubtitle.setVisibility(View.VISIBLE);
        }
        if (pDisplayBackButton) {
            xButton.setVisibility(View.VISIBLE);
            xButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pActivity.finish();
                }
            });
        } else {
            xButton.setVisibility(View.GONE);
        }
        if (pDisplayImage) {
            xImage.setVisibility(View.VISIBLE);
        } else {
            xImage.setVisibility(View.GONE);
        }
    }

    /**
     * Only works after SetActionBar has installed the custom layout; without it, getCustomView has
     * no imgLogo to find.
     */
    public static void SetActionBarImage(ActionBar pActionBar, boolean pDisplayImage) {
        View pView = pActionBar.getCustomView();
        ImageView xImage = (ImageView) pView.findViewById(R.id.imgLogo);
        if (pDisplayImage) {
            xImage.setVisibility(View.VISIBLE);
        } else {
            xImage.setVisibility(View.GONE);
        }
    }

    public static LruCache<String, Bitmap> InitializeMemoryCache() {
        // Heap limit in KiB, with one eighth used as the cache budget, e.g. a 256 MiB heap gives
        // 262144 KiB and a 32768 KiB cache; each bitmap counts by its size in KiB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        // The sizeOf override makes the budget count kilobytes, not entries. Without it each
        // bitmap would count as 1, and a 32768 budget would allow 32768 bitmaps of any size.
        return new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Inserts only when the key is absent, so an existing bitmap for the key is never replaced.
     * The lookup also marks that entry as recently used. LruCache.put rejects a null key or value;
     * that exception is logged and ignored.
     */
    public static void AddBitmapToMemoryCache(LruCache<String, Bitmap> mMemoryCache, String key, Bitmap bitmap) {
        if (GetBitmapFromMemCache(mMemoryCache, key) == null) {
            try {
                mMemoryCache.put(key, bitmap);
            } catch (Exception ex) {
                Log.e("Error", "Error: " + ex.toString(), ex);
            }
        }
    }

    /**
     * A null key makes LruCache.get throw; this is caught and reported as a miss (null).
     */
    public static Bitmap GetBitmapFromMemCache(LruCache<String, Bitmap> mMemoryCache, String key) {
        try {
            return mMemoryCache.get(key);
        } catch (Exception ex) {
            Log.e("Error", "Error: " + ex.toString(), ex);
            return null;
        }
    }

    /**
     * Short toast at the default position.
     */
    public static void ShowMessageToast(Context pCurrentActivity, String pMessage) {
        Toast.makeText(pCurrentActivity, pMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Long toast pinned to the top of the screen.
     */
    public static void ShowMessageToastLong(Context pCurrentActivity, String pMessage) {
        Toast toast = Toast.makeText(pCurrentActivity, pMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * Groups consecutive events with the same "Ch" into one list per EPGChannel. The LinkedHashMap
     * keeps channels in the order their runs appear. The input must already be grouped by channel.
     * If a channel reappears after another, a second key is built for it, and the outcome depends
     * on EPGChannel's equality. The channel logo and name come from the last event of each run. On
     * a JSONException the map built so far is returned and the pending run is dropped.
     */
    public static Map<EPGChannel, List<EPGEvent>> MakeProgramGuideObjects(Context pCurrentActivity, JSONArray xArr) {
        Map<EPGChannel, List<EPGEvent>> xMapProgramGuide = Maps.newLinkedHashMap();
        try {
            List<EPGEvent> productEvents = Lists.newArrayList();
            JSONObject old = new JSONObject();
            String xImageUrl = pCurrentActivity.getString(R.string.channel_folder_url) + "/";
            int xCurrentChannelId = 0;
            for (int x = 0; x < xArr.length(); x++) {
                JSONObject json = xArr.getJSONObject(x);
                // Seeding the current id from the first element stops the first iteration from
                // flushing an empty run.
                if (x == 0) {
                    xCurrentChannelId = json.getInt("Ch");
                }
                // On a channel change, the finished run is stored under a channel built from the
                // previous event (old). For example, with "Ch" values 5, 5, 7, the two events for
                // 5 are stored when the 7 arrives.
                if (xCurrentChannelId != json.getInt("Ch") && productEvents.size() > 0) {
                    xMapProgramGuide.put(new EPGChannel(xImageUrl + old.getString("Im"), old.getString("Cn"), old.getInt("Ch")), productEvents);
                    productEvents = Lists.newArrayList();
                }
                productEvents.add(new EPGEvent(json.getLong("St"), json.getLong("En"), json.getString("Nm"), json.getInt("Vr"), json.getInt("Id"), json.getInt("Ch"), json.getInt("Rc")));
                xCurrentChannelId = json.getInt("Ch");
                old = json;
            }
            // Flushes the last run, which the loop never stores itself; an empty array leaves the
            // map empty.
            if (productEvents.size() > 0) {
                xMapProgramGuide.put(new EPGChannel(xImageUrl + old.getString("Im"), old.getString("Cn"), old.getInt("Ch")), productEvents);
            }
        } catch (JSONException je) {
            Log.e("Error", "Error: " + je.toString(), je);
        }
        return xMapProgramGuide;
    }

    /**
     * Loads the stream into the session's receiver with autoplay on, starting at position 0. True
     * only means the load call itself did not throw; what the receiver does afterwards is not
     * checked. A session without a remote media client makes load throw NullPointerException
     * inside the try, so the result is false.
     */
    public static boolean PlayInChromecast(CastSession pCastSession, Streaming pStreaming, String pTitle, String pSubtitle, String pImage, int pDurationSeconds) {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, pTitle);
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, pSubtitle);
        mediaMetadata.addImage(new WebImage(Uri.parse(pImage)));
        // The content type is always HLS, whatever pStreaming's own format; the duration goes from
        // seconds to milliseconds in int arithmetic, so values above about 2147483 seconds
        // overflow.
        MediaInfo selectedMediaInfo = new MediaInfo.Builder(pStreaming.uri).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("application/x-mpegurl").setMetadata(mediaMetadata).setStreamDuration(pDurationSeconds * 1000).build();
        RemoteMediaClient xRemoteMediaClient = pCastSession.getRemoteMediaClient();
        try {
            xRemoteMediaClient.load(selectedMediaInfo, true, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Requires a session that has a remote media client; there is no null check before stop().
     */
    public static void StopInChromecast(CastSession pCastSession) {
        RemoteMediaClient xRemoteMediaClient = pCastSession.getRemoteMediaClient();
        xRemoteMediaClient.stop();
    }

    public static void CancelNotification(Context pCurrentActivity, int pNotificationId) {
        ((NotificationManager) pCurrentActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(pNotificationId);
    }

    /**
     * Posts the notification through a ShowNotificationMedia task using id 1, the same id
     * CancelChromecastNotification cancels, so only one such notification exists at a time.
     */
    public static void ShowChromecastNotification(Context pCurrentActivity, String pTitle, String pSubtitle, String pImage, Class pClass) {
        new ShowNotificationMedia(pCurrentActivity, 1, false, pCurrentActivity.getString(R.string.playing_in_chromecast), R.drawable.cast_icon, pTitle, pCurrentActivity.getString(R.string.playing_in_chromecast), pSubtitle, pImage, pClass).execute();
    }

    public static void CancelChromecastNotification(Context pCurrentActivity) {
        CancelNotification(pCurrentActivity, 1);
    }

    /**
     * Chooses a template: all three zero gives "". A year or month of zero or less selects
     * date_format_y; only a missing day selects date_format_my; otherwise date_format_dmy. With
     * (5, 3, 0), the my template gets "5" and GetMonthName(3). With (0, 3, 10), the y template is
     * still used, so "[Year]" becomes "0".
     */
    public static String FormatDateToText(Context pCurrentActivity, int pYear, int pMonth, int pDay) {
        String xText = "";
        if (pYear == 0 && pMonth == 0 && pDay == 0) {
            return "";
        }
        if (pYear <= 0 || pMonth <= 0 || pDay <= 0) {
            xText = (pYear <= 0 || pMonth <= 0) ? pCurrentActivity.getString(R.string.date_format_y) : pCurrentActivity.getString(R.string.date_format_my);
        } else {
            xText = pCurrentActivity.getString(R.string.date_format_dmy);
        }
        return xText.replace("[Year]", Integer.toString(pYear)).replace("[MonthName]", GetMonthName(pCurrentActivity, pMonth)).replace("[Day]", Integer.toString(pDay));
    }

    /**
     * Maps 1 to 12 onto localized month-name resources; any other number gives "", so an unfilled
     * [MonthName] placeholder disappears.
     */
    public static String GetMonthName(Context pCurrentActivity, int pMonthNumber) {
        switch (pMonthNumber) {
            case 1:
                return pCurrentActivity.getString(R.string.january);
            case 2:
                return pCurrentActivity.getString(R.string.february);
            case 3:
                return pCurrentActivity.getString(R.string.march);
            case 4:
                return pCurrentActivity.getString(R.string.april);
            case 5:
                return pCurrentActivity.getString(R.string.may);
            case 6:
                return pCurrentActivity.getString(R.string.june);
            case 7:
                return pCurrentActivity.getString(R.string.july);
            case 8:
                return pCurrentActivity.getString(R.string.august);
            case 9:
                return pCurrentActivity.getString(R.string.september);
            case 10:
                return pCurrentActivity.getString(R.string.october);
            case 11:
                return pCurrentActivity.getString(R.string.november);
            case 12:
                return pCurrentActivity.getString(R.string.december);
            default:
                return "";
        }
    }

    /**
     * Asks only the system about the active network, without any network request. It is false when
     * there is no connectivity service, no active network, or the state is not CONNECTED.
     */
    public static boolean IsConnectedOld(Context pCurrentActivity) {
        ConnectivityManager cm = (ConnectivityManager) pCurrentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || activeNetwork.getState() != NetworkInfo.State.CONNECTED) {
            return false;
        }
        return true;
    }

    /**
     * An instance method, because the inner task class needs an enclosing Functions object. get()
     * blocks the calling thread until the background probe finishes; an execution failure or
     * interruption counts as not connected.
     */
    public boolean IsConnected(Context pCurrentActivity) {
        try {
            return new ValidateAvailableHost(pCurrentActivity).execute().get();
        } catch (ExecutionException e) {
            return false;
        } catch (InterruptedException e2) {
            return false;
        }
    }

    /**
     * Probes connectivity in two steps: there must be a connected active network, and
     * connection_validate_url must answer HTTP 200. The empty hook methods do nothing.
     */
    private class ValidateAvailableHost extends AsyncTask<String, Float, Boolean> {
        private Context mAppContext;

        ValidateAvailableHost(Context pAppContext) {
            this.mAppContext = pAppContext;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
        }

        @Override
        protected Boolean doInBackground(String... str) {
            ConnectivityManager cm = (ConnectivityManager) this.mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                return false;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(this.mAppContext.getString(R.string.connection_validate_url)).openConnection();
                // Only the connect step has a limit, 2000 ms; a malformed URL or any I/O failure
                // returns false.
                connection.setConnectTimeout(2000);
                connection.connect();
                // Any status other than 200, including redirects, counts as unavailable.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                }
                return false;
            } catch (MalformedURLException e) {
                return false;
            } catch (IOException e2) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Linear search that returns the index of the first Streaming whose id equals pId. It returns
     * -999 when none matches, a value the two neighbour lookups below test for explicitly.
     */
    public static Integer GetIndexById(ArrayList<Streaming> pArray, Integer pId) {
        int xArraySize = pArray.size();
        for (int x = 0; x < xArraySize; x++) {
            if (pArray.get(x).id.equals(pId)) {
                return x;
            }
        }
        return -999;
    }

    /**
     * Returns null when the id is absent or already last: with three items and the current one at
     * index 2, the next index 3 exceeds size - 1 = 2.
     */
    public static Streaming GetNextStreaming(ArrayList<Streaming> pArray, Integer pCurrentId) {
        int xIndex = GetIndexById(pArray, pCurrentId);
        if (xIndex == -999) {
            return null;
        }
        int xIndex2 = xIndex + 1;
        if (pArray.size() - 1 < xIndex2) {
            return null;
        }
        return pArray.get(xIndex2);
    }

    /**
     * Returns null when the id is absent or already first, because index 0 minus 1 is negative.
     */
    public static Streaming GetPrevStreaming(ArrayList<Streaming> pArray, Integer pCurrentId) {
        int xIndex = GetIndexById(pArray, pCurrentId);
        if (xIndex == -999) {
            return null;
        }
        int xIndex2 = xIndex - 1;
        if (xIndex2 < 0) {
            return null;
        }
        return pArray.get(xIndex2);
    }

    /**
     * Copies ten login fields into storage in order, then resets WatchSessionId to "". getString
     * throws when a key is missing, so the remaining writes are skipped but the earlier ones stay
     * stored. The stored SerialNumber then takes precedence in GetSerialNumber.
     */
    public static void LoadUserData(JSONObject pData, Context pContext) {
        try {
            SetStorageValue(pContext, "ContactId", pData.getString("ContactId"));
            SetStorageValue(pContext, "FirstName", pData.getString("FirstName"));
            SetStorageValue(pContext, "LastName", pData.getString("LastName"));
            SetStorageValue(pContext, "Token", pData.getString("Token"));
            SetStorageValue(pContext, "LoginLogId", pData.getString("LoginLogId"));
            SetStorageValue(pContext, "CurrentSessionId", pData.getString("CurrentSessionId"));
            SetStorageValue(pContext, "DeviceId", pData.getString("DeviceId"));
            SetStorageValue(pContext, "SerialNumber", pData.getString("SerialNumber"));
            SetStorageValue(pContext, "OrgDescription", pData.getString("OrgDescription"));
            SetStorageValue(pContext, "OrgImage", pData.getString("OrgImage"));
            SetStorageValue(pContext, "WatchSessionId", "");
        } catch (JSONException ex) {
            Log.e("Error", "Error: " + ex.toString(), ex);
        }
    }

    /**
     * Downloads and decodes only urls[0]. On any failure the bitmap is null. onPostExecute still
     * runs on the UI thread, setting that null bitmap, showing the image view and hiding the
     * progress bar.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView oImage;
        ProgressBar oProgress;

        public DownloadImageTask(ImageView pImage, ProgressBar pProgress) {
            this.oImage = pImage;
            this.oProgress = pProgress;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap oLogo = null;
            String urldisplay = urls[0];
            try {
                InputStream in = new URL(urldisplay).openStream();
                oLogo = BitmapFactory.decodeStream(in);
                return oLogo;
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                return oLogo;
            }
        }

        @Override
        protected void onPostExecute(Bitmap oLogo) {
            this.oImage.setImageBitmap(oLogo);
            this.oImage.setVisibility(View.VISIBLE);
            this.oProgress.setVisibility(View.GONE);
        }
    }
}
