// Stand-in for the Skiller SDK and its game server: turn-based games between two players of this
// process. Games wait for a guest, start, carry moves to the opponent and end by a claim or a quit.
// A message for a player without a move listener yet is kept until one is registered.
package com.skiller.api.operations;

import com.skiller.api.items.SKUser;
import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.responses.SKGameMoveResponse;
import com.skiller.api.responses.SKGameStartedResponse;
import com.skiller.api.responses.SKStatusResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SKTurnBasedTools {

	public enum eTBGameEvent {
		GAME_EVENT_MAKING_MOVE, GAME_EVENT_READY_TO_PLAY, GAME_EVENT_STILL_HERE,
		GAME_EVENT_CLAIM_WIN, GAME_EVENT_CLAIM_LOSE, GAME_EVENT_QUIT_GAME
	}

	public enum eTBGameState {
		GAME_STATE_IN_PROGRESS, GAME_STATE_ARE_YOU_HERE, GAME_STATE_WON, GAME_STATE_LOST, GAME_ERROR
	}

	private static final class Game {
		final String id;
		final String owner;
		final String settings;
		final SKListenerInterface<SKGameStartedResponse> ownerListener;
		String guest;
		boolean waiting = true;
		boolean ended;
		final HashMap<String, SKListenerInterface<SKGameMoveResponse>> moveListeners = new HashMap<>();
		final HashMap<String, ArrayDeque<SKGameMoveResponse>> inbox = new HashMap<>();

		Game(String id, String owner, String settings,
				SKListenerInterface<SKGameStartedResponse> ownerListener) {
			this.id = id;
			this.owner = owner;
			this.settings = settings;
			this.ownerListener = ownerListener;
		}
	}

	/** All games by id, in opening order; ended games stay so late claims are still answered. */
	private final LinkedHashMap<String, Game> mGames = new LinkedHashMap<>();
	private int mLastGameId;

	SKTurnBasedTools() {
	}

	/** Opens a waiting game owned by the listener's player. Nothing is answered until a guest joins. */
	public void createGame(int fee, String unused, String settings,
			SKListenerInterface<SKGameStartedResponse> listener) {
		SKApplication app = SKApplication.getInstance();
		synchronized (SKApplication.LOCK) {
			String id = String.valueOf(++mLastGameId);
			mGames.put(id, new Game(id, app.playerOf(listener), settings, listener));
		}
	}

	/** Ids of the games waiting for a guest, in opening order. For the lobby. */
	public List<String> GetPendingGames() {
		synchronized (SKApplication.LOCK) {
			List<String> ids = new ArrayList<>();
			for (Game g : mGames.values())
				if (g.waiting)
					ids.add(g.id);
			return ids;
		}
	}

	/** Makes the listener's player the guest of a waiting game and answers owner, then guest. */
	public void joinGame(String gameId, SKListenerInterface<SKGameStartedResponse> listener) {
		SKApplication app = SKApplication.getInstance();
		synchronized (SKApplication.LOCK) {
			String guest = app.playerOf(listener);
			Game g = (gameId == null) ? null : mGames.get(gameId);
			if (g == null || !g.waiting) {
				app.answer(listener, () -> listener.onError(
						new SKStatusResponse("No waiting game with id " + gameId)));
				return;
			}
			g.waiting = false;
			g.guest = guest;
			SKGameStartedResponse started = new SKGameStartedResponse(g.id, new SKUser(g.owner),
					new SKUser(guest), g.settings);
			app.answer(g.ownerListener, () -> g.ownerListener.onResponse(started));
			app.answer(listener, () -> listener.onResponse(started));
		}
	}

	/** Withdraws the listener's player's (latest) waiting game; onError when there is none. */
	public void terminatePendingGame(SKListenerInterface<SKStatusResponse> listener) {
		SKApplication app = SKApplication.getInstance();
		synchronized (SKApplication.LOCK) {
			String player = app.playerOf(listener);
			Game found = null;
			for (Game g : mGames.values())
				if (g.waiting && g.owner.equals(player))
					found = g;
			if (found == null) {
				app.answer(listener, () -> listener.onError(
						new SKStatusResponse("No waiting game of " + player + " to terminate")));
				return;
			}
			mGames.remove(found.id);
			String id = found.id;
			app.answer(listener, () -> listener.onResponse(
					new SKStatusResponse("Game " + id + " terminated")));
		}
	}

	/**
	 * Sends an event of the listener's player (of the current player when listener is null, as in a
	 * quit); a non-null listener becomes that player's move listener in the game.
	 */
	public void makeMove(String gameId, eTBGameEvent event, String payload, String chat,
			SKListenerInterface<SKGameMoveResponse> listener) {
		SKApplication app = SKApplication.getInstance();
		synchronized (SKApplication.LOCK) {
			String player = app.playerOf(listener);
			Game g = (gameId == null) ? null : mGames.get(gameId);
			if (g == null || g.waiting || !(player.equals(g.owner) || player.equals(g.guest))) {
				app.answer(listener, () -> listener.onError(
						new SKStatusResponse(player + " is not playing a started game " + gameId)));
				return;
			}
			if (listener != null) {
				g.moveListeners.put(player, listener);
				ArrayDeque<SKGameMoveResponse> kept = g.inbox.get(player);
				if (kept != null && !kept.isEmpty())
					SKApplication.post(() -> deliverNext(g, player));
			}
			String opponent = player.equals(g.owner) ? g.guest : g.owner;
			switch (event) {
			case GAME_EVENT_MAKING_MOVE:
				if (!g.ended)
					send(g, opponent, eTBGameState.GAME_STATE_IN_PROGRESS, payload);
				break;
			case GAME_EVENT_CLAIM_WIN:
			case GAME_EVENT_CLAIM_LOSE:
				// The first claim carries the final move to the opponent.
				if (!g.ended && payload != null && payload.length() > 0)
					send(g, opponent, eTBGameState.GAME_STATE_IN_PROGRESS, payload);
				g.ended = true;
				send(g, player, (event == eTBGameEvent.GAME_EVENT_CLAIM_WIN)
						? eTBGameState.GAME_STATE_WON : eTBGameState.GAME_STATE_LOST, "");
				break;
			case GAME_EVENT_QUIT_GAME:
				if (!g.ended) {
					g.ended = true;
					send(g, opponent, eTBGameState.GAME_STATE_WON, "");
				}
				break;
			default: // READY_TO_PLAY and STILL_HERE hand nothing on
				break;
			}
		}
	}

	/** Keeps a message for player and posts its delivery. Call under the lock. */
	private void send(Game g, String player, eTBGameState state, String payload) {
		g.inbox.computeIfAbsent(player, k -> new ArrayDeque<>())
				.add(new SKGameMoveResponse(state, g.id, payload));
		SKApplication.post(() -> deliverNext(g, player));
	}

	/** Runs on the main Looper: gives player's oldest kept message to its move listener, if any. */
	private void deliverNext(Game g, String player) {
		SKListenerInterface<SKGameMoveResponse> listener;
		SKGameMoveResponse message;
		synchronized (SKApplication.LOCK) {
			listener = g.moveListeners.get(player);
			ArrayDeque<SKGameMoveResponse> kept = g.inbox.get(player);
			if (listener == null || kept == null || kept.isEmpty())
				return;
			message = kept.poll();
			if (!kept.isEmpty())
				SKApplication.post(() -> deliverNext(g, player));
		}
		SKApplication app = SKApplication.getInstance();
		app.callAs(app.playerOf(listener), () -> listener.onResponse(message));
	}
}
