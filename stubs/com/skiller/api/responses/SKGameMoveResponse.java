// Stand-in for the Skiller SDK and its game server: an opponent's move or the game's outcome,
// delivered to a player's move listener.
package com.skiller.api.responses;

import com.skiller.api.operations.SKTurnBasedTools.eTBGameState;

public class SKGameMoveResponse {

	private final eTBGameState mGameState;
	private final String mGameId;
	private final String mPayload;

	public SKGameMoveResponse(eTBGameState gameState, String gameId, String payload) {
		mGameState = gameState;
		mGameId = gameId;
		mPayload = payload;
	}

	public eTBGameState getGameState() {
		return mGameState;
	}

	public String getGameId() {
		return mGameId;
	}

	public String getPayload() {
		return mPayload;
	}
}
