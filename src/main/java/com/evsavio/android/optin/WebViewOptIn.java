/*
 * An opt-in whose properties must hold a string url. validateProperties refuses any property
 * object without one, and buildIntent turns the stored url into a view intent.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evsavio.android.json.JsonObjectValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opt-in shown as a web page: its required "url" is opened with ACTION_VIEW.
 */
public class WebViewOptIn extends OptIn {

    public static final String PROPERTY_URL = "url";

    public WebViewOptIn(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public Intent buildIntent(Context context) {
        try {
            // A missing url makes getString throw JSONException, rethrown unchecked because
            // buildIntent declares no checked exception.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(mProperties.getString(PROPERTY_URL)));
        } catch (JSONException e) {
            throw new IllegalStateException("Unable to build intent from object state", e);
        }
    }

    @Override
    protected void validateProperties(JSONObject properties) throws JSONException {
        JsonObjectValidator validator;
        JsonObjectValidator.ValidationResult result;

        validator = new JsonObjectValidator();
        // Registers url as a required String key whose value may not be null.
        validator.registerKey(PROPERTY_URL, String.class, true, false);

        // False means keys other than url are not reported, so the properties may carry extra
        // entries.
        result = validator.validate(properties, false);
        if (result.isError()) {
            // Every key error is folded into the one description carried by the JSONException.
            throw new JSONException(result.getErrorDescription());
        }
    }
}
