/*
 * Robolectric tests that play the game through its activities and check that a game survives quit
 * and resume, the game menu's save, load and new, the score sheet, full-mode scoring and the move
 * log's text form. Each game is opened by clicking a main-menu button of mutton and starting the
 * game window it asked for. Every surface started this way is kept in views so the @After method
 * can stop it. Snapshot turns a whole game into one string, so two games compare with a single
 * assertEquals.
 */
package cyleren.android.mutton;

import static cyleren.android.mutton.GameDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.internal.view.menu.MenuBuilder;

import cyleren.android.mutton.calc.Resource;
import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.GameMode;
import cyleren.android.mutton.game.GameState;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.log.GameLog;
import cyleren.android.mutton.log.Move;
import cyleren.android.mutton.supactivity.GameWindow;
import cyleren.android.mutton.supactivity.ScoreSheet;
import cyleren.android.mutton.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

	/**
	 * Holds every game view StartGame started; a test that stops a surface itself must also remove
	 * the view, or StopGames would stop it a second time.
	 */
	private final List<GameView> views = new ArrayList<GameView>();
	private Mutton mutton;
	/**
	 * The intent that started the latest game window, kept so a test can hand that window's result
	 * back to mutton through receiveResult.
	 */
	private Intent gameIntent;

	/**
	 * Also takes back the premium sku, because IabHelper keeps owned skus in a static set, and a
	 * grant made by one test would otherwise carry over into the next.
	 */
	@After
	public void StopGames() {
		for (GameView view : views)
			StopSurface(view);
		IabHelper.SetOwned("premium_acc", false);
	}

	private void SetPreference(String key, String value) {
		// commit writes before returning, unlike apply, so the value is already stored when the
		// next StartGame runs.
		PreferenceManager.getDefaultSharedPreferences(mutton).edit().putString(key, value).commit();
	}

	/**
	 * Clicks a main-menu button of mutton and starts the game window it asked for.
	 */
	private GameWindow StartGame(int button) {
		mutton.findViewById(button).performClick();
		// peekNextStartedActivity only looks at the queued intent, so StartNext can still start
		// the same window afterwards.
		gameIntent = shadowOf(mutton).peekNextStartedActivity();
		GameWindow window = StartNext(mutton, GameWindow.class);
		GameView view = (GameView) window.findViewById(R.id.game);
		views.add(view);
		StartSurface(view);
		return window;
	}

	private static GameView View(GameWindow window) {
		return (GameView) window.findViewById(R.id.game);
	}

	/**
	 * Opens the game menu as the system does and gives the item with that title.
	 */
	private static MenuItem Item(GameWindow window, int title) {
		// onCreateOptionsMenu fills the menu and onPrepareOptionsMenu then may change it, so
		// calling both in this order lets Item see the same items and visibility the player would
		// see.
		MenuBuilder menu = new MenuBuilder(window);
		window.onCreateOptionsMenu(menu);
		window.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(window.getString(title)))
				return menu.getItem(i);
		// Reached only when no title matches, so a renamed or missing item fails the test here
		// instead of returning null.
		throw new AssertionError("no menu item " + window.getString(title));
	}

	private static void Choose(GameWindow window, int title) {
		MenuItem item = Item(window, title);
		// A hidden item fails here. Idling the main looper afterwards runs any work the choice
		// posted before the test reads the game.
		assertTrue(item.isVisible());
		window.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The farmer shoots a live piece and waits until the AI wolf has moved and it is his turn again.
	 */
	private static void Shoot(GameView view, boolean wolf) {
		TouchTile(view, FindTile(GetBoard(view), wolf));
		// A live piece must end the take turn at once. If the mode were still MODE_TURN_TAKE, the
		// touch was ignored.
		assertNotEquals(GameState.MODE_TURN_TAKE, GetMode(view));
		WaitForTurn(view, R.string.m_shootawolf);
	}

	/**
	 * Everything a save must restore: each cell's piece, wolf and kill, the word and hidden word,
	 * the dead sheep, the sheep that ran, and the log.
	 */
	private static String Snapshot(GameView view) {
		Board board = GetBoard(view);
		StringBuilder result = new StringBuilder();
		// Only enabled cells are written, column by column. A cell is "." when empty, or else its
		// symbol followed by "w" if it is a wolf and "x" if it is killed, and each cell ends with
		// a space.
		for (int i = 0; i < Board.WidthNumber; i++)
			for (int j = 0; j < Board.HeightNumber; j++)
				if (Board.Enabled[i][j]) {
					Tile tile = board.positions[i][j];
					result.append(tile.Empty() ? "." : tile.GetSymbol() + (tile.IsWolf() ? "w" : "") + (tile.Killed() ? "x" : "")).append(' ');
				}
		result.append(new String(board.GetWolfWord())).append(' ').append(board.GetStringHiddenWolfWord())
				.append(' ').append(board.GetDeadSheepNumber()).append(' ').append(Board.AllRunningSheeps).append(' ');
		// Each logged move adds its skiller string and a '#', so a lost or reordered move changes
		// the snapshot too.
		for (Move move : ((GameManager) Manager(view)).GetMoveList())
			result.append(move.GetSkillerString()).append('#');
		return result.toString();
	}

	@Test
	public void quitFinishesBothAndResumeRestoresTheAutosavedGame() {
		mutton = StartMutton();
		GameWindow window = StartGame(R.id.ButtonNewGame);
		GameView view = View(window);
		WaitForTurn(view, R.string.m_shootawolf);
		Shoot(view, true);
		String saved = Snapshot(view);

		Choose(window, R.string.menu_quit);
		assertTrue(window.isFinishing());
		assertEquals(Mutton.QuitResult, shadowOf(window).getResultCode());
		// Delivers the quit result to mutton as the system would, so mutton's own result handling
		// decides to finish.
		shadowOf(mutton).receiveResult(gameIntent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		assertTrue(mutton.isFinishing());
		// This test stops the surface itself and removes the view, so StopGames does not stop it
		// again.
		StopSurface(view);
		views.remove(view);

		// The next launch plays as wolf, but the resumed game keeps its own side.
		mutton = StartMutton();
		SetPreference("list_mode", "0");
		window = StartGame(R.id.ButtonResumeGame);
		view = View(window);
		// Equal snapshots mean the autosave restored the cells, words, dead count, runners and
		// log.
		assertEquals(saved, Snapshot(view));
		assertEquals(GameState.MODE_TURN_TAKE, GetMode(view));
		assertFalse(view.CurrentPlayerIsWolf());
		// and the farmer may pass at once: the AI wolf plays on.
		Touch(view, Width - 5, 5);
		assertNotEquals(GameState.MODE_TURN_TAKE, GetMode(view));
		WaitForTurn(view, R.string.m_shootawolf);
		assertEquals(3, GetBoard(view).GetDeadSheepNumber());
	}

	@Test
	public void saveLoadAndNewFromTheGameMenu() {
		mutton = StartMutton();
		GameWindow window = StartGame(R.id.ButtonNewGame);
		GameView view = View(window);
		WaitForTurn(view, R.string.m_shootawolf);
		String start = Snapshot(view);
		// Load with no custom save changes nothing.
		Choose(window, R.string.menu_load);
		assertEquals(start, Snapshot(view));

		// The save happens while the farmer is still to move, so loading it later must also bring
		// back MODE_TURN_TAKE.
		Choose(window, R.string.menu_save);
		// A menu closed without a choice leaves the game running.
		Dismiss(window);
		// A piece that is not a wolf is shot this time, which still changes the snapshot.
		Shoot(view, false);
		assertNotEquals(start, Snapshot(view));
		Choose(window, R.string.menu_load);
		assertEquals(start, Snapshot(view));
		assertEquals(GameState.MODE_TURN_TAKE, GetMode(view));

		Choose(window, R.string.menu_new);
		WaitForTurn(view, R.string.m_shootawolf);
		assertNotEquals(start, Snapshot(view));
		// The new game starts over: its hidden word shows only "????", and it has one dead sheep
		// and one logged move.
		assertEquals("????", GetBoard(view).GetStringHiddenWolfWord());
		assertEquals(1, GetBoard(view).GetDeadSheepNumber());
		assertEquals(1, ((GameManager) Manager(view)).GetMoveList().length);
	}

	@Test
	public void wolfLoadsAGameSavedBeforeItsFirstMoveWhilePiecesRun() {
		mutton = StartMutton();
		SetPreference("list_mode", "0");
		GameWindow window = StartGame(R.id.ButtonNewGame);
		GameView view = View(window);
		WaitForTurn(view, R.string.m_killthesheep);
		// The score sheet item stays hidden before the wolf has moved.
		assertFalse(Item(window, R.string.menu_scoresheet).isVisible());
		Choose(window, R.string.menu_save);
		String start = Snapshot(view);

		Board board = GetBoard(view);
		Tile sheep = null;
		// Picks the last piece that is not a wolf and stands next to some wolf. The loop keeps
		// overwriting sheep, so only the final match counts.
		for (int i = 0; i < Board.WidthNumber; i++)
			for (int j = 0; j < Board.HeightNumber; j++)
				if (Board.Enabled[i][j] && board.positions[i][j].IsWolf())
					for (Tile near : board.GetNeighbours(board.positions[i][j]))
						if (!near.IsWolf())
							sheep = near;
		TouchTile(view, sheep);
		assertEquals(GameState.MODE_TURN_MOVEAWAY, GetMode(view));
		assertTrue(sheep.Killed());

		Choose(window, R.string.menu_load);
		assertEquals(start, Snapshot(view));
		assertEquals(GameState.MODE_TURN_TAKE, GetMode(view));
		assertTrue(view.CurrentPlayerIsWolf());
		// Only the pieces next to the new kill run, none left over from the undone one.
		TouchTile(view, sheep);
		assertEquals(GameState.MODE_TURN_MOVEAWAY, GetMode(view));
		// Once the undone kill is reloaded, the only pieces waiting to run are the new victim's
		// neighbours.
		assertEquals(board.GetNeighbours(sheep), Get(board, "NeighboursToRun"));
	}

	/**
	 * With no mark, the cell's background must be the given drawable object itself. With a mark,
	 * it must be a two-layer LayerDrawable with the background at index 0 and the mark on top at
	 * index 1.
	 */
	private static void AssertMark(String where, View cell, Drawable background, Drawable mark) {
		Drawable drawn = cell.getBackground();
		if (mark == null) {
			assertSame(where, background, drawn);
			return;
		}
		assertTrue(where, drawn instanceof LayerDrawable);
		LayerDrawable layers = (LayerDrawable) drawn;
		assertEquals(where, 2, layers.getNumberOfLayers());
		assertSame(where, background, layers.getDrawable(0));
		assertSame(where, mark, layers.getDrawable(1));
	}

	@Test
	public void scoreSheetShowsTheSavedGame() {
		mutton = StartMutton();
		GameWindow window = StartGame(R.id.ButtonNewGame);
		GameView view = View(window);
		WaitForTurn(view, R.string.m_shootawolf);
		Shoot(view, true);
		Shoot(view, false);
		Move[] moves = ((GameManager) Manager(view)).GetMoveList();
		Board board = GetBoard(view);

		Choose(window, R.string.menu_scoresheet);
		ScoreSheet sheet = StartNext(window, ScoreSheet.class);
		TableLayout table = (TableLayout) sheet.findViewById(R.id.maintable);
		String letters = ScoreSheet.Characters;
		int row = 0;
		for (Move move : moves)
			if (move.isWolf()) {
				// Row 0 is the header, so the n-th wolf move is checked against table row n.
				row++;
				TableRow cells = (TableRow) table.getChildAt(row);
				// Column 0 is skipped. For a move whose dead sheep is "C", only column C gets the
				// cross. Its running sheep get points, and every other column stays plain.
				for (int i = 1; i < letters.length(); i++) {
					char letter = letters.charAt(i);
					Drawable mark = move.getDeadSheep().equals("" + letter) ? Resource.imgCross
							: new String(move.getRunningSheeps()).indexOf(letter) >= 0 ? Resource.imgPoint : null;
					AssertMark("row " + row + " " + letter, cells.getChildAt(i), Resource.imgTabBackground, mark);
				}
			}
		// Every wolf move is logged, since the killing wolf itself must run.
		assertEquals(3, row);
		// Every row after the last wolf move must show only the plain background.
		for (row++; row < table.getChildCount(); row++)
			for (int i = 1; i < letters.length(); i++)
				AssertMark("row " + row, ((TableRow) table.getChildAt(row)).getChildAt(i), Resource.imgTabBackground, null);

		TableRow head = (TableRow) table.getChildAt(0);
		int marks = 0;
		for (int i = 1; i < letters.length(); i++) {
			Tile tile = board.GetTileFromChar(letters.charAt(i));
			// In the header, a killed wolf is marked round, a killed sheep is crossed, and a live
			// piece has no mark.
			Drawable mark = !tile.Killed() ? null : tile.IsWolf() ? Resource.imgRound : Resource.imgCross;
			AssertMark("head " + letters.charAt(i), head.getChildAt(i), Resource.imgTabHeadBackground, mark);
			marks += mark == null ? 0 : 1;
		}
		assertEquals(5, marks);
	}

	@Test
	public void fullModeSecondHalfScoreJoinsWithAColon() {
		IabHelper.SetOwned("premium_acc", true);
		mutton = StartMutton();
		SetPreference("list_mode", "2");
		GameWindow window = StartGame(R.id.ButtonNewGame);
		GameView view = View(window);
		WaitForTurn(view, R.string.m_shootawolf);
		Board board = GetBoard(view);
		int aiWolfScore = board.GetDeadSheepNumber();
		// Touches the centre of the berserk button's rectangle, read from the manager.
		Rect berserk = Get(Get(Manager(view), "ButtonBerserkMode"), "positionRect");
		Touch(view, berserk.centerX(), berserk.centerY());
		assertEquals(GameState.BERSERK, GetMode(view));
		// Touches a wolf tile once for each wolf the board holds.
		for (int i = 0; i < Board.WolfNumber; i++)
			TouchTile(view, FindTile(board, true));
		WaitFor("the second half", () -> GameManager.preferenceMode == GameMode.AIFARMER);
		WaitForTurn(view, R.string.m_killthesheep);

		final List<String> texts = new ArrayList<String>();
		// This canvas draws nothing and only records the text it is given, so the test can read
		// the strings that DrawScores drew.
		Canvas canvas = new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		GetBoard(view).DrawScores(canvas, window.getResources());
		// With one sheep dead in the first half, the expected string is "0:1". The list itself is
		// the failure message.
		assertTrue(texts.toString(), texts.contains("0:" + aiWolfScore));
	}

	@Test
	public void moveKeepsTheBerserkFlagThroughTheLog() {
		Move berserk = new Move(false, "DKW", "", "", 4, true);
		Move wolf = new Move(true, "C", "BE", "|3;4|5;2", 5);
		GameLog log = new GameLog();
		log.AddMove(berserk);
		log.AddMove(wolf);
		GameLog loaded = new GameLog();
		// Builds a second log from the first log's save string, so each assertion checks what
		// survives the text form.
		loaded.Load(log.GetSaveString());
		assertEquals(2, loaded.Size());
		assertTrue(loaded.GetMove(0).isBerserk());
		assertEquals("DKW", loaded.GetMove(0).getDeadSheep());
		// An empty running-sheep field must come back as an empty array and not as one empty
		// entry.
		assertEquals(0, loaded.GetMove(0).getRunningSheeps().length);
		assertEquals(berserk.GetSkillerString(), loaded.GetMove(0).GetSkillerString());
		assertFalse(loaded.GetMove(1).isBerserk());
		assertEquals(wolf.GetSkillerString(), loaded.GetMove(1).GetSkillerString());
	}
}
