package com.evsavio.android.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
    /**
     * Shallow copy: nested JSONObjects and JSONArrays are shared with the original.
     */
    public static JSONObject copy(JSONObject obj)
    {
        String key = null;
        try
        {
            JSONObject newObj = new JSONObject();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext())
            {
                key = keys.next();
                newObj.put(key, obj.get(key));
            }
            return newObj;
        }
        catch (JSONException e1)
        {
            throw new IllegalArgumentException("Invalid value for key [" + key + "]", e1);
        }
    }

    /**
     * This seemingly reckless function converts a Java Object to a valid JSON value if possible.
     * It recursively traverses value if it is a Map or array, such that the value returned is
     * only composed of Booleans, Integers, Longs, Doubles, valid Strings, JSONObjects, JSONArrays
     * or instances of JSONObject.NULL.
     * @return A JSON-compatible object.
     * @throws IllegalArgumentException Raised if anything violating JSON's limitations on
     * values, such as invalid values like NaNs, is encountered.
     */
    public static Object toJson(Object value)
    {
        // null maps to JSONObject.NULL
        if (value == null || value == JSONObject.NULL)
        {
            value = JSONObject.NULL;
        }
        else if (value instanceof Boolean || value instanceof Integer ||
                 value instanceof Long || value instanceof String ||
                 value instanceof JSONObject || value instanceof JSONArray)
        {
            // already valid JSON type => return as is
        }
        else if (value instanceof Double)
        {
            Double doubleValue = (Double)value;
            if (Double.isNaN(doubleValue))
            {
                throw new IllegalArgumentException("Invalid double value: NaN");
            }

            if (Double.isInfinite(doubleValue))
            {
                throw new IllegalArgumentException("Invalid double value: INF");
            }
        }
        else if (value instanceof Map<?, ?>)
        {
            // this object is not yet a JSONObject => convert it to one
            value = mapToJson((Map<?, ?>)value);
        }
        else if (value.getClass().isArray())
        {
            // The cast accepts only object arrays. A primitive array such as int[] throws
            // ClassCastException instead of IllegalArgumentException.
            value = arrayToJson((Object[])value);
        }
        else
        {
            throw new IllegalArgumentException("Invalid class for JSON value: " +
                value.getClass().getName());
        }
        return value;
    }

    private static <T> JSONArray arrayToJson(T[] arr)
    {
        JSONArray jsonArr = new JSONArray();
        for (T element : arr)
        {
            jsonArr.put(toJson(element));
        }
        return jsonArr;
    }

    private static JSONObject mapToJson(Map<?, ?> map)
    {
        JSONObject obj = new JSONObject();

        String key = null;
        try
        {
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                // Map keys are converted with toString(), so two keys with the same string form
                // collide and the later one wins.
                key = entry.getKey().toString();
                Object value = toJson(entry.getValue());
                obj.put(key, value);
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException("Invalid entry for key [" + key + "]", e);
        }

        return obj;
    }

    /**
     * This function is the inverse of toJson(). It converts a JSON object to a valid Java
     * Object if possible. It recursively traverses value if it is a JSONObject or array: the
     * object returned is composed of Booleans, Integers, Longs, Doubles, valid Strings, null,
     * and instances of Object[], as well as Map<String, Object>.
     * @return The Object converted from JSON.
     * @throws IllegalArgumentException If an object of an invalid class or with an invalid
     * value is passed to this function. This is consequently impossible if the argument came
     * from toJson().
     */
    public static Object fromJson(Object json)
    {
        if (json == null)
        {
            throw new NullPointerException("Argument cannot be null");
        }

        if (json == JSONObject.NULL)
        {
            // JSON null comes back as Java null. This is why only a Java null argument is rejected
            // above.
            json = null;
        }
        else if (json instanceof Boolean || json instanceof Integer ||
                 json instanceof Long || json instanceof String)
        {
            // already leaf Java object => do not wrap within a map or array
        }
        else if (json instanceof Double)
        {
            Double doubleValue = (Double)json;
            if (Double.isNaN(doubleValue))
            {
                throw new IllegalArgumentException("Invalid double value: NaN");
            }

            if (Double.isInfinite(doubleValue))
            {
                throw new IllegalArgumentException("Invalid double value: INF");
            }
        }
        else if (json instanceof JSONObject)
        {
            // this object is still a JSONObject => convert it to the appropriate object
            json = jsonToMap((JSONObject)json);
        }
        else if (json instanceof JSONArray)
        {
            json = jsonToArray((JSONArray)json);
        }
        else
        {
            throw new IllegalArgumentException("Invalid class for JSONObject: " +
                json.getClass().getName());
        }
        return json;
    }

    private static Object[] jsonToArray(JSONArray jsonArr)
    {
        int length = jsonArr.length();
        Object[] array = new Object[length];
        for (int i = 0; i < length; i++)
        {
            try
            {
                array[i] = fromJson(jsonArr.get(i));
            }
            catch (JSONException e)
            {
                throw new RuntimeException("Invalid value at index [" + i + "]", e);
            }
        }
        return array;
    }

    public static int[] intArrayFromJson(JSONArray jsonArr)
    {
        int length = jsonArr.length();
        int[] array = new int[length];
        for (int i = 0; i < length; i++)
        {
            try
            {
                array[i] = jsonArr.getInt(i);
            }
            catch (JSONException e)
            {
                throw new IllegalArgumentException("Invalid value at index [" + i + "]", e);
            }
        }
        return array;
    }

    private static Map<String, Object> jsonToMap(JSONObject jsonObj)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        String key = null;
        try
        {
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext())
            {
                key = keys.next();
                Object value = fromJson(jsonObj.get(key));
                map.put(key, value);
            }
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException("Invalid entry for key [" + key + "]", e);
        }

        return map;
    }

    /**
     * Java null and JSONObject.NULL compare equal. Containers are compared structurally, and
     * everything else uses equals(), so Integer 1 and Long 1 are not equal.
     */
    public static boolean equals(Object value1, Object value2)
    {
        // null values may or may not come boxed in a JSONObject.NULL instance
        if (value1 == null)
        {
            value1 = JSONObject.NULL;
        }
        if (value2 == null)
        {
            value2 = JSONObject.NULL;
        }

        boolean equal;

        // if both values are JSON containers, recursively compare them
        if ((value1 instanceof JSONArray) && (value2 instanceof JSONArray))
        {
            equal = arraysEqual((JSONArray)value1, (JSONArray)value2);
        }
        else if ((value1 instanceof JSONObject) && (value2 instanceof JSONObject))
        {
            equal = objectsEqual((JSONObject)value1, (JSONObject)value2);
        }
        else
        {
            equal = value1.equals(value2);
        }

        return equal;
    }

    private static boolean arraysEqual(JSONArray arr1, JSONArray arr2)
    {
        boolean equal = false;
        int length = arr1.length();
        if (length == arr2.length())
        {
            equal = true;
            for (int i = 0; i < length; i++)
            {
                if (!equals(arr1.opt(i), arr2.opt(i)))
                {
                    equal = false;
                    break;
                }
            }
        }
        return equal;
    }

    private static boolean objectsEqual(JSONObject obj1, JSONObject obj2)
    {
        boolean equal = false;
        // Equal sizes plus every key of obj1 present in obj2 with an equal value means the key
        // sets match as well.
        if (obj1.length() == obj2.length())
        {
            Iterator<String> keys = obj1.keys();
            equal = true;
            while (keys.hasNext())
            {
                String key = keys.next();
                if (!obj2.has(key) || !equals(obj1.opt(key), obj2.opt(key)))
                {
                    equal = false;
                    break;
                }
            }
        }
        return equal;
    }
}
