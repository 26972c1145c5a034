package com.evsavio.android.optin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's answer to an opt-in prompt, with the server context of the prompt, where the answer
 * came from and how many times a prompt had been displayed by then.
 */
public class OptInResponse {

    public static final String JSON_KEY_OPTED_IN = "optedIn";
    public static final String JSON_KEY_SERVER_CONTEXT = "serverContext";
    public static final String JSON_KEY_SOURCE = "source";
    public static final String JSON_KEY_DISPLAY_COUNT = "displayCount";

    private final boolean optedIn;
    private final String serverContext;
    /**
     * source and displayCount stay null and 0 until setSource, unless they are read from JSON.
     */
    private String source;
    private int displayCount;

    public OptInResponse(boolean optedIn, String serverContext) {
        this.optedIn = optedIn;
        this.serverContext = serverContext;
    }

    public OptInResponse(JSONObject json) {
        // Missing keys give false, null, null and 0, so the output of toJson reads back the same.
        optedIn = json.optBoolean(JSON_KEY_OPTED_IN);
        serverContext = json.optString(JSON_KEY_SERVER_CONTEXT, null);
        source = json.optString(JSON_KEY_SOURCE, null);
        displayCount = json.optInt(JSON_KEY_DISPLAY_COUNT, 0);
    }

    public boolean getOptedIn() {
        return optedIn;
    }

    /**
     * Records where the answer was given and the state's display count at that moment.
     */
    public void setSource(String source, OptInState state) {
        this.source = source;
        // The count is copied now, so later displays do not change this response.
        this.displayCount = state.getDisplayCount();
    }

    public JSONObject toJson() {
        JSONObject json;

        json = new JSONObject();

        try {
            json.put(JSON_KEY_OPTED_IN, optedIn);
            // A null server context or source leaves its key out
            json.put(JSON_KEY_SERVER_CONTEXT, serverContext);
            json.put(JSON_KEY_SOURCE, source);
            json.put(JSON_KEY_DISPLAY_COUNT, displayCount);
        } catch (JSONException e) {
            // Names are constants and values are a boolean, strings or an int, so put cannot fail.
            // The checked exception is wrapped unchecked.
            throw new RuntimeException(e);
        }

        return json;
    }
}
