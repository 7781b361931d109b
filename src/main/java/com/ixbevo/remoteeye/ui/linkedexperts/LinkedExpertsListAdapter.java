/*
 * Builds the rows of a list of linked experts. Each row shows the name, its one-based position, an
 * online or offline icon, and SMS and email indicators. Rows are recycled through a ViewHolder
 * kept in the view tag. Clicks go to the experts manager, or, when no manager was passed, to the
 * send-files gallery. Device checks decide the focus style, when the position number shows, and a
 * Vuzix key handler that maps left and right to the owner and center to a click.
 */
package com.ixbevo.remoteeye.ui.linkedexperts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixbevo.remoteeye.DeviceInformation;
import com.ixbevo.remoteeye.R;
import com.ixbevo.remoteeye.fontawesome.FontManager;
import com.ixbevo.remoteeye.ui.GlassEE2Button;
import com.ixbevo.remoteeye.ui.SendFilesActivity;

import java.util.ArrayList;
import java.util.Objects;

public class LinkedExpertsListAdapter extends ArrayAdapter<LinkedExpert> {

    private final Context context;
    private final LinkedExpertsManager linkedExpertsManager;
    private final SendFilesActivity sendFilesActivity;
    private final Typeface fontAwesomeTypeface;
    private final int whiteColor;
    private final int greyColor;
    private final int greenColor;
    private final int yellowColor;

