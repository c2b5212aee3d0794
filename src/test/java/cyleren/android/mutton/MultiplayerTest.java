/*
 * Robolectric tests drive the multiplayer lobby and game windows in one process through the
 * SKApplication turn-based tools. As switches the current username before each action, so one
 * process plays the owner, the guest and a scripted rival. Lobby, StartGame, Join and Window chain
 * from the main screen to running game views, and each view goes into views. After each test
 * StopGames stops those views and ends pending games for all three names. RivalOpens creates a
 * game with a chosen board and records what the guest sends in received, while RivalSends makes
 * the rival's moves.
 */
package cyleren.android.mutton;

import static cyleren.android.mutton.GameDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;

import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.operations.SKApplication;
import com.skiller.api.operations.SKTurnBasedTools;
import com.skiller.api.operations.SKTurnBasedTools.eTBGameEvent;
import com.skiller.api.responses.SKGameMoveResponse;
import com.skiller.api.responses.SKGameStartedResponse;
import com.skiller.api.responses.SKStatusResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.GameState;
import cyleren.android.mutton.game.Player;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.multiplayer.MultiplayerActivity;
import cyleren.android.mutton.multiplayer.MultiplayerGameView;
import cyleren.android.mutton.multiplayer.MultiplayerGameWindow;
import cyleren.android.mutton.multiplayer.ePlayer;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

	/**
	 * The three usernames; StopGames ends a pending game under each, so no game is left listed for
	 * the next test.
	 */
	private static final String OWNER = "owner";
	private static final String GUEST = "guest";
	private static final String RIVAL = "rival";

	/**
	 * Every view that Window started, kept so StopGames can stop its surface after the test.
	 */
	private final List<MultiplayerGameView> views = new ArrayList<>();
	private MultiplayerActivity lobby;
	private MultiplayerGameWindow owner, guest;
	private MultiplayerGameView ownerView, guestView;
	private String gameId;
	/**
	 * Payloads delivered to the rival's move listener, in arrival order; tests wait on its size to
	 * know a guest move reached the rival.
	 */
	private final List<String> received = new ArrayList<>();

	@After
	public void StopGames() {
		// Surfaces are stopped before the pending games are ended, so no game thread is left
		// running against a terminated game.
		for (MultiplayerGameView view : views)
			StopSurface(view);
		for (String name : new String[] { OWNER, GUEST, RIVAL }) {
			As(name);
			// Passes a null listener: the test does not wait on the result.
			Tools().terminatePendingGame(null);
		}
	}

	/**
	 * Looked up from the singleton on each call rather than kept in a field.
	 */
	private static SKTurnBasedTools Tools() {
		return SKApplication.getInstance().getGameManager().getTurnBasedTools();
	}

	/**
	 * Later tool calls, touches and stored data act for this name, so every step that plays a side
	 * is preceded by an As call.
	 */
	private static void As(String name) {
		SKApplication.getInstance().getUserManager().SetCurrentUsername(name);
	}

	private void Lobby() {
		Mutton mutton = StartMutton();
		mutton.findViewById(R.id.ButtonMultiplayer).performClick();
		// The lobby is the activity that the Multiplayer click starts; Window and Join read it.
		lobby = StartNext(mutton, MultiplayerActivity.class);
	}

	private MultiplayerGameWindow Window() {
		// Takes the game window the lobby started, starts its surface and registers its view for
		// StopGames.
		MultiplayerGameWindow window = StartNext(lobby, MultiplayerGameWindow.class);
		MultiplayerGameView view = (MultiplayerGameView) window.findViewById(R.id.multiplayergame);
		StartSurface(view);
		views.add(view);
		return window;
	}

	private static MultiplayerGameView View(Activity window) {
		return (MultiplayerGameView) window.findViewById(R.id.multiplayergame);
	}

	/** The owner opens a game in the lobby, the guest picks it from the lobby's list. */
	private void StartGame() {
		Lobby();
		As(OWNER);
		lobby.findViewById(R.id.SkillerButtonOpenGame).performClick();
		owner = Window();
		ownerView = View(owner);
		// The sum matches the two modes, and the second clause puts one side in MODE_TURN_TAKE, so
		// the other must be MODE_ANOTHERPLAYER; either player may be the one to move.
		Join();
		// the wolf plays first; the guest stays current until its first message is out
		WaitFor("the first turn", () -> GetMode(ownerView) + GetMode(guestView)
				== GameState.MODE_TURN_TAKE + GameState.MODE_ANOTHERPLAYER
				&& (GetMode(ownerView) == GameState.MODE_TURN_TAKE || GetMode(guestView) == GameState.MODE_TURN_TAKE));
	}

	/** The guest picks the latest waiting game from the lobby's list. */
	private void Join() {
		As(GUEST);
		lobby.findViewById(R.id.SkillerButtonJoinGame).performClick();
		// The latest alert dialog is the lobby's game list; its last item is the game listed most
		// recently.
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		list.clickOnItem(list.getItems().length - 1);
		guest = Window();
		guestView = View(guest);
	}

	/**
	 * The test opens a game as RIVAL with the board given as "letter x y" triples (the wolves are
	 * the letters of WOLF) and keeps what reaches it; the guest joins through the lobby.
	 */
	private void RivalOpens(String pieces, boolean guestWolf) {
		// One char per cell, filled with EMPTY_CHAR so every cell the pieces leave out is empty.
		char[] cells = new char[Board.WidthNumber * Board.HeightNumber];
		Arrays.fill(cells, Board.EMPTY_CHAR);
		for (int k = 0; k < pieces.length(); k += 3)
			cells[(pieces.charAt(k + 1) - '0') * Board.HeightNumber + pieces.charAt(k + 2) - '0'] = pieces.charAt(k);
		SKListenerInterface<SKGameMoveResponse> moves = new SKListenerInterface<SKGameMoveResponse>() {
			public void onResponse(SKGameMoveResponse response) {
				received.add(response.getPayload());
			}

			public void onError(SKStatusResponse response) {
				fail(response.getStatusMessage());
			}
		};
		As(RIVAL);
		// The game data is the board string, then "WOLF", then "0" or ":" as guestWolf chooses.
		Tools().createGame(0, "", new String(cells) + "WOLF" + (guestWolf ? "0" : ":"),
				new SKListenerInterface<SKGameStartedResponse>() {
					public void onResponse(SKGameStartedResponse response) {
						// gameId is set only when the service answers; RivalSends needs it.
						gameId = response.getGameId();
						// Sending ready-to-play with the moves listener is what makes later guest
						// moves reach received.
						Tools().makeMove(gameId, eTBGameEvent.GAME_EVENT_READY_TO_PLAY, "", "", moves);
					}

					public void onError(SKStatusResponse response) {
						fail(response.getStatusMessage());
					}
				});
		// The lobby opens after the rival's game exists, so Join picks that game as the latest
		// item.
		Lobby();
		Join();
	}

	private void RivalSends(String payload) {
		As(RIVAL);
		// No listener: the rival does not wait for an answer to its own move.
		Tools().makeMove(gameId, eTBGameEvent.GAME_EVENT_MAKING_MOVE, payload, "", null);
		// Switches back so the test's next touches act as the guest.
		As(GUEST);
	}

	private static boolean IsWolf(MultiplayerGameView view) {
		Player red = Get(Manager(view), "RedPlayer");
		// Whichever of the two players is ME is this view's own side.
		Player me = red.Netplayer() == ePlayer.ME ? red : (Player) Get(Manager(view), "BluePlayer");
		return me.isWolf();
	}

	/** Every cell: letter, killed, wolf; then the revealed word. */
	private static String Cells(Board board) {
		// The revealed word comes first, then three chars per enabled cell; an alive non-wolf
		// sheep A gives "A-s". Equal strings mean two boards agree on every cell.
		StringBuilder cells = new StringBuilder(board.GetStringHiddenWolfWord());
		for (int i = 0; i < Board.WidthNumber; i++)
			for (int j = 0; j < Board.HeightNumber; j++)
				if (Board.Enabled[i][j]) {
					Tile tile = board.positions[i][j];
					cells.append(tile.GetSymbol()).append(tile.Killed() ? '+' : '-').append(tile.IsWolf() ? 'w' : 's');
				}
		return cells.toString();
	}

	private static int Moves() {
		// The stored move count is read as an int; callers add one to get the count expected after
		// their move.
		return Integer.parseInt(MultiplayerActivity.GetUserData());
	}

	/**
	 * Waits for the player's stored move count without running the main looper, so that no answer
	 * makes another player current while a game thread sends.
	 */
	private static void WaitStored(String player, int moves) throws InterruptedException {
		// A 30-second deadline; the assertion fails once it passes.
		long end = System.currentTimeMillis() + 30000;
		while (!("" + moves).equals(SKApplication.getInstance().GetPersistentData(player))) {
			assertTrue(player + "'s stored data " + moves, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static List<Tile> Live(Board board, boolean wolf) {
		List<Tile> tiles = new ArrayList<>();
		for (int i = 0; i < Board.WidthNumber; i++)
			for (int j = 0; j < Board.HeightNumber; j++)
				if (Board.Enabled[i][j]) {
					Tile tile = board.positions[i][j];
					// Only pieces still on the board and alive, of the asked side.
					if (!tile.Empty() && !tile.Killed() && tile.IsWolf() == wolf)
						tiles.add(tile);
				}
		return tiles;
	}

	/** The wolf player kills a sheep next to a wolf and runs each piece next to it to a free cell. */
	private void WolfMoves(MultiplayerGameView wolf, String name) throws InterruptedException {
		Board board = GetBoard(wolf);
		// Tries each live sheep until one fits: it must have a wolf among its neighbours, and
		// there must be at least as many free cells as pieces that run.
		for (Tile sheep : Live(board, false)) {
			List<Tile> runners = board.GetNeighbours(sheep);
			// Free cells are empty, enabled and not near the sheep about to be killed.
			List<Tile> free = new ArrayList<>();
			for (int i = 0; i < Board.WidthNumber; i++)
				for (int j = 0; j < Board.HeightNumber; j++)
					if (Board.Enabled[i][j] && board.positions[i][j].Empty()
							&& !board.GetTilesNear(sheep).contains(board.positions[i][j]))
						free.add(board.positions[i][j]);
			if (!runners.stream().anyMatch(Tile::IsWolf) || free.size() < runners.size())
				continue;
			// Read before the touches, so WaitStored can see the wolf's move saved.
			int moves = Moves() + 1;
			As(name);
			TouchTile(wolf, sheep);
			// Each running piece takes the next free cell in scan order.
			for (int k = 0; k < runners.size(); k++)
				TouchTile(wolf, free.get(k));
			WaitStored(name, moves);
			return;
		}
		fail("no kill for the wolf");
	}

	private static String FinalMessage(Activity window) {
		Dialog dialog = shadowOf(window).getDialogById(0);
		// Dialog id 0 carries the game's final or illegal-move message; null when absent or
		// hidden.
		return dialog == null || !dialog.isShowing() ? null
				: shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void lobbyJoinsOnlyAWaitingGameAndBackWithdrawsIt() {
		Lobby();
		lobby.findViewById(R.id.SkillerButtonJoinGame).performClick();
		// Joining with no game waiting shows the could-not-join toast.
		assertEquals(lobby.getString(R.string.mm_couldnotjoingame), ShadowToast.getTextOfLatestToast());
		As(OWNER);
		lobby.findViewById(R.id.SkillerButtonOpenGame).performClick();
		owner = Window();
		// The owner's window shows a waiting dialog until someone joins.
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing()); // waiting for an opponent
		lobby.findViewById(R.id.SkillerButtonJoinGame).performClick();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Exactly one game, the owner's, is listed.
		assertEquals(1, list.getItems().length);
		owner.onBackPressed();
		WaitFor("the owner leaves", () -> owner.isFinishing());
		// Withdrawing by Back ends the owner's window without a final message.
		assertNull(FinalMessage(owner));
		// the list was read before the game was withdrawn: joining it now fails
		list.clickOnItem(0);
		guest = Window();
		WaitFor("the join fails", () -> FinalMessage(guest) != null);
		lobby.findViewById(R.id.SkillerButtonJoinGame).performClick();
		// Two toasts: the first failed join and this one, since no game is waiting any more.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void twoPlayersPlayAGameToItsEnd() throws InterruptedException {
		StartGame();
		// The two sides differ and start from identical boards.
		assertNotEquals(IsWolf(ownerView), IsWolf(guestView));
		assertEquals(Cells(GetBoard(ownerView)), Cells(GetBoard(guestView)));
		boolean ownerIsWolf = IsWolf(ownerView);
		MultiplayerGameView wolf = ownerIsWolf ? ownerView : guestView;
		MultiplayerGameView farmer = ownerIsWolf ? guestView : ownerView;
		String wolfName = ownerIsWolf ? OWNER : GUEST, farmerName = ownerIsWolf ? GUEST : OWNER;
		Board wolfBoard = GetBoard(wolf), farmerBoard = GetBoard(farmer);
		Activity wolfWindow = ownerIsWolf ? owner : guest, farmerWindow = ownerIsWolf ? guest : owner;

		// the farmer's menu, closed without a choice, leaves its game waiting for the wolf
		Dismiss(farmerWindow);
		WolfMoves(wolf, wolfName);
		WaitFor("the kill and runs on the farmer's board", () -> GetMode(farmer) == GameState.MODE_TURN_TAKE);
		assertEquals(Cells(wolfBoard), Cells(farmerBoard));
		// One kill by the wolf gives one dead sheep.
		assertEquals(1, farmerBoard.GetDeadSheepNumber());

		int moves = Moves() + 1;
		As(farmerName);
		// The farmer shoots the first live sheep, making two dead sheep.
		TouchTile(farmer, Live(farmerBoard, false).get(0));
		WaitStored(farmerName, moves);
		WaitFor("the shot on the wolf's board", () -> GetMode(wolf) == GameState.MODE_TURN_TAKE);
		assertEquals(Cells(farmerBoard), Cells(wolfBoard));
		assertEquals(2, wolfBoard.GetDeadSheepNumber());

		WolfMoves(wolf, wolfName);
		WaitFor("the farmer's turn", () -> GetMode(farmer) == GameState.MODE_TURN_TAKE);
		String before = Cells(wolfBoard);
		moves = Moves() + 1;
		As(farmerName);
		// Near the top right corner lies the pass strip; the board stays as it was.
		Touch(farmer, Width - 10, 10); // the pass strip
		WaitStored(farmerName, moves);
		WaitFor("the pass", () -> GetMode(wolf) == GameState.MODE_TURN_TAKE);
		assertEquals(before, Cells(wolfBoard));

		WolfMoves(wolf, wolfName);
		Object button = Get(Manager(farmer), "ButtonBerserkMode");
		// Waits for the farmer's turn with the berserk button visible, read from the manager's
		// private fields.
		WaitFor("the berserk button", () -> GetMode(farmer) == GameState.MODE_TURN_TAKE && (Boolean) Get(button, "Visible"));
		As(farmerName);
		Rect berserk = Get(button, "positionRect");
		Touch(farmer, berserk.centerX(), berserk.centerY());
		// After the berserk touch, the farmer shoots every live wolf.
		for (Tile tile : Live(farmerBoard, true))
			TouchTile(farmer, tile);
		WaitFor("the end", () -> FinalMessage(owner) != null && FinalMessage(guest) != null);
		assertEquals(Cells(farmerBoard), Cells(wolfBoard));
		assertEquals(owner.getString(R.string.mm_yourlost), FinalMessage(wolfWindow));
		assertEquals(owner.getString(R.string.mm_yourwin), FinalMessage(farmerWindow));
		Touch(farmer, Width - 10, 10); // the pass strip, after the end
		// A pass after the end leaves the game ended.
		assertEquals(GameState.MODE_END_GAME, GetMode(farmer));
	}

	@Test
	public void backQuitsAGameInPlayAndTheOpponentWins() {
		StartGame();
		As(GUEST);
		guest.onBackPressed();
		// The guest quitting makes the owner the winner, and the guest's window closes.
		WaitFor("the owner told it won", () -> FinalMessage(owner) != null);
		assertEquals(owner.getString(R.string.mm_yourwin), FinalMessage(owner));
		assertTrue(guest.isFinishing());
	}

	@Test
	public void opponentMovesAreCheckedAndAWolfPassHandsTheTurnOver() {
		// W at (3,3), A at (4,3), B at (5,5); the guest is not the wolf.
		RivalOpens("W33A43B55", false);
		WaitForMode(guestView, GameState.MODE_ANOTHERPLAYER);
		Board board = GetBoard(guestView);
		String before = Cells(board);
		for (String illegal : new String[] { "1,A,B,|1;1,1,0", // B is not next to A
				"1,A,W,|5;5,1,0", // W runs onto B
				"1,A,W,|0;0,1,0" }) { // W runs off the board
			RivalSends(illegal);
			WaitFor("the illegal-move dialog for " + illegal, () -> FinalMessage(guest) != null);
			assertEquals(guest.getString(R.string.mm_illegalmove), FinalMessage(guest));
			assertEquals(illegal, before, Cells(board));
			assertEquals(GameState.MODE_ANOTHERPLAYER, GetMode(guestView));
			// Dismissed so the next payload's wait sees a fresh dialog.
			shadowOf(guest).getDialogById(0).dismiss();
		}
		RivalSends("WOLFPASS");
		// A wolf pass gives the guest the turn with the board untouched.
		WaitForMode(guestView, GameState.MODE_TURN_TAKE);
		assertEquals(before, Cells(board));
	}

	@Test
	public void aWolfWithNoMovePassesAndOnlyTheFarmerMayPass() throws InterruptedException {
		// Same board; the guest is the wolf and moves first.
		RivalOpens("W33A43B55", true);
		WaitForMode(guestView, GameState.MODE_TURN_TAKE);
		int moves = Moves() + 1;
		TouchCell(guestView, 4, 3); // kill A
		TouchCell(guestView, 1, 1); // W runs far from everything
		WaitStored(GUEST, moves);
		WaitFor("the kill", () -> received.size() == 1);
		// A pass during the other side's turn is ignored.
		Touch(guestView, Width - 10, 10); // the pass strip, in the farmer's turn
		assertEquals(GameState.MODE_ANOTHERPLAYER, GetMode(guestView));
		RivalSends("0,B,,,2,0");
		// After the rival's move the guest's view enters MODE_WOLF_PASS by itself, saves a move
		// and sends "WOLFPASS".
		WaitForMode(guestView, GameState.MODE_WOLF_PASS);
		WaitStored(GUEST, moves + 1);
		WaitFor("the wolf's pass", () -> received.size() == 2);
		assertEquals("WOLFPASS", received.get(1));
		assertEquals(GameState.MODE_ANOTHERPLAYER, GetMode(guestView));
	}
}
