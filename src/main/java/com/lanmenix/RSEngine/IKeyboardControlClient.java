/*
 * Supplies the game View; MainActivityBase implements it and registers itself through
 * NativeInterface.setKeyboardProvider.
 */
package com.lanmenix.RSEngine;

import android.view.View;

public interface IKeyboardControlClient {
	public View getGameView();
}
