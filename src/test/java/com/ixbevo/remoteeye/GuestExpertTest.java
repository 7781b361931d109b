/*
 * Drives the guest-expert button through its dialogs. Answers from the server make the button
 * visible, and a yes to its question opens a choice between a short code and an email invitation.
 * Each choice ends in a server request and a result message. The helpers always act on the latest
 * alert dialog, so each step relies on the click before it having opened the dialog it expects. A
 * second test posts ServerResponseEvent values straight to the bus to show which answers change
 * the button and which open messages, then checks the email validator on good and bad addresses.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.ixbevo.remoteeye.events.ServerResponseEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** A17 guest expert: the server decides the button, gives a short code and takes email invitations. */
public class GuestExpertTest extends AppTest {

    /**
     * Returns whichever alert dialog was shown last, so callers must read it only after the click
     * that opens the dialog they mean.
     */
    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Clicks the positive button of the latest dialog, then runs the looper once so work posted by
     * the click, such as the next dialog or a server request, happens before the caller looks.
     */
    private void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(0);
    }

    /** The button, its question answered yes, then one of the two options. */
    private void option(int id) {
        // The question must be the remote-expert one; asserting its text first stops the yes from
        // landing on some other dialog.
        activity.findViewById(R.id.btnInverterLayout).performClick();
        assertEquals(activity.getString(R.string.create_remote_expert_for_getsupport), message());
        yes();
        // The option is looked up inside the dialog the yes opened, not in the activity.
        dialog().findViewById(id).performClick();
    }

    @Test
    public void serverShowsTheButtonGivesACodeAndTakesAnInvitation() {
        View button = activity.findViewById(R.id.btnInverterLayout);
        // The show-button request is awaited twice, once at start and once more after the pushed
        // validation, with the email request following it.
        runUntil(() -> button.getVisibility() == View.VISIBLE);
        await("/ExternalApps/ShowButtonInvertedAndroid");
        await("deviceconnected");
        server.push("gotValidation");
        await("/ExternalApps/ShowButtonInvertedAndroid");
        await("/ExternalApps/GetEmailAddressInverted");
        // Half a second of looper time lets the responses to those requests settle before the
        // first click.
        run(500);

        option(R.id.btnShortCode);
        assertEquals(activity.getString(R.string.codeForACall), message());
        yes();
        await("/PartnerAccount/ConnectWithGuestCode");
        runUntil(() -> message().startsWith(activity.getString(R.string.shortCodeUrlTextExpert)));
        // The (?s) flag lets .* cross lines: the message must end with the server's url plus
        // "guest ", a blank line, a label ending in a colon, and a space before exactly six
        // digits.
        assertTrue(message(), message().matches("(?s).*\n" + server.url() + "guest \n\n.*:\n \\d{6}"));

        option(R.id.btnEmail);
        AlertDialog form = dialog();
        EditText email = form.findViewById(R.id.etEmail);
        // An address without @ is refused on the device with the invalid-email message, so no
        // dialog asks yes first.
        email.setText("guest.example.com");
        form.findViewById(R.id.btnSendEmail).performClick();
        assertEquals(activity.getString(R.string.invalid_email), message());
        email.setText("guest@example.com");
        form.findViewById(R.id.btnSendEmail).performClick();
        yes();
        // get(1) reads the invitation request's second argument, a map of the device's uid and the
        // typed address.
        assertEquals(Map.of("uidApi", "5f3a9c0e12b4d678", "userName", "guest@example.com"), await("/PartnerAccount/InviteInverted").get(1));
        runUntil(() -> message().equals(activity.getString(R.string.inverted_email_sent_ok)));
    }

    @Test
    public void answersDecideTheButtonAndTheMessages() {
        View button = activity.findViewById(R.id.btnInverterLayout);
        runUntil(() -> button.getVisibility() == View.VISIBLE);
        EventBus.getDefault().post(new ServerResponseEvent("BtnGuestExpert", "0"));
        assertEquals(View.INVISIBLE, button.getVisibility());
        EventBus.getDefault().post(new ServerResponseEvent("BtnGuestExpert", "1"));
        assertEquals(View.VISIBLE, button.getVisibility());
        EventBus.getDefault().post(new ServerResponseEvent("BtnGuestExpert", "USER_EXISTS"));
        assertEquals(activity.getString(R.string.user_exist_other_device_inverter), message());
        EventBus.getDefault().post(new ServerResponseEvent("BtnGuestExpert", "SENDEMAILFAIL"));
        assertEquals(activity.getString(R.string.email_failed_contact_administrator), message());
        // An empty answer and an answer for another class change nothing: the last message and the
        // visible button stay as they were.
        EventBus.getDefault().post(new ServerResponseEvent("BtnGuestExpert", ""));
        EventBus.getDefault().post(new ServerResponseEvent("OtherClass", "0"));
        assertEquals(activity.getString(R.string.email_failed_contact_administrator), message());
        assertEquals(View.VISIBLE, button.getVisibility());

        assertTrue(Utils.validateEmail("guest.name+1@mail.example.com"));
        // Each bad case lacks something a valid address needs: a local part, an @, a domain, a dot
        // in the domain, or it holds a space.
        for (String bad : new String[]{"", "guest", "guest@", "@example.com", "guest@example", "gu est@example.com"}) {
            assertFalse(bad, Utils.validateEmail(bad));
        }
    }
}
