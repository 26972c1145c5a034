// Stand-in for the Facebook SDK's GraphResponse: the JSON answer of a Graph request, or its error.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject jsonObject;
	private final JSONArray jsonArray;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error) {
		this.jsonObject = jsonObject;
		this.jsonArray = jsonArray;
		this.error = error;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public JSONArray getJSONArray() {
		return jsonArray;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
