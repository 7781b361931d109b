/*
 * Tests the linked experts list opened from the call button: how the experts are ordered, which
 * notification question a row asks, and which answer requests a call. The list is read through its
 * adapter, and rows are built with getView and clicked. Each choice is checked by the hub call or
 * HTTP request the app makes next and by the toast it shows. One test uses the server's list, and
 * the other posts ServerResponseEvent objects directly on the event bus.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixbevo.remoteeye.events.ServerResponseEvent;
import com.ixbevo.remoteeye.ui.linkedexperts.LinkedExpert;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A16 linked experts: the server's list in its groups, notifications and call requests. */
public class ExpertsTest extends AppTest {
    private static final String UID = "5f3a9c0e12b4d678";

    private ListView list() {
        return activity.findViewById(R.id.linked_experts_list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        // The list is empty while no adapter is set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((LinkedExpert) adapter.getItem(i)).getName());
        return names;
    }

    /** The row as the list shows it. */
    private View row(int position) {
        // Builds a fresh row from the adapter, so clicking it runs the row's own listener without
        // a laid-out list.
        return list().getAdapter().getView(position, null, list());
    }

    /** Clicks the row, checks the notification question and answers it. */
    private void pick(int position, int question, int button) {
        row(position).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    private void toast(int text) {
        runUntil(() -> ShadowToast.showedToast(activity.getString(text)));
    }

    @Test
    public void listsTheServersExpertsNotifiesAndCallsThem() {
        await("deviceconnected");
        activity.findViewById(R.id.btnMakeCall).performClick();
        runUntil(() -> names().size() == 3);
        assertEquals(List.of("Laura Expert", "Marc Offline", "Old Account"), names());
        // The list is requested twice while it stays open.
        await("/ExternalApps/GetLinkedExperts");
        await("/ExternalApps/GetLinkedExperts");

        pick(1, R.string.notificationEmail, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Map.of("userName", "Marc Offline"), await("/ExternalApps/SendEmailToExpert").get(0));
        assertEquals(activity.getString(R.string.notificationSent), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.linkedExpertsView).getVisibility());
        // With the list closed, no further list request arrives, so the refresh has stopped.
        for (int i = 0; i < 120; i++) run(50);
        assertNull(server.await("/ExternalApps/GetLinkedExperts", 0));

        activity.findViewById(R.id.btnMakeCall).performClick();
        runUntil(() -> names().size() == 3);
        pick(0, R.string.notificationSmsEmail, DialogInterface.BUTTON_NEGATIVE);
        // The negative answer asks expert 7 for a call without sending a notification.
        assertEquals(List.of(UID, 7L), await("askForCallFromExpert"));
        server.push("rejectDeviceCall", 7);
        toast(R.string.deviceCallRejected);

        // The positive answer sends SMS and email and then asks for the call, which is left
        // unanswered and ends in the timeout toast.
        pick(0, R.string.notificationSmsEmail, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Map.of("userName", "Laura Expert"), await("/ExternalApps/SendSmsToExpert").get(0));
        await("/ExternalApps/SendEmailToExpert");
        await("askForCallFromExpert");
        toast(R.string.deviceCallTimeOut);

        pick(0, R.string.notificationSmsEmail, DialogInterface.BUTTON_NEGATIVE);
        await("askForCallFromExpert");
        server.push("getCallOT", "key", "session-a16", "token", "{}", 1);
        toast(R.string.deviceCallAccepted);
    }

    @Test
    public void groupsExpertsAndAsksOnlyForTheNotificationsTheyAllow() {
        await("deviceconnected");
        // Each entry is a name followed by four colon-separated fields, with the id third; a true
        // fourth field allows email and a true fifth allows SMS.
        EventBus.getDefault().post(new ServerResponseEvent("LinkedExpertsManager", "[\"Off:false:1:false:false\",\"Sms:false:2:false:true\","
                + "\"On:true:3:false:false\",\"Mail:false:4:true:false\",\"Both:true:5:true:true\"]"));
        EventBus.getDefault().post(new ServerResponseEvent("LinkedExpertsManager", "OK"));
        // Entries with a true second field come first in their given order, and the entry with
        // neither notification comes last.
        assertEquals(List.of("On", "Both", "Sms", "Mail", "Off"), names());

        // Only Both, whose second field is true, asks for a call on the negative answer; the
        // single call awaited with id 5 and the empty wait below show that Sms and Mail send none.
        pick(1, R.string.notificationSmsEmail, DialogInterface.BUTTON_NEGATIVE);
        pick(2, R.string.notificationSms, DialogInterface.BUTTON_NEGATIVE);
        pick(3, R.string.notificationEmail, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(UID, 5L), await("askForCallFromExpert"));
        // A row with a false second field and no notifications cannot be clicked.
        assertFalse(row(4).isClickable());
        // A row with a true second field and no notifications asks for the call without a
        // question.
        row(0).performClick();
        assertEquals(List.of(UID, 3L), await("askForCallFromExpert"));
        assertNull(server.await("askForCallFromExpert", 0));

        ListAdapter before = list().getAdapter();
        // An empty list installs a new adapter and shows no names.
        EventBus.getDefault().post(new ServerResponseEvent("LinkedExpertsManager", "[]"));
        assertNotSame(before, list().getAdapter());
        assertEquals(List.of(), names());
    }
}
