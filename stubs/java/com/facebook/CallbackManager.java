// Stand-in for the Facebook SDK's CallbackManager: the stand-ins answer without activity results, so it claims none.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, unlike the SDK, which passes results on to registered callbacks.
		return false;
	}
}
