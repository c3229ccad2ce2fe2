/*
 * Starts the app through SplashActivity with a launcher intent and checks where it leads. A fresh
 * device goes to sign-in, a stored session goes home, and an old installed version name goes to
 * the update screen, whose link starts a view intent for the download address.
 */
package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvevel.gotv.mobile.activities.ChannelListActivity;
import com.belvevel.gotv.mobile.activities.CredentialsLoginActivity;
import com.belvevel.gotv.mobile.activities.HomeActivity;
import com.belvevel.gotv.mobile.activities.SplashActivity;
import com.belvevel.gotv.mobile.activities.UpdateAppVersionActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {
    /** Starts the app as the launcher does and returns the screen the splash leads to. */
    private static Intent start() {
        Intent oLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashActivity.class);
        // Only the first screen that the splash starts is returned; it is not opened.
        return nextStarted(open(SplashActivity.class, oLaunch));
    }

    @Test
    public void newDeviceSignsInThenStoredSessionGoesHome() {
        assertOpens(CredentialsLoginActivity.class, start());
        signIn("ana", "ana123");
        assertOpens(HomeActivity.class, start());
    }

    @Test
    public void staleAppVersionLeadsToUpdateScreen() {
        signIn("ana", "ana123");
        // Setting the version name in the shadow package manager makes the app see itself as 0.9.0
        // without changing the build.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9.0";

        // The version check is not limited to the splash: opening ChannelListActivity must also
        // lead to the update screen.
        assertOpens(UpdateAppVersionActivity.class, nextStarted(open(ChannelListActivity.class)));

        Intent oUpdate = start();
        assertOpens(UpdateAppVersionActivity.class, oUpdate);
        UpdateAppVersionActivity oScreen = open(UpdateAppVersionActivity.class, oUpdate);
        oScreen.findViewById(R.id.txtLink).performClick();
        Intent oView = shadowOf(oScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, oView.getAction());
        assertEquals(app().getString(R.string.download_sdk_url), oView.getDataString());
    }
}
