/*
 * An OptIn whose properties describe a plain dialog: a title, a message, allow and disallow button
 * labels, optional background color lists and an optional context string. The superclass
 * constructor runs validateProperties on the JSON, and buildIntent later copies the same
 * properties into the extras that NativeOptInActivity reads.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;

import com.evsavio.android.json.JsonObjectValidator;
import com.evsavio.android.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeOptIn extends OptIn {

    /**
     * These are property names in the JSON; buildIntent writes them under extra names that match
     * NativeOptInActivity's EXTRA_ constants.
     */
    public static final String PROPERTY_CONTEXT = "context";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_MESSAGE_TEXT = "messageText";
    public static final String PROPERTY_MESSAGE_BACKGROUND_COLORS = "messageBgColors";
    public static final String PROPERTY_ALLOW_BUTTON_TEXT = "allowButtonText";
    public static final String PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS = "allowButtonBgColors";
    public static final String PROPERTY_DISALLOW_BUTTON_TEXT = "disallowButtonText";
    public static final String PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS = "disallowButtonBgColors";

    public NativeOptIn(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Text properties read with getString must be present, while the context falls back to an
     * empty string through optString. Each color list is converted to an int array and added only
     * when present, so the activity's hasExtra checks skip absent colors. A missing required
     * string ends in IllegalStateException.
     */
    @Override
    public Intent buildIntent(Context context) {
        Intent intent;
        JSONArray jsonColors;

        intent = new Intent(context, NativeOptInActivity.class);

        try {
            intent.putExtra("serverContext", mProperties.optString(PROPERTY_CONTEXT));
            intent.putExtra("title", mProperties.getString(PROPERTY_TITLE));
            intent.putExtra("messageText", mProperties.getString(PROPERTY_MESSAGE_TEXT));

            jsonColors = mProperties.optJSONArray(PROPERTY_MESSAGE_BACKGROUND_COLORS);
            if (jsonColors != null) {
                intent.putExtra("messageBgColors", JsonUtils.intArrayFromJson(jsonColors));
            }

            intent.putExtra("allowButtonText", mProperties.getString(PROPERTY_ALLOW_BUTTON_TEXT));
            jsonColors = mProperties.optJSONArray(PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS);
            if (jsonColors != null) {
                intent.putExtra("allowButtonBgColors", JsonUtils.intArrayFromJson(jsonColors));
            }

            intent.putExtra("disallowButtonText", mProperties.getString(PROPERTY_DISALLOW_BUTTON_TEXT));
            jsonColors = mProperties.optJSONArray(PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS);
            if (jsonColors != null) {
                intent.putExtra("disallowButtonBgColors", JsonUtils.intArrayFromJson(jsonColors));
            }

            return intent;
        } catch (JSONException e) {
            throw new IllegalStateException("Unable to build intent from object state", e);
        }
    }

    /**
     * Declares each key's expected type; the four text keys that buildIntent reads with getString
     * are the ones registered with true as the third argument. A failed check is rethrown as
     * JSONException, which fails the OptIn constructor.
     */
    @Override
    protected void validateProperties(JSONObject properties) throws JSONException {
        JsonObjectValidator validator;
        JsonObjectValidator.ValidationResult result;

        validator = new JsonObjectValidator();

        validator.registerKey(PROPERTY_CONTEXT, String.class, false, false);
        validator.registerKey(PROPERTY_TITLE, String.class, true, false);
        validator.registerKey(PROPERTY_MESSAGE_TEXT, String.class, true, false);
        validator.registerKey(PROPERTY_MESSAGE_BACKGROUND_COLORS, JSONArray.class, false, false);
        validator.registerKey(PROPERTY_ALLOW_BUTTON_TEXT, String.class, true, false);
        validator.registerKey(PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS, JSONArray.class, false, false);
        validator.registerKey(PROPERTY_DISALLOW_BUTTON_TEXT, String.class, true, false);
        validator.registerKey(PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS, JSONArray.class, false, false);

        result = validator.validate(properties, false);
        if (result.isError()) {
            throw new JSONException(result.getErrorDescription());
        }
    }
}
