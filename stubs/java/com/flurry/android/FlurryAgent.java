// Stand-in for the Flurry analytics SDK's FlurryAgent: records sessions and events and logs them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	/** For tests: the api key of the open session (null when none), and how many sessions were started and ended. */
	public static volatile String sessionKey;
	public static volatile int sessionStarts, sessionEnds;
	/** For tests: each logged event as "name" or "name {param=value, ...}" (parameters sorted by name). */
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	private FlurryAgent() {}

	public static void onStartSession(Context context, String apiKey)
	{
		sessionKey = apiKey;
		sessionStarts++;
		Log.i(TAG, "session started: " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		sessionEnds++;
		Log.i(TAG, "session ended: " + sessionKey);
		sessionKey = null;
	}

	public static void logEvent(String event)
	{
		events.add(event);
		Log.i(TAG, "event: " + event);
	}

	public static void logEvent(String event, Map<String, String> parameters)
	{
		String entry = event + " " + new TreeMap<String, String>(parameters);
		events.add(entry);
		Log.i(TAG, "event: " + entry);
	}
}
