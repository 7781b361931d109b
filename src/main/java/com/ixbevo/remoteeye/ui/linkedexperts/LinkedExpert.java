/*
 * Immutable value for one linked expert: display name, online state, numeric id, and whether email
 * and SMS notifications may be sent. The list adapter reads the two notification flags to choose
 * how an offline expert is shown and whether its row can be selected.
 */
package com.ixbevo.remoteeye.ui.linkedexperts;

public class LinkedExpert {

    private final String name;
    private final boolean connected;
    private final int expertId;
    private final boolean allowSendNotificationEmail;
    private final boolean allowSendNotificationSms;

    public LinkedExpert(
            String name,
            boolean connected,
            int expertId,
            boolean allowSendNotificationEmail,
            boolean allowSendNotificationSms
    ) {
        this.name = name;
        this.connected = connected;
        this.expertId = expertId;
        this.allowSendNotificationEmail = allowSendNotificationEmail;
        this.allowSendNotificationSms = allowSendNotificationSms;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getExpertId() {
        return expertId;
    }

    public boolean allowEmail() {
        return allowSendNotificationEmail;
    }

    public boolean allowSms() {
        return allowSendNotificationSms;
    }
}
