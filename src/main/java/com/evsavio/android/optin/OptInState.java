/*
 * Exposes the stored opt-in response, the rejection history, the int counters and a prompt through
 * getters only, so holders can read this state but not change it.
 */
package com.evsavio.android.optin;

/**
 * Read-only view of the opt-in bookkeeping.
 */
public interface OptInState {

    public boolean getHasOptedIn();

    public boolean getHasOptedOut();

    public boolean getHasResponded();

    public OptInResponse getResponse();

    public OptInResponse peekRejectionHistory();

    public int getDisplayCount();

    public int getLaunchesSinceLastDisplay();

    public int getDismissalCount();

    public OptIn getPendingOptInPrompt();
}
