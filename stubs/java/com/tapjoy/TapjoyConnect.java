// Stand-in for the Tapjoy SDK's TapjoyConnect: keeps one points balance (award, spend, balance answered later on the main looper) and records offers, the user id, completed actions, pause and resume.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapjoyConnect
{
	private static final String TAG = "TapjoyConnect";
	private static final String CURRENCY_NAME = "points";
	private static volatile TapjoyConnect sInstance;

	/** For tests: the points balance (0 at first; tests may set it) and what the app gave (tests may reset them). */
	public static volatile int points;
	public static volatile String appId, secretKey, userId;
	public static volatile int pauses, resumes;
	/** For tests: each offer wall shown, by currency id (null for the default wall), and each completed action id. */
	public static final List<String> offers = new CopyOnWriteArrayList<String>();
	public static final List<String> completedActions = new CopyOnWriteArrayList<String>();

	private TapjoyConnect() {}

	public static void requestTapjoyConnect(Context context, String id, String secret)
	{
		appId = id;
		secretKey = secret;
		sInstance = new TapjoyConnect();
		Log.i(TAG, "connected with app id " + id);
	}

	/** Null until requestTapjoyConnect. */
	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return sInstance;
	}

	public void setUserID(String id)
	{
		userId = id;
		Log.i(TAG, "user id: " + id);
	}

	public void showOffers()
	{
		// Only recorded here; the SDK opens its offer wall.
		offers.add(null);
		Log.i(TAG, "showOffers");
	}

	public void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector)
	{
		offers.add(currencyId);
		Log.i(TAG, "showOffers with currency " + currencyId);
	}

	public void actionComplete(String actionId)
	{
		completedActions.add(actionId);
		Log.i(TAG, "action complete: " + actionId);
	}

	public void appPause()
	{
		pauses++;
		Log.i(TAG, "appPause");
	}

	public void appResume()
	{
		resumes++;
		Log.i(TAG, "appResume");
	}

	public void getTapPoints(final TapjoyNotifier notifier)
	{
		// Never fails here, unlike the SDK, whose server request can end in getUpdatePointsFailed.
		later(() -> notifier.getUpdatePoints(CURRENCY_NAME, points));
	}

	public void awardTapPoints(final int amount, final TapjoyAwardPointsNotifier notifier)
	{
		later(() -> {
			points += amount;
			Log.i(TAG, "awarded " + amount + ", balance " + points);
			notifier.getAwardPointsResponse(CURRENCY_NAME, points);
		});
	}

	public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier)
	{
		later(() -> {
			if (amount > points)
			{
				Log.i(TAG, "cannot spend " + amount + ", balance " + points);
				notifier.getSpendPointsResponseFailed("Balance too low to spend " + amount + " " + CURRENCY_NAME);
				return;
			}
			points -= amount;
			Log.i(TAG, "spent " + amount + ", balance " + points);
			notifier.getSpendPointsResponse(CURRENCY_NAME, points);
		});
	}

	private static void later(Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
