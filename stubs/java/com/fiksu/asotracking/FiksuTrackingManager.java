// Stand-in for the Fiksu app tracking SDK's FiksuTrackingManager: records registration, purchase and custom events and the client id, and logs them.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FiksuTrackingManager
{
	private static final String TAG = "FiksuTrackingManager";

	public enum RegistrationEvent { EVENT1, EVENT2, EVENT3 }

	public enum PurchaseEvent { EVENT1, EVENT2, EVENT3, EVENT4, EVENT5 }

	/** For tests: the application given to initialize, how often it was called, and the client id. */
	public static volatile Application application;
	public static volatile int initializations;
	public static volatile String clientId;
	/** For tests: each upload as "registration EVENTn", "purchase EVENTn <price> <currency>" or "custom". */
	public static final List<String> uploads = new CopyOnWriteArrayList<String>();

	private FiksuTrackingManager() {}

	public static void initialize(Application app)
	{
		application = app;
		initializations++;
		Log.i(TAG, "initialized");
	}

	public static void uploadRegistration(Context context, RegistrationEvent event)
	{
		upload("registration " + event);
	}

	public static void uploadPurchase(Context context, PurchaseEvent event, double price, String currency)
	{
		upload("purchase " + event + " " + price + " " + currency);
	}

	public static void uploadCustomEvent(Context context)
	{
		upload("custom");
	}

	public static void setClientId(Context context, String id)
	{
		clientId = id;
		Log.i(TAG, "client id: " + id);
	}

	private static void upload(String entry)
	{
		uploads.add(entry);
		Log.i(TAG, "upload: " + entry);
	}
}
