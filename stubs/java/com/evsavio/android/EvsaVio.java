// Stand-in for the EvsaVio engagement SDK's EvsaVio facade: sets up the opt-in state through PCSingleton, gives the pending opt-in prompt's intent, and records shop openings and granted rewards.
package com.evsavio.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EvsaVio {

    private static final String TAG = "EvsaVio";

    /** For tests: "openShop" and "grantReward(<id>, <amount>)", in call order. */
    public static final List<String> recordedCalls = new CopyOnWriteArrayList<String>();

    public static void initialize(Activity activity, String identifier, boolean testMode) {
        Log.i(TAG, "initialize " + identifier + (testMode ? " (test mode)" : ""));
        PCSingleton.getInstance().initialize(activity.getApplicationContext());
    }

    public static boolean isInitialized() {
        return PCSingleton.getInstance().getOptInState() != null;
    }

    /** The pending opt-in prompt's intent, or null when none is pending. */
    public static Intent getPendingNotificationIntent() {
        return PCSingleton.getInstance().getPendingNotificationIntent();
    }

    public static void openShop() {
        Log.i(TAG, "openShop");
        recordedCalls.add("openShop");
    }

    public static void grantReward(String rewardId, int amount) {
        Log.i(TAG, "grantReward " + rewardId + " " + amount);
        recordedCalls.add("grantReward(" + rewardId + ", " + amount + ")");
    }
}
