/*
 * Abstract base activity whose root RelativeLayout holds a content container that switches between
 * a prepare-resources fragment and a game-view fragment, plus a hidden, nested persistent
 * container for the resource wizard fragment. Subclasses supply the wizard, the prepare fragment,
 * and the purchase and game-service providers, and onCreate registers these with NativeInterface.
 * The wizard's started and finished callbacks swap the content fragment on the UI thread. The
 * class also requires two back presses to exit, reports whether the window is active, and forwards
 * accelerometer readings to native code. Those readings are scaled to g, axis-swapped by natural
 * orientation, and carry a shake flag.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pellazo.CrossPromoHelper;

public abstract class MainActivityBase extends FragmentActivity implements
		IKeyboardControlClient, SensorEventListener,
		ResourceWizardBase.IResourceWizardListener {
	
	protected enum ENUM_STRING_IDS
	{
		STRING_BACK_PRESSED_AGAIN
		
	}
	
	
	private static String TAG = MainActivityBase.class.getSimpleName();
	/**
	 * The static ids are generated once per class load, so an activity recreated in the same
	 * process reuses them and restored fragments find their containers again.
	 */
	private static int CONTENT_FRAGMENT_CONTAINER_ID = RSEngineUtilities.generateViewId();
	private static int PERSISTENT_FRAGMENT_CONTAINER_ID = RSEngineUtilities.generateViewId();
	/**
	 * The double-press window in milliseconds; it is also passed as the toast duration.
	 */
	private static long retDelay = 1500;
	/**
	 * Static and set by detectNaturalOrientation in onCreate; onSensorChanged reads it to choose
	 * the axis mapping.
	 */
	private static boolean mNaturalOrientationPortrait = true;
	/**
	 * Kept so the "press again" toast can be cancelled when the second press exits.
	 */
	Toast currentToast;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;

	public abstract IInAppPurchase createInAppPurchases(Activity activityContext);

	public abstract IGameCenter createGameCenter(Activity activityContext);

	public abstract ResourceWizardBase createResourceWizard(Activity activityContext);

	public abstract PrepareResourcesFragmentBase createPrepareResourcesFragment();

	public abstract String getAdvertisingId();

	public abstract boolean getAdvertisingTrackingLimited();

	/**
	 * Adds the game fragment only when none with its tag exists, so repeated wizard callbacks do
	 * not recreate it. The containers are set before the commit so the fragment has them when it
	 * attaches.
	 */
	public void setGameLayout(ResourceContainerInfo[] containers) {
		Log.i(TAG, "SET OPENGL VIEW");
		FragmentManager fragmentManager = getSupportFragmentManager();
		GameViewFragment previousFragment = (GameViewFragment) fragmentManager
				.findFragmentByTag(GameViewFragment.FRAGMENT_TAG);
		if (previousFragment == null) {
			GameViewFragment gameFragment = new GameViewFragment();
			gameFragment.setResourceContainerInfoArray(containers);
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(CONTENT_FRAGMENT_CONTAINER_ID, gameFragment,
					GameViewFragment.FRAGMENT_TAG);
			try {
				// commit throws IllegalStateException once the activity has saved its state; the
				// exception is caught and logged, and the layout stays unchanged.
				transaction.commit();
			} catch (IllegalStateException e)
			{
				Log.w(TAG, "setGameLayout for lost activity");
			}

		}
	}

	/**
	 * Skips the transaction when a prepare fragment with its tag is already attached.
	 */
	public void setPrepareResourcesLayout() {
		Log.i(TAG, "SET PREPARE RESOURCES VIEW");
		// TODO - check if fragment has been removed during temporary activity obscuring and re-add it!
		FragmentManager fragmentManager = getSupportFragmentManager();
		PrepareResourcesFragmentBase previousFragment = (PrepareResourcesFragmentBase) fragmentManager
				.findFragmentByTag(PrepareResourcesFragmentBase.FRAGMENT_TAG);
		if (previousFragment == null) {
			PrepareResourcesFragmentBase prepareFragment = createPrepareResourcesFragment();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(CONTENT_FRAGMENT_CONTAINER_ID, prepareFragment,
					PrepareResourcesFragmentBase.FRAGMENT_TAG);
			try {
				transaction.commit();
			} catch (IllegalStateException e)
			{
				Log.w(TAG, "setPrepareResourcesLayout for lost activity");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CrossPromoHelper.setCurrentActivity(this);

		RelativeLayout content = new RelativeLayout(this);
		content.setId(CONTENT_FRAGMENT_CONTAINER_ID);
		RelativeLayout persistentLayout = new RelativeLayout(this);
		persistentLayout.setId(PERSISTENT_FRAGMENT_CONTAINER_ID);
		// The wizard fragment's container is hidden and nested inside the content view. It has a
		// different id, so replacing the content fragment leaves the wizard in place.
		persistentLayout.setVisibility(View.GONE);
		content.addView(persistentLayout);
		// create basic layout with fragment container

		setContentView(content);

		// insert resource wizard or GameView / PrepareResourcesFragment fragment
		if (savedInstanceState == null) {
			// No previous saved state, add fragment

			ResourceWizardBase rwiz = createResourceWizard(this);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(PERSISTENT_FRAGMENT_CONTAINER_ID, rwiz,
					ResourceWizardBase.FRAGMENT_TAG);
			transaction.disallowAddToBackStack();
			transaction.commit();
		}

		if (savedInstanceState == null) {
			// No previous saved state, add fragment
			setPrepareResourcesLayout();
		}

		// Initialize modules via Native calls, these need pointer to the
		// activity

		NativeInterface.scheduledNotificationsInit(getGameNotificationAlarmReceiverClass());

		// A subclass returning null for either provider simply skips that registration.
		IInAppPurchase iab = createInAppPurchases(this);
		if (iab != null) {
			NativeInterface.initInAppPurchases(iab);
		}
		NativeInterface.setKeyboardProvider(this);

		IGameCenter gc = createGameCenter(this);
		if (gc != null) {
			NativeInterface.setGameCenterProvider(gc);
		}
		
		// Accelerometer stuff
		detectNaturalOrientation();
        // Make sure back is not pressed
		backPressedMillis = 0;

	}

	// Provide the receiver class for the AlarmManager to notify our application
	public abstract Class<?> getGameNotificationAlarmReceiverClass();

	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// store intent so that getIntent returns the most recent one
		setIntent(intent);
	}

	/**
	 * 0 means there is no earlier press pending in the exit window.
	 */
	long backPressedMillis = 0;

	@Override
	public void onBackPressed() {
		// Native code is asked first, and the short-circuit means the cross-promo helper is
		// consulted only when native code declines; the helper counts as handling the press only
		// when it returns 1.
		boolean handled = NativeInterface.onBackPressed(this)
				|| CrossPromoHelper.onBackPressed()==1;
		if (!handled) {
			// A second press within retDelay quits the application
			long currentTime = System.currentTimeMillis();
			if (backPressedMillis > 0) {
				long delta = (currentTime - backPressedMillis);
				// Example: a press at 10000 ms stores 10000 and shows the toast. A press at 10800
				// gives a delta of 800, which is under 1500, so the activity's default back action
				// runs. A press at 12000 instead gives 2000 and restarts the window. Requiring
				// delta > 0 ignores a clock that moved backwards.
				if (delta > 0 && delta < retDelay) {
					super.onBackPressed();
					try{
					currentToast.cancel();}catch(Exception e){}		
					return;
				}
			}
			backPressedMillis = currentTime;
			currentToast = Toast.makeText(this, getLocalizedStatusString(ENUM_STRING_IDS.STRING_BACK_PRESSED_AGAIN),
					(int) retDelay);
			currentToast.show();
		}
	}

	private boolean isFocused = true;

	/**
	 * Returns false if the screen is off, the keyguard is restricting input, or the window has
	 * lost focus; isFocused starts true until the first focus callback.
	 */
	public boolean isWindowActive() {
		boolean isActive = true;
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (!powerManager.isScreenOn()) {
			isActive = false;
		}
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			isActive = false;
		}
		if (!isFocused) {
			isActive = false;
		}
		return isActive;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The flag is updated before forwarding. Before any game fragment exists the lookup
		// returns null, and the resulting exception is swallowed.
		isFocused = hasFocus;
		super.onWindowFocusChanged(hasFocus);
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			GameViewFragment previousFragment = (GameViewFragment) fragmentManager
					.findFragmentByTag(GameViewFragment.FRAGMENT_TAG);

			previousFragment.onWindowFocusChanged(hasFocus);
		} catch (Exception e) {
		}
	}

	@Override
	public View getGameView() {
		// Returns the first child of the game view layout, or null if that layout cannot be found
		// or read yet.
		try {
			RelativeLayout rl = RSEngineMainActivityHelper
					.findGameViewLayout(this);

			return rl.getChildAt(0);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NativeInterface.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void OnResourceWizardStarted() {
		// Remove GLView(!)
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setPrepareResourcesLayout();
			}
		});
	}

	@Override
	public void OnResourceWizardFinished(boolean ready,
			final ResourceContainerInfo[] containers) {
		// A wizard that is not ready falls back to the prepare-resources screen rather than the
		// game.
		if (ready) {
			// Add GLView

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setGameLayout(containers);

				}
			});

		} else {
			// Show prepare resources view
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setPrepareResourcesLayout();

				}
			});
		}
	}

	/**
	 * Fetches the sensor manager and sensor only on first use. The interval is given in
	 * milliseconds and converted to the microseconds registerListener takes, so 20 becomes 20000.
	 * Returns false if registration fails or throws.
	 */
	public boolean accelerometerStart(int UpdateIntervalMs) {
		if (null == mSensorManager)
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (null != mSensorManager && null == mAccelerometer)
			mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		boolean accelStarted = false;
		try {
			// A new ShakeDetector is created on each start, before the listener can deliver its
			// first event to onSensorChanged.
			mShakeDetector = new ShakeDetector();

			accelStarted = mSensorManager.registerListener(this, mAccelerometer,
					UpdateIntervalMs * 1000);
		} catch (Exception e) {
			Log.w(TAG, "mSensorManager.registerListener exception. No accelerometer?!");
		}
		return accelStarted;
	}

	public void accelerometerStop() {
		try {
			// Throws, and so only logs, if accelerometerStart was never called and mSensorManager
			// is still null.
			mSensorManager.unregisterListener(this, mAccelerometer);
		} catch (Exception e) {
			Log.w(TAG, "mSensorManager.unregisterListener exception. No accelerometer?!");
		}
	}

	private void detectNaturalOrientation() {

		int orientation = getResources().getConfiguration().orientation;

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		int rotation = display.getRotation();

		mNaturalOrientationPortrait = true;

		// A portrait configuration at 90 or 270 degrees, or a landscape one at 0 or 180, means the
		// device is naturally landscape, as on many tablets. For example, landscape with
		// ROTATION_0 sets the flag to false.
		if ((orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
				|| (orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))) {
			mNaturalOrientationPortrait = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// First let shake detector decide if shake was detected
		final boolean shake = mShakeDetector.onSensorChanged(event);
		if (mNaturalOrientationPortrait) {
			// The nanosecond timestamp divided by 1000000 gives milliseconds. Each axis is negated
			// and divided by standard gravity, so a device lying flat with z near 9.81 reports
			// about -1.0.
			NativeInterface.nativeAccelerometerEvent(event.timestamp / 1000000,
					-event.values[0] / SensorManager.GRAVITY_EARTH,
					-event.values[1] / SensorManager.GRAVITY_EARTH,
					-event.values[2] / SensorManager.GRAVITY_EARTH, shake);
		} else {
			// On naturally landscape devices x and y are swapped so native code gets the same axes
			// as on a portrait device.
			NativeInterface.nativeAccelerometerEvent(event.timestamp / 1000000,
					-event.values[1] / SensorManager.GRAVITY_EARTH,
					-event.values[0] / SensorManager.GRAVITY_EARTH,
					-event.values[2] / SensorManager.GRAVITY_EARTH, shake);
		}

	}

	
	protected String getLocalizedStatusString(ENUM_STRING_IDS stringId) {
		
		String statusText = "";
		
		switch(stringId)
		{
			case STRING_BACK_PRESSED_AGAIN:
				statusText = getString(R.string.string_back_pressed_again);
				break;
				
			default:
				// Any id without a case returns the placeholder "??" rather than throwing.
				statusText = "??";
				break;
		
		}
		
		
		return statusText;
	}
	

	
}
