/*
 * Base for opt-in prompt kinds: each wraps a validated properties JSONObject and can build an
 * Intent that shows it. A fixed two-way registry maps type strings to subclasses. toJson(OptIn)
 * writes a type and its properties, and fromJson reads them back by calling the registered class's
 * JSONObject constructor. getIntent stores that same JSON as a string extra, which fromIntent
 * parses to recreate the prompt.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.util.CollectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OptIn {

    public static final String JSON_KEY_TYPE = "type";
    public static final String JSON_KEY_PROPERTIES = "properties";
    public static final String TYPE_NATIVE = "native";
    public static final String TYPE_WEBVIEW = "web";

    /**
     * Both maps are built once in the static block and wrapped as unmodifiable; typesByClass is
     * the inverse produced by CollectionUtils.invertMap.
     */
    private static final Map<String, Class<? extends OptIn>> classesByType;
    private static final Map<Class<? extends OptIn>, String> typesByClass;

    static {
        Map<String, Class<? extends OptIn>> mutableClassesByType;

        mutableClassesByType = new HashMap<String, Class<? extends OptIn>>();
        mutableClassesByType.put(TYPE_NATIVE, NativeOptIn.class);
        mutableClassesByType.put(TYPE_WEBVIEW, WebViewOptIn.class);

        classesByType = Collections.unmodifiableMap(mutableClassesByType);
        typesByClass = Collections.unmodifiableMap(CollectionUtils.invertMap(classesByType));
    }

    protected final JSONObject mProperties;

    public OptIn(JSONObject properties) throws JSONException {
        // Validation runs before the field is set and before any subclass field initializers, so
        // subclasses must check only the argument. Invalid properties throw, and no instance is
        // made.
        validateProperties(properties);
        mProperties = properties;
    }

    public Intent getIntent(Context context) {
        Intent intent;

        try {
            intent = buildIntent(context);

            if (intent != null) {
                // The serialized form lets fromIntent rebuild the same prompt from this Intent
                // later.
                intent.putExtra("optIn.serializedJson", OptIn.toJson(this).toString());
            }

            return intent;
        } catch (JSONException e) {
            Log.e("OptIn", "Error generating JSON for opt-in Intent", e);
            return null;
        }
    }

    public abstract Intent buildIntent(Context context);

    public JSONObject toJson() {
        // Returns the held object itself, so changing it changes this opt-in.
        return mProperties;
    }

    public static OptIn fromJson(JSONObject optInJson) throws JSONException {
        String type;
        Class<? extends OptIn> optInClass;
        JSONObject properties;

        type = optInJson.getString(JSON_KEY_TYPE);
        optInClass = classesByType.get(type);

        // An absent or JSON-null properties entry is passed to the constructor as null.
        properties = optInJson.isNull(JSON_KEY_PROPERTIES) ? null : optInJson.getJSONObject(JSON_KEY_PROPERTIES);

        // Instantiate the subclass registered for the type through its JSONObject constructor
        try {
            return optInClass.getConstructor(JSONObject.class)
                             .newInstance(properties);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // A JSONException thrown by the constructor, such as a failed validateProperties,
            // reaches the caller unwrapped; other reflection failures become RuntimeException.
            if (e.getCause() instanceof JSONException) {
                throw (JSONException)e.getCause();
            }
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject toJson(OptIn optIn) throws JSONException {
        JSONObject json;

        json = new JSONObject();
        // The type string comes from the runtime class, so a NativeOptIn is written as type
        // "native" with its properties beside it.
        json.put(JSON_KEY_TYPE, typesByClass.get(optIn.getClass()));
        json.put(JSON_KEY_PROPERTIES, optIn.toJson());

        return json;
    }

    public static OptIn fromIntent(Intent intent) throws JSONException {
        String serializedJson;
        JSONObject optInJson;

        serializedJson = intent.getStringExtra("optIn.serializedJson");
        optInJson = new JSONObject(serializedJson);

        return OptIn.fromJson(optInJson);
    }

    protected abstract void validateProperties(JSONObject properties) throws JSONException;
}
