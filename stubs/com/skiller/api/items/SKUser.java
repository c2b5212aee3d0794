// Stand-in for the Skiller SDK and its game server: a player, known by name only.
package com.skiller.api.items;

public class SKUser {

	private final String mUserName;

	public SKUser(String userName) {
		mUserName = userName;
	}

	public String getUserName() {
		return mUserName;
	}
}
