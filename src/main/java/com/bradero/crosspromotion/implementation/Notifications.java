/*
 * String names for two notifications: an interstitial being closed, and suspend or resume.
 */
package com.bradero.crosspromotion.implementation;

public class Notifications
{
    public static final String INTERSTITIAL_CLOSED_NOTIFICATION = "com.bradero.InterstitialClosed";
    public static final String SUSPEND_RESUME_NOTIFICATION      = "com.bradero.SuspendResumeNotification";
}
