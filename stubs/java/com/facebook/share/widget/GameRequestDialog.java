// Stand-in for the Facebook SDK's GameRequestDialog: instead of a dialog, posts the request to
// me/apprequests through the Graph stand-in and answers with the answer's "to" recipient ids.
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
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Shows no dialog and never cancels: show posts the request to me/apprequests and answers
 * onSuccess with the reply's "to" ids, or onError with the Graph message; the activity is unused
 * and Result has no request id.
 */
public class GameRequestDialog {
	public static class Result {
		private final List<String> requestRecipients;

		Result(List<String> requestRecipients) {
			this.requestRecipients = requestRecipients;
		}

		public List<String> getRequestRecipients() {
			return requestRecipients;
		}
	}

	private FacebookCallback<Result> callback;

	public GameRequestDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		this.callback = callback;
	}

	public void show(GameRequestContent content) {
		Bundle params = new Bundle();
		params.putString("message", content.getMessage());
		if (content.getTitle() != null) {
			params.putString("title", content.getTitle());
		}
		if (content.getTo() != null) {
			params.putString("to", content.getTo());
		}
		if (content.getFilters() != null) {
			params.putString("filters", content.getFilters().name().toLowerCase());
		}
		GraphRequest r = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/apprequests", params, HttpMethod.POST);
		r.setCallback(new GraphRequest.Callback() {
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					callback.onError(new FacebookException(response.getError().getErrorMessage()));
					return;
				}
				List<String> recipients = new ArrayList<String>();
				JSONArray to = response.getJSONObject().optJSONArray("to");
				for (int i = 0; to != null && i < to.length(); i++) {
					recipients.add(to.optString(i));
				}
				callback.onSuccess(new Result(recipients));
			}
		});
		r.executeAsync();
	}
}
