/*
 * Runs Facebook requests one at a time, logging in on demand. Requests wait in mPendingRequests
 * and at most one sits in mRequestBeingProcessed. doPostRequestFromQueue takes the head only when
 * nothing is in flight and an access token exists; otherwise it starts one login, whose callback
 * either resumes posting or reports the cancel or failure to one request and drops the whole
 * queue. On completion the handlers report to the current request: success frees the slot and
 * pulls the next, and any failure clears everything. setActivity must run first, since login and
 * posting both use the activity.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFacebookObject {

    /**
     * FIFO: requests are appended at the end and taken from index 0.
     */
    List<ShareFacebookRequest> mPendingRequests = new ArrayList<ShareFacebookRequest>();
    /**
     * Non-null while a request awaits its response, which blocks doPostRequestFromQueue from
     * starting another.
     */
    ShareFacebookRequest mRequestBeingProcessed = null;

    private CallbackManager mCallbackManager;
    private FacebookCallback<LoginResult> mLoginCallback;
    private Activity activity = null;
    // Set while a login started by attemptToLogin is open, so queued requests don't start another.
    private boolean mLoginInProgress = false;

    String FB_APP_ID;

    ShareFacebookObject(String appId) {
        mCallbackManager = CallbackManager.Factory.create();
        FB_APP_ID = appId;
        mLoginCallback = new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                mLoginInProgress = false;
                // A login started from the queue leaves the slot empty, so attemptToPost falls
                // through to doPostRequestFromQueue, which now finds a token.
                attemptToPost();
            }

            public void onCancel() {
                mLoginInProgress = false;
                ShareFacebookRequest r = mRequestBeingProcessed;
                try {
                    // Login starts only when nothing is in flight, so the head of the queue is the
                    // request that triggered it.
                    if (r == null) { // if no request in progress try to find out which one we just cancelled
                        if (mPendingRequests.size() > 0) {
                            r = mPendingRequests.get(0);
                        }
                    }

                    if (r != null) {
                        r.requestDidCancelLogin(ShareFacebookObject.this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // cancel all requests
                clearPengingRequests();
            }

            public void onError(FacebookException e) {
                mLoginInProgress = false;
                ShareFacebookRequest r = mRequestBeingProcessed;
                if (r == null) { // if no request in progress try to find out which one just failed
                    if (mPendingRequests.size() > 0) {
                        r = mPendingRequests.get(0);
                    }
                }

                if (r != null) {
                    // Builds an error from fixed values because the login failure has no Graph
                    // response; requestDidFail also logs out.
                    r.requestDidFail(new FacebookRequestError(-1, "login", "login failed"), ShareFacebookObject.this);
                }
                // cancel all requests
                clearPengingRequests();
            }
        };
    }

    void setActivity(Activity _act){
        activity = _act;

        if(activity != null){
            // The SDK is set up with the application context each time a non-null activity is set,
            // and then the id from init is applied.
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            FacebookSdk.setApplicationId(FB_APP_ID);
        }
    }

    /**
     * Deduplicates by request id, ignoring case: "Feed1" and "feed1" collide, and the new request
     * is discarded with false.
     */
    public boolean addRequestToQueue(ShareFacebookRequest request) {
        if (mRequestBeingProcessed != null) {
            if (mRequestBeingProcessed.matchRequest(request)) {
                return false;
            }
        }
        for (ShareFacebookRequest r : mPendingRequests) {
            if (r.matchRequest(request)) {
                return false;
            }
        }
        mPendingRequests.add(request);
        return true;
    }

    public void doLogout() {
        LoginManager.getInstance().logOut();
    }

    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    protected void doPostRequestFromQueue() {
        if (mRequestBeingProcessed == null) {
            if (mPendingRequests.size() > 0) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    mRequestBeingProcessed = mPendingRequests.remove(0);
                    attemptToPost();
                } else if (!mLoginInProgress) {
                    attemptToLogin();
                }
            }
        }
    }

    protected void attemptToPost() {
        if (mRequestBeingProcessed != null) {
            // For the base request class this starts a Graph call whose callback returns through
            // handleRequestResult.
            mRequestBeingProcessed.performRequest(activity, this);
        } else {
            doPostRequestFromQueue();
        }
    }

    protected void attemptToLogin() {
        mLoginInProgress = true;
        LoginManager.getInstance().registerCallback(mCallbackManager, mLoginCallback);
        // Only read permissions are asked for at login.
        List<String> readPermissions = Arrays.asList("public_profile","user_friends");
        LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
    }

    protected void clearPengingRequests() {
        mPendingRequests.clear();
        mRequestBeingProcessed = null;
    }

    protected boolean getPosting() {
        return mRequestBeingProcessed != null;
    }

    protected void setRequestBeingProccessed(ShareFacebookRequest r) {
        mRequestBeingProcessed = r;
    }

    /**
     * The result is given to mRequestBeingProcessed, not looked up by requestId.
     */
    void handleRequestResult(String requestId, GraphResponse response) {
        FacebookRequestError error = response.getError();
        if (error != null) {
            mRequestBeingProcessed.requestDidFail(response.getError(), this);
            // Drops the whole queue; requestDidFail also logs out, so the next request starts a
            // fresh login.
            clearPengingRequests();
        } else {
            mRequestBeingProcessed.requestDidLoad("OK", this, response.getJSONObject(), response.getJSONArray());
            // The slot must be emptied before draining, or doPostRequestFromQueue would see a
            // request still in flight and stop.
            mRequestBeingProcessed = null;
            doPostRequestFromQueue();
        }
    }

    /**
     * Entry points for requests that finish outside the Graph callback, following the same success
     * and failure pattern as handleRequestResult.
     */
    public void handleExternalRequestLoaded(String requestId, String ret, JSONObject jsonObject, JSONArray jsonArray) {
        mRequestBeingProcessed.requestDidLoad(ret, this, jsonObject, jsonArray);
        mRequestBeingProcessed = null;
        doPostRequestFromQueue();
    }

    public void handleExternalRequestFailed(String requestId, FacebookRequestError error) {
        mRequestBeingProcessed.requestDidFail(error, this);
        clearPengingRequests();
    }

    public void handleExternalRequestCancelled(String requestId) {
        mRequestBeingProcessed.requestDidCancelLogin(this);
        clearPengingRequests();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    CallbackManager getCallbackManager() {
        return mCallbackManager;
    }
}
