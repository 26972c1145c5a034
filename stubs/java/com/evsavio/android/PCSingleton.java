// Stand-in for the EvsaVio engagement SDK's PCSingleton: keeps the opt-in state (a MutableOptInState) and updates it as the opt-in dialog reports.
package com.evsavio.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.optin.MutableOptInState;
import com.evsavio.android.optin.OptIn;
import com.evsavio.android.optin.OptInResponse;

import java.io.IOException;

import org.json.JSONException;

public class PCSingleton {

    private static final String TAG = "PCSingleton";

    private static PCSingleton instance;

    private Context context;
    private MutableOptInState optInState;

    public static synchronized PCSingleton getInstance() {
        if (instance == null) {
            instance = new PCSingleton();
        }
        return instance;
    }

    /**
     * Sets up the opt-in state for the application and loads what was stored; a later call for
     * the same application keeps the state it has.
     */
    synchronized void initialize(Context applicationContext) {
        if (optInState != null && context == applicationContext) {
            return;
        }
        context = applicationContext;
        optInState = new MutableOptInState(applicationContext, "evsavio", "optInState");
        try {
            optInState.initialize();
        } catch (IOException e) {
            Log.e(TAG, "Error loading the opt-in state", e);
        }
    }

    synchronized Intent getPendingNotificationIntent() {
        OptIn prompt;

        prompt = optInState.getPendingOptInPrompt();
        return prompt == null ? null : prompt.getIntent(context);
    }

    /** The opt-in state; null until EvsaVio.initialize. */
    public synchronized MutableOptInState getOptInState() {
        return optInState;
    }

    public void onNotificationDisplayed(Intent intent) {
        Log.i(TAG, "onNotificationDisplayed");
        getOptInState().incrementDisplayCount();
    }

    public void setOptInResponse(OptInResponse response) {
        Log.i(TAG, "setOptInResponse " + response.toJson());
        getOptInState().setResponse(response);
        if (!response.getOptedIn()) {
            getOptInState().pushRejectionHistoryItem(response);
        }
    }

    public void onOptInDialogDismissed(OptInResponse response) {
        Log.i(TAG, "onOptInDialogDismissed");
        getOptInState().incrementDismissalCount();
    }

    public void onNotificationClosed(Intent intent) {
        Log.i(TAG, "onNotificationClosed");
        try {
            getOptInState().compareAndResetPendingOptInPrompt(OptIn.fromIntent(intent));
        } catch (JSONException e) {
            Log.e(TAG, "Error reading the opt-in from the notification intent", e);
        }
    }
}
