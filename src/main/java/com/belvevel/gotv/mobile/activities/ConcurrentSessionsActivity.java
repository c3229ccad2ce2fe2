/*
 * On opening, clears all stored values, logging the user out, and shows a screen whose button
 * handler opens the login screen and closes this one.
 */
package com.belvevel.gotv.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;

public class ConcurrentSessionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.concurrentsessions_activity);

        //Action Bar
        final ActionBar ab = getSupportActionBar();
        // Sets the bar directly first; SetActionBar runs afterwards in LoadVariables, so its
        // settings win where they overlap.
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.logo);
        ab.setTitle("");

        // Storage is cleared as soon as the screen opens, before the user does anything.
        Logout();
        LoadVariables();
    }

    private void LoadVariables() {
        //Toolbar
        final ActionBar ab = getSupportActionBar();
        Functions.SetActionBar(ab,
                "",
                "",
                false,
                null,
                true,
                0);
    }

    /**
     * Its public View-taking signature fits a layout onClick attribute; finish removes this screen
     * so Back does not return to it.
     */
    public void redirectLogin(View v) {
        Intent intent = new Intent(ConcurrentSessionsActivity.this, CredentialsLoginActivity.class);
        startActivityForResult(intent, 0);
        finish();
    }

    //Logout
    protected void Logout() {
        Functions.ClearStorageValues(getApplicationContext());
    }
}
