package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.CredentialsLoginActivity;
import com.belvevel.gotv.mobile.activities.HomeActivity;
import com.belvevel.gotv.mobile.service.WebService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the web-service replacement reset to its data, a simulated device with an
 * android_id, and waiting for the app's background work (AsyncTasks run on real threads and post
 * their results to the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Written as the device's android_id before every test.
     */
    protected static final String SERIAL = "test-device-0001";

    @Before
    public void startDevice() {
        WebService.start();
        // Returns the replaced web service to its starting data, so no test sees another test's
        // changes.
        WebService.reset();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, SERIAL);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most thirty seconds. */
    protected static void waitUntil(BooleanSupplier pCondition) {
        // Hard limit of 30 s, so a screen that never loads fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Results that the background threads post to the main looper run only when it is
            // idled; the condition is checked after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (pCondition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try {
                // Gives the real background threads time to finish between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen the activity starts and returns its intent. */
    protected static Intent nextStarted(Activity pActivity) {
        // An array so the lambda can store the intent.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept on the first
        // non-null read.
        waitUntil(() -> (next[0] = shadowOf(pActivity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The text of each row of the screen's list as the user sees it, once loaded. */
    protected static List<String> rows(Activity a, int pListId, int pTextId) {
        ListView lst = a.findViewById(pListId);
        // The screen sets its adapter only after its load completes.
        waitUntil(() -> lst.getAdapter() != null);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lst.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row, so the text comes from the adapter, not from
            // what is on screen.
            l.add(((TextView) lst.getAdapter().getView(i, null, lst).findViewById(pTextId)).getText().toString());
        }
        return l;
    }

    /** Taps a row of the screen's list and returns the intent of the screen it opens. */
    protected static Intent tap(Activity a, int pListId, int pPosition) {
        ListView lst = a.findViewById(pListId);
        // The row's id is passed as its position, the same value the adapters return from
        // getItemId.
        lst.performItemClick(lst.getAdapter().getView(pPosition, null, lst), pPosition, pPosition);
        return nextStarted(a);
    }

    /** Opens the screen with no one signed in: once its load ends, it stays open and empty. */
    protected static void opensSignedOut(Class<? extends Activity> pClass, Intent pIntent) {
        // Cleared so a dialog from an earlier screen cannot satisfy the wait below.
        ShadowDialog.reset();
        Activity a = open(pClass, pIntent);
        // The load is over once its dialog has shown and been dismissed.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    protected static void assertOpens(Class<? extends Activity> pClass, Intent pIntent) {
        assertEquals(pClass.getName(), pIntent.getComponent().getClassName());
    }

    protected static <T extends Activity> T open(Class<T> pClass) {
        return open(pClass, new Intent(app(), pClass));
    }

    protected static <T extends Activity> T open(Class<T> pClass, Intent pIntent) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(pClass, pIntent).setup().get();
    }

    /** Signs in on the sign-in screen as a user does; the app then holds the session. */
    protected static void signIn(String pUserName, String pPassword) {
        CredentialsLoginActivity oLogin = open(CredentialsLoginActivity.class);
        ((EditText) oLogin.findViewById(R.id.txtUserName)).setText(pUserName);
        ((EditText) oLogin.findViewById(R.id.txtPassword)).setText(pPassword);
        oLogin.findViewById(R.id.btnSignIn).performClick();
        // Only a successful sign-in opens HomeActivity.
        assertOpens(HomeActivity.class, nextStarted(oLogin));
    }
}
