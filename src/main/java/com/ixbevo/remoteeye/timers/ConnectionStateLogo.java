/*
 * Shows a connection-status label and, as a Runnable posted on the given Handler, moves the status
 * layout to a random spot every ten seconds. The four text setters change only the label. run
 * places the layout at random to the right of a reference view and above a lower reference view,
 * then posts itself again. So a single post starts a loop that keeps going until its callbacks are
 * removed from the Handler.
 */
package com.ixbevo.remoteeye.timers;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbevo.remoteeye.DeviceInformation;
import com.ixbevo.remoteeye.R;

public class ConnectionStateLogo implements Runnable {

    private static final int UPDATE_TIME = 10000;
    private TextView connectionStatusTextView;
    private View rootView;
    private TextView lowerReference;
    private TextView startReference;
    private Handler handler;
    private RelativeLayout statusLayout;

    public ConnectionStateLogo(TextView connectionStatusTextView, View rootView, RelativeLayout statusLayout, Handler handler) {
        this.connectionStatusTextView = connectionStatusTextView;
        this.rootView = rootView;
        this.statusLayout = statusLayout;
        this.handler = handler;
        this.lowerReference = rootView.findViewById(R.id.expert_will_contact_you);
        // The left-boundary reference view differs on RealWear. Both reference views are looked up
        // only once, here, so the root view must already contain them when this object is built.
        if (DeviceInformation.INSTANCE.isRealWear()) {
            this.startReference = rootView.findViewById(R.id.txtRemoteRecording);
        } else {
            this.startReference = rootView.findViewById(R.id.btnRemoteRecordingPreference);
        }
    }

    public void setConnected() {
        this.connectionStatusTextView.setText(R.string.connected);

    }

    public void setConnecting() {
        this.connectionStatusTextView.setText(R.string.connecting);
    }

    public void setDisconnected() {
        this.connectionStatusTextView.setText(R.string.disconnected);
    }

    public void setUndefined() {
        this.connectionStatusTextView.setText(R.string.undefined);
    }

    @Override
    public void run() {

        //Change position
        if (rootView.getWidth() > 0) {
            // Free vertical space is the root height minus the lower reference and the layout's
            // own height, so a top margin in that range keeps the layout above the lower
            // reference. For example, 720 - 40 - 60 gives 620.
            int maxHeight
                    = this.rootView.getHeight()
                    - this.lowerReference.getHeight()
                    - this.statusLayout.getHeight();
            // Free horizontal space right of the start reference. With a root width of 1280, a
            // reference right edge at 300 and a layout width of 200, this gives 780.
            int maxWidth
                    = this.rootView.getWidth()
                    - this.startReference.getRight()
                    - this.statusLayout.getWidth();

            // Change position randomly
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The margin is offset from the reference's right edge by a random fraction of
            // maxWidth. With the numbers above it falls between 300 and 1079 after truncation.
            layoutParams.leftMargin = (int) (this.startReference.getRight() + Math.random() * maxWidth);
            layoutParams.topMargin  = (int) (Math.random() * maxHeight);

            this.statusLayout.setLayoutParams(layoutParams);
        }
        // This is posted even when the width is still zero, so a run before layout simply tries
        // again ten seconds later.
        handler.postDelayed(this, UPDATE_TIME);
    }
}
