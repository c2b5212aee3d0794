// Stand-in for the Skiller SDK and its game server: the current player's name, a setting of the
// stand-in ("player" until SetCurrentUsername changes it). While a listener is answered, the
// name is that listener's player.
package com.skiller.api.operations;

public class SKUserManager {

	private String mCurrentUsername = "player";

	SKUserManager() {
	}

	public String getCurrentUsername() {
		synchronized (SKApplication.LOCK) {
			return mCurrentUsername;
		}
	}

	/** Makes username the current player. For tests and setup; the game never calls it. */
	public void SetCurrentUsername(String username) {
		synchronized (SKApplication.LOCK) {
			mCurrentUsername = username;
		}
	}
}
