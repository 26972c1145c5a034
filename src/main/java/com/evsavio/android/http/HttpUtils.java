/*
 * Converts request parameters held in a Map or a JSONObject into a list of name/value pairs, with
 * keys and values turned into strings by toString. Each method makes one pass over the source's
 * entries, so the list follows the source's iteration order and is sized up front from the entry
 * count.
 */
package com.evsavio.android.http;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils
{
    public static <K,V> List<NameValuePair> parameterListFromMap(Map<K,V> parameters)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>(parameters.size());
        for (Map.Entry<K,V> entry : parameters.entrySet())
        {
            // A null key or value in the map throws NullPointerException here, because toString is
            // called on it directly.
            params.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
        }
        return params;
    }

    public static List<NameValuePair> parameterListFromJsonObject(JSONObject jsonParams)
    {
        if (jsonParams == null)
        {
            throw new NullPointerException("Argument object cannot be null");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>(jsonParams.length());
        try
        {
            Iterator<String> keys = jsonParams.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // Nested JSONObject or JSONArray values become their JSON text through toString.
                params.add(new BasicNameValuePair(key, jsonParams.get(key).toString()));
            }
        }
        catch (JSONException e)
        {
            // get fails only for a key that is no longer present, which here means the object
            // changed while its keys were being iterated, hence the rethrow as
            // ConcurrentModificationException.
            throw new ConcurrentModificationException("An entry was removed from the argument object: " + e.getMessage());
        }
        return params;
    }
}
