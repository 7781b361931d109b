/*
 * Runs the linked-experts panel. Opening it shows the panel and fetches the expert list from the
 * server. Except on the Vuzix M400, the fetch then repeats every five seconds until closeList
 * stops it. Replies arrive as ServerResponseEvent, are parsed from a bracketed text format into
 * LinkedExpert objects, and are listed in this order: connected experts, then offline experts who
 * accept SMS or email, then the rest. linkedExpertClicked either starts a call at once through
 * HubManager and RemoteCallTimer, or first asks whether to notify the expert. While the panel is
 * open, the main-screen buttons can be neither clicked nor focused.
 */
package com.ixbevo.remoteeye.ui.linkedexperts;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevo.remoteeye.DeviceInformation;
import com.ixbevo.remoteeye.ErrorMessages;
import com.ixbevo.remoteeye.HubManager;
import com.ixbevo.remoteeye.NetworkUtils;
import com.ixbevo.remoteeye.R;
import com.ixbevo.remoteeye.ServerRequest;
import com.ixbevo.remoteeye.Utils;
import com.ixbevo.remoteeye.events.RejectedDeviceCallEvent;
import com.ixbevo.remoteeye.events.ServerResponseEvent;
import com.ixbevo.remoteeye.events.ShowMainScreenEvent;
import com.ixbevo.remoteeye.fontawesome.FontManager;
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetConnected;
import com.ixbevo.remoteeye.integrations.tellatec.events.OnHeadsetDisconnected;
import com.ixbevo.remoteeye.ui.GlassEE2Button;
import com.ixbevo.remoteeye.ui.MainScreenUI;
import com.ixbevo.remoteeye.ui.TextViewsUI;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedExpertsManager {

    private final Activity activity;
    private final HubManager hubManager;
    /**
     * Passed to ServerRequest as the request's tag and compared, ignoring case, with each response
     * event's class name, so this class only parses replies tagged with its own name.
     */
    private final String className = getClass().getSimpleName();
    private final TextViewsUI textViewsUI;
    private final RemoteCallTimer remoteCallTimer;

    /**
     * Reposts itself after each fetch, so one post gives a fetch every updateListDelay ms until
     * closeList removes it.
     */
    private Runnable updateListTimer;
    private final int updateListDelay = 5000;
    private final Handler updateListHandler = new Handler();

    private final View linkedExpertsView;
    private final ListView listView;
    private final TextView txtOpenLinkedExperts;
    private final TextView buttonOpenLinkedExperts;
    private TextView buttonCloseLinkedExperts;
    private boolean listActive = false;

    /**
     * Includes the open button itself, so it cannot be clicked again while the list is active and
     * start a second chain of timer posts.
     */
    private final View[] mainScreenButtons;

    /**
     * expertsList is what the adapter shows; it is rebuilt on each response by concatenating the
     * three groups below in order.
     */
    private final ArrayList<LinkedExpert> expertsList;
    private final ArrayList<LinkedExpert> connectedExperts;
    private final ArrayList<LinkedExpert> offlineExpertsWithNotifications;
    private final ArrayList<LinkedExpert> offlineExperts;


    public LinkedExpertsManager(Activity activity, HubManager hubManager) {
        this.activity = activity;
        this.hubManager = hubManager;
        textViewsUI = new TextViewsUI(activity);
        remoteCallTimer = new RemoteCallTimer(activity);
        updateListTimer = () -> {
            sendRequestGetLinkedExperts();
            updateListHandler.postDelayed(updateListTimer, updateListDelay);
        };

        linkedExpertsView = activity.findViewById(R.id.linkedExpertsView);
        listView = activity.findViewById(R.id.linked_experts_list);
        buttonOpenLinkedExperts = activity.findViewById(R.id.btnMakeCall);
        txtOpenLinkedExperts = activity.findViewById(R.id.txtMakeCall);
        textViewsUI.configureTextShowLinkedExperts(true, txtOpenLinkedExperts);

        mainScreenButtons = new View[]{activity.findViewById(R.id.btnInverterLayout),
                activity.findViewById(R.id.btnRemoteRecordingPreference),
                activity.findViewById(R.id.btnSendFiles),
                buttonOpenLinkedExperts,
                activity.findViewById(R.id.btnUnlink)};

        expertsList = new ArrayList<>();
        connectedExperts = new ArrayList<>();
        offlineExpertsWithNotifications = new ArrayList<>();
        offlineExperts = new ArrayList<>();

        buttonOpenLinkedExperts.setTypeface(FontManager.getTypeface(activity, "FontAwesome/FontAwesome.ttf"));
        // The close button is assigned below this listener, but it is only used when the listener
        // runs, by which time the field is set.
        buttonOpenLinkedExperts.setOnClickListener(view -> {
            linkedExpertsView.setVisibility(View.VISIBLE);
            sendRequestGetLinkedExperts();
            // On the M400 the list is fetched once per opening and is not refreshed.
            if (!DeviceInformation.INSTANCE.isVuzixM400()) {
                updateListHandler.postDelayed(updateListTimer, updateListDelay);
            }
            // listActive must be set before the switch call, which reads it to decide whether
            // buttons are enabled.
            listActive = true;
            switchMainScreenButtonsFocusableClickable();
            buttonCloseLinkedExperts.requestFocus();
        });

        buttonCloseLinkedExperts = activity.findViewById(R.id.btnCloseLinkedExperts);
        buttonCloseLinkedExperts.setTypeface(FontManager.getTypeface(activity, "FontAwesome/FontAwesome.ttf"));
        buttonCloseLinkedExperts.setOnClickListener(view -> closeList());

        if (DeviceInformation.INSTANCE.isGoogleGlass()) {
            buttonOpenLinkedExperts.setOnFocusChangeListener(GlassEE2Button.Companion::focusChangeListener);
            buttonCloseLinkedExperts.setOnFocusChangeListener(GlassEE2Button.Companion::focusChangeListener);
        }

        // Stays registered for the activity's lifetime; Utils.onDestroy unregisters it so events
        // stop reaching this instance.
        EventBus.getDefault().register(this);
        Utils.onDestroy(activity, () -> EventBus.getDefault().unregister(this));
    }


    /**
     * With a selected row, focuses it if it can take focus. Otherwise it resets the selection to
     * the first row and moves focus to the close button. With no selection, where the position is
     * negative, it does nothing.
     */
    public void vuzixMSeriesKeyEvent() {
        int position = listView.getSelectedItemPosition();
        if (position >= 0) {
            View selectedItem = listView.getSelectedView();
            if (selectedItem.isFocusable()) {
                selectedItem.requestFocus();
            } else {
                listView.setSelection(0);
                buttonCloseLinkedExperts.requestFocus();
            }
        }
    }


    private void clearLists() {
        expertsList.clear();
        connectedExperts.clear();
        offlineExpertsWithNotifications.clear();
        offlineExperts.clear();
    }


    private void updateExpertsList() {
        // A fresh adapter is built over expertsList on every update, which takes the place of a
        // change notification.
        LinkedExpertsListAdapter linkedExpertsListAdapter = new LinkedExpertsListAdapter(activity, this, null, expertsList);
        listView.setAdapter(linkedExpertsListAdapter);
    }


    public void closeList() {
        // Stopping the timer first ends the periodic fetches. Clearing the lists and setting an
        // empty adapter means a reopened panel starts blank.
        updateListHandler.removeCallbacks(updateListTimer);
        clearLists();
        updateExpertsList();
        linkedExpertsView.setVisibility(View.GONE);
        listActive = false;
        switchMainScreenButtonsFocusableClickable();
        buttonOpenLinkedExperts.requestFocus();
    }


    /**
     * Hiding also closes the list, so the timer stops and the main-screen buttons are re-enabled.
     */
    public void setVisibility(boolean visible) {
        if (visible) {
            buttonOpenLinkedExperts.setVisibility(View.VISIBLE);
            textViewsUI.configureTextShowLinkedExperts(false, txtOpenLinkedExperts);
        } else {
            closeList();
            buttonOpenLinkedExperts.setVisibility(View.INVISIBLE);
            txtOpenLinkedExperts.setVisibility(View.INVISIBLE);
        }
    }


    private void switchMainScreenButtonsFocusableClickable() {
        for (View view : mainScreenButtons) {
            view.setClickable(!listActive);
            view.setFocusable(!listActive);
        }
    }


    /**
     * A JSONException is only printed, and the request is still sent with whatever the object
     * holds.
     */
    private void sendRequestGetLinkedExperts() {
        JSONObject json = new JSONObject();
        try {
            json.put("uidApi", DeviceInformation.INSTANCE.getUidParams());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (NetworkUtils.isConnected(activity, activity.getIntent())) {
            ServerRequest.sendWithoutDialogs(activity, "https://app.vendor.example/ExternalApps/GetLinkedExperts", className, json);
        } else {
            ErrorMessages.noInternetConnection(activity);
        }
    }


    /**
     * An expert with neither SMS nor email allowed is called straight away. Because the dialog
     * cannot be cancelled, it closes only through Yes or No, and its dismiss listener then calls
     * the expert if connected. A connected expert is therefore called after either answer, after
     * any notification has gone out.
     */
    void linkedExpertClicked(LinkedExpert expert) {
        if (!expert.allowSms() && !expert.allowEmail()) {
            callLinkedExpert(expert.getExpertId());
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(getNotificationMessage(expert.allowSms(), expert.allowEmail()))
                .setPositiveButton(R.string.yes, (dialog, id) -> sendNotification(expert))
                .setNegativeButton(R.string.no, (dialog, id) -> {
                })
                .setCancelable(false)
                .setOnDismissListener(dialog -> {
                    if (expert.isConnected()) {
                        callLinkedExpert(expert.getExpertId());
                    }
                })
                .create();
        alertDialog.show();
    }


    private void callLinkedExpert(int expertId) {
        hubManager.sendRequestForCall(expertId);
        remoteCallTimer.activateTimer(expertId);
    }


    /**
     * Only reached with at least one flag true; if sendSms is false, the email message is chosen.
     */
    private String getNotificationMessage(boolean sendSms, boolean sendMail) {
        if (sendSms && sendMail) {
            return activity.getResources().getString(R.string.notificationSmsEmail);
        }

        if (sendSms) {
            return activity.getResources().getString(R.string.notificationSms);
        }
        return activity.getResources().getString(R.string.notificationEmail);
    }


    /**
     * Email and SMS are separate requests, each with the URL-encoded name as a query parameter.
     * The toast is shown even when no request is sent. For an offline expert, the back action
     * follows, since no call will be made.
     */
    private void sendNotification(LinkedExpert expert) {
        JSONObject json = new JSONObject();
        try {
            json.put("uidApi", DeviceInformation.INSTANCE.getUidParams());
            json.put("appName", Utils.getAppName(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (expert.allowEmail()) {
            ServerRequest.sendWithoutDialogs(activity, "https://app.vendor.example/ExternalApps/SendEmailToExpert?userName=" + Uri.encode(expert.getName()), className, json);
        }

        if (expert.allowSms()) {
            ServerRequest.sendWithoutDialogs(activity, "https://app.vendor.example/ExternalApps/SendSmsToExpert?userName=" + Uri.encode(expert.getName()), className, json);
        }
        Toast.makeText(activity, R.string.notificationSent, Toast.LENGTH_SHORT).show();

        if (!expert.isConnected()) {
            activity.onBackPressed();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerResponseEvent event) {
        if (!event.getClassName().equalsIgnoreCase(className)) {
            return;
        }

        String json = event.getMessage();
        // Bodies not shaped as an array are ignored, and the current lists stay as they are.
        if (!json.startsWith("[")) {
            return;
        }
        clearLists();

        // Strips the outer brackets and splits on commas. Each item then loses its first and last
        // character and is split on colons into five positional values for LinkedExpert: a string,
        // a boolean, an int and two booleans. For example, an item "Ann:true:7:false:true" yields
        // Ann, true, 7, false, true. Items need exactly these values, with no comma or colon
        // inside any of them.
        String experts = json.substring(1, json.length() - 1);
        // An empty list, "[]", holds no expert, while split would give one empty field.
        String[] items = experts.isEmpty() ? new String[0] : experts.split(",");

        for (String item : items) {
            String expert = item.substring(1, item.length() - 1);
            String[] fields = expert.split(":");
            LinkedExpert linkedExpert = new LinkedExpert(
                    fields[0], Boolean.parseBoolean(fields[1]), Integer.parseInt(fields[2]), Boolean.parseBoolean(fields[3]),
                    Boolean.parseBoolean(fields[4]));

            // An offline expert counts as notifiable if SMS or email is allowed; such experts are
            // listed above offline experts who can be neither called nor notified.
            if (linkedExpert.isConnected()) {
                connectedExperts.add(linkedExpert);
            } else {
                if (linkedExpert.allowSms() || linkedExpert.allowEmail()) {
                    offlineExpertsWithNotifications.add(linkedExpert);
                } else {
                    offlineExperts.add(linkedExpert);
                }
            }
        }

        expertsList.addAll(connectedExperts);
        expertsList.addAll(offlineExpertsWithNotifications);
        expertsList.addAll(offlineExperts);

        updateExpertsList();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RejectedDeviceCallEvent event) {
        // RemoteCallTimer closes its dialog and shows the rejected message only if the id matches
        // the expert being called.
        remoteCallTimer.deactivateTimer(event.getExpertId(), false);
    }


    public boolean isActive() {
        return listActive;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowMainScreenEvent event) {
        // The button is shown only when the main screen is active and the flag is not explicitly
        // false, so a null flag counts as shown.
        setVisibility(event.isActive() && !Boolean.FALSE.equals(MainScreenUI.Companion.getShowBtnLinkExpert()));
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OnHeadsetConnected event) {
        // Headset connection shows the open-list text and its tip, and disconnection hides both.
        txtOpenLinkedExperts.setVisibility(View.VISIBLE);
        textViewsUI.showLinkedExpertsTellatecTip();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OnHeadsetDisconnected event) {
        txtOpenLinkedExperts.setVisibility(View.INVISIBLE);
        textViewsUI.hideLinkedExpertsTellatecTip();
    }
}
