/*
 * String constants holding relative endpoint paths, each starting with a slash and carrying no
 * host: seven under ExternalApps and two under PartnerAccount.
 */
package com.ixbevo.remoteeye.integrations;

public class APIUrls {
    public static final String GetEmailAddressInverted = "/ExternalApps/GetEmailAddressInverted";
    public static final String GetLinkedExperts = "/ExternalApps/GetLinkedExperts";
    public static final String SendVideoFileToServer = "/ExternalApps/SendVideoFileToServer";
    public static final String SendFileToServer = "/ExternalApps/SendFileToServer";
    /**
     * Constant names do not always match their path text; this one and the next point at the
     * ToExpert endpoints.
     */
    public static final String SendEmailNotification = "/ExternalApps/SendEmailToExpert";
    public static final String SendSmsNotification = "/ExternalApps/SendSmsToExpert";
    public static final String ShowButtonInverted = "/ExternalApps/ShowButtonInvertedAndroid";
    public static final String InviteInverted = "/PartnerAccount/InviteInverted";
    public static final String GuestCodeInverted = "/PartnerAccount/ConnectWithGuestCode";
}
