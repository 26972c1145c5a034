/*
 * Declares the game-service provider that MainActivityBase gets from createGameCenter and
 * registers through NativeInterface.setGameCenterProvider. Every call takes the current Activity
 * as its context.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;

public interface IGameCenter {
	
	// Called by RSEngine
	void initialize(Activity activityContext);
	void destroy(Activity activityContext);
	boolean isAuth(Activity activityContext);
	
	
	
	void showScores(Activity activityContext, String szCategory);
	void requestRank(Activity activityContext, String szCategory);
	void submitScore(Activity activityContext, long qwScore, String szCategory);
	void gcQueryAuth(Activity activityContext);
	void showAchievements(Activity activityContext);
	void submitAchievement(
			Activity activityContext, 
			int nPercent, 
			String szAchievementID,
			boolean bIncremental); 
	void release(Activity activityContext);
	
}
