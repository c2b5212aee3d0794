// Stand-in for the Skiller SDK and its game server: tells both players that a game has started.
package com.skiller.api.responses;

import com.skiller.api.items.SKUser;

public class SKGameStartedResponse {

	private final String mGameId;
	private final SKUser mOwner;
	private final SKUser mGuest;
	private final String mSettings;

	public SKGameStartedResponse(String gameId, SKUser owner, SKUser guest, String settings) {
		mGameId = gameId;
		mOwner = owner;
		mGuest = guest;
		mSettings = settings;
	}

	public String getGameId() {
		return mGameId;
	}

	public SKUser getOwner() {
		return mOwner;
	}

	public SKUser getGuest() {
		return mGuest;
	}

	/** The settings string the owner gave createGame. */
	public String getSettings() {
		return mSettings;
	}
}
