// Stand-in for the Skiller SDK and its game server: gives the turn-based game tools.
package com.skiller.api.operations;

public class SKGameManager {

	private final SKTurnBasedTools mTurnBasedTools = new SKTurnBasedTools();

	SKGameManager() {
	}

	public SKTurnBasedTools getTurnBasedTools() {
		return mTurnBasedTools;
	}
}
