/*
 * Hosts the engine's rendering surface in a support Fragment and forwards each lifecycle event to
 * NativeInterface. Start and resume are also forwarded as "checked" calls, but only while the
 * hosting activity reports an active window; both are retried when window focus returns. Each
 * checked resume reads the activity's intent for a local-notification id and passes a newly seen
 * one to native code. The last notification id and the resource container list survive recreation
 * through saved state.
 */
package com.lanmenix.RSEngine;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class GameViewFragment extends Fragment {

    private static String TAG = GameViewFragment.class.getSimpleName();

    public static String FRAGMENT_TAG = GameViewFragment.class.getName() + "-FRAGMENT_TAG";
    public static String LAYOUT_TAG = GameViewFragment.class.getName() + "-LAYOUT_TAG";

    /**
     * Generated once when the class loads and shared by every instance of this fragment.
     */
    private static int LAYOUT_ID = RSEngineUtilities.generateViewId();

    private static String LAST_NOTIFICATION_ID_TAG = "LAST_NOTIFICATION_ID_TAG";
    private static String RESOURCE_CONTAINER_INFO_ARRAY_ID_TAG = "RESOURCE_CONTAINER_INFO_ARRAY_ID_TAG";

    /**
     * Must be set before onCreateView, because it is passed to the surface when the view is built.
     */
    private ResourceContainerInfo[] mResourceContainerInfoArray;

    public GameViewFragment()
    {
        mLastNotificationId = 0;
    }

    public void setResourceContainerInfoArray(ResourceContainerInfo[] resourceContainers) {
        mResourceContainerInfoArray = resourceContainers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if (savedInstanceState != null) {
            mLastNotificationId = savedInstanceState.getInt(LAST_NOTIFICATION_ID_TAG, 0);
            // The container list is restored from saved state, because after recreation the setter
            // is not called again.
            // After the process is recreated the array comes back unparceled as Parcelable[].
            Parcelable[] saved = savedInstanceState.getParcelableArray(RESOURCE_CONTAINER_INFO_ARRAY_ID_TAG);
            // Arrays.copyOf with a target class turns the Parcelable[] into a typed array; a null
            // saved array stays null.
            mResourceContainerInfoArray = saved == null ? null : Arrays.copyOf(saved, saved.length, ResourceContainerInfo[].class);
        }

        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setTag(LAYOUT_TAG);
        layout.setId(LAYOUT_ID);

        RSEngineSurface glView = new RSEngineSurface(getActivity(), mResourceContainerInfoArray);
        glView.setKeepScreenOn(true);

        layout.addView(glView);

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeInterface.onCreate(getActivity());
    }

    @Override
    public void onStart(){
        super.onStart();
        NativeInterface.onStart(getActivity());
        tryToStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        NativeInterface.onStop(getActivity());
    }

    @Override
    public void onPause(){
        super.onPause();
        NativeInterface.onPause(getActivity());
    }

    @Override
    public void onResume(){
        super.onResume();
        NativeInterface.onResume(getActivity());

        tryToResume();
    }

    /**
     * Fragment has no such callback, so this runs only when other code calls it.
     */
    public void onWindowFocusChanged (boolean hasFocus){
        if (hasFocus) {
            tryToStart();
            tryToResume();
        } else
            NativeInterface.onFocusLost(getActivity());
    }

    /**
     * Falls back to true, with a warning, when the activity is null or is not a MainActivityBase.
     */
    private boolean isWindowActive() {
        boolean windowActive = true;
        try {
            MainActivityBase activity = (MainActivityBase)getActivity();
            windowActive = activity.isWindowActive();
        } catch(Exception e) {
            Log.w(TAG, "Failed to query MainActivityBase.isWindowActive(). Assuming YES.");
        }

        return windowActive;
    }

    private void tryToResume() {
        if (isWindowActive()) {
            NativeInterface.onResumeChecked(getActivity());

            String params = "";

            int currentNotificationId = 0;
            String payload = null;
            try {
                // When the intent has no extras, getExtras is null and the call throws. The catch
                // turns that into id 0.
                Bundle extras = getActivity().getIntent().getExtras();
                if (extras.getBoolean(RSEngineNotificationAlarmReceiver.LOCAL_NOTIFICATION_TAG, false))
                {
                    currentNotificationId = extras.getInt("id");
                    payload = extras.getString("payload");
                }
            }  catch (Exception e) {
                // No extras
                currentNotificationId = 0;
            }

            // Remembering the id stops the same intent from being delivered on every resume. For
            // example, last 0 and intent id 7 sends "local_notification" with its payload, while a
            // later resume with id 7 sends nothing. A change back to 0 only resets the stored id.
            if (mLastNotificationId != currentNotificationId) {
                // It's new notification. Send it to the native part.
                if (currentNotificationId != 0){
                    if (!params.isEmpty())
                        params += ";";
                    params += "local_notification";
                }

                mLastNotificationId = currentNotificationId;
            }

            if (!params.isEmpty())
                NativeInterface.onReceivedNotification(params, payload);
        }
    }

    private void tryToStart() {
        if (isWindowActive()) {
            NativeInterface.onStartChecked(getActivity());
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        NativeInterface.onDestroy(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(LAST_NOTIFICATION_ID_TAG, mLastNotificationId);
        // The container array is saved so it can be rebuilt on recreation, because the setter is
        // not called again then.
        outState.putParcelableArray(RESOURCE_CONTAINER_INFO_ARRAY_ID_TAG, mResourceContainerInfoArray);

        NativeInterface.nativeSaveInstanceState();
    }

    private int mLastNotificationId;
}
