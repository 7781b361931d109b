/*
 * Checks that partner behaviour follows the company name resource. beforeStart saves the
 * MainScreenUI companion's link-expert flag and constructs the first integration with its own name
 * before the activity exists, so the call button starts hidden. The test then shows the second
 * integration's dialog through a context whose resources answer that partner's name, and creates
 * the forwarding activity. resetLinkExpert restores the saved flag after each test.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.ixbevo.remoteeye.integrations.actimage.Actimage;
import com.ixbevo.remoteeye.integrations.danobat.DanobatIntegration;
import com.ixbevo.remoteeye.integrations.fractalia.FractaliaIntegration;
import com.ixbevo.remoteeye.ui.MainScreenUI;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A21 partners: the company name decides; Actimage forwards to MainActivity. */
public class PartnersTest extends AppTest {
    /**
     * The companion's flag as it was before this test's integration ran; resetLinkExpert writes it
     * back.
     */
    private Boolean showBtnLinkExpert;

    /** The shipped company name is neither partner's: Danobat's rule takes the name before the app starts. */
    @Override
    protected void beforeStart() {
        super.beforeStart();
        // Read before the integration is constructed, so the value restored afterwards is the one
        // from before this test's setup.
        showBtnLinkExpert = MainScreenUI.Companion.getShowBtnLinkExpert();
        new DanobatIntegration("Danobat");
    }

    /** The companion's value outlives the activity. */
    @After
    public void resetLinkExpert() {
        MainScreenUI.Companion.setShowBtnLinkExpert(showBtnLinkExpert);
    }

    /** The activity with resources that answer another company name. */
    private Context company(String name) {
        Resources own = activity.getResources();
        // Shares the activity's assets, display metrics and configuration and overrides only
        // getString; every id other than company_name falls through to the real lookup.
        Resources resources = new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.company_name ? name : super.getString(id);
            }
        };
        // Every other Context call still goes to the activity, so a caller asking
        // getResources().getString(R.string.company_name) gets the given name and nothing else
        // changes.
        return new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void danobatHidesTheCallButtonFractaliaShowsItsDialogActimageForwards() {
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnMakeCall).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtMakeCall).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        await("deviceconnected");
        // Toggling the main screen off and on again must not bring the call button back, which the
        // check after the mute button disappears confirms.
        server.push("showMainScreen", false);
        runUntil(() -> activity.findViewById(R.id.btnMuteMicrophone).getVisibility() == View.VISIBLE);
        server.push("showMainScreen", true);
        runUntil(() -> activity.findViewById(R.id.btnMuteMicrophone).getVisibility() == View.GONE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnMakeCall).getVisibility());

        // The app's own name is neither partner's, so the wrapped context is what makes this
        // dialog's name check succeed.
        FractaliaIntegration.showDialog(company("FRACTALIA"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Touching outside cannot dismiss it, so the positive button is the way out; run(10) lets
        // the dismissal be processed before isShowing is checked.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(10);
        assertFalse(dialog.isShowing());

        // Only create() is run, so the forward to MainActivity must be started from the create
        // step; the flags are compared exactly, so any extra flag fails.
        Actimage actimage = Robolectric.buildActivity(Actimage.class).create().get();
        Intent forward = shadowOf(actimage).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, forward.getFlags());
    }
}
