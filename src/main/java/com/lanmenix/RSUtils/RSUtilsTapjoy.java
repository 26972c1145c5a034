/*
 * Connects a native game layer to the Tapjoy SDK on Android. Each public request method posts work
 * to the stored activity's UI thread and calls the TapjoyConnect singleton there. The balance,
 * spend and award requests report back to native code through nativeCallback on a newly started
 * thread. onCreate must run first: it stores the activity that every request posts to and starts
 * the Tapjoy connection, and onDestroy clears that activity again. Exceptions are printed and
 * swallowed, so callers never see an error return.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public class RSUtilsTapjoy implements IRSUtilsManagedService {
	private static String TAG = RSUtilsTapjoy.class.getSimpleName();
	/**
	 * Set in onCreate and nulled in onDestroy. Outside that window, runOnUiThread throws
	 * NullPointerException, the outer catch prints it, and the request is silently dropped.
	 */
	private Activity mRefActivity;
	private String mTapjoyConnectId;
	private String mTapjoyConnectSecret;

	/**
	 * Only stores the credentials; nothing contacts Tapjoy until onCreate passes them to
	 * requestTapjoyConnect.
	 */
	public RSUtilsTapjoy(String tjcId, String tjcSecret) {
		mTapjoyConnectId = tjcId;
		mTapjoyConnectSecret = tjcSecret;
	}

	public void setUserId(String userId) {
		Log.i(TAG, String.format("setUserId: %s", userId));
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}

	/**
	 * A null currency opens the default offer wall. Any other value is passed to
	 * showOffersWithCurrencyID along with a fixed false flag.
	 */
	public void showOffers(String currency) {
		Log.i(TAG, String.format("showOffers: %s", currency));
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (currency == null) {
							TapjoyConnect.getTapjoyConnectInstance().showOffers();
						} else {
							TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currency, false);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}

	/**
	 * The result arrives later through the TapjoyNotifier, not as a return value. Success sends
	 * ("balance", true, pointTotal), and failure sends ("balance", false, 0), so native code must
	 * check the flag before trusting the number.
	 */
	public void requestBalance() {
		Log.i(TAG, "requestBalance");
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
							public void getUpdatePoints(String currencyName, int pointTotal) {
								Log.i(TAG, String.format("getUpdatePoints: %d %s", pointTotal, currencyName));
								// The anonymous Runnable can only capture a final local, so the
								// callback parameter is copied first.
								final int _pointTotal = pointTotal;
								// Native code runs on its own thread rather than on the thread
								// that delivered the SDK callback.
								Thread thread = new Thread(new Runnable() {
									public void run() {
										nativeCallback("balance", true, _pointTotal);
									}
								});
								thread.start();
							}

							public void getUpdatePointsFailed(String error) {
								Log.i(TAG, String.format("getUpdatePointsFailed: %s", error));
								Thread thread = new Thread(new Runnable() {
									public void run() {
										nativeCallback("balance", false, 0);
									}
								});
								thread.start();
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}

	/**
	 * The success callback forwards the pointTotal the SDK reports, not the requested amount.
	 * Spending 30 with the SDK reporting 70 sends ("spend", true, 70).
	 */
	public void requestSpend(final int amount) {
		Log.i(TAG, String.format("requestSpend: %d", amount));
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(amount, new TapjoySpendPointsNotifier() {
							public void getSpendPointsResponse(String currencyName, int pointTotal) {
								Log.i(TAG, String.format("getSpendPointsResponse: %d %s", pointTotal, currencyName));
								final int _pointTotal = pointTotal;
								Thread thread = new Thread(new Runnable() {
									public void run() {
										nativeCallback("spend", true, _pointTotal);
									}
								});
								thread.start();
							}

							public void getSpendPointsResponseFailed(String error) {
								Log.i(TAG, String.format("getSpendPointsResponseFailed: %s", error));
								Thread thread = new Thread(new Runnable() {
									public void run() {
										nativeCallback("spend", false, 0);
									}
								});
								thread.start();
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}

	/**
	 * Uses the same dispatch pattern as requestSpend, tagged "award". Awarding 20 when the SDK
	 * reports 120 sends ("award", true, 120), and a failure sends ("award", false, 0).
	 */
	public void requestAward(final int amount) {
		Log.i(TAG, String.format("requestAward: %d", amount));
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(amount, new TapjoyAwardPointsNotifier() {
							public void getAwardPointsResponse(String currencyName, int pointTotal) {
								Log.i(TAG, String.format("getAwardPointsResponse: %d %s", pointTotal, currencyName));
								final int _pointTotal = pointTotal;
								Thread thread = new Thread(new Runnable() {
									public void run() {
										nativeCallback("award", true, _pointTotal);
									}
								});
								thread.start();
							}

							public void getAwardPointsResponseFailed(String error) {
								Log.i(TAG, String.format("getAwardPointsResponseFailed: %s", error));
								Thread thread = new Thread(new Runnable() {
									public void run() {
										nativeCallback("award", false, 0);
									}
								});
								thread.start();
							}
						});							
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}

	/**
	 * Forwards the engagement id to the SDK on the UI thread and sends no native callback.
	 */
	public void actionComplete(final String engagementId) {
		Log.i(TAG, "actionComplete: " + engagementId);
		try {
			mRefActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						TapjoyConnect.getTapjoyConnectInstance().actionComplete(engagementId);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}

	@Override
	public void onCreate(Activity activity) {
		mRefActivity = activity;
		Log.i(TAG, "RSUtils: TapjoyConnect");
		TapjoyConnect.requestTapjoyConnect(activity, mTapjoyConnectId, mTapjoyConnectSecret);
	}

	@Override
	public void onStart(Activity activity) { }

	@Override
	public void onResume(Activity activity) {	
		try {
			TapjoyConnect.getTapjoyConnectInstance().appResume();	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPause(Activity activity) {
		try {
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStop(Activity activity) { }

	@Override
	public void onDestroy(Activity activity) {	
		mRefActivity = null;
	}

	@Override
	public boolean onBackPressed() { return false; }

	/**
	 * Type is "balance", "spend" or "award". On failure, points is always 0.
	 */
	protected static native void nativeCallback(String type, boolean success, int points);
}
