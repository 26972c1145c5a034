/*
 * Describes one Graph API call, named by a request id, and reports its outcome to the native side.
 * The constructor turns the method string into an HttpMethod and the map into a Bundle.
 * performRequest builds a GraphRequest with the current access token, runs it asynchronously on
 * the UI thread, and sends the response back to ShareFacebookObject.handleRequestResult. Each
 * outcome method calls nativeGameOnShareDoneResult on a new thread, passing sharerId, the request
 * id, a success flag, a cancel flag and a message.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFacebookRequest {
    protected String mRequestId;
    private HttpMethod mHttpMethod;
    private String mGraphPath;
    private Bundle mParameters = null;
    /**
     * Sent as the first argument of every native report.
     */
    private static String sharerId = "facebook";

    public ShareFacebookRequest(String _requestId, String _httpMethod, String _graphPath, Map<String, String> _requestParams) {
        mRequestId = _requestId;
        // valueOf needs the exact enum name, so "POST" works while "post" throws
        // IllegalArgumentException.
        mHttpMethod = HttpMethod.valueOf(_httpMethod);
        mGraphPath = _graphPath;
        setRequestParameters(_requestParams);
    }

    public void setRequestParameters(Map<String, String> _requestParams) {
        // A null map leaves mParameters null, so the call is sent without parameters.
        if (_requestParams != null) {
            Bundle params = new Bundle();
            for (Map.Entry<String, String> e : _requestParams.entrySet()) {
                params.putString(e.getKey(), e.getValue());
            }
            setRequestParameters(params);
        }
    }

    public void setRequestParameters(Bundle _requestParams) {
        mParameters = _requestParams;
    }

    /**
     * Flags (true, false) mean success; only the result string is passed on.
     */
    public void requestDidLoad(final String result, ShareFacebookObject fb, JSONObject jsonObject, JSONArray jsonArray) {
        final String _requestId = mRequestId;
        final String _result = result;
        new Thread(new Runnable() {
            public void run() {
                NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, true, false, _result);
            }
        }).start();
    }

    /**
     * Logging out after the report means the next queued request will need a new login.
     */
    public void requestDidFail(FacebookRequestError error, ShareFacebookObject fb) {
        requestDidFailSilent(error, fb);
        fb.doLogout();
    }

    /**
     * Reports the same failure as requestDidFail but leaves the login in place.
     */
    public void requestDidFailSilent(FacebookRequestError error, final ShareFacebookObject fb) {
        final String _requestId = mRequestId;
        final String _errorMessage = error.getErrorMessage();
        new Thread(new Runnable() {
            public void run() {
                NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, false, false, _errorMessage);
            }
        }).start();
    }

    /**
     * Flags (false, true) with a null message mark a cancelled login.
     */
    public void requestDidCancelLogin(ShareFacebookObject fb) {
        final String _requestId = mRequestId;
        new Thread(new Runnable() {
            public void run() {
                NativeInterface.nativeGameOnShareDoneResult(sharerId, _requestId, false, true, null);
            }
        }).start();
    }

    public void performRequest(Activity activity, final ShareFacebookObject fb) {
        final GraphRequest r = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                mGraphPath,
                mParameters,
                mHttpMethod);
        r.setCallback(new GraphRequest.Callback() {

            public void onCompleted(GraphResponse response) {
                fb.handleRequestResult(mRequestId, response);
            }
        });

        activity.runOnUiThread(new Runnable() {
            public void run() {
                r.executeAsync();
            }
        });
    }

    /**
     * Used by addRequestToQueue to drop duplicates; ids are compared without regard to case.
     */
    public boolean matchRequest(ShareFacebookRequest r) {
        return mRequestId.equalsIgnoreCase(r.mRequestId);
    }
}
