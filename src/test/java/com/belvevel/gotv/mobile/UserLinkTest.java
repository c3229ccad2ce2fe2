/*
 * Starts the app on devices that sign in by user link, where the Android ID set in secure settings
 * is the serial number the device is known by. A linked device goes straight home. An unregistered
 * one shows its register code and stays put until WebService.linkDevice binds it, after which
 * Validate leads home.
 */
package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.HomeActivity;
import com.belvevel.gotv.mobile.activities.SplashActivity;
import com.belvevel.gotv.mobile.activities.UserLinkLoginActivity;
import com.belvevel.gotv.mobile.service.WebService;

import org.junit.Test;

public class UserLinkTest extends AppTestBase {
    /** Starts the app on a user-link device; the splash stores its DeviceId and opens the link screen. */
    private static UserLinkLoginActivity startOn(String pSerial) {
        // Robolectric lets the test write secure settings, so each test chooses the device's
        // Android ID before the splash reads it.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, pSerial);
        Intent oLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashActivity.class);
        Intent oNext = nextStarted(open(SplashActivity.class, oLaunch));
        assertOpens(UserLinkLoginActivity.class, oNext);
        return open(UserLinkLoginActivity.class, oNext);
    }

    @Test
    public void linkedDeviceGoesHome() {
        assertOpens(HomeActivity.class, nextStarted(startOn("LINK-0001")));
    }

    @Test
    public void unregisteredDeviceShowsRegisterCodeUntilLinked() {
        UserLinkLoginActivity oLink = startOn("LINK-0002");
        // The content layout is waited on because the device status arrives after the screen
        // opens.
        waitUntil(() -> oLink.findViewById(R.id.layContentMaster).getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.device_not_registered), ((TextView) oLink.findViewById(R.id.txtDeviceStatus)).getText().toString());
        assertEquals(View.VISIBLE, oLink.findViewById(R.id.layRegisterCode).getVisibility());
        assertEquals("Q7K2M9", ((TextView) oLink.findViewById(R.id.txtRegisterCodeValue)).getText().toString());
        // While the device is unlinked, no other screen may be started.
        assertNull(shadowOf(oLink).getNextStartedActivity());

        // The device is linked outside the screen, so the change is only checked when Validate is
        // clicked.
        WebService.linkDevice("LINK-0002", "ben");
        oLink.findViewById(R.id.btnValidate).performClick();
        assertOpens(HomeActivity.class, nextStarted(oLink));
    }
}
