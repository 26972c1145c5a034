/*
 * Tracks whether a promo update newer than the last one shown exists, using two integer timestamps
 * kept in app-private SharedPreferences. The constructor loads both values. checkForUpdates then
 * fetches a JSON document on a background thread and stores its "last-update" integer as the
 * update timestamp. hasUpdates compares the two values, and promoWasDisplayed copies the update
 * timestamp into the display timestamp, so no update is reported until a larger value arrives.
 * Every mutator holds this object's lock and saves both values after changing them.
 */
package com.lanmenix.RSUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Promo20Updates
{
	private static String TAG = Promo20Updates.class.getSimpleName();

	private Context mApplicationContext;

	private static String PREFERENCE_NAME = Promo20Updates.class.getSimpleName() + "-PREFERENCE";
	private static String UPDATE_TIMESTAMP_PREFERENCE = "UPDATE_TIMESTAMP_PREFERENCE";
	private static String DISPLAY_TIMESTAMP_PREFERENCE = "DISPLAY_TIMESTAMP_PREFERENCE";

	/**
	 * The update timestamp is the last "last-update" value fetched, and the display timestamp is
	 * the update value that was current when the promo was last shown. For example, update 1500
	 * and display 1200 report an update; after promoWasDisplayed both are 1500 and none is
	 * reported.
	 */
	private int mUpdateTimestamp = 0;
	private int mDisplayTimestamp = 0;
		
	public Promo20Updates(Context context)
	{
		mApplicationContext = context;
		loadSettings(mApplicationContext);
	}
	
	public synchronized boolean hasUpdates()
	{
		// The comparison is strict, so equal values (including 0 and 0 on a fresh install) mean no
		// update, and a fetched value lower than the displayed one also gives false.
		return mUpdateTimestamp > mDisplayTimestamp;
	}
	
	public synchronized void promoWasDisplayed()
	{
		mDisplayTimestamp = mUpdateTimestamp; 
		saveSettings(mApplicationContext);
	}
	
	public void checkForUpdates()
	{
    	// Network I/O runs on a background thread; the fields it writes are shared with the
    	// other threads under this object's lock.
    	new Thread(new Runnable() 
    	{
    		public void run()
    		{
    			try 
    			{
    				URL url = new URL("http://promo-updates.example/api/xpromo-2.0/android/last-update.json");
    		    	HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
    		    	try 
    		    	{
    		    		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
    		    		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    		    		StringBuilder builder = new StringBuilder();
    		    		String line;
    		    	    while ((line = reader.readLine()) != null)
    		    	        builder.append(line);

    		    	    // Parsing runs outside the lock, so the lock covers only the write and
    		    	    // save; if the body is not valid JSON with an integer "last-update", the
    		    	    // JSONException skips the write and both fields keep their values.
    		    	    int updateTimestamp = processJSON(builder.toString());
    		    	    synchronized (Promo20Updates.this)
    		    	    {
    		    	        mUpdateTimestamp = updateTimestamp;
    		    	        saveSettings(mApplicationContext);
    		    	    }
    		    	} 
    		    	catch (JSONException e)
    		    	{
    		    	    Log.w(TAG, "Malformed JSON!");
    		    	}
    		    	finally 
    		    	{
    		    		// Runs after success, after a JSON failure and before an IOException
    		    		// reaches the outer catch, so the connection is released in every case.
    		    		urlConnection.disconnect();
    		    	}
    			} 
    			catch (MalformedURLException e)
    			{
    				Log.w(TAG, "Malformed url!");
    			}
    			catch (IOException e)
    			{
    				Log.w(TAG, "Cannot connect to update server!");
    			}
    	    }
    	}).start();
	}
	
	public synchronized void reset()
	{
		mUpdateTimestamp = 0;
		mDisplayTimestamp = 0;
		saveSettings(mApplicationContext);
	}
	
	private int processJSON(String json) throws JSONException
	{
	    JSONObject anObject = new JSONObject(json);
	    // getInt throws JSONException when the key is missing or its value cannot be turned into
	    // an int.
	    return anObject.getInt("last-update");
	}

	private void loadSettings(Context applicationContext)
	{
		// The preferences file is private to the app; missing keys default to 0, matching a fresh
		// install.
		SharedPreferences settings = applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		// Read only once, in the constructor; later changes live in the fields and are written
		// back by saveSettings.
		mUpdateTimestamp = settings.getInt(UPDATE_TIMESTAMP_PREFERENCE, 0);
		mDisplayTimestamp = settings.getInt(DISPLAY_TIMESTAMP_PREFERENCE, 0);
	}
	
	private void saveSettings(Context applicationContext)
	{
		SharedPreferences settings = applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt(UPDATE_TIMESTAMP_PREFERENCE, mUpdateTimestamp);
		editor.putInt(DISPLAY_TIMESTAMP_PREFERENCE, mDisplayTimestamp);
		// commit writes synchronously on the calling thread, which in checkForUpdates is the
		// background thread and otherwise the caller's thread.
		editor.commit();
	}
}
