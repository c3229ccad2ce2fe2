package com.belvevel.gotv.mobile.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;

/**
 * Shown when the service answers "withoutplan": the account has no plan. The action bar's back
 * button closes it.
 */
public class WithoutPlanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.without_plan_activity);

        //Toolbar
        Functions.SetActionBar(getSupportActionBar(), "", "", true, this, true, 0);
    }
}
