/*
 * The multiplayer lobby. Open starts MultiplayerGameWindow with action OPENGAME and a fee of 0.
 * Join asks the Skiller turn-based tools for pending games, lets the player pick one by id, and
 * starts the window with JOINGAME and that id. A static move counter outlives each instance and is
 * handed out as the user data string.
 */
package cyleren.android.mutton.multiplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.skiller.api.operations.SKApplication;

import java.util.List;

import cyleren.android.mutton.R;

/**
 * The multiplayer lobby: open a game and wait for an opponent, or join a waiting game.
 */
public class MultiplayerActivity extends Activity {

	/**
	 * Static, so it lasts across activity instances; only AddSkillerMoveCounter changes it.
	 */
	private static int SkillerMoveCounter = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer);

		findViewById(R.id.SkillerButtonOpenGame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartGameWindow("OPENGAME", null);
			}
		});
		findViewById(R.id.SkillerButtonJoinGame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChooseGameToJoin();
			}
		});
	}

	private void ChooseGameToJoin() {
		List<String> tekgames = SKApplication.getInstance().getGameManager()
				.getTurnBasedTools().GetPendingGames();
		// With no pending game only a toast appears and no dialog is built.
		if (tekgames.isEmpty()) {
			Toast.makeText(this, R.string.mm_couldnotjoingame, Toast.LENGTH_LONG).show();
			return;
		}
		// Kept in a final array so the click listener can turn the chosen row index back into its
		// game id.
		final String[] gameids = tekgames.toArray(new String[tekgames.size()]);
		new AlertDialog.Builder(this).setTitle(R.string.skiller_joingame)
				.setItems(gameids, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						StartGameWindow("JOINGAME", gameids[which]);
					}
				}).show();
	}

	private void StartGameWindow(String action, String gameId) {
		Intent intent = new Intent(this, MultiplayerGameWindow.class);
		intent.putExtra("MP_ACTION", action);
		// A null id means opening a game, which carries FEE; a join carries GAMEID instead, never
		// both.
		if (gameId == null)
			intent.putExtra("FEE", 0);
		else
			intent.putExtra("GAMEID", gameId);
		startActivity(intent);
	}

	public static void AddSkillerMoveCounter() {
		SkillerMoveCounter++;
	}

	/**
	 * The data kept for the player: the number of moves made.
	 */
	public static String GetUserData() {
		// For example, after three moves this is "3".
		return "" + SkillerMoveCounter;
	}
}
