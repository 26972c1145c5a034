// Stand-in for the game service (sign-in, leaderboards, achievements): one local player, the best
// score per category, achievement percents by id, and plain dialogs listing them.
package com.lanmenix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmenix.RSEngine.IGameCenter;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.NativeInterfaceHelper;

import java.util.Map;
import java.util.TreeMap;

public class GameCenterStandIn implements IGameCenter {
	private static final String TAG = "GameCenterStandIn";
	static final String PLAYER_ID = "local-player";
	static final String PLAYER_ALIAS = "Player";

	private volatile boolean connected;
	private volatile boolean signedIn;
	private final Map<String, Long> scores = new TreeMap<String, Long>();
	private final Map<String, Integer> achievements = new TreeMap<String, Integer>();

	public void initialize(Activity activityContext) {
		connected = true;
	}

	public void release(Activity activityContext) {
		connected = false;
	}

	public void destroy(Activity activityContext) {
		connected = false;
	}

	public boolean isAuth(Activity activityContext) {
		return connected && signedIn;
	}

	/** Signs the local player in later on the main looper; fails while released. */
	public void gcQueryAuth(Activity activityContext) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				signedIn = signedIn || connected;
				boolean auth = isAuth(null);
				Log.i(TAG, "gcQueryAuth " + auth);
				NativeInterface.nativeGameCenterAuthCallback(auth, auth ? PLAYER_ID : null, auth ? PLAYER_ALIAS : null);
			}
		});
	}

	public synchronized void submitScore(Activity activityContext, long qwScore, String szCategory) {
		if (!isAuth(null)) {
			Log.i(TAG, "submitScore: not signed in");
			return;
		}
		Long best = scores.get(szCategory);
		if (best == null || qwScore > best) {
			scores.put(szCategory, qwScore);
		}
	}

	/** Only the local player is ranked, so a kept score is rank 1. */
	public synchronized void requestRank(Activity activityContext, String szCategory) {
		Long best = scores.get(szCategory);
		boolean ok = isAuth(null) && best != null;
		NativeInterfaceHelper.onGameCenterRank(ok, szCategory, ok ? PLAYER_ID : null, ok ? best : 0, ok ? 1 : 0);
	}

	public synchronized void submitAchievement(Activity activityContext, int nPercent, String szAchievementID, boolean bIncremental) {
		if (!isAuth(null)) {
			Log.i(TAG, "submitAchievement: not signed in");
			return;
		}
		Integer old = achievements.get(szAchievementID);
		int was = old != null ? old : 0;
		achievements.put(szAchievementID, Math.min(100, bIncremental ? was + nPercent : Math.max(was, nPercent)));
	}

	/** A null or empty category lists every category. */
	public synchronized void showScores(Activity activityContext, String szCategory) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Long> e : scores.entrySet()) {
			if (szCategory == null || szCategory.isEmpty() || szCategory.equals(e.getKey())) {
				sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
			}
		}
		show(activityContext, "Leaderboards", sb.toString());
	}

	public synchronized void showAchievements(Activity activityContext) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> e : achievements.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("%\n");
		}
		show(activityContext, "Achievements", sb.toString());
	}

	private void show(final Activity activity, final String title, final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
