/*
 * Drives the home screen under Robolectric. It clicks each module button and checks the intent
 * that the click starts. It also checks that the live TV screen's custom action bar takes the
 * module colour, and follows catch-up for an account with no plan to the screen that says so.
 * openModule reads the started intent from the activity's shadow, so every click must be followed
 * by exactly one read before the next click.
 */
package com.belvevel.gotv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevel.gotv.mobile.activities.ChannelListActivity;
import com.belvevel.gotv.mobile.activities.HomeActivity;
import com.belvevel.gotv.mobile.activities.ProgramGuideActivity;
import com.belvevel.gotv.mobile.activities.RecordingListActivity;
import com.belvevel.gotv.mobile.activities.VodCategoryListActivity;
import com.belvevel.gotv.mobile.activities.WatchTvActivity;
import com.belvevel.gotv.mobile.activities.WithoutPlanActivity;

import org.junit.Test;

public class HomeTest extends AppTestBase {
    /**
     * getNextStartedActivity takes the oldest unread started intent off the shadow's queue. A
     * click that starts nothing gives null here, or an intent left unread from an earlier click.
     */
    private static Intent openModule(HomeActivity pHome, int pButton) {
        pHome.findViewById(pButton).performClick();
        return shadowOf(pHome).getNextStartedActivity();
    }

    @Test
    public void homeOpensEachModule() {
        signIn("ana", "ana123");
        HomeActivity oHome = open(HomeActivity.class);
        assertOpens(WatchTvActivity.class, openModule(oHome, R.id.btnLiveTv));
        assertOpens(ProgramGuideActivity.class, openModule(oHome, R.id.btnGuide));
        assertOpens(RecordingListActivity.class, openModule(oHome, R.id.btnRecordings));
        // Catch-up and VOD are also checked for the Title extra that they put on the intent, not
        // only for the class they open.
        Intent oCatchUp = openModule(oHome, R.id.btnCatchUp);
        assertOpens(ChannelListActivity.class, oCatchUp);
        assertEquals(app().getString(R.string.catch_up), oCatchUp.getStringExtra("Title"));
        Intent oVod = openModule(oHome, R.id.btnVod);
        assertOpens(VodCategoryListActivity.class, oVod);
        assertEquals(app().getString(R.string.vod), oVod.getStringExtra("Title"));
    }

    @Test
    public void moduleScreenHeaderTakesModuleColour() {
        signIn("ana", "ana123");
        // The header is the action bar's custom view, so the title text and the coloured header
        // are looked up inside getCustomView.
        View oBar = open(WatchTvActivity.class).getSupportActionBar().getCustomView();
        assertEquals(app().getString(R.string.live_tv), ((TextView) oBar.findViewById(R.id.txtTitle)).getText().toString());
        View oHeader = oBar.findViewById(R.id.contentHeader);
        // The type check comes first, so a background that is not a plain colour fails as an
        // assertion and not as a ClassCastException on the cast below.
        assertTrue(oHeader.getBackground() instanceof ColorDrawable);
        assertEquals(app().getColor(R.color.module_watch), ((ColorDrawable) oHeader.getBackground()).getColor());
    }

    @Test
    public void accountWithoutPlanSeesWithoutPlanScreen() {
        signIn("carl", "carl123");
        Intent oCatchUp = openModule(open(HomeActivity.class), R.id.btnCatchUp);
        // Opening the catch-up channel list with the intent from home, as this account, must start
        // WithoutPlanActivity as its next screen.
        Intent oNext = nextStarted(open(ChannelListActivity.class, oCatchUp));
        assertOpens(WithoutPlanActivity.class, oNext);

        WithoutPlanActivity oScreen = open(WithoutPlanActivity.class, oNext);
        // The texts are reached by position: child 0 of android.R.id.content is the inflated root,
        // and its children 0 and 1 must be the title and the body text.
        ViewGroup oContent = (ViewGroup) ((ViewGroup) oScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app().getString(R.string.without_plan_title), ((TextView) oContent.getChildAt(0)).getText().toString());
        assertEquals(app().getString(R.string.without_plan_text), ((TextView) oContent.getChildAt(1)).getText().toString());
        // The back button sits in the custom action bar, and clicking it must finish the screen.
        oScreen.getSupportActionBar().getCustomView().findViewById(R.id.btnBack).performClick();
        assertTrue(oScreen.isFinishing());
    }
}
