/*
 * Drives the credentials sign-in screen by typing into its fields and clicking sign in. Good
 * credentials store the contact id, an empty password is refused at once, and a wrong one shows
 * the invalid-user status. An account whose only session is taken on another device is sent to the
 * concurrent-sessions screen, whose second content child leads back to sign-in.
 */
package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.ConcurrentSessionsActivity;
import com.belvevel.gotv.mobile.activities.CredentialsLoginActivity;
import com.belvevel.gotv.mobile.objects.Functions;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

public class SignInTest extends AppTestBase {
    private static CredentialsLoginActivity typeAndSignIn(CredentialsLoginActivity pLogin, String pUserName, String pPassword) {
        ((EditText) pLogin.findViewById(R.id.txtUserName)).setText(pUserName);
        ((EditText) pLogin.findViewById(R.id.txtPassword)).setText(pPassword);
        // Returns the same activity, so one screen can be reused for several attempts.
        pLogin.findViewById(R.id.btnSignIn).performClick();
        return pLogin;
    }

    @Test
    public void goodUserNameAndPasswordLeadHome() {
        signIn("ana", "ana123");
        assertEquals("1001", Functions.GetStorageValue(app(), "ContactId"));
    }

    @Test
    public void emptyOrWrongPasswordStaysOnSignIn() {
        CredentialsLoginActivity oLogin = typeAndSignIn(open(CredentialsLoginActivity.class), "ana", "");
        TextView txtStatus = oLogin.findViewById(R.id.txtStatus);
        assertEquals(app().getString(R.string.empty_credentials), txtStatus.getText().toString());
        // The button staying enabled is taken as the sign that no request started, so the empty
        // check must run before any call.
        assertTrue("no sign-in call started", oLogin.findViewById(R.id.btnSignIn).isEnabled());

        typeAndSignIn(oLogin, "ana", "wrong");
        // The wrong password is only known after the answer arrives, so the status text is waited
        // on and not read at once.
        waitUntil(() -> app().getString(R.string.invalid_user).equals(txtStatus.getText().toString()));
        assertNull(shadowOf(oLogin).getNextStartedActivity());
    }

    @Test
    public void allSessionsInUseLeadToConcurrentSessionsScreen() throws Exception {
        // Ben's only session is taken by another device.
        String strUrl = (app().getString(R.string.ws_root_url) + "/" + app().getString(R.string.ws_credentials_login))
                .replace("[UserName]", "ben").replace("[Password]", "ben123").replace("[SerialNumber]", "other-device")
                .replaceAll("\\[\\w+\\]", "");
        // try-with-resources closes the stream even if the assertion fails.
        try (InputStream in = new URL(strUrl).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("LoginSuccess"));
        }

        CredentialsLoginActivity oLogin = typeAndSignIn(open(CredentialsLoginActivity.class), "ben", "ben123");
        Intent oNext = nextStarted(oLogin);
        assertOpens(ConcurrentSessionsActivity.class, oNext);

        ConcurrentSessionsActivity oScreen = open(ConcurrentSessionsActivity.class, oNext);
        ViewGroup oContent = (ViewGroup) ((ViewGroup) oScreen.findViewById(android.R.id.content)).getChildAt(0);
        // The button has no id used here, so it is clicked by position as child 1 of the layout
        // root.
        oContent.getChildAt(1).performClick();
        assertOpens(CredentialsLoginActivity.class, shadowOf(oScreen).getNextStartedActivity());
    }
}
