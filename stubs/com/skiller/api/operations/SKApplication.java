// Stand-in for the Skiller SDK and its game server: the one entry point, and the in-process hub's
// shared parts. Each listener belongs to the player current when it was first handed in; answers
// are posted to the main Looper and given with that player current.
package com.skiller.api.operations;

import android.os.Handler;
import android.os.Looper;

import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.responses.SKStatusResponse;

import java.util.HashMap;
import java.util.IdentityHashMap;

public class SKApplication {

	/** Guards all of the hub's state. */
	static final Object LOCK = new Object();

	private static final SKApplication sInstance = new SKApplication();

	private final SKGameManager mGameManager = new SKGameManager();
	private final SKUserManager mUserManager = new SKUserManager();
	private final IdentityHashMap<Object, String> mListenerPlayers = new IdentityHashMap<Object, String>();
	private final HashMap<String, String> mPersistentData = new HashMap<String, String>();

	private SKApplication() {
	}

	public static SKApplication getInstance() {
		return sInstance;
	}

	public SKGameManager getGameManager() {
		return mGameManager;
	}

	public SKUserManager getUserManager() {
		return mUserManager;
	}

	/** Keeps data for the listener's player and answers onResponse. */
	public void storePersistentData(String data, final SKListenerInterface<SKStatusResponse> listener) {
		final String player;
		synchronized (LOCK) {
			player = playerOf(listener);
			mPersistentData.put(player, data);
		}
		answer(listener, () -> listener.onResponse(new SKStatusResponse("Data stored for " + player)));
	}

	/** What storePersistentData last kept for username, or null. For tests. */
	public String GetPersistentData(String username) {
		synchronized (LOCK) {
			return mPersistentData.get(username);
		}
	}

	/** The listener's player, remembered on its first hand-in; the current player for null. */
	String playerOf(Object listener) {
		synchronized (LOCK) {
			String current = mUserManager.getCurrentUsername();
			if (listener == null)
				return current;
			String player = mListenerPlayers.get(listener);
			if (player == null) {
				player = current;
				mListenerPlayers.put(listener, player);
			}
			return player;
		}
	}

	/** Posts call to the main Looper, to run with the listener's player current. */
	void answer(Object listener, final Runnable call) {
		if (listener == null)
			return;
		final String player = playerOf(listener);
		post(() -> callAs(player, call));
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** Runs call with player current, then restores the previous current player. */
	void callAs(String player, Runnable call) {
		String previous = mUserManager.getCurrentUsername();
		mUserManager.SetCurrentUsername(player);
		try {
			call.run();
		} finally {
			mUserManager.SetCurrentUsername(previous);
		}
	}
}
