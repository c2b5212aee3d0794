/*
 * Robolectric tests for the single-player app: the main menu, settings lists and their summaries,
 * Russian text, the premium offer and failing purchases, and games against the computer agents.
 * Each test starts Mutton, opens settings or a new game through the driver helpers and plays by
 * touching tiles. The game runs on its own thread, so tests wait on modes and on the board's
 * message rather than assuming a result. Remember and StopGames restore the locale, premium
 * ownership and flag, which are static and would otherwise carry into the next test. NewGame
 * registers each view so StopGames stops its surface.
 */
package cyleren.android.mutton;

import static cyleren.android.mutton.GameDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cyleren.android.mutton.ai.AgentFarmer;
import cyleren.android.mutton.ai.AgentWolf;
import cyleren.android.mutton.calc.Resource;
import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.GameState;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.multiplayer.MultiplayerActivity;
import cyleren.android.mutton.supactivity.GameWindow;
import cyleren.android.mutton.supactivity.SettingScreen;
import cyleren.android.mutton.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class MuttonTest {

	/**
	 * Every view NewGame started; StopGames stops their surfaces.
	 */
	private final List<GameView> views = new ArrayList<GameView>();
	/**
	 * The default locale before the test; a language change moves it, and StopGames puts it back.
	 */
	private Locale locale;

	@Before
	public void Remember() {
		locale = Locale.getDefault();
	}

	@After
	public void StopGames() {
		for (GameView view : views)
			StopSurface(view);
		// Clears ownership of the premium item and the premium flag, so a premium test does not
		// make the next one premium.
		IabHelper.SetOwned("premium_acc", false);
		Mutton.mIsPremium = false;
		Locale.setDefault(locale);
		Mutton.CurrentLocale = locale;
	}

	@Test
	public void startShowsTheMainMenu() {
		// Clears these static resources and the window size, so the assertions below show that
		// starting Mutton loads them again.
		Resource.imgBoard = null;
		Resource.rope = null;
		Resource.RedPaint = null;
		Resource.animationWolfMove = null;
		GameManager.windowWidth = GameManager.windowHeight = 0;

		Mutton mutton = StartMutton();
		int[] ids = { R.id.ButtonNewGame, R.id.ButtonResumeGame, R.id.ButtonSettings, R.id.ButtonMultiplayer };
		String[] captions = { "New game", "Resume game", "Settings", "Multiplayer" };
		System.out.println("Mutton started; main menu:");
		for (int i = 0; i < ids.length; i++) {
			Button button = (Button) mutton.findViewById(ids[i]);
			assertTrue(button.isShown());
			assertEquals(captions[i], button.getText().toString());
			System.out.println("  [" + button.getText() + "]");
		}
		assertNotNull(Resource.imgBoard);
		assertSame(Resource.rope, Resource.RedPaint.getTypeface());
		for (Drawable frame : Resource.animationWolfMove)
			assertNotNull(frame);
		// The window takes the longer display side as width and the shorter as height; metrics of
		// 480 by 800 give width 800, height 480.
		assertEquals(Math.max(Mutton.defmetrics.widthPixels, Mutton.defmetrics.heightPixels), GameManager.windowWidth);
		assertEquals(Math.min(Mutton.defmetrics.widthPixels, Mutton.defmetrics.heightPixels), GameManager.windowHeight);
		assertTrue(GameManager.windowHeight > 0);

		// Each button starts its screen; Resume asks the game to load the autosave.
		Class<?>[] next = { GameWindow.class, GameWindow.class, SettingScreen.class, MultiplayerActivity.class };
		for (int i = 0; i < ids.length; i++) {
			mutton.findViewById(ids[i]).performClick();
			Intent intent = shadowOf(mutton).getNextStartedActivity();
			assertEquals(next[i].getName(), intent.getComponent().getClassName());
			// Only New game and Resume start a game; resumeGame is true after Resume and false
			// after New game.
			if (i < 2)
				assertEquals(i == 1, Mutton.resumeGame);
		}
		// Static flag reset, so a later game does not load the autosave.
		Mutton.resumeGame = false;
	}

	@Test
	public void settingsSummariesFollowTheChoiceAndSteerTheNextGame() {
		// Set to 0 so the 3 checked below comes from choosing Hard.
		GameManager.preferenceLevel = 0;
		Mutton mutton = StartMutton();
		SettingScreen settings = OpenSettings(mutton);
		assertEquals("Easy", Summary(settings, "list_difficulty"));
		assertEquals("Farmer against the computer wolves", Summary(settings, "list_mode"));
		assertEquals("11", Summary(settings, "list_deadsheepnumber"));

		assertEquals("Hard", Choose(settings, "list_difficulty", "3").getSummary());
		assertEquals("12", Choose(settings, "list_deadsheepnumber", "12").getSummary());
		assertEquals("Wolves against the computer farmer", Choose(settings, "list_mode", "0").getSummary());

		// Mode 0: the player is the wolf, the computer the farmer at level 3.
		GameView view = NewGame(mutton);
		WaitForMode(view, GameState.MODE_TURN_TAKE);
		assertTrue(view.CurrentPlayerIsWolf());
		// The manager's private agent shows the computer plays the farmer.
		assertTrue(Get(Manager(view), "agent") instanceof AgentFarmer);
		assertEquals(3, GameManager.preferenceLevel);
		Says(view, "Kill a sheep next to a wolf");
		StopSurface(view);
		// Removed from views because its surface is already stopped.
		views.remove(view);

		// Mode 1 with 12 dead sheep: the farmer, gone berserk, shoots sheep; the quick game goes on
		// past the eleventh dead sheep and ends at the twelfth.
		assertEquals("Farmer against the computer wolves", Choose(settings, "list_mode", "1").getSummary());
		GameView farmer = NewGame(mutton);
		WaitForMode(farmer, GameState.MODE_TURN_TAKE);
		assertFalse(farmer.CurrentPlayerIsWolf());
		Board board = GetBoard(farmer);
		Rect berserk = Get(Get(Manager(farmer), "ButtonBerserkMode"), "positionRect");
		Touch(farmer, berserk.centerX(), berserk.centerY());
		assertEquals(GameState.BERSERK, GetMode(farmer));
		// Each shot kills one sheep; the mode stays BERSERK below twelve dead and turns to
		// MODE_END_GAME at twelve, checked after every shot.
		while (board.GetDeadSheepNumber() < 12) {
			TouchTile(farmer, FindTile(board, false));
			assertEquals(board.GetDeadSheepNumber() < 12 ? GameState.BERSERK : GameState.MODE_END_GAME, GetMode(farmer));
		}
		Says(farmer, "The wolves win");
	}

	@Test
	public void russianShowsRussianText() {
		Mutton mutton = StartMutton();
		SettingScreen settings = OpenSettings(mutton);
		ListPreference language = Choose(settings, "list_locale", "ru");
		assertEquals("Русский", language.getSummary());
		assertEquals("Язык", language.getTitle());
		assertEquals("Сложность", settings.findPreference("list_difficulty").getTitle());
		assertEquals("Лёгкая", Summary(settings, "list_difficulty"));
		assertEquals("Фермер против компьютерных волков", Summary(settings, "list_mode"));
		// The choice is stored in the default shared preferences, which the next launch reads.
		assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(settings).getString("list_locale", ""));
		// Buy still asks the (unpaid) store
		Buy(settings);
		// Without a paid store the purchase fails and an error dialog says so.
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Error purchasing"));

		GameView view = NewGame(mutton);
		GameWindow window = (GameWindow) view.getContext();
		assertEquals("Застрелите волка", window.getResources().getString(R.string.m_shootawolf));
		Says(view, "Застрелите волка");

		// The next launch keeps the language.
		Mutton again = StartMutton();
		assertEquals("Новая игра", ((Button) again.findViewById(R.id.ButtonNewGame)).getText().toString());
	}

	@Test
	public void premiumIsOfferedOnTheFirstAndTenthLaunchAndBuyingFails() {
		List<Integer> offered = new ArrayList<Integer>();
		Mutton mutton = null;
		// Launches ten times and records which launches add a Premium dialog; shown dialogs
		// accumulate, so a rise in the count marks an offer.
		for (int launch = 1; launch <= 10; launch++) {
			int before = Proposals();
			mutton = StartMutton();
			if (Proposals() > before)
				offered.add(launch);
		}
		assertEquals(List.of(1, 10), offered);

		// Buy in the proposal: the unpaid store refuses, premium stays off and the user is told.
		Dialog proposal = ShadowDialog.getShownDialogs().stream()
				.filter(d -> "Premium".equals(String.valueOf(shadowOf(d).getTitle()))).findFirst().get();
		// The dialog closes and a complaint dialog takes its place.
		Click(proposal.getWindow().getDecorView(), "Buy");
		assertFalse(proposal.isShowing());
		AlertDialog complaint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(complaint.isShowing());
		assertTrue(String.valueOf(shadowOf(complaint).getMessage()).startsWith("Error purchasing"));
		assertFalse(Mutton.mIsPremium);

		// Buy in Settings: the same.
		SettingScreen settings = OpenSettings(mutton);
		Buy(settings);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(complaint, second);
		assertTrue(second.isShowing());
		assertTrue(String.valueOf(shadowOf(second).getMessage()).startsWith("Error purchasing"));
		assertFalse(Mutton.mIsPremium);
		assertEquals("Premium", settings.findPreference("buypremiallink").getTitle());
		// Without premium the mode list has two entries.
		assertEquals(2, ((ListPreference) settings.findPreference("list_mode")).getEntries().length);
	}

	@Test
	public void premiumFullModePlaysBothHalvesAndScoresThem() {
		// Marks the item owned, so the start below finds premium and shows no offer.
		IabHelper.SetOwned("premium_acc", true);
		int before = Proposals();
		Mutton mutton = StartMutton();
		assertTrue(Mutton.mIsPremium);
		assertEquals(before, Proposals());
		SettingScreen settings = OpenSettings(mutton);
		assertEquals("You have premium", settings.findPreference("buypremiallink").getTitle());
		ListPreference modes = (ListPreference) settings.findPreference("list_mode");
		assertEquals("Full game: both sides", modes.getEntries()[2].toString());
		assertEquals("Full game: both sides", Choose(settings, "list_mode", "2").getSummary());

		// First half: the player shoots the four wolves while the computer wolf eats.
		GameView view = NewGame(mutton);
		Board half = GetBoard(view);
		// Four turns; the computer wolf plays between them and the test waits for the farmer's
		// turn each time.
		for (int wolves = 0; wolves < 4; wolves++) {
			WaitForMode(view, GameState.MODE_TURN_TAKE);
			assertFalse(view.CurrentPlayerIsWolf());
			assertTrue(Get(Manager(view), "agent") instanceof AgentWolf);
			TouchTile(view, FindTile(half, true));
		}
		// The second half starts on a new board object.
		WaitFor("the second half", () -> GetBoard(view) != half && GetMode(view) == GameState.MODE_TURN_TAKE);
		int aiWolf = half.GetDeadSheepNumber();
		// The computer wolf's score is the dead sheep of the first half.
		assertEquals(aiWolf, GameManager.ScoreAIWolf);

		// Second half: the player is the wolf against the computer farmer.
		assertTrue(view.CurrentPlayerIsWolf());
		assertTrue(Get(Manager(view), "agent") instanceof AgentFarmer);
		// At most 40 wolf turns; the loop stops early at the end of the game.
		for (int turn = 0; turn < 40 && GetMode(view) != GameState.MODE_END_GAME; turn++) {
			WaitFor("the wolf's turn or the end",
					() -> GetMode(view) == GameState.MODE_TURN_TAKE || GetMode(view) == GameState.MODE_END_GAME);
			if (GetMode(view) == GameState.MODE_TURN_TAKE)
				PlayWolf(view);
		}
		assertEquals(GameState.MODE_END_GAME, GetMode(view));
		Board board = GetBoard(view);
		int sheep = board.GetDeadSheepNumber();
		// The player's dead sheep against the computer's; 7 against 5 gives "You won 7 : 5".
		String verdict = sheep > aiWolf ? "You won" : sheep < aiWolf ? "You lost" : "Draw";
		Says(view, verdict + " " + sheep + " : " + aiWolf);
		// At the end the wolf word is fully revealed.
		assertFalse(board.GetStringHiddenWolfWord().contains("?"));
	}

	@Test
	public void withoutPremiumNothingTurnsFullModeOn() {
		// A stale flag, a stored full mode and look-alike keys do not make premium.
		Mutton.mIsPremium = true;
		// Stored mode 2 and keys named like premium, written before start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("list_mode", "2").putBoolean("premium", true).putBoolean("premium_acc", true).commit();
		Mutton mutton = StartMutton();
		// Start clears the stale flag, since the item is not owned.
		assertFalse(Mutton.mIsPremium);
		SettingScreen settings = OpenSettings(mutton);
		assertFalse(Mutton.mIsPremium);
		assertEquals(2, ((ListPreference) settings.findPreference("list_mode")).getEntries().length);

		// The stored full mode plays a quick game as the farmer.
		GameView view = NewGame(mutton);
		WaitForMode(view, GameState.MODE_TURN_TAKE);
		assertFalse(view.CurrentPlayerIsWolf());
		assertTrue(Get(Manager(view), "agent") instanceof AgentWolf);
		// The stored full mode falls back to a quick game with the player as farmer.
		assertTrue(GameManager.preferenceQuickMode);
	}

	@Test
	public void premiumModeListSurvivesALanguageChange() {
		IabHelper.SetOwned("premium_acc", true);
		Mutton mutton = StartMutton();
		SettingScreen settings = OpenSettings(mutton);
		Choose(settings, "list_mode", "2");
		Choose(settings, "list_locale", "ru");
		ListPreference modes = (ListPreference) settings.findPreference("list_mode");
		// After the language change the list still has the premium third entry, in Russian.
		assertEquals(3, modes.getEntries().length);
		assertEquals("Полная игра: обе стороны", modes.getSummary());
		assertEquals("У вас премиум", settings.findPreference("buypremiallink").getTitle());
	}

	private SettingScreen OpenSettings(Mutton mutton) {
		mutton.findViewById(R.id.ButtonSettings).performClick();
		return StartNext(mutton, SettingScreen.class);
	}

	private GameView NewGame(Mutton mutton) {
		mutton.findViewById(R.id.ButtonNewGame).performClick();
		GameView view = (GameView) StartNext(mutton, GameWindow.class).findViewById(R.id.game);
		views.add(view);
		// Registered before its surface starts, so StopGames stops it even if a later step fails.
		StartSurface(view);
		return view;
	}

	/**
	 * Clicks the buy entry in the settings list.
	 */
	private static void Buy(SettingScreen settings) {
		// Runs pending main-looper work so the list adapter holds the current screen's
		// preferences.
		shadowOf(Looper.getMainLooper()).idle(); // the list binds a reloaded screen later
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		int position = 0;
		// Finds the buy entry by identity; the loop stops at the first match.
		while (position < adapter.getCount() && adapter.getItem(position) != settings.findPreference("buypremiallink"))
			position++;
		// Clicks by position with no item view.
		list.performItemClick(null, position, position);
	}

	private static String Summary(SettingScreen settings, String key) {
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	/**
	 * Picks a value in a list, as a click in its dialog does: the change listener first, then the
	 * value if it agreed.
	 */
	private static ListPreference Choose(SettingScreen settings, String key, String value) {
		ListPreference list = (ListPreference) settings.findPreference(key);
		// Calls the change listener directly and sets the value only when it agrees, as the dialog
		// does.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value))
			list.setValue(value);
		// Looks the preference up again rather than returning list, so the caller gets the object
		// the screen holds after the change.
		return (ListPreference) settings.findPreference(key);
	}

	/**
	 * Waits for the board's message: the game thread sets the mode before the message.
	 */
	private static void Says(GameView view, String message) {
		// Polls the board's private message until it equals the text.
		WaitFor("\"" + message + "\"", () -> message.equals(Get(GetBoard(view), "MessageForUser")));
	}

	private static int Proposals() {
		int count = 0;
		// Counts every shown dialog titled Premium; earlier dialogs stay in the list.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if ("Premium".equals(String.valueOf(shadowOf(dialog).getTitle())))
				count++;
		return count;
	}

	/**
	 * One wolf turn: eats the piece next to a live wolf with the fewest live neighbours (a sheep
	 * before a wolf), then moves each running piece to the first empty cell away from the kill.
	 */
	private static void PlayWolf(GameView view) {
		Board board = GetBoard(view);
		Tile prey = null;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < Board.WidthNumber; i++)
			for (int j = 0; j < Board.HeightNumber; j++) {
				Tile tile = Board.Enabled[i][j] ? board.positions[i][j] : null;
				if (tile == null || tile.Empty() || tile.Killed())
					continue;
				List<Tile> near = board.GetNeighbours(tile);
				// Neighbour count plus 10 for a wolf: a sheep with 3 neighbours costs 3, a wolf
				// with 1 costs 11, so any sheep beats any wolf.
				int cost = near.size() + (tile.IsWolf() ? 10 : 0);
				// Only pieces next to a wolf can be eaten; ties keep the first in scan order.
				if (near.stream().anyMatch(Tile::IsWolf) && cost < best) {
					best = cost;
					prey = tile;
				}
			}
		TouchTile(view, prey);
		assertTrue(prey.Killed());
		// Each touch moves the running piece; the loop ends when the mode leaves
		// MODE_TURN_MOVEAWAY.
		while (GetMode(view) == GameState.MODE_TURN_MOVEAWAY) {
			Tile runner = Get(board, "RunningSheep");
			Tile target = null;
			for (int i = 0; i < Board.WidthNumber && target == null; i++)
				for (int j = 0; j < Board.HeightNumber && target == null; j++)
					if (Board.Enabled[i][j] && board.positions[i][j].Empty()
							&& !board.TileNearCurrentKilledSheep(board.positions[i][j]))
						target = board.positions[i][j];
			char symbol = runner.GetSymbol();
			TouchTile(view, target);
			// The piece's symbol now stands on the target cell.
			assertEquals(symbol, target.GetSymbol());
		}
	}
}
