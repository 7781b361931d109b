/*
 * Shows a "calling" progress dialog for one outgoing expert call and closes it when the call is
 * accepted (CallEvent), rejected (deactivateTimer with timeout false) or after TIMEOUT ms.
 * expertId holds the last expert passed to activateTimer, and deactivateTimer acts only for that
 * id.
 */
package com.ixbevo.remoteeye.ui.linkedexperts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.Toast;

import com.ixbevo.remoteeye.R;
import com.ixbevo.remoteeye.Utils;
import com.ixbevo.remoteeye.events.CallEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteCallTimer {

    private final int TIMEOUT = 15000;
    private final ProgressDialog progressDialog;
    private Context context;
    private Runnable timer;
    private int expertId;
    private final Handler handler = new Handler();
    private Resources resources;


    RemoteCallTimer(Context context) {
        this.context = context;
        resources = context.getResources();
        progressDialog = new ProgressDialog(context);

        // Reads the expertId field when it runs, so the timeout is reported for the most recently
        // activated expert.
        timer = () -> deactivateTimer(expertId, true);

        EventBus.getDefault().register(this);
        Utils.onDestroy(context, () -> EventBus.getDefault().unregister(this));
    }


    void activateTimer(int expertId) {
        this.expertId = expertId;
        progressDialog.setMessage(resources.getString(R.string.callingExpertPleaseWait));
        progressDialog.show();
        handler.postDelayed(timer, TIMEOUT);
    }


    /**
     * Calls for any other id are ignored, leaving the dialog and pending timeout in place.
     */
    void deactivateTimer(int expertId, boolean timeout) {
        if (this.expertId == expertId) {
            deactivate();

            if (timeout) {
                Toast.makeText(context, resources.getString(R.string.deviceCallTimeOut), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, resources.getString(R.string.deviceCallRejected), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void deactivate() {
        handler.removeCallbacks(timer);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent event) {
        if (progressDialog.isShowing()) {
            Toast.makeText(context, resources.getString(R.string.deviceCallAccepted), Toast.LENGTH_SHORT).show();
        }
        deactivate();
    }
}
