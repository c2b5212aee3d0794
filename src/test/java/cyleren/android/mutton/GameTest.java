package cyleren.android.mutton;

import static cyleren.android.mutton.GameDriver.*;
import static java.util.stream.Collectors.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import cyleren.android.mutton.ai.*;
import cyleren.android.mutton.calc.Resource;
import cyleren.android.mutton.framework.AndroidSound;
import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.GameState;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.log.GameLog;
import cyleren.android.mutton.supactivity.GameWindow;
import cyleren.android.mutton.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private GameWindow window;
	private GameView view;

	@After
	public void StopGame() {
		if (view != null)
			StopSurface(view);
		IabHelper.SetOwned("premium_acc", false);
		Mutton.mIsPremium = false;
	}

	// Sets preferences (key, value) as Settings would, starts a game from Mutton and maybe its surface.
	private GameView Start(boolean surface, String... prefs) {
		Mutton mutton = StartMutton();
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mutton).edit();
		for (int i = 0; i < prefs.length; i += 2)
			if (prefs[i + 1].equals("false"))
				ed.putBoolean(prefs[i], false);
			else
				ed.putString(prefs[i], prefs[i + 1]);
		ed.commit();
		mutton.findViewById(R.id.ButtonNewGame).performClick();
		window = StartNext(mutton, GameWindow.class);
		GameView game = (GameView) window.findViewById(R.id.game);
		if (surface) {
			if (view != null)
				StopSurface(view);
			StartSurface(view = game);
		}
		return game;
	}

	private void Menu(int title) {
		RoboMenu menu = new RoboMenu(window);
		window.onCreateOptionsMenu(menu);
		window.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(S(title)))
				window.onOptionsItemSelected(menu.getItem(i));
	}

	// Saves the game, redraws the board from rows (y 0..6, each x 0..6: '.' empty, '#' a dead sheep
	// with a letter no piece has, A a sheep, a a wolf; letters in killed are dead), sets the word and
	// the log, and loads it, through the game menu.
	private Board Load(String word, String killed, String log, String... rows) throws Exception {
		Menu(R.string.menu_save);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(window);
		JSONObject board = new JSONObject(prefs.getString("customSavedBoard", ""));
		JSONArray tiles = board.getJSONArray("positions");
		String all = String.join("", rows).toUpperCase(), rest = Board.SheepCharacters.replaceAll("[" + all + "]", "");
		for (int i = 0; i < tiles.length(); i++) {
			JSONObject tile = tiles.getJSONObject(i);
			char c = rows[tile.getInt("Y")].charAt(tile.getInt("X"));
			char symbol = c == '.' ? '0' : c != '#' ? Character.toUpperCase(c) : rest.isEmpty() ? c : rest.charAt(0);
			rest = c == '#' && !rest.isEmpty() ? rest.substring(1) : rest;
			tile.put("sheep", c != '.').put("symbol", "" + symbol).put("wolf", Character.isLowerCase(c))
					.put("Killed", c == '#' || killed.indexOf(symbol) >= 0);
		}
		String hidden = word.replaceAll("[^" + killed + "]", "?");
		board.put("wolfword", word).put("hiddenWolfWord", hidden).put("DeadSheep", 0)
				.put("DeadWolves", hidden.replace("?", "").length());
		prefs.edit().putString("customSavedBoard", board.toString()).putString("customSavedLog", log).commit();
		Menu(R.string.menu_load);
		return GetBoard(view);
	}

	// The board's cells, x by x.
	private static List<Tile> Tiles(Board board) {
		return IntStream.range(0, 49).filter(k -> Board.Enabled[k / 7][k % 7]).mapToObj(k -> board.positions[k / 7][k % 7])
				.collect(toList());
	}

	// The first empty cell that does not touch the kill.
	private static Tile Free(Board board, Tile kill) {
		return Tiles(board).stream().filter(t -> t.Empty() && !board.GetTilesNear(kill).contains(t)).findFirst().get();
	}

	// The wolf eats the first sheep next to a wolf, each runner goes to a free cell, and the
	// computer farmer shoots one of the runners.
	private void EatAndWaitForTheShot(Board board) {
		Tile prey = Tiles(board).stream().filter(t -> !t.Empty() && !t.IsWolf()
				&& board.GetNeighbours(t).stream().anyMatch(Tile::IsWolf)).findFirst().get();
		TouchTile(view, prey);
		assertTrue(prey.Killed());
		String runners = board.GetLoggedRunningSheeps();
		for (char runner : runners.toCharArray()) {
			assertEquals(GameState.MODE_TURN_MOVEAWAY, GetMode(view));
			Tile to = Free(board, prey);
			TouchTile(view, to);
			assertEquals(runner, to.GetSymbol());
		}
		WaitForTurn(R.string.m_killthesheep);
		List<Tile> shot = Tiles(board).stream().filter(t -> t.Killed() && t != prey).collect(toList());
		assertEquals(1, shot.size());
		assertTrue(runners.indexOf(shot.get(0).GetSymbol()) >= 0);
	}

	private String S(int id) {
		return window.getString(id);
	}

	private String Message(Board board) {
		return Get(board, "MessageForUser");
	}

	private void WaitForTurn(int message) {
		GameDriver.WaitForTurn(view, message);
	}

	private void Pass() {
		Touch(view, Width - 5, 5);
	}

	private long WolfMoves() {
		return Arrays.stream(((GameManager) Manager(view)).GetMoveList()).filter(m -> m.isWolf()).count();
	}

	private List<Dialog> Tutorials(int title) {
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> S(title).equals(String.valueOf(shadowOf(d).getTitle()))).collect(toList());
	}

	private void Click(int title, int button) {
		assertTrue(GameDriver.Click(Tutorials(title).get(0).getWindow().getDecorView(), S(button)));
	}

	// The ids of the sounds played so far.
	private String Played() {
		List<ShadowSoundPool.Playback> played = Get(shadowOf((SoundPool) Get(Resource.MuttonAudio, "sPool")), "playedSounds");
		return played.stream().map(p -> "" + p.soundId).collect(joining());
	}

	@Test
	public void farmerShootsAWolfAfterTheAiWolfMoved() {
		Mutton mutton = StartMutton();
		mutton.findViewById(R.id.ButtonNewGame).performClick();
		GameWindow window = StartNext(mutton, GameWindow.class);
		view = (GameView) window.findViewById(R.id.game);
		StartSurface(view);
		WaitForMode(view, GameState.MODE_TURN_TAKE);
		Board board = GetBoard(view);
		assertEquals(1, board.GetDeadSheepNumber() + board.GetStringHiddenWolfWord().replace("?", "").length());
		Tile wolf = FindTile(board, true);
		TouchTile(view, wolf);
		WaitFor("the wolf's letter", () -> board.GetStringHiddenWolfWord().indexOf(wolf.GetSymbol()) >= 0);
		assertTrue(wolf.Killed());
	}

	@Test
	public void wolfEatsThenPlacesEachRunnerAndTheAiFarmerShootsOne() {
		Start(true, "list_mode", "0");
		WaitForTurn(R.string.m_killthesheep);
		EatAndWaitForTheShot(GetBoard(view));
	}

	@Test
	public void farmerPlacesSheepAToZAndTheAiWolfPicksItsWolves() {
		Start(true, "random_arrangement", "false");
		WaitFor("the farmer's arrangement", () -> GetMode(view) == GameState.MODE_ARRANGEMENT && !view.CurrentPlayerIsWolf()
				&& S(R.string.m_placesheepontheboard).equals(Message(GetBoard(view))));
		Board board = GetBoard(view);
		// Touches outside the board change nothing: margins, and the pass strip that is no move now
		for (int[] p : new int[][] { { 40, 240 }, { 700, 240 }, { 300, 470 }, { Width - 5, 5 } })
			Touch(view, p[0], p[1]);
		assertEquals(GameState.MODE_ARRANGEMENT, GetMode(view));
		List<Tile> cells = Tiles(board);
		assertTrue(cells.stream().allMatch(Tile::Empty));
		for (int i = 0; i < 26; i++) {
			TouchTile(view, cells.get(i));
			TouchTile(view, cells.get(0));
			assertEquals(Board.SheepCharacters.charAt(i), cells.get(i).GetSymbol());
		}
		WaitForTurn(R.string.m_shootawolf);
		String word = new String(board.GetWolfWord());
		assertEquals(4, Tiles(board).stream().filter(t -> t.IsWolf() && word.indexOf(t.GetSymbol()) >= 0).count());
		assertEquals(4, Tiles(board).stream().filter(Tile::IsWolf).count());
		assertEquals(1, board.GetDeadSheepNumber());
	}

	@Test
	public void wolfPicksFourSheepAsWolvesAfterTheAiPlacesSheep() {
		Start(true, "list_mode", "0", "random_arrangement", "false");
		WaitFor("the wolf's arrangement", () -> GetMode(view) == GameState.MODE_ARRANGEMENT && GetBoard(view).SheepArranged()
				&& S(R.string.m_placewolfontheboard).equals(Message(GetBoard(view))));
		Board board = GetBoard(view);
		List<Tile> sheep = Tiles(board).stream().filter(t -> !t.Empty()).collect(toList());
		assertEquals(26, sheep.size());
		TouchTile(view, Free(board, sheep.get(0)));
		String picked = "";
		// A second touch on a wolf picks no other
		for (int i : new int[] { 0, 0, 1, 2, 3 }) {
			assertEquals(GameState.MODE_ARRANGEMENT, GetMode(view));
			TouchTile(view, sheep.get(i));
			picked += picked.indexOf(sheep.get(i).GetSymbol()) < 0 ? sheep.get(i).GetSymbol() : "";
		}
		assertEquals(GameState.MODE_TURN_TAKE, GetMode(view));
		assertEquals(picked, new String(board.GetWolfWord()));
		assertEquals(4, Tiles(board).stream().filter(Tile::IsWolf).count());
	}

	@Test
	public void farmerPassesAndTheAiWolvesMoveOrPassUntilTheFarmerWins() throws Exception {
		Start(true);
		WaitForTurn(R.string.m_shootawolf);
		// Wolf W can eat only S, whose other neighbour R must run too, and two cells are free
		Board board = Load("WOLF", "OLF", "1,A,W,,1,0#", "...###.", ".olf##.", ".######", "##wSR##", ".######", ".#####.",
				"..###..");
		Tile prey = board.GetTileFromChar('S'), a = board.positions[2][0], b = board.positions[5][6];
		for (GameManager.preferenceLevel = 1; GameManager.preferenceLevel <= 3; GameManager.preferenceLevel++) {
			AgentWolf ai = new AgentWolf();
			ai.SetBoard(board);
			Tile[] move = ai.GetBestMove(new GameLog(), false);
			assertEquals(Arrays.asList(prey, null), Arrays.asList(move[0], move[3]));
			assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(move[1], move[2])));
		}
		GameManager.preferenceLevel = 1;
		Pass();
		assertEquals(S(R.string.m_farmerpass), Message(board));
		WaitForTurn(R.string.m_shootawolf);
		assertTrue(prey.Killed());
		assertEquals("RW", Arrays.asList(a, b).stream().map(t -> "" + t.GetSymbol()).sorted().collect(joining()));
		// Now no wolf can move, and its pass is no move in the log
		long moves = WolfMoves();
		Pass();
		WaitFor("the wolves' pass",
				() -> GetMode(view) == GameState.MODE_WOLF_PASS && S(R.string.m_wolfpassed).equals(Message(board)));
		WaitForTurn(R.string.m_shootawolf);
		assertEquals(moves, WolfMoves());
		// The last wolf shot, the farmer wins, and the board takes no more shots
		TouchTile(view, board.GetTileFromChar('W'));
		WaitForMode(view, GameState.MODE_END_GAME);
		assertEquals("WOLF", board.GetStringHiddenWolfWord());
		assertEquals(S(R.string.m_farmerwin), Message(board));
		TouchTile(view, board.GetTileFromChar('R'));
		assertFalse(board.GetTileFromChar('R').Killed());
	}

	@Test
	public void aiWolfEatsAWolfWhenNoSheepIsNextToALiveWolf() throws Exception {
		Start(true, "list_difficulty", "3");
		WaitForTurn(R.string.m_shootawolf);
		// Live wolves W and F touch only each other and dead pieces
		Board board = Load("WOLF", "OL", "1,A,W,,1,0#", "..S#...", ".ol###.", ".######", "###wf##", ".######", ".......",
				".......");
		Tile w = board.GetTileFromChar('W'), f = board.GetTileFromChar('F');
		Pass();
		WaitForTurn(R.string.m_shootawolf);
		Tile eaten = w.Killed() ? w : f;
		assertTrue(eaten.Killed() && !(eaten == w ? f : w).Killed());
		assertEquals(3, board.GetStringHiddenWolfWord().replace("?", "").length());
		assertTrue(board.GetStringHiddenWolfWord().indexOf(eaten.GetSymbol()) >= 0);
	}

	@Test
	public void fullModeSecondHalfStartsWithoutTheWolvesPassOfTheFirst() throws Exception {
		IabHelper.SetOwned("premium_acc", true);
		Start(true, "list_mode", "2");
		WaitForTurn(R.string.m_shootawolf);
		// The last live wolf W has no live neighbour: the wolves pass, then the farmer shoots W
		Board half = Load("WOLF", "OLF", "1,A,W,,1,0#", "..####.", ".olf##.", ".######", "###w###", ".######", ".SR....",
				"..#....");
		Pass();
		WaitFor("the wolves' pass", () -> GetMode(view) == GameState.MODE_WOLF_PASS);
		WaitForTurn(R.string.m_shootawolf);
		TouchTile(view, half.GetTileFromChar('W'));
		WaitFor("the second half", () -> GetBoard(view) != half && GetMode(view) == GameState.MODE_TURN_TAKE);
		// The computer farmer shoots a runner, as after any wolf move
		EatAndWaitForTheShot(GetBoard(view));
	}

	@Test
	public void berserkShootsUntilTheDeadSheepNumberSilently() {
		Start(true, "list_deadsheepnumber", "12", "enable_sound", "false");
		WaitForTurn(R.string.m_shootawolf);
		Board board = GetBoard(view);
		Rect button = Resource.imgBerserkButton.getBounds();
		Touch(view, button.centerX(), button.centerY());
		assertEquals(S(R.string.m_berserk), Message(board));
		while (board.GetDeadSheepNumber() < 12) {
			assertEquals(GameState.BERSERK, GetMode(view));
			TouchTile(view, FindTile(board, false));
		}
		assertEquals(GameState.MODE_END_GAME, GetMode(view));
		assertEquals(S(R.string.m_wolfwin), Message(board));
		assertEquals(12, Tiles(board).stream().filter(Tile::Killed).count());
		assertEquals("", Played());
	}

	@Test
	public void tutorialShowsForThePlayersSideUntilDismissed() throws Exception {
		Start(true);
		WaitFor("the farmer's tutorial", () -> Tutorials(R.string.TutorialFarmerTitle).size() == 1);
		Click(R.string.TutorialFarmerTitle, R.string.TutorialDontShow);
		Start(true);
		WaitFor("the tutorial check", () -> Get(Manager(view), "TutorialShown"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Tutorials(R.string.TutorialFarmerTitle).size());
		Start(false, "list_mode", "0");
		assertEquals(1, Tutorials(R.string.TutorialWolfTitle).size());
		Click(R.string.TutorialWolfTitle, R.string.TutorialDismissTutorial);
		Start(false, "list_mode", "0");
		assertEquals(1, Tutorials(R.string.TutorialWolfTitle).size());
	}

	@Test
	public void soundsGoThroughTheSoundPool() throws Exception {
		GameView game = Start(false);
		// The host gives every asset sound id 0, so the test numbers them: shot, dead wolf, sheep, eat
		Field id = AndroidSound.class.getDeclaredField("SoundId");
		id.setAccessible(true);
		int n = 0;
		for (Object sound : new Object[] { Resource.SoundGunShot, Resource.SoundDeadWolf, Resource.SoundRunningSheep,
				Resource.SoundEatenSheep })
			id.setInt(sound, ++n);
		StartSurface(view = game);
		WaitForTurn(R.string.m_shootawolf);
		Board board = GetBoard(view);
		String eaten = "4" + board.GetLoggedRunningSheeps().replaceAll(".", "3");
		assertEquals(eaten, Played());
		TouchTile(view, FindTile(board, true));
		assertEquals(eaten + "12", Played());
	}

	@Test
	public void wolfEatsOnlyNextToALiveWolfAndRunnersLandOnFreeCells() throws Exception {
		Start(true, "list_mode", "0");
		WaitForTurn(R.string.m_killthesheep);
		Board board = Load("WOLD", "DOL", "1,A,W,,1,0#", "..N##..", ".#d###.", ".######", "#.#wKR#", ".###.##",
				".ol###.", "..#F#..");
		// N is next to a dead wolf only, F to none; an empty cell and a dead sheep cannot be eaten
		for (int[] p : new int[][] { { 2, 0 }, { 3, 6 }, { 1, 3 }, { 3, 2 } })
			TouchCell(view, p[0], p[1]);
		assertEquals(GameState.MODE_TURN_TAKE, GetMode(view));
		assertEquals(0, board.GetDeadSheepNumber());
		TouchCell(view, 4, 3);
		assertEquals(GameState.MODE_TURN_MOVEAWAY, GetMode(view));
		// W runs first, not next to the kill, onto a piece or onto the kill
		for (int[] p : new int[][] { { 4, 4 }, { 3, 6 }, { 4, 3 } })
			TouchCell(view, p[0], p[1]);
		assertEquals('W', board.positions[3][3].GetSymbol());
		TouchCell(view, 1, 3);
		assertEquals('W', board.positions[1][3].GetSymbol());
		// R may not land where W went
		TouchCell(view, 1, 3);
		assertEquals('R', board.positions[5][3].GetSymbol());
		TouchCell(view, 5, 0);
		assertEquals('R', board.positions[5][0].GetSymbol());
		assertNotEquals(GameState.MODE_TURN_MOVEAWAY, GetMode(view));
	}

	@Test
	public void aiFarmerFollowsTheWolfMovesItCannotExplain() throws Exception {
		Start(true, "list_mode", "0", "list_difficulty", "3");
		WaitForTurn(R.string.m_killthesheep);
		// D, the word's first letter, is shot and revealed, which explains "DS"; X, Y and Z ran
		// together; K, next to wolf V, has three neighbours that run
		Board board = Load("DUVE", "DE", "1,A,DS,,1,0#0,D,,,2,0#1,B,XYZ,,3,0#", "..###..", ".#X##d.", ".e#uY##",
				".#Z###.", "..##v##", ".#S#KP.", "..##Q#.");
		// With no wolf move to learn from, the AI farmer shoots no piece
		for (GameManager.preferenceLevel = 1; GameManager.preferenceLevel <= 3; GameManager.preferenceLevel++) {
			AgentFarmer ai = new AgentFarmer();
			ai.SetBoard(board);
			Tile target = ai.GetBestMove(new GameLog(), false)[0];
			assertTrue(target == null || target.Empty());
		}
		GameManager.preferenceLevel = 3;
		for (int[] p : new int[][] { { 4, 5 }, { 5, 0 }, { 0, 3 }, { 6, 3 } })
			TouchCell(view, p[0], p[1]);
		WaitForTurn(R.string.m_killthesheep);
		// It shot one of X, Y and Z and passed over another, not S
		assertFalse(board.GetTileFromChar('S').Killed());
		String shot = "XYZ".chars().filter(c -> board.GetTileFromChar((char) c).Killed()).mapToObj(c -> "" + (char) c)
				.collect(joining()), avoided = Get(Get(Manager(view), "agent"), "SheepsAvoided");
		assertEquals(1, shot.length());
		// Wolf U eats the one passed over and runs; the third is the one left unexplained
		TouchTile(view, board.GetTileFromChar(avoided.charAt(0)));
		TouchCell(view, 1, 4);
		WaitFor("the second shot", () -> "XYZU".chars().filter(c -> board.GetTileFromChar((char) c).Killed()).count() == 3);
		assertTrue(board.GetTileFromChar("XYZ".replace(shot, "").replace(avoided, "").charAt(0)).Killed());
	}
}