    public LinkedExpertsListAdapter(
            Context context,
            LinkedExpertsManager linkedExpertsManager,
            SendFilesActivity sendFilesActivity,
            ArrayList<LinkedExpert> objects
    ) {
        super(context, R.layout.linked_experts_item, objects);
        this.context = context;
        this.linkedExpertsManager = linkedExpertsManager;
        this.sendFilesActivity = sendFilesActivity;

        // The typeface and the four row colors are looked up once per adapter and reused for every
        // row.
        this.fontAwesomeTypeface = FontManager.getTypeface(context, "FontAwesome/FontAwesome.ttf");
        this.whiteColor = context.getResources().getColor(R.color.WHITE);
        this.greyColor = context.getResources().getColor(R.color.disabled_grey);
        this.greenColor = context.getResources().getColor(R.color.greenConnected);
        this.yellowColor = context.getResources().getColor(R.color.yellowOfflineWithNotification);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Content description built from fixed prefixes, the linkedExperts label and the one-based
        // position, so position 2 ends in " 3". descriptionRealWear is built with the same text.
        String description = "hf_yes_number|hf_use_description|" + context.getResources().getString(R.string.linkedExperts) + " " + (position + 1);
        String descriptionRealWear = "hf_yes_number|hf_use_description|" + context.getResources().getString(R.string.linkedExperts) + " " + (position + 1);

        ViewHolder holder;

        // A row is inflated only when no recycled view is given. Its child views are found once
        // and kept in the tag, so later reuse skips the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.linked_experts_item, parent, false);
            holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.expert_item_name);
            holder.connected = convertView.findViewById(R.id.expert_item_status_connected);
            holder.offline = convertView.findViewById(R.id.expert_item_status_offline);
            holder.allowSms = convertView.findViewById(R.id.expert_item_allow_sms);
            holder.allowEmail = convertView.findViewById(R.id.expert_item_allow_email);
            holder.position = convertView.findViewById(R.id.expert_item_position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // requireNonNull throws if there is no item at this position, instead of binding a null
        // expert.
        final LinkedExpert linkedExpert = Objects.requireNonNull(getItem(position));

        // Without a manager, the notification icons are hidden and a click opens the send-files
        // gallery for this expert.
        if (linkedExpertsManager == null) {
            holder.allowSms.setVisibility(View.GONE);
            holder.allowEmail.setVisibility(View.GONE);
            convertView.setOnClickListener(view -> sendFilesActivity.openGallery(linkedExpert));
        } else {
            convertView.setOnClickListener(view -> linkedExpertsManager.linkedExpertClicked(linkedExpert));

            holder.allowSms.setTypeface(fontAwesomeTypeface);
            // White marks an allowed channel and grey a disallowed one.
            holder.allowSms.setTextColor(linkedExpert.allowSms() ? whiteColor : greyColor);
            holder.allowEmail.setTypeface(fontAwesomeTypeface);
            holder.allowEmail.setTextColor(linkedExpert.allowEmail() ? whiteColor : greyColor);
        }

        holder.text.setText(linkedExpert.getName());
        holder.position.setText(String.valueOf(position + 1));

        // Each branch sets visibility, clickability and color itself, because a recycled row may
        // still carry the state of another expert.
        if (linkedExpert.isConnected()) {
            holder.connected.setTypeface(fontAwesomeTypeface);
            holder.connected.setVisibility(View.VISIBLE);
            holder.offline.setVisibility(View.GONE);
            holder.text.setTextColor(greenColor);
            // The number is shown only on RealWear and Tellatec.
            if (DeviceInformation.INSTANCE.isRealWear() || DeviceInformation.INSTANCE.isTellatec())
                holder.position.setVisibility(View.VISIBLE);
            convertView.setClickable(true);
            convertView.setFocusable(true);
            // Glass gets a focus listener for highlighting. Other devices get the theme's
            // selectable background as press feedback.
            if (DeviceInformation.INSTANCE.isGoogleGlass()) {
                convertView.setOnFocusChangeListener(GlassEE2Button.Companion::focusChangeListener);
            } else {
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                convertView.setBackgroundResource(outValue.resourceId);
            }
            if (DeviceInformation.INSTANCE.isRealWear()) {
                convertView.setContentDescription(descriptionRealWear);
            } else {
                convertView.setContentDescription(description);
            }
        } else {
            holder.offline.setTypeface(fontAwesomeTypeface);
            holder.offline.setVisibility(View.VISIBLE);
            holder.connected.setVisibility(View.GONE);

            // With neither channel allowed, the row is greyed and made non-clickable. This has to
            // come after setOnClickListener above, which marks the view clickable. The number uses
            // INVISIBLE, so it still takes up its space.
            if (!linkedExpert.allowSms() && !linkedExpert.allowEmail()) {
                convertView.setClickable(false);
                convertView.setFocusable(false);
                holder.text.setTextColor(greyColor);
                if (DeviceInformation.INSTANCE.isRealWear() || DeviceInformation.INSTANCE.isTellatec())
                    holder.position.setVisibility(View.INVISIBLE);
            } else {
                // An offline expert with at least one allowed channel is shown yellow and stays
                // selectable, just like a connected one.
                holder.text.setTextColor(yellowColor);
                if (DeviceInformation.INSTANCE.isRealWear() || DeviceInformation.INSTANCE.isTellatec())
                    holder.position.setVisibility(View.VISIBLE);
                convertView.setClickable(true);
                convertView.setFocusable(true);
                if (DeviceInformation.INSTANCE.isGoogleGlass()) {
                    convertView.setOnFocusChangeListener(GlassEE2Button.Companion::focusChangeListener);
                } else {
                    TypedValue outValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    convertView.setBackgroundResource(outValue.resourceId);
                }
                if (DeviceInformation.INSTANCE.isRealWear()) {
                    convertView.setContentDescription(descriptionRealWear);
                } else {
                    convertView.setContentDescription(description);
                }
            }
        }

        // The key listener is installed only on Vuzix M-series devices, and it acts only on key
        // release.
        if (DeviceInformation.INSTANCE.isVuzixM300ORM3000() || DeviceInformation.INSTANCE.isVuzixM400()) {
            convertView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        // Left and right go to the manager when there is one, otherwise to the
                        // send-files screen, and the event is consumed.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (linkedExpertsManager != null)
                                linkedExpertsManager.vuzixMSeriesKeyEvent();
                            else
                                sendFilesActivity.vuzixMSeriesKeyEvent();
                            return true;

                        // performClick runs the row's click listener set above.
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            v.performClick();
                            return true;
                    }
                }
                // Key-down events and other keys are not consumed, so default handling still
                // applies.
                return false;
            });
        }

        return convertView;
    }

    /**
     * Holds a row's child views. It is stored as the row's tag and filled once, when the row is
     * inflated.
     */
    public static class ViewHolder {
        TextView text;
        TextView position;
        TextView connected;
        TextView offline;
        TextView allowSms;
        TextView allowEmail;
    }
}
