package com.belvevel.gotv.mobile.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on the simulated device against the replacement web service, as the launcher
 * does, and prints each screen it opens until one waits for the user. Asserts nothing; run it with
 * `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        WebService.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e7a1c90b2d34f68");
        Intent oIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity oActivity = Robolectric.buildActivity(SplashActivity.class, oIntent).create().start().resume().visible().get();
        Print(oActivity);
        long lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastChange < 5000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent oNext = shadowOf(oActivity).getNextStartedActivity();
            if (oNext == null) {
                Thread.sleep(100);
                continue;
            }
            Class<? extends Activity> oClass = Class.forName(oNext.getComponent().getClassName()).asSubclass(Activity.class);
            oActivity = Robolectric.buildActivity(oClass, oNext).create().start().resume().visible().get();
            Print(oActivity);
            lastChange = System.currentTimeMillis();
        }
        System.out.println("AppStart: waiting for the user on " + oActivity.getClass().getSimpleName());
    }

    private static void Print(Activity pActivity) {
        String strTitle = String.valueOf(pActivity.getTitle());
        if (pActivity instanceof AppCompatActivity && ((AppCompatActivity) pActivity).getSupportActionBar() != null) {
            View oBar = ((AppCompatActivity) pActivity).getSupportActionBar().getCustomView();
            TextView oTitle = oBar == null ? null : (TextView) oBar.findViewById(R.id.txtTitle);
            if (oTitle != null && oTitle.getText().length() > 0) strTitle = oTitle.getText().toString();
        }
        System.out.println("AppStart: " + pActivity.getClass().getSimpleName() + " - " + strTitle);
    }
}
