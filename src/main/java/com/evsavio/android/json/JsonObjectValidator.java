/*
 * Checks a JSONObject against rules registered per key and collects error messages by key.
 * registerKey stores one KeyRule per key for existence, null and type checks; addRule appends
 * further ValidationRules and registers the key as optional, untyped and nullable if it has no
 * KeyRule yet. validate visits only keys that have a KeyRule, runs that rule first and the extra
 * rules only when it passes, and can also flag keys the object has but no rule covers. The
 * resulting ValidationResult can be queried per key or rendered as text sorted by key.
 */
package com.evsavio.android.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObjectValidator
{
    /**
     * apply returns an error message, or null when the value passes; the value comes from
     * JSONObject.opt, so null means the key is absent.
     */
    public static interface ValidationRule
    {
        String apply(Object obj);
    }

    /**
     * Constructs an empty JsonObjectValidator.
     */
    public JsonObjectValidator()
    {
        keyRules = new HashMap<String, ValidationRule>();
    }

    /**
     * Registers the given key, enforcing its existence, nullability and type.
     * @param key The key corresponding to the value.
     * @param type The expected type of the value, such as String.class, or null to accept any type.
     * @param required Whether a value must exist for the given key in the validated JSONObject.
     * @param nullPermitted Whether the value may be JSONObject.NULL.
     */
    public void registerKey(String key, Class<?> type, boolean required, boolean nullPermitted)
    {
        // Calling this again for a key replaces its KeyRule, while extra rules added through
        // addRule stay in place.
        keyRules.put(key, new KeyRule(type, required, nullPermitted));
    }

    /**
     * Adds a ValidationRule to be applied to the value of the given key.
     * @param key The key corresponding to the value to validate.
     * @param rule The rule to be applied.
     */
    public void addRule(String key, ValidationRule rule)
    {
        // extraRules is created lazily and remains null until the first addRule call, which
        // validate checks before looking up rules.
        if (extraRules == null)
        {
            extraRules = new HashMap<String, List<ValidationRule>>();
        }
        List<ValidationRule> rulesForKey = extraRules.get(key);
        if (rulesForKey == null)
        {
            rulesForKey = new LinkedList<ValidationRule>();
            extraRules.put(key, rulesForKey);
        }
        rulesForKey.add(rule);

        // validate iterates keyRules only, so without this default registration the extra rules
        // would never run; an existing registration is kept, and a later registerKey call replaces
        // the default.
        if (!keyRules.containsKey(key))
        {
            registerKey(key, null, false, true);
        }
    }

    /**
     * Validates a JSONObject according to the rules specified for its keys. If failOnUnknownKey
     * is set, keys present in the object but not registered are reported as errors.
     */
    public ValidationResult validate(JSONObject obj, boolean failOnUnknownKey)
    {
        Map<String, List<String>> errors = new HashMap<String, List<String>>();

        for (Map.Entry<String, ValidationRule> entry : keyRules.entrySet())
        {
            String key = entry.getKey();
            ValidationRule keyRule = entry.getValue();
            // opt gives null for a missing key and JSONObject.NULL for an explicit JSON null,
            // which KeyRule treats differently.
            Object value = obj.opt(key);

            String error = keyRule.apply(value);
            if (error != null)
            {
                // A failing KeyRule yields a single message and skips the extra rules; note that
                // an absent optional key or a permitted JSONObject.NULL passes, so extra rules can
                // still receive null or JSONObject.NULL.
                errors.put(key, Arrays.asList(error));
            }
            else
            {
                List<ValidationRule> rulesForKey = (extraRules == null ? null : extraRules.get(key));
                if (rulesForKey != null)
                {
                    List<String> keyErrors = null;
                    // Every extra rule runs, and each failure message is kept in the order the
                    // rules were added.
                    for (ValidationRule rule : rulesForKey)
                    {
                        error = rule.apply(value);
                        if (error != null)
                        {
                            if (keyErrors == null)
                            {
                                keyErrors = new LinkedList<String>();
                            }
                            keyErrors.add(error);
                        }
                    }
                    if (keyErrors != null)
                    {
                        errors.put(key, keyErrors);
                    }
                }
            }
        }

        if (failOnUnknownKey)
        {
            Iterator<String> keys = obj.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                if (!keyRules.containsKey(key))
                {
                    // Only keys without a KeyRule reach this line, so these entries never
                    // overwrite errors from the loop above.
                    errors.put(key, Arrays.asList("Unrecognized key"));
                }
            }
        }

        return new ValidationResult(errors);
    }

    static class KeyRule implements ValidationRule
    {
        KeyRule(Class<?> expectedType, boolean required, boolean nullPermitted)
        {
            this.expectedType = expectedType;
            this.required = required;
            this.nullPermitted = nullPermitted;
        }

        @Override
        public String apply(Object value)
        {
            String error = null;

            // null here means absent, so a non-required missing key passes with no further checks.
            if (value == null)
            {
                if (required)
                {
                    error = "Required entry does not exist";
                }
            }
            else if (value == JSONObject.NULL)
            {
                if (!nullPermitted)
                {
                    error = "Value cannot be null";
                }
            }
            else if (expectedType != null)
            {
                Class<?> actualType = value.getClass();
                // isAssignableFrom allows subclasses, e.g. Number.class accepts an Integer value,
                // while Integer.class rejects a Long; with a null expectedType any non-null value
                // passes.
                if (!expectedType.isAssignableFrom(actualType))
                {
                    error = ("Expected object of type [" + expectedType.getName() + "], got type [" +
                        actualType.getName() + "]");
                }
            }

            return error;
        }

        private final boolean required;
        private final boolean nullPermitted;
        private final Class<?> expectedType;
    }

    public static class ArrayComponentTypeRule implements ValidationRule
    {
        public ArrayComponentTypeRule(Class<?> type)
        {
            if (type == null)
            {
                throw new NullPointerException("type cannot be null");
            }
            this.componentType = type;
        }

        @Override
        public String apply(Object value)
        {
            String error = null;

            // The value is cast without a check, so a non-array value throws ClassCastException
            // rather than producing a message.
            JSONArray array = (JSONArray)value;
            int length = array.length();
            for (int i = 0; i < length; i++)
            {
                Object entry = array.opt(i);
                // isInstance is false for null, and a JSONObject.NULL entry fails unless
                // componentType accepts its class; only the first failing index is reported.
                if (!componentType.isInstance(entry))
                {
                    String valueType = (entry == null ? "null" : entry.getClass().getName());
                    error = ("Invalid value at index [" + i + "]: Expected type [" + componentType.getName() +
                        "], got type [" + valueType + "]");
                    break;
                }
            }

            return error;
        }

        private final Class<?> componentType;
    }

    public static class ValidationResult
    {
        public ValidationResult(Map<String, List<String>> errors)
        {
            // An empty map is stored as null, so isError is true exactly when at least one key has
            // errors.
            this.errors = (errors == null || errors.isEmpty() ? null : errors);
        }

        public boolean isError()
        {
            return (errors != null);
        }

        public List<String> getErrorsForKey(String key)
        {
            // Returns null both when there are no errors and when this key has none.
            return (errors == null ? null : errors.get(key));
        }

        public void describeErrors(OutputStream out) throws IOException
        {
            if (errors != null)
            {
                List<String> keys = new ArrayList<String>(errors.keySet());
                // Sorting the keys makes the description independent of the map's iteration order.
                Collections.sort(keys);
                for (String key : keys)
                {
                    List<String> keyErrors = errors.get(key);
                    if (keyErrors != null)
                    {
                        for (String error : keyErrors)
                        {
                            // A null key, possible only when the map was built outside validate,
                            // is labelled as a global error.
                            out.write(key == null ? "Global error: ".getBytes() : ("Error on key [" + key + "]: ").getBytes());
                            // Messages are written back to back with no separator, and getBytes
                            // uses the platform default charset.
                            out.write(error.getBytes());
                        }
                    }
                }
            }
        }

        public String getErrorDescription()
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try
            {
                describeErrors(buffer);
            }
            catch (IOException e)
            {
                // cannot happen with an in-memory stream
            }
            // toString decodes with the same platform default charset that describeErrors used for
            // encoding.
            return buffer.toString();
        }

        private final Map<String, List<String>> errors;
    }

    private final Map<String, ValidationRule> keyRules;
    private Map<String, List<ValidationRule>> extraRules;
}
