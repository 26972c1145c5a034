// Stand-in for the Facebook SDK's LoginManager: signs in later on the main looper with a new
// token that holds the asked permissions besides those already granted; logOut clears the token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Shows no login screen and never cancels or fails: each login succeeds on the main looper with
 * every asked permission granted, read and publish alike, and the callbackManager is ignored.
 */
public class LoginManager {
	private static final String TAG = "LoginManager";
	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logOut() {
		Log.i(TAG, "logOut");
		AccessToken.setCurrentAccessToken(null);
	}

	private void logIn(final Collection<String> permissions) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Set<String> granted = new HashSet<String>(permissions);
				AccessToken old = AccessToken.getCurrentAccessToken();
				if (old != null) {
					granted.addAll(old.getPermissions());
				}
				AccessToken token = new AccessToken(UUID.randomUUID().toString(), granted);
				AccessToken.setCurrentAccessToken(token);
				Log.i(TAG, "signed in with " + granted);
				if (callback != null) {
					callback.onSuccess(new LoginResult());
				}
			}
		});
	}
}
