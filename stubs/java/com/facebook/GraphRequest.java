// Stand-in for the Facebook SDK's GraphRequest: sends the request over HTTP to the Graph base
// (system property facebook.graph.url) on a background thread and answers on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends each request itself over HttpURLConnection to the base in system property
 * facebook.graph.url, which the real SDK does not read.
 */
public class GraphRequest {
	private static final String TAG = "GraphRequest";

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void executeAsync() {
		new Thread(new Runnable() {
			public void run() {
				final GraphResponse response = execute();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (callback != null) {
							callback.onCompleted(response);
						}
					}
				});
			}
		}).start();
	}

	private GraphResponse execute() {
		try {
			String base = System.getProperty("facebook.graph.url", "https://graph.facebook.com");
			String query = encodeParameters();
			String url = base + "/" + graphPath;
			boolean post = httpMethod == HttpMethod.POST;
			if (!post && query.length() > 0) {
				url = url + "?" + query;
			}
			Log.i(TAG, httpMethod + " " + url);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(httpMethod.name());
			if (post) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			in.close();
			String text = body.toString("UTF-8").trim();
			if (text.startsWith("[")) {
				return new GraphResponse(null, new JSONArray(text), null);
			}
			JSONObject json = new JSONObject(text);
			JSONObject error = json.optJSONObject("error");
			if (error != null) {
				return failed(new FacebookRequestError(error.optInt("code", -1), error.optString("type"), error.optString("message")));
			}
			return new GraphResponse(json, null, null);
		} catch (Exception e) {
			return failed(new FacebookRequestError(-1, e.getClass().getSimpleName(), String.valueOf(e.getMessage())));
		}
	}

	private static GraphResponse failed(FacebookRequestError error) {
		Log.i(TAG, "failed: " + error);
		return new GraphResponse(null, null, error);
	}

	private String encodeParameters() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			// A byte[] value goes as Base64 text in the form body here; the real SDK uploads it as
			// a multipart attachment.
			String text = value instanceof byte[] ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : String.valueOf(value);
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(text, "UTF-8")).append('&');
		}
		if (accessToken != null) {
			sb.append("access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
		} else if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
}
