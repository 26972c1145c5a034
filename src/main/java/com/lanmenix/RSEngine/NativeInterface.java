/*
 * Connects the Android activity to the native game engine through static methods only. The host
 * activity forwards its lifecycle calls (onCreate, onStart, onResume, onPause, onStop, onDestroy)
 * here, and those are passed on to native code through the native methods. Native code in turn
 * calls the public static methods to reach platform services: storage paths, display metrics,
 * purchases, HTTP, sharing, game services, notifications, the soft keyboard, dialogs and device
 * identifiers. All shared state lives in static fields that onCreate and the init/set methods
 * fill, so most calls need onCreate to have run first and onDestroy not yet to have cleared the
 * activity. Asynchronous results go back to native callbacks together with the caller's request,
 * task or callback id.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanmenix.RSUtils.RSUtils;

import java.util.Locale;
import java.util.UUID;

public class NativeInterface {
    
    private static String TAG = NativeInterface.class.getSimpleName();
    
    /**
     * Set in onCreate only when the activity passed is non-null; every system-service lookup below
     * reads it without a null check.
     */
    private static Context mApplicationContext;
    /**
     * Set by onCreate and cleared by onDestroy; most methods dereference it directly, so they
     * throw NullPointerException outside that window.
     */
    private static Activity activity;
    /**
     * Null until initInAppPurchases is called, and again after onDestroy; every purchase wrapper
     * does nothing while it is null.
     */
    private static IInAppPurchase iab;
    /**
     * Created lazily by getFacebook and kept for the process lifetime; handleActivityResult only
     * consults it once it exists.
     */
    private static ShareFacebook facebook;
    static ShareTwitter twitter;
    
    public static int Touch_Begin = 1;
    public static int Touch_Cancel = 4;
    public static int Touch_End = 3;
    public static int Touch_Move = 2;

    /**
     * Starts true, so the first onResume does not warn; onPause sets it and onResume clears it,
     * and accelerometerStart/Stop act on the sensor only while it is false.
     */
    private static boolean bPaused = true;

    /**
     * Created once by scheduledNotificationsInit; while null, the notification calls only log a
     * warning.
     */
    static RSEngineScheduledNotifications scheduledNotifications = null;
    static Class<?> notificationAlarmClass;
    
    /**
     * Supplies the view that showKeyboard and hideKeyboard focus; while it is null, both calls do
     * nothing.
     */
    private static IKeyboardControlClient keyboardProvider = null;
    static IGameCenter gameCenterProvider = null;

    /**
     * Zero means the accelerometer is off; a positive interval in milliseconds is remembered so
     * that onResume restarts the sensor and onPause stops it.
     */
    private static int mAccelerometerUpdateInterval = 0;

    /**
     * Codes returned by getInterfaceOrientation; Unknown is the fallback when no decision can be
     * made.
     */
    private static int JNI_InterfaceOrientation_Unknown = 0;
    private static int JNI_InterfaceOrientation_Portrait = 1;
    private static int JNI_InterfaceOrientation_PortraitFlipped = 2;
    private static int JNI_InterfaceOrientation_Landscape = 3;
    private static int JNI_InterfaceOrientation_LandscapeFlipped = 4;

    
    /**
     * Returns the same app cache directory as GetTempPath.
     */
    public static String GetCachesPath() {
        return activity.getCacheDir().getAbsolutePath();
    }

    /**
     * App-private data directory from the application info, not the cache directory.
     */
    public static String GetProfilesPath() {
        return activity.getApplicationInfo().dataDir;
    }
    
    public static String GetTempPath() {
        return activity.getCacheDir().getAbsolutePath();
    }
    
    public static String GetCurrentLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }
    
    /**
     * Shared public Pictures directory on external storage, not an app-private path.
     */
    public static String GetPicturesPath() {
    	return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }
    

	@SuppressWarnings("deprecation")
	public static int getDPI() {
		// Fills the metrics from the activity's default display; densityDpi is the density bucket,
		// not a measured value.
		DisplayMetrics metrics = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}
    
	/**
	 * Packs height into the high 16 bits and width into the low 16 bits. Example: 1080 wide by
	 * 1920 high gives (1920 << 16) | 1080 = 125829120 + 1080 = 125830200. The shift and OR are
	 * done in int and widened to long only on return.
	 */
	public static long getDeviceResolution() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		int height = 0;
		int width = 0;
		
		// Before API 13 the size is read with the deprecated getHeight/getWidth; from API 13 on,
		// Display.getSize fills a Point instead.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ) {
			height = display.getHeight();
			width = display.getWidth();
		}
		else{
			Point s = new Point();
			display.getSize(s);
			width = s.x;
			height = s.y;
		}
		
		return (height << 16) | width;
	}
	
	
	// -------------- IAP --------------
	
	public static void initInAppPurchases(IInAppPurchase _iab){
		// Registers the provider that the purchase wrappers below forward to; onDestroy destroys
		// and clears it.
		iab = _iab;
	}
	
	public static void makePurchase(String productId){
		// Ignored silently when no provider is registered; the product id is handed on as a new
		// String copy.
		if( iab!=null ){
			iab.makePurchase(new String(productId));
		}
	}
	
	public static void restorePurchases(){
		if( iab!=null ){
			iab.restorePurchases();
		}
	}
	
	public static void consumePurchase(String purchaseToken){
		if( iab!=null ){
			iab.consumePurchase(new String(purchaseToken));
		}
	}
	
	/**
	 * Forwarded only when a provider exists; what simulator mode does is up to the provider.
	 */
	public static void simulatorMode(){
		if( iab!=null ){
			iab.simulatorMode();
		}
	}
	
	public static void requestAvailableProducts(String productList){
		if( iab!=null ){
			iab.requestAvailableProducts(productList);
		}
	}
	
	/**
	 * Native receivers for purchase results and for the outcome of a product-list request.
	 */
	public native static void nativeInAppPurchaseResult(String productId, String purchaseId, String storeTranId, String receipt);
    public native static void nativeAvailableProductsFinished(RSEngineInAppProductInfo[] products, String[] invalidProducts);
    public native static void nativeAvailableProductsFailed(String productList, String errorString);
	
	/**
	 * Called from onResumeChecked so the provider gets its onResume after the activity resumes.
	 */
	protected static void  resumePurchases(){
		if( iab!=null ){
			iab.onResume();
		}
	}
	
	public static IInAppPurchase debugGetIab(){
		return iab;
	}
	
	
	// -------------- HTTP --------------
	
	public native static void nativeHttpRequestHandler(boolean success, String requestId, int responseCode, String headers, byte[] body, String errorMessage);
	
	public static void performHttpFileRequest(String verb, String url, String requestId){
		// The parameters are copied into finals so the anonymous Runnable can capture them.
		Log.i(TAG, "performHttpFileRequest. verb="+verb+" url="+url+" rid="+requestId);
		final String requestId_ = requestId;
		final String url_ = url;
		final String verb_ = verb;
		
		// The request object is built and started on the UI thread; an exception there is reported
		// to native code as a failed request with the same requestId.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try{
					HttpFileRequest r = new HttpFileRequest(requestId_);
					r.execute(verb_, url_);
				}catch(Exception ex){
					nativeHttpRequestHandler(false, requestId_, 0, null, null, null);
				}
				
			}});
	}
	
	/**
	 * Works like performHttpFileRequest but also passes the header string and body bytes to
	 * HttpDataRequest.
	 */
	public static void performHttpDataRequest(String verb, String url, String headers, byte[] data, String requestId){
		Log.i(TAG, "performHttpDataRequest. verb="+verb+" url="+url+" rid="+requestId);
		final String headers_ = headers;
		final byte[] data_ = data;
		final String requestId_ = requestId;
		final String url_ = url;
		final String verb_ = verb;
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try{
					HttpDataRequest r = new HttpDataRequest(requestId_, headers_, data_);
					r.execute(verb_, url_);
				}catch(Exception ex){
					nativeHttpRequestHandler(false, requestId_, 0, null, null, null);
				}
			}});
	}
	
	
	// -------------- Twitter --------------
	static ShareTwitter getTwitter(){
		// Created on first use and rebound to the current activity on every call, so a recreated
		// activity replaces the stale reference.
		if( twitter==null ){
			twitter = new ShareTwitter();
		}
		twitter.setActivity(activity);
		return twitter;
	}
	
	public static void twitterInit(String consumerKey, String secretKey, String identifier){
		getTwitter().init(consumerKey, secretKey, identifier);
	}
	
	public static void twitterLogout(){
		getTwitter().logout();
	}
	
	public static void twitterShareURL(String url, String prompt){
		// new String throws NullPointerException on null, so url and prompt must be non-null.
		String _url = new String(url);
		String _prompt = new String(prompt);
		getTwitter().shareURL(_url, _prompt);
	}
	
	// --------------Facebook --------------
	static ShareFacebook getFacebook(){
		// Same lazy creation and activity rebinding as getTwitter.
		if( facebook==null ){
			facebook = new ShareFacebook();
		}
		facebook.setActivity(activity);
		return facebook;
	}

	public static void facebookInit(String appId){
		getFacebook().init(new String(appId));
	}

	public static void facebookShareFeed(ShareFacebookFeed feed, String identifier){
		getFacebook().postFeed(feed, new String(identifier));
	}
	
	public static void facebookPublishLinkViaDialog(ShareFacebookFeed feed, String identifier){
		getFacebook().publishLinkViaDialog(feed, new String(identifier));
	}
	
	public static void facebookShareLike(String forId, boolean checkLikeAfterwards, String identifier){
		getFacebook().shareLike(new String(forId), checkLikeAfterwards, new String(identifier));
	}
	
	public static void facebookCheckLike(String forId, String identifier){
		// The third argument is passed as null here.
		getFacebook().checkLike(new String(forId), new String(identifier), null);
	}
	
	public static void facebookRequestFriends(String identifier){
		getFacebook().requestFriends(new String(identifier));
	}
	
	public static void facebookRequestFriendPicture(String friendId, String type, int width, int height, String identifier){
		getFacebook().requestFriendPicture(new String(friendId), new String(type), width, height, new String(identifier));
	}
	
	public static void facebookRequestMyCredentials(String identifier){
		getFacebook().requestMyCredentials(new String(identifier));
	}
	
	public static void facebookSendRequestToUsers(String message, String to, String filter, String data, String identifier){
		// to, filter and data are optional and copied only when non-null; message and identifier
		// are copied unconditionally and must be non-null.
		String _to = null;
		String _filter = null;
		String _data = null;
		
		if( to!=null ) 
			_to = new String(to);
		
		if( filter!=null )
			_filter = new String(filter);
		
		if( data!=null )
			_data = new String(data);
		
		getFacebook().sendRequestToUsers(new String(message), _to, _filter, _data, new String(identifier));
	}

	public static void facebookLogout(){
		getFacebook().logout();
	}
	
	public native static void nativeGameOnShareDoneResult(String network, String action, boolean posted, boolean cancelled, String postId);
	
	public static ShareFacebook debugGetFacebook(){
		return getFacebook();
	}
	
	public static void facebookUploadPictureWithFeed(String album, byte[] picture, boolean feed, ShareFacebookFeed feedSettings, String msgId){
		getFacebook().uploadPictureWithFeed(new String(album), picture, feed, feedSettings, new String(msgId));
	}
    
    /**
     * Offers the activity result to the purchase provider first and to Facebook only if that did
     * not claim it; returns true once either one has handled it.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data){
    	boolean result = false;
	
    	if( iab!=null && !result ){
    		result = iab.handleActivityResult(requestCode, resultCode, data);
    	}
    	
    	if( facebook!=null && result==false ){
    		result = facebook.handleActivityResult(requestCode, resultCode, data);
    	}
    	

    	return result;
    }
    
	public static void onPause(final Activity a) {
		// A second onPause without an onResume in between only shows a toast and then carries on.
		if( bPaused ){
			Toast.makeText(a, "called NativeInterface.onPause without onResume. Make sure onPause/onResume are scheduled to NativeInterface", Toast.LENGTH_LONG).show();
		}
		
		// The activity is cast to MainActivityBase, so a host of another type throws
		// ClassCastException here while the accelerometer is enabled.
		if( mAccelerometerUpdateInterval>0 ){
			MainActivityBase mainActivity = (MainActivityBase)a;
			if( mainActivity!=null )
				mainActivity.accelerometerStop();
		}
		
		// Game services are released and RSUtils paused before bPaused is set and native code is
		// paused.
		gcPauseActivity();
		RSUtils.instance().onPause(a);
		
		bPaused = true;
		
		NativeInterface.nativePause();
	}

	
	/**
	 * Restarts the accelerometer with the remembered interval and resumes RSUtils, but native code
	 * is resumed separately by onResumeChecked.
	 */
	public static void onResume(final Activity a) {
		if( !bPaused ){
			Toast.makeText(a, "called NativeInterface.onResume without onPause. Make sure onPause/onResume are scheduled to NativeInterface", Toast.LENGTH_LONG).show();
		}

		if( mAccelerometerUpdateInterval>0 ){
			MainActivityBase mainActivity = (MainActivityBase)a;
			if( mainActivity!=null )
				mainActivity.accelerometerStart(mAccelerometerUpdateInterval);
		}
	
		RSUtils.instance().onResume(a);
		bPaused = false;
	}
	
	/**
	 * Resumes the purchase provider, reinitializes game services, then resumes native code; it
	 * does not change bPaused.
	 */
	public static void onResumeChecked(final Activity a) {
		resumePurchases();
		
		gcResumeActivity();
		
		NativeInterface.nativeResume();
	}
	
	/**
	 * Pauses native code without touching bPaused, so a later onPause still treats the activity as
	 * running.
	 */
	public static void onFocusLost(final Activity a){
		NativeInterface.nativePause();
	}
	
	public native static void nativePause();
	public native static void nativeResume();
	
	/**
	 * Passes a received notification's id and payload straight to native code.
	 */
	public static void onReceivedNotification(String messageId, String payload){
		nativeReceivedNotification(messageId, payload);
	}
	
	public native static void nativeReceivedNotification(String messageId, String payload);
	
	/**
	 * Only RSUtils is started here; native code is started by onStartChecked.
	 */
	public static void onStart(final Activity a) {
		RSUtils.instance().onStart(a);
	}
	
	public static void onStartChecked(final Activity a) {
		NativeInterface.nativeStart();
	}
	
	public static void onStop(final Activity a) {
		// Native code is stopped before RSUtils, the reverse of the start order.
		NativeInterface.nativeStop();
		RSUtils.instance().onStop(a);
	}

	public static void onCreate(final Activity a) {
        // The activity is stored first so that services called during native creation can use it.
        activity = a;
        
        if (a != null) {
        	mApplicationContext = a.getApplicationContext(); 
        }
        
        // Both libraries must be loaded before the first native call below, or nativeCreate throws
        // UnsatisfiedLinkError; the shared engine library is loaded first.
        System.loadLibrary("RSEngineShared");
        System.loadLibrary("LanmenixGame");
        
        // The unpacked resource directory is looked up and handed to native creation as its data
        // path.
        String unpackedDataPath = DefaultResourceWizard.getUnpackedDataPath(a);
        
        NativeInterface.nativeCreate(a, mApplicationContext, unpackedDataPath);
        RSUtils.instance().onCreate(a);
	}
	
	public native static void nativeDestroy(Activity a);

	public native static void nativeTouch(int type, int x, int y, int finger, boolean hovering);

	public static void onDestroy(final Activity a) {
		// The purchase provider is destroyed and cleared so that a new activity has to register
		// one again.
		if( iab!=null ){
			iab.destroy();
			iab = null;
		}
		
		// The activity reference is cleared before native destruction, so any call back into
		// activity-based methods during nativeDestroy throws NullPointerException.
		activity = null;
        NativeInterface.nativeDestroy(a);
        RSUtils.instance().onDestroy(a);
	}
	
	public native static void nativeCreate(Activity a, Context c, String pathToDataDir);
	public native static void nativeStart();
	public native static void nativeStop();
	public native static void nativeSaveInstanceState();
        
    public native static void nativeKey(int key, boolean down);
   	public native static void nativeCharacter(char character);    
    public native static void nativeComposingText(String composingText);
    
    public native static void nativeResize(int newX, int newY, int flags);
    public native static void nativeSetWindowVisibleDisplayFrame(int x, int y, int width, int height);
    
    public native static void nativeOGLCreated();
    public native static void nativeRender();
    
    public native static void nativeAddResourceContainer(int slotId, String path, int slotStart, int slotEnd);
    
    /**
     * Receives the pressed button index (0, 1 or 2) and the opaque callback value that was given
     * to showMessageBox.
     */
    public native static void nativeMessageBoxCallback(int buttonIndex, long callbackPtr);
    
    public static boolean onBackPressed(Activity a) {
    	return RSUtils.instance().onBackPressed();
	}
    
    /**
     * The builder is prepared on the calling thread, but the dialog is created and shown on the UI
     * thread. A null title, text or button label leaves that part out, and the dialog cannot be
     * cancelled, so it closes only through one of its buttons.
     */
    public static void showMessageBox(final String title, final String text, final String btn1Text, final String btn2Text, final String btn3Text, final long callback){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
    	
    	// Holds the native callback value; init returns this so the listener can be created and
    	// armed in one expression.
    	class DlgOnClickListener implements DialogInterface.OnClickListener{
			@Override
			public void onClick(DialogInterface dialog,
					final int which) {
				// The native callback runs on a new thread, not on the UI thread that delivered
				// the click.
				new Thread(new Runnable() {
		            public void run() {
		            	// BUTTON_POSITIVE/NEGATIVE/NEUTRAL (-1/-2/-3) map to button indices 0/1/2
		            	nativeMessageBoxCallback(Math.abs(which)-1, nativePointer);
		            }}).start();
			}
			
			/**
			 * Zero until init stores the caller's callback value.
			 */
			long nativePointer = 0;
			DialogInterface.OnClickListener init(long ptr){
				nativePointer = ptr;
				return this;
			}
		};
		
		
    	DialogInterface.OnClickListener listener = (new DlgOnClickListener()).init(callback);
    	
    	if( title!=null ){
    		alertDialogBuilder.setTitle(title);
    	}
    	
    	if( text!=null ){
    		alertDialogBuilder.setMessage(text);
    	}
    			
		// With cancel disabled, back presses and outside touches do not close the dialog, so every
		// dismissal reports a button index.
		alertDialogBuilder.setCancelable(false);
		
		if( btn1Text!=null ){
			alertDialogBuilder.setPositiveButton(btn1Text, listener);
		}
		
		if( btn2Text!=null ){
			alertDialogBuilder.setNegativeButton(btn2Text, listener);
		}
		
		if( btn3Text!=null ){
			alertDialogBuilder.setNeutralButton(btn3Text, listener);
		}
		
		final AlertDialog.Builder _alertDialogBuilder = alertDialogBuilder;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog alertDialog = _alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		
    }

    
    /**
     * Only the first call creates the scheduler; later calls with another class are ignored.
     */
    public static void scheduledNotificationsInit(Class<?> alarmClass) {
        if (scheduledNotifications == null) {
            scheduledNotifications = new RSEngineScheduledNotifications(alarmClass);
        }
    }
    
    public static void createScheduledNotification(String btnText1, int badgeNumber, int fireDate, String btnText2, String soundRes, String userInfo) {
    	if (scheduledNotifications != null) {
            // The activity title becomes the notification title; the other arguments are passed
            // through unchanged.
            String title = NativeInterface.activity.getTitle().toString();
        	scheduledNotifications.createScheduledNotification(NativeInterface.activity, title, btnText1, badgeNumber, fireDate, btnText2, soundRes, userInfo);
    	} else {
    		Log.w(TAG, "scheduledNotifications==null. Scheduled notifications are disabled! Call scheduledNotificationsInit first!");
    	}
    }
    
    public static void cancelAllNotifications() {
        if( scheduledNotifications != null ) {
        	// With no activity, cancelling is skipped silently, with no warning logged.
        	if(activity != null) {
        		scheduledNotifications.cancelAllNotifications(activity);
        	}
        } else {
        	Log.w(TAG, "scheduledNotifications==null. Scheduled notifications are disabled! Call scheduledNotificationsInit first!");
        }
    }
    
    
    /**
     * True only when an active network exists and reports itself connected; no active network
     * returns false.
     */
    public static boolean checkInternetConnection(){
    	ConnectivityManager cm = (ConnectivityManager)mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnected()) 
    		return true;
    	return false;
    }
    
    public static void launchUrl(String url){
    	// Failures such as no app handling the URI are caught and logged instead of thrown.
    	try{
    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		activity.startActivity(browserIntent);
    	}catch(Exception ex){
    		Log.i(TAG, "Failed to launch URL. Reason="+ex.toString());
    	}
    }
    
    public static void setKeyboardProvider(IKeyboardControlClient kbd){
    	keyboardProvider = kbd;
    }
    
    public static void showKeyboard(){
    	if( keyboardProvider!=null ){
	    	final View gameView = keyboardProvider.getGameView();
	    	if( gameView!=null ){
	    		activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The view is made focusable in touch mode before the soft input is
						// requested.
						gameView.setFocusableInTouchMode(true);
						gameView.setFocusable(true);
						InputMethodManager imm = (InputMethodManager)mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(gameView, 0);
					}});
	    			
	    		
	    	}
	    	else{
	    		Log.i(TAG, "showKeyboard: gameView==null");
	    	}
    	}
    }
    
    public static void hideKeyboard(){
    	if( keyboardProvider!=null ){
	    	final View gameView = keyboardProvider.getGameView();
	    	if( gameView!=null ){
	    		activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The soft keyboard is hidden through the view's window token first, and
						// only then does the view stop being focusable.
						InputMethodManager imm = (InputMethodManager)mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(gameView.getWindowToken(), 0);
						gameView.setFocusableInTouchMode(false);
						gameView.setFocusable(false);
					}});

	    	}
	    	else{
	    		Log.i(TAG, "hideKeyboard: gameView==null");
	    	}
    	}
    }
    
    // -------------- GAME CENTER --------------
    public static void setGameCenterProvider(IGameCenter p){
    	// While it is null, gcIsAuth returns false and every other game-service call does nothing.
    	gameCenterProvider = p;
    }
    
    native public static void nativeGameCenterAuthCallback(boolean success, String playerId, String alias);
    native public static void nativeGameCenterRankCallback(boolean success, String category, String playerId, long score, int rank);
   
    public static boolean gcIsAuth(){
    	// Returns false when no provider is registered.
    	return gameCenterProvider!=null ? gameCenterProvider.isAuth(activity):false;
    }
    
    public static void gcQueryAuth(){
    	if( gameCenterProvider!=null ){
    		gameCenterProvider.gcQueryAuth(activity);
    	}
    }
    
    public static void gcSubmitScore(long score, String category){
    	if( gameCenterProvider!=null ){
    		gameCenterProvider.submitScore(activity, score, category);
    	}
    }
    
	public static void gcSubmitAchievement(int percentComplete, String achievementId, boolean showBannerOnFinished){
		if( gameCenterProvider!=null ){
			gameCenterProvider.submitAchievement(activity, percentComplete, achievementId, showBannerOnFinished);
		}
	}
   
    public static void gcShowScores(String category){
    	if( gameCenterProvider!=null ){
    		gameCenterProvider.showScores(activity, category);
    	}
    }
    
    public static void gcShowAchievements(){
    	if( gameCenterProvider!=null ){
    		gameCenterProvider.showAchievements(activity);
    	}
    }
    
    public static void gcRequestRank(String category){
    	if( gameCenterProvider!=null ){
    		gameCenterProvider.requestRank(activity, category);
    	}
    }
	
	/**
	 * Called from onResumeChecked; paired with gcPauseActivity, which onPause calls to release the
	 * provider.
	 */
	private static void gcResumeActivity(){
		if( gameCenterProvider!=null ){
			gameCenterProvider.initialize(activity);
		}
	}
	
	private static void gcPauseActivity(){
		if( gameCenterProvider!=null ){
			gameCenterProvider.release(activity);
		}
	}

	
