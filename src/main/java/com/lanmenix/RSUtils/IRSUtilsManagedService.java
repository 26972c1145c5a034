package com.lanmenix.RSUtils;

import android.app.Activity;

/**
 * Lifecycle hooks that the owning activity forwards to a service.
 */
public interface IRSUtilsManagedService {
    /*
    These methods are called from the corresponding activity's methods.
    */
    public void onCreate(Activity activity);
    public void onStart(Activity activity);
    public void onStop(Activity activity);
    public void onResume(Activity activity);
    public void onPause(Activity activity);
    public void onDestroy(Activity activity);

    /*
    Called when "back" is pressed.
    If your service wants to override "back" action, return true; else, return false.
     */
    public boolean onBackPressed();
}
