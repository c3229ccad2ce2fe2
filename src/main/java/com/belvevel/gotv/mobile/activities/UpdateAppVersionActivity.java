/*
 * Shown when the app version is rejected at startup. It clears the stored values on creation and
 * offers a link that opens the download URL from resources through an ACTION_VIEW intent.
 */
package com.belvevel.gotv.mobile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;

public class UpdateAppVersionActivity extends AppCompatActivity {
    private Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updateappversion_activity);

        // Logout runs as soon as the screen is created, so the stored session is cleared even if
        // the user leaves without tapping the link.
        Logout();
        LoadVariables();
    }

    private void LoadVariables() {
        Functions.SetActionBar(getSupportActionBar(),"","",false, null,true,0);

        TextView oTxtLink = (TextView)findViewById(R.id.txtLink);

        oTxtLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse(getApplicationContext().getString(R.string.download_sdk_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    protected void Logout() {
        Functions.ClearStorageValues(getApplicationContext());
    }
}
