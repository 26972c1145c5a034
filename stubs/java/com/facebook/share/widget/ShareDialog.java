// Stand-in for the Facebook SDK's ShareDialog: instead of a dialog, posts the link to me/feed
// through the Graph stand-in and answers with the new post's id.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Shows no dialog and never cancels: show posts the link to me/feed, sending the title as name and
 * the image as picture, and the reply's id becomes the post id.
 */
public class ShareDialog {
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareLinkContent content) {
		Bundle params = new Bundle();
		if (content.getContentUrl() != null) {
			params.putString("link", content.getContentUrl().toString());
		}
		if (content.getContentTitle() != null) {
			params.putString("name", content.getContentTitle());
		}
		if (content.getContentDescription() != null) {
			params.putString("description", content.getContentDescription());
		}
		if (content.getImageUrl() != null) {
			params.putString("picture", content.getImageUrl().toString());
		}
		GraphRequest r = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST);
		r.setCallback(new GraphRequest.Callback() {
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					callback.onError(new FacebookException(response.getError().getErrorMessage()));
				} else {
					callback.onSuccess(new Sharer.Result(response.getJSONObject().optString("id", null)));
				}
			}
		});
		r.executeAsync();
	}
}