// -------------- GENERAL UTILITY FUNCTIONS --------------
	
	public static String generateNewGuid(){
		// Returns null if UUID generation throws; otherwise a random UUID in its standard
		// hyphenated text form.
		String result = null;
		
		try{
			result = UUID.randomUUID().toString();
		}
		catch(Exception ex){
			
		}
		
		return result;
	}
	
	/**
	 * Holds the values filled by getProductVersionInformation; any that could not be read keep
	 * their defaults of null or 0.
	 */
	static public class VersionInformation {
		private String mProductId;
		private String mProductName;
		private long mVersion;
		private String mVersionString;
		private int mBuildNumber;
		
		public void setProductId(String id){ mProductId = id; }
		public void setProductName(String name){ mProductName = name; }
		public void setVersion(int major, int minorHi, int minorLo){
			// minorLo takes bits 0-7, minorHi bits 8-15 and major from bit 16 up, so the two minor
			// parts must stay below 256 to keep separate. Example: 2.5.13 gives 13 | (5 << 8) | (2
			// << 16) = 13 + 1280 + 131072 = 132365.
			mVersion = minorLo | (minorHi<<8) | (major << 16);
		}
		/**
		 * Stores the display string, kept separately from the packed numeric version.
		 */
		public void setVersion(String versionString){
			mVersionString = versionString;
		}
		
		public void setBuildNumber(int buildNumber){
			mBuildNumber = buildNumber;
		}

		
		public String getProductId(){ return mProductId; }
		public String getProductName(){ return mProductName; }
		public long getVersion(){ return mVersion; }
		public String getVersionString(){
			return mVersionString;
		}
		public int getBuildNumber(){
			return mBuildNumber;
		}
	}
	
	public static VersionInformation getProductVersionInformation(){
		VersionInformation v = new VersionInformation();
		
		// Any failure, such as the package info lookup throwing, is printed and leaves the fields
		// set so far in place.
		try{
			String pName = activity.getPackageName();
			v.setProductId(pName);
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(pName, 0);
			// The display form is versionName followed by versionCode in brackets, for example
			// 2.5.13[42].
			v.setVersion(pInfo.versionName + "[" + pInfo.versionCode + "]");
			
			// The dot is escaped because split takes a regular expression.
			String[] versionParts = pInfo.versionName.split("\\.");
			
			// Each part is parsed on its own, so a missing or non-numeric part becomes 0; for
			// example, "3.1" yields major 3, minorHi 1 and minorLo 0.
			int major = 0;
			try{
				major = Integer.parseInt(versionParts[0]);
			}catch(Exception ex){}
			
			int minorHi = 0;
			try{
				minorHi = Integer.parseInt(versionParts[1]);
			}catch(Exception ex){}
			
			int minorLo = 0;
			try{
				minorLo = Integer.parseInt(versionParts[2]);
			}catch(Exception ex){}
			
			v.setVersion(major, minorHi, minorLo);
			
			// getIdentifier returns 0 when the resource does not exist, so build number and
			// product name are optional and keep their defaults if absent.
			int buildNumberId = activity.getResources().getIdentifier("app_build_number", "integer", pName);
			if( buildNumberId!=0 ){
				v.setBuildNumber(activity.getResources().getInteger(buildNumberId));
			}
			int prodNameId = activity.getResources().getIdentifier("app_product_name", "string", pName);
			if( prodNameId!=0 ){
				v.setProductName(activity.getResources().getString(prodNameId));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		return v;
	}
	
	public static void showActivityIndicator(){
		// Delegates to the indicator fragment with the current activity.
		RSEngineActivityIndicatorFragment.showActivityIndicator(activity);
	}
	
	public static void hideActivityIndicator(){
		RSEngineActivityIndicatorFragment.hideActivityIndicator(activity);
	}
	
	//---------------------------------------------------------------------------------------
	// device interface
	//---------------------------------------------------------------------------------------
	
	public static boolean accelerometerStart(int UpdateIntervalMs){
		// The interval is stored even while paused so that onResume can start the sensor; only a
		// running activity starts it now and returns that result.
		mAccelerometerUpdateInterval = UpdateIntervalMs;
		if( !bPaused ){
			MainActivityBase a = (MainActivityBase)activity;
			if( a!=null )
				return a.accelerometerStart(mAccelerometerUpdateInterval);
		}
		
		//if the device is paused, the accelerometer is started on resume,
		//so report success
		return true;
	}
	
	public static void accelerometerStop(){
		// Zero marks the sensor as off, so onResume will not restart it.
		mAccelerometerUpdateInterval = 0;
		if( !bPaused ){
			MainActivityBase a = (MainActivityBase)activity;
			if( a!=null )
				a.accelerometerStop();
		}
	}
	
	protected native static void nativeAccelerometerEvent(long timestamp, float x, float y, float z, boolean isDown);
	
	public static int getInterfaceOrientation(){
		// Stays Unknown when there is no activity, or when the configuration is neither portrait
		// nor landscape.
		int result = JNI_InterfaceOrientation_Unknown;

		if( activity != null ) {
			final int defaultOrientation = activity.getResources().getConfiguration().orientation;
			final Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
			int rotation = display.getRotation();
			if( defaultOrientation == Configuration.ORIENTATION_PORTRAIT ){
				// ROTATION_0 and ROTATION_90 map to the plain code, and ROTATION_180 and
				// ROTATION_270 to the flipped code; for example, a landscape configuration at
				// ROTATION_270 returns 4.
				if( rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_90 ){
					result = JNI_InterfaceOrientation_Portrait;
				}
				else{
					result = JNI_InterfaceOrientation_PortraitFlipped;
				}
			}
			else if( defaultOrientation == Configuration.ORIENTATION_LANDSCAPE ){
				if( rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_90 ){
					result = JNI_InterfaceOrientation_Landscape;
				}
				else{
					result = JNI_InterfaceOrientation_LandscapeFlipped;
				}
			}
			
		}
		
		return result;
	}
	
	public static String getAndroidId() {
		String result = null;

		// Returns null and logs a warning if the lookup throws.
		try {
			result = Settings.Secure.getString(mApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
		    Log.w(TAG, "Failed to obtain Android Id!");
		}

		return result;
	}

	public static String getDeviceId() {
		String result = null;

		// Any exception from the telephony lookup, including a missing permission, is caught, and
		// null is returned.
		try {
		    TelephonyManager telephonyManager = (TelephonyManager)mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		    result = telephonyManager.getDeviceId();
		} catch (Exception ex) {
		    Log.w(TAG, "Failed to obtain Device Id!");
		}
		
		return result;
	}
	
	public static String getMacAddress() {
		String result = null;

		// Returns null and logs a warning if the Wi-Fi manager or its connection info throws.
		try {
			WifiManager wm = (WifiManager)mApplicationContext.getSystemService(Context.WIFI_SERVICE);
		    result = wm.getConnectionInfo().getMacAddress();
		} catch (Exception ex) {
		    Log.w(TAG, "Failed to obtain Mac Address!");
		}
		
		return result;
	}
    
	public static String getAdvertisingId(){
		// The cast sits inside the try, so an activity that is not a MainActivityBase also gives
		// null; a null activity gives null too.
		try {
			MainActivityBase a = (MainActivityBase)activity;
			if( a!=null )
				return a.getAdvertisingId();
		}
		catch (Exception ex){
		    Log.w(TAG, "getAdvertisingId exception!");				
		}

		return null;
	}
	
	public static boolean getAdvertisingTrackingLimited(){
		// Returns false when there is no activity or the call throws.
		try {
			MainActivityBase a = (MainActivityBase)activity;
			if( a!=null )
				return a.getAdvertisingTrackingLimited();
		}
		catch (Exception ex){
		    Log.w(TAG, "getAdvertisingTrackingLimited exception!");				
		}

		return false;
	}
    
    public static int getAndroidSDK(){
    	return Build.VERSION.SDK_INT;
    }
    public static String getAndroidVersionString(){
    	// Produces the release name followed by the incremental build in parentheses.
    	return String.format("%s (Build %s)", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL);
    }
    public static String getDeviceModelString(){
    	return String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
    }
    
    protected native static void nativeSaveImageToMediaStoreResult(boolean result, String imageUrl, String taskId);
    
	/**
	 * The activity is captured at call time, so a later onDestroy does not affect the background
	 * thread. Decoding and inserting run off the calling thread, and a null URL from insertImage
	 * is reported to native code as failure with the same taskId.
	 */
	public static void saveImageToMediaStore(final String taskId, final byte[] data){
		final Activity _activity = activity;

		new Thread(new Runnable(){
			@Override
			public void run() {
				if( _activity!=null ){
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					String url = MediaStore.Images.Media.insertImage(_activity.getContentResolver(), bitmap , "Image" , null);
					nativeSaveImageToMediaStoreResult(url!=null, url, taskId);
				}
				else{
					Log.e(TAG, "saveImageToMediaStore: _activity is null!");
					nativeSaveImageToMediaStoreResult(false, null, taskId);
				}
			}
		}).start();
		
    }

}
