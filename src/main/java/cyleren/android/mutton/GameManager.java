/*
 * Runs a turn-based sheep-and-wolf board game on its own thread. run polls CurrentMode every 100
 * ms and advances the state machine through ChangeCurrentMode. It redraws the SurfaceHolder canvas
 * whenever requireRepaint is set. Touches arrive through onTouch and TouchBoard and change the
 * same mode, player and board fields the loop reads; the holder serves as the lock for drawing and
 * board touches. Mode changes go through SetCurrentMode, which also autosaves, sets button
 * visibility and sets the board message. LoadGame restores a game from the same shared-preference
 * keys that SaveGame writes.
 */
package cyleren.android.mutton;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import cyleren.android.mutton.ai.AgentFarmer;
import cyleren.android.mutton.ai.AgentWolf;
import cyleren.android.mutton.ai.Aiagent;
import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.calc.Resource;
import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.GameMode;
import cyleren.android.mutton.game.GameState;
import cyleren.android.mutton.game.Player;
import cyleren.android.mutton.game.SpriteAnimation;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.log.GameLog;
import cyleren.android.mutton.log.Move;
import cyleren.android.mutton.supactivity.GameWindow;
import cyleren.android.mutton.supactivity.ScoreSheet;

import org.xmlpull.v1.XmlPullParserException;

/**
 * tRunning starts as a null Boolean, so setRunning must be called before start or the loop
 * condition cannot unbox it.
 */
public class GameManager extends Thread {

	private static final boolean Animated = false;
	public static int borderLeft = 80;
	public static int borderUp = 2;
	static public Handler handler;
	/**
	 * Holds the dead-sheep count of the first half of a full-mode game across the switch to the
	 * second half, and is saved with the game. The end message compares it with the second half's
	 * count.
	 */
	public static int ScoreAIWolf = 0;
	public static final boolean preferenceDrawIndex = true;

	public static boolean preferenceRandomArrangement;
	/**
	 * SetPreferences never leaves FULLMODE here. It maps FULLMODE to AIWOLf, with
	 * preferenceQuickMode telling the two variants apart.
	 */
	public static GameMode preferenceMode;
	public static boolean preferenceQuickMode = true;
	public static int preferenceLevel = 1;
	public static boolean preferenceEnableSound;
	public static int preferenceDeadSheepNumber;
	public static boolean preferenceDrawAnimation = true;

	public static int CurrentTileSize = 30;

	/**
	 * Set by SetSizes in landscape order or by initPositions. Button positions and the pass area
	 * are computed from them.
	 */
	public static int windowHeight, windowWidth;

	/**
	 * Rebuilt together with both players by CreateGameObjects and LoadGame, so it always matches
	 * the sides that preferenceMode gives to the computer.
	 */
	private Aiagent agent;
	private SurfaceHolder tHolder;

	public Context tContext;
	/**
	 * Written by callers on other threads and read by the loop. While tPause is true the loop only
	 * sleeps in 100 ms steps and never advances the mode.
	 */
	private Boolean tRunning;
	private Boolean tPause;

	private Player CurrentPlayer;
	private Player RedPlayer;
	private Player BluePlayer;
	private Board GameBoard;
	private GameLog gLog;
	/**
	 * Stays true from the moment MODE_WOLF_PASS is entered until the turn returns to the wolf. It
	 * keeps the pass out of the log and is passed to the AI agent.
	 */
	private boolean WolfPassed;

	private static Resources GameRes;

	/**
	 * Set by anything that changes the picture. It is cleared only by a draw that finishes without
	 * an exception, so a failed draw is retried on the next loop pass.
	 */
	private static boolean requireRepaint;
	/**
	 * Sleep per animation step in DoAiMove: one wolf run step, or one 20% step of a farmer move.
	 */
	private final int MOVE_DELAY_WOLF = 200;
	private final int MOVE_DELAY_FARMER = 100;

	private pButton ButtonBerserkMode;
	private pButton ButtonScoreSheet;

	// Game modes: 1 start, 2 player move, 3 sheep run away, 4 end of turn,
	// 5 AI move, 6 game over, 7 arrangement, 8 wolf passed, 9 berserk,
	// 10 farmer pass
	private int CurrentMode;

	private boolean TutorialShown = false;

	/**
	 * The order matters. SetPreferences must set preferenceMode before CreateGameObjects builds
	 * the players from it, and LoadGame then replaces those players with the saved sides. Buttons
	 * are not created here but in initPositions.
	 */
	public GameManager(SurfaceHolder holder, Context context, byte[] currentSave) {

		tContext = context;
		tPause = false;
		tHolder = holder;
		tHolder.setSizeFromLayout();
		gLog = new GameLog();
		GameRes = context.getResources();

		SetPreferences();
		Resource.SetAudioResources(tContext);
		CreateGameObjects();
		SetWolfPassed(false);
		// Assigned directly rather than through SetCurrentMode, so no message or button update
		// runs before the buttons exist.
		CurrentMode = GameState.MODE_START_GAME;

		if (Mutton.resumeGame) {
			LoadGame(GameManager.NormalSave);
			// Mutton.resumeGame is cleared just below, so a resumed game marks its tutorial shown.
			TutorialShown = true;
			Mutton.resumeGame = false;
		}

		ShowGameTutorial();
		requireRepaint = true;
	}

	public void setRunning(boolean run) {
		tRunning = run;
	}

	/**
	 * Shows at most one tutorial per manager, and only when the current player is human. AIFARMER
	 * selects the wolf texts and every other mode the farmer texts. tContext must be a GameWindow
	 * or the cast throws.
	 */
	private void ShowGameTutorial() {
		if (!TutorialShown && !Mutton.resumeGame && CurrentPlayer.isHuman()) {
			TutorialShown = true;
			if (preferenceMode == GameMode.AIFARMER) {
				GameWindow ma = (GameWindow) tContext;
				ma.ShowTutorialDialog(tContext,
						GameRes.getString(R.string.TutorialWolfTitle),
						GameRes.getString(R.string.TutorialWolf));
			} else {
				GameWindow ma = (GameWindow) tContext;
				ma.ShowTutorialDialog(tContext,
						GameRes.getString(R.string.TutorialFarmerTitle),
						GameRes.getString(R.string.TutorialFarmer));
			}
		}

	}

	/**
	 * Key prefixes that let two saves live side by side in the default preferences; for example,
	 * NormalSave stores the board under "normalSavedBoard".
	 */
	static public final String NormalSave = "normal";
	static public final String CustomSave = "custom";

	/**
	 * Stores the board, log, mode, current player id, AI mode, quick-mode flag and first-half
	 * score under keys starting with savetype, plus the static Board.AllRunningSheeps string.
	 * commit writes synchronously on whichever thread changed the mode.
	 */
	public void SaveGame(String savetype) {

		String savedBoard = GameBoard.GetSaveString();
		String savedLog = gLog.GetSaveString();

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(tContext);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(savetype + "SavedBoard", savedBoard);
		ed.putString(savetype + "AllRunningSheeps", Board.AllRunningSheeps);
		ed.putString(savetype + "HiddenWordWord",
				GameBoard.GetStringHiddenWolfWord());
		ed.putString(savetype + "SavedLog", savedLog);
		ed.putLong(savetype + "PlayerId", CurrentPlayer.GetId());
		// Written with putLong and read with getLong. Reading this key with getInt would throw
		// ClassCastException, so both sides must stay matched.
		ed.putLong(savetype + "CurrentMode", CurrentMode);
		// Only the enum ordinal is stored, so reordering the GameMode constants changes what older
		// saves load as.
		ed.putInt(savetype + "AIMode", preferenceMode.ordinal());
		ed.putBoolean(savetype + "preferenceQuickMode", preferenceQuickMode);
		ed.putInt(savetype + "ScoreAIWolf", ScoreAIWolf);
		ed.commit();
	}
	/**
	 * Without a saved board nothing changes, and the objects from CreateGameObjects stay.
	 * Otherwise the mode and players are rebuilt before the board, log, current player and mode
	 * are restored.
	 */
	void LoadGame(String savetype) {

		SetWolfPassed(false);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(tContext);
		String savedBoard = settings.getString(savetype + "SavedBoard", "");
		String savedLog = settings.getString(savetype + "SavedLog", "");
		String savedAllRunningSheeps = settings.getString(savetype
				+ "AllRunningSheeps", "");
		
		// A saved game always has a board; its log is empty when it was saved before the first
		// logged move.
		if (!savedBoard.equals("")) {
			Board.AllRunningSheeps = savedAllRunningSheeps;
			// An ordinal beyond GameMode's constants throws ArrayIndexOutOfBoundsException.
			preferenceMode = GameMode.values()[settings.getInt(savetype
					+ "AIMode", 0)];
			preferenceQuickMode = settings.getBoolean(savetype
					+ "preferenceQuickMode", preferenceQuickMode);

			if (preferenceMode == GameMode.AIFARMER) {
				RedPlayer = new Player(Player.RedPlayer, false, false);
				BluePlayer = new Player(Player.BluePlayer, true, true);
				agent = new AgentFarmer();
			} else if (preferenceMode == GameMode.AIWOLf) {
				RedPlayer = new Player(Player.RedPlayer, true, false);
				BluePlayer = new Player(Player.BluePlayer, false, true);
				agent = new AgentWolf();
			}

			GameBoard.LoadGame(savedBoard);
			gLog.Load(savedLog);

			// The defaults apply only to missing keys: MODE_TURN_TAKE, and the red player as
			// current.
			int tekCurrentMode = (int) settings.getLong(savetype
					+ "CurrentMode", GameState.MODE_TURN_TAKE);
			int currentPlayerId = (int) settings.getLong(savetype + "PlayerId",
					Player.RedPlayer);
			// Any stored id other than the red player's selects blue.
			CurrentPlayer = RedPlayer.GetId() == currentPlayerId ? RedPlayer
					: BluePlayer;
			ScoreAIWolf = settings.getInt(savetype + "ScoreAIWolf", 0);
			// Goes through SetCurrentMode so message and buttons match the restored mode; a
			// restored MODE_TURN_TAKE also re-saves at once under NormalSave.
			SetCurrentMode(tekCurrentMode);

			requireRepaint = true;

		}

	}

	/**
	 * Picks uniformly among the parsed words. The resource must yield at least one word, since
	 * nextInt(0) throws IllegalArgumentException.
	 */
	private String GetRandomScrabbleWord() {

		String[] correctScrabbleWords = GetCorrectScrabbleWords();
		Random rand = new Random();
		int i = rand.nextInt(correctScrabbleWords.length);
		return correctScrabbleWords[i];
	}

	/**
	 * Walks every pull-parser event and splits each text event on spaces, tabs, line breaks,
	 * commas and periods; for example, the text "RAM, EWE." adds "RAM" and "EWE". On a parse or
	 * read error it logs and returns the words gathered so far.
	 */
	private String[] GetCorrectScrabbleWords() {

		ArrayList<String> wordlist = new ArrayList<String>();

		try {
			XmlResourceParser xrp = tContext.getResources().getXml(
					R.xml.wolfwords);

			// Only text is used.
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlResourceParser.START_TAG) { // open
				} else if (xrp.getEventType() == XmlResourceParser.END_TAG) { // close
				} else if (xrp.getEventType() == XmlResourceParser.TEXT) {
					String s1 = xrp.getText();
					StringTokenizer st = new StringTokenizer(s1,
							" \t\n\r,.");
					while (st.hasMoreTokens()) {
						wordlist.add(st.nextToken());
					}
				}
				xrp.next();
			}
			xrp.close();
		} catch (XmlPullParserException xppe) {
			Log.e("Error",
					"Failure of .getEventType or .next, probably bad file format");
		} catch (IOException ioe) {
			Log.e("Error", "Unable to read resource file");
			ioe.printStackTrace();

		}

		String[] finarr = new String[wordlist.size()];
		for (int i = 0; i < wordlist.size(); i++) {
			finarr[i] = wordlist.get(i);
		}
		return finarr;
	}

	/**
	 * Each call gives the board a fresh random word. The players and agent depend on
	 * preferenceMode, so it must be set before this runs.
	 */
	private void CreateGameObjects() {

		GameBoard = new Board(GetRandomScrabbleWord());

		if (preferenceMode == GameMode.AIFARMER) {
			RedPlayer = new Player(Player.RedPlayer, false, false);
			BluePlayer = new Player(Player.BluePlayer, true, true);
			agent = new AgentFarmer();
		} else if (preferenceMode == GameMode.AIWOLf) {
			RedPlayer = new Player(Player.RedPlayer, true, false);
			BluePlayer = new Player(Player.BluePlayer, false, true);
			agent = new AgentWolf();
		}

		// The wolf side is made current first; ChangeCurrentMode hands the turn to the sheep side
		// when arrangement is manual.
		CurrentPlayer = RedPlayer.isWolf() ? RedPlayer : BluePlayer;
	}

	/**
	 * Needs windowWidth and windowHeight, which is why initPositions calls it; each call replaces
	 * both buttons.
	 */
	private void CreateGameButtons() {

		// ---------------------------
		// BERSERK BUTTON
		// --------------------------
		ActionHelper BerserkMode;
		BerserkMode = new ActionHelper() {
			@Override
			public void onClick() {

				// Berserk can start only from MODE_TURN_TAKE; a press in any other mode only
				// repaints.
				if (CurrentMode == GameState.MODE_TURN_TAKE)
					SetCurrentMode(GameState.BERSERK);
				requireRepaint = true;
			}
		};

		ButtonBerserkMode = new pButton(
				BerserkMode,
				GameRes.getString(R.string.caption_button_berserk),
				Resource.imgBerserkButton);

		// ---------------------------
		// SCORE SHEET BUTTON
		// --------------------------
		ActionHelper CallScoreSheet;
		CallScoreSheet = new ActionHelper() {
			@Override
			public void onClick() {
				CallScoreSheetActivity();
				requireRepaint = true;
			}
		};

		ButtonScoreSheet = new pButton(CallScoreSheet, "",
				Resource.imgScoreSheetButton);
		SetButtonDest();
		SetButtonVisibility();

	}

	/**
	 * Places the berserk button near the bottom-right and the score-sheet button near the
	 * bottom-left, with offsets scaled by Hex.A. For example, an 800x480 window with Hex.A of 40
	 * gives (688, 372) and (20, 372).
	 */
	private void SetButtonDest() {
		Point btndestination = new Point(GameManager.windowWidth
				- (int) (Hex.A * 2.8), GameManager.windowHeight
				- (int) (Hex.A * 2.7));
		ButtonBerserkMode.SetSize(btndestination);

		btndestination = new Point((int) (Hex.A * 0.5),
				GameManager.windowHeight - (int) (Hex.A * 2.7));
		ButtonScoreSheet.SetSize(btndestination);
	}

	protected void CallScoreSheetActivity() {
		Intent intent = new Intent();
		intent.setClass(tContext, ScoreSheet.class);
		tContext.startActivity(intent);

	}

	/**
	 * Each pass sleeps 100 ms and then checks the modes in a fixed order, so one pass can chain
	 * steps. For example, MODE_END_TURN may switch to MODE_PC_TURN, which then acts in the same
	 * pass. Exceptions are printed and the loop goes on.
	 */
	@Override
	public void run() {

		while (tRunning) {
			try {

				if (tPause) {
					Thread.sleep(100);
				} else {
					Thread.sleep(100);

					if (CurrentMode == GameState.MODE_START_GAME)
						ChangeCurrentMode();

					if (CurrentMode == GameState.MODE_TURN_TAKE) {

						// ShowGameTutorial itself limits the tutorial to one showing on a human
						// turn; this check lets it appear once a move has been made.
						if (GameBoard.isAIMoved())
							ShowGameTutorial();
						GameBoard.update();
					}

					if (CurrentMode == GameState.MODE_TURN_MOVEAWAY) {
						GameBoard.update();
					}

					if (CurrentMode == GameState.MODE_ARRANGEMENT) {

						// With the AI on the farmer side, the sheep are placed randomly as soon as
						// none are arranged. ChangeCurrentMode then passes the turn to the wolf
						// for its placement.
						if (preferenceMode == GameMode.AIFARMER
								&& !GameBoard.SheepArranged()) {

							GameBoard.Arrangement_Sheep_Random();
							GameBoard.SetEmptyWolfWord();
							ChangeCurrentMode();

						}

						// With the AI as wolf, this waits for the human's sheep, then sets a
						// random wolf word and calls ArrangeWolfs before advancing.
						if (preferenceMode == GameMode.AIWOLf
								&& GameBoard.SheepArranged()
								&& CurrentPlayer.isWolf()) {

							String wolfword = GetRandomScrabbleWord();
							GameBoard.SetWolfWord(wolfword);
							GameBoard.ArrangeWolfs();
							ChangeCurrentMode();

						}

					}

					if (CurrentMode == GameState.MODE_END_TURN)
						ChangeCurrentMode();

					if (CurrentMode == GameState.MODE_FARMERPASS) {
						// Shows the pass message and waits a second before the farmer's pass ends
						// the turn.
						drawObjects();
						Thread.sleep(1000);
						ChangeCurrentMode();
					}
					// A new AI move is requested only while no animation is running
					// (percentAnimation is 0). Once DoAiMove marks the board as moved, the next
					// pass ends the turn.
					if (CurrentMode == GameState.MODE_PC_TURN) {

						if (requireRepaint)
							drawObjects();

						if (GameBoard.isAIMoved())
							ChangeCurrentMode();
						else {

							if (Board.percentAnimation == 0) {
								Tile[] bestmove = getAImove();
								DoAiMove(bestmove);
							}
						}

					}

					// The end of a full-mode first half waits a second and then starts the second
					// half. That second half sets preferenceMode to AIFARMER, so its own end stays
					// in MODE_END_GAME.
					if (CurrentMode == GameState.MODE_END_GAME) {
						if (!preferenceQuickMode
								&& preferenceMode == GameMode.AIWOLf) {
							Thread.sleep(1000);
							StartSecondHalfFullModeGame();
						}
					}

					if (requireRepaint)
						drawObjects();

					// The END_TURN step sets requireRepaint before entering this mode, so the pass
					// message is drawn above and stays a second before the turn ends.
					if (CurrentMode == GameState.MODE_WOLF_PASS) {
						Thread.sleep(1000);
						ChangeCurrentMode();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

		}
	}

	/**
	 * Applies the agent's move and animates it by stepping the static Board.percentAnimation,
	 * drawing and sleeping between steps. For the wolf it starts at 50, adds 5 per step and calls
	 * makeRun with index 1, 2 and so on, stopping at 100 or when the index reaches move.length. A
	 * 3-tile move, for example, runs indexes 1 and 2. The farmer takes five 20% steps. On an
	 * exception the board is not marked as moved.
	 */
	private void DoAiMove(Tile[] move) {

		try {

			GameBoard.makeMove(CurrentPlayer, move);

			drawObjects();
			Board.percentAnimation = 0;
			if (CurrentPlayer.isWolf()) {
				int indexrun = 1;
				Board.percentAnimation = 50;

				while (Board.percentAnimation < 100) {
					Board.percentAnimation += 5;
					GameBoard.makeRun(move, indexrun);
					Thread.sleep(MOVE_DELAY_WOLF);
					indexrun++;
	
					drawObjects();
	
					if (indexrun == move.length)
						break;
	
				}
				Board.percentAnimation = 0;
			} else { 
				
				while (Board.percentAnimation < 100) {
					Board.percentAnimation += 20;
					Thread.sleep(MOVE_DELAY_FARMER);	

					drawObjects();
				}
				Board.percentAnimation = 0;
			}

			drawObjects();
			GameBoard.setAIMoved(true);
					
		} catch (Exception e) {
			e.printStackTrace();
			
			Log.e("ERROR", "Error in ai move");
		}
		
	}

	/**
	 * The agent is handed the live board on every request, along with the log and the wolf-pass
	 * flag.
	 */
	private Tile[] getAImove() {

		agent.SetBoard(GameBoard);

		return agent.GetBestMove(gLog, WolfPassed);
	}

	private void drawObjects() {

		if (preferenceDrawAnimation)
			drawObjectsWithAnimation();
		else
			drawObjectsWithoutAnimation();
	}

	/**
	 * The third Draw argument is true at game end and otherwise only when a human plays the wolf.
	 * If lockCanvas returns null, the exception is caught and requireRepaint stays set for a
	 * retry; a locked canvas is always posted.
	 */
	private void drawObjectsWithoutAnimation() {

		Canvas c = null;

		try {
			c = tHolder.lockCanvas(null);
			synchronized (tHolder) {

				if (CurrentMode == GameState.MODE_END_GAME)
					GameBoard.Draw(c, true, true);
				else
					GameBoard.Draw(c, true, CurrentPlayer.isWolf() && CurrentPlayer.isHuman());

				GameBoard.DrawScores(c, GameRes);
				DrawButtons(c);
				requireRepaint = false;
			}
		} catch (Exception e) {
			requireRepaint = true;
		} finally {
			if (c != null)
				tHolder.unlockCanvasAndPost(c);

		}

	}
	/**
	 * Draws the background first, then scores, buttons and board over it, then the current sprite
	 * frame, which it advances. After posting, a running animation sleeps AnimationDelay and
	 * recurses for the next frame, so the caller stays here until the animation finishes. A
	 * finished animation is cleared and followed by one more full draw.
	 */
	private void drawObjectsWithAnimation() {
		Canvas c = null;

		try {
			c = tHolder.lockCanvas(null);
			synchronized (tHolder) {

				Resource.imgBoard.draw(c);
				GameBoard.DrawScores(c, GameRes);
				DrawButtons(c);

				if (CurrentMode == GameState.MODE_END_GAME) {
					GameBoard.Draw(c, true, true);
					GameBoard.DrawScores(c, GameRes);
				} else
					GameBoard
							.DrawForAnimation(c, true,
									CurrentPlayer.isWolf() && CurrentPlayer
											.isHuman());

				if (GameBoard.Animation != null) {
					GameBoard.Animation.Draw(c, CurrentPlayer.isWolf() && CurrentPlayer.isHuman());
					GameBoard.Animation.Update();
				}

				requireRepaint = false;
			}
		} catch (Exception e) {
			requireRepaint = true;
		} finally {
			if (c != null) {
				tHolder.unlockCanvasAndPost(c);

				if (GameBoard.Animation != null) {
				
					if (GameBoard.Animation.Finished()) {
						GameBoard.Animation = null;
						drawObjects();
					} else {
					
						try {
							Thread.sleep(SpriteAnimation.AnimationDelay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					
						drawObjectsWithAnimation();
					}

				}
			}

		}

	}

	private void DrawButtons(Canvas c) {
		ButtonBerserkMode.Draw(c);
		ButtonScoreSheet.Draw(c);
	}

	/**
	 * Must run before the first draw, because drawing calls the buttons this creates from the
	 * stored size.
	 */
	public void initPositions(int width, int height) {
		GameManager.windowHeight = height;
		GameManager.windowWidth = width;
		CreateGameButtons();
	}

	public void resumeGame(String currentSave) {

	}

	public String GetCurrentBoardId() {
		return null;
	}

	/**
	 * Advances the state machine one step from CurrentMode. It is called by the loop, the touch
	 * handlers and the new-game methods. Some cases only pick the next mode and leave the work to
	 * the next loop pass.
	 */
	private void ChangeCurrentMode() {

		switch (CurrentMode) {
		case GameState.MODE_START_GAME:

			SetCurrentMode(GameState.MODE_ARRANGEMENT);
			// Random arrangement places sheep and wolves at once and gives the first turn to the
			// wolf side, skipping manual placement.
			if (GameManager.preferenceRandomArrangement) {

				GameBoard.Arrangement_Sheep_Random();
				GameBoard.ArrangeWolfs();
				CurrentPlayer = RedPlayer.isWolf() ? RedPlayer : BluePlayer;
				if (CurrentPlayer.isHuman())
					SetCurrentMode(GameState.MODE_TURN_TAKE);
				else
					SetCurrentMode(GameState.MODE_PC_TURN);
				requireRepaint = true;
				break;
			} else {
				GameBoard.SetEmptyWolfWord();
				GameBoard.SetArrangementCurrentChar('A');
			}
			// The non-wolf side places its sheep first; MODE_ARRANGEMENT hands the turn to the wolf once
			// the sheep are arranged.
			CurrentPlayer = RedPlayer.isWolf() ? BluePlayer : RedPlayer;
			SetBoardMessage();
		// MODE_START_GAME falls through to here when arrangement is manual, so this check runs at once
		// with the non-wolf player chosen just above.
		case GameState.MODE_ARRANGEMENT:

			// When the sheep side finishes, the turn passes to the wolf side for its placement.
			// Once the wolves are also placed, play starts with the current player, the wolf.
			if (GameBoard.SheepArranged() && !CurrentPlayer.isWolf()) {
				GameBoard.SetEmptyWolfWord();
				ChangeCurrentPlayer();
				requireRepaint = true;
			} else {
				if (GameBoard.WolfArranged()) {
					if (CurrentPlayer.isHuman())
						SetCurrentMode(GameState.MODE_TURN_TAKE);
					else
						SetCurrentMode(GameState.MODE_PC_TURN);
				}
				requireRepaint = true;
			}
			break;

		// A finished wolf take leads to MODE_TURN_MOVEAWAY; a finished farmer take goes straight
		// to the end of the turn.
		case GameState.MODE_TURN_TAKE:
			if (CurrentPlayer.isWolf())
				SetCurrentMode(GameState.MODE_TURN_MOVEAWAY);
			else
				SetCurrentMode(GameState.MODE_END_TURN);
			requireRepaint = true;
			break;

		// Each call either ends the turn when no sheep is left to run or selects the next running
		// sheep, so this mode repeats once per sheep.
		case GameState.MODE_TURN_MOVEAWAY:
			if (!GameBoard.HaveSheepToRun())
				SetCurrentMode(GameState.MODE_END_TURN);
			else
				GameBoard.SetRunningSheep();
			requireRepaint = true;

			break;

		// The AI already moved in DoAiMove, so only the end of the turn remains.
		case GameState.MODE_PC_TURN:

				SetCurrentMode(GameState.MODE_END_TURN);
			break;

		// Berserk ends only when the board reports the game over; until then the mode stays and
		// further taps keep calling TakeItem.
		case GameState.BERSERK: {

			boolean endgame = GameBoard.EndGame();
			requireRepaint = true;

			if (endgame)
				SetCurrentMode(GameState.MODE_END_GAME);

			break;
		}

		// The move is logged before the players swap, because AddMoveToGameLog reads
		// CurrentPlayer. A wolf without moves enters MODE_WOLF_PASS, which comes back here, skips
		// logging and hands the turn to the farmer. An AI player has its moved flag cleared so the
		// loop asks for a new move.
		case GameState.MODE_END_TURN: {

			boolean endgame = GameBoard.EndGame();
			requireRepaint = true;

			AddMoveToGameLog();

			if (endgame)
				SetCurrentMode(GameState.MODE_END_GAME);
			else {

				ChangeCurrentPlayer();
				if (CurrentPlayer.isWolf() && GameBoard.WolfHaveNotMoves())
					SetCurrentMode(GameState.MODE_WOLF_PASS);
				else {
					if (!CurrentPlayer.isHuman()) {
						GameBoard.setAIMoved(false);
						SetCurrentMode(GameState.MODE_PC_TURN);
						requireRepaint = true;
					} else
						SetCurrentMode(GameState.MODE_TURN_TAKE);
				}
			}
			break;
		}
		case GameState.MODE_WOLF_PASS:

			SetCurrentMode(GameState.MODE_END_TURN);
			break;
		case GameState.MODE_END_GAME:
			drawObjects();
			break;
		// No flag marks a farmer pass, so the END_TURN step logs it like a regular farmer move.
		case GameState.MODE_FARMERPASS:
			SetCurrentMode(GameState.MODE_END_TURN);
			break;

		}

	}

	/**
	 * The Move is numbered one past the log size; with three moves logged it gets 4. A farmer turn
	 * is always logged. A wolf turn is logged only if it recorded running sheep, in which case
	 * SetStringRunningSheeps is called on the board first.
	 */
	private void AddMoveToGameLog() {
		// A wolf's pass is no move; the logged fields still hold the wolves' last kill.
		if (CurrentPlayer.isWolf() && WolfPassed)
			return;
		Move tekmove = new Move(CurrentPlayer.isWolf(),
				GameBoard.GetLoggedDeadSheep(),
				GameBoard.GetLoggedRunningSheeps(),
				GameBoard.GetDestRunningSheep(), gLog.Size() + 1);
		if (CurrentPlayer.isWolf()) {
			if (GameBoard.GetLoggedRunningSheeps().equals(""))
				return;
			else
				GameBoard.SetStringRunningSheeps();
		}
		gLog.AddMove(tekmove);
	}

	/**
	 * Entering MODE_WOLF_PASS sets WolfPassed, and entering MODE_TURN_TAKE autosaves under
	 * NormalSave. Every change refreshes the buttons and the message, which direct assignments to
	 * CurrentMode skip.
	 */
	private void SetCurrentMode(int mode) {

		CurrentMode = mode;
		if (CurrentMode == GameState.MODE_WOLF_PASS)
			SetWolfPassed(true);

		if (CurrentMode == GameState.MODE_TURN_TAKE)
			SaveGame(NormalSave);

		SetButtonVisibility();
		SetBoardMessage();

	}

	/**
	 * The buttons are visible only on the farmer's own MODE_TURN_TAKE. The null check covers calls
	 * made before initPositions created them; both buttons are always created together.
	 */
	private void SetButtonVisibility() {

		if (CurrentMode == GameState.MODE_TURN_TAKE) {
			if (ButtonBerserkMode != null) {
				ButtonBerserkMode.SetVisible(!CurrentPlayer.isWolf());
				ButtonScoreSheet.SetVisible(!CurrentPlayer.isWolf());
			}

		} else {
			if (ButtonBerserkMode != null) {
				ButtonBerserkMode.SetVisible(false);
				ButtonScoreSheet.SetVisible(false);
			}

		}

	}

	/**
	 * The message is cleared first, so modes without a case show none.
	 */
	private void SetBoardMessage() {

		GameBoard.SetMessageForUser("");

		switch (CurrentMode) {

		case GameState.MODE_FARMERPASS:
			GameBoard.SetMessageForUser(GameRes
					.getString(R.string.m_farmerpass));
			break;
		case GameState.MODE_WOLF_PASS:

			GameBoard
					.SetMessageForUser(GameRes.getString(R.string.m_wolfpassed));
			break;

		case GameState.BERSERK:
			GameBoard.SetMessageForUser(GameRes.getString(R.string.m_berserk));
			break;

		case GameState.MODE_PC_TURN:
			GameBoard.SetMessageForUser(GameRes.getString(R.string.m_thinking));
			break;

		case GameState.MODE_TURN_TAKE:
			if (CurrentPlayer.isWolf())
				GameBoard.SetMessageForUser(GameRes
						.getString(R.string.m_killthesheep));
			else
				GameBoard.SetMessageForUser(GameRes
						.getString(R.string.m_shootawolf));
			break;

		case GameState.MODE_TURN_MOVEAWAY:
			GameBoard.SetMessageForUser(GameRes
					.getString(R.string.m_runawayfromcorpse));
			break;

		case GameState.MODE_ARRANGEMENT:
			if (CurrentPlayer.isWolf())
				GameBoard.SetMessageForUser(GameRes
						.getString(R.string.m_placewolfontheboard));
			else
				GameBoard.SetMessageForUser(GameRes
						.getString(R.string.m_placesheepontheboard));
			break;

		case GameState.MODE_END_GAME:
			// Quick mode asks the board for the winner. The full-mode score line appears only in
			// AIFARMER and shows this half's dead sheep, then ScoreAIWolf. For example, 7 against
			// 5 gives a result of -2 and the win message with " 7 : 5".
			if (preferenceQuickMode) {

				if (GameBoard.QuickPlayWolfWin())
					GameBoard.SetMessageForUser(GameRes
							.getString(R.string.m_wolfwin));
				else
					GameBoard.SetMessageForUser(GameRes
							.getString(R.string.m_farmerwin));
			} else {

				if (preferenceMode == GameMode.AIFARMER) {

					int result = ScoreAIWolf - GameBoard.GetDeadSheepNumber();
					String stringresult = " " + GameBoard.GetDeadSheepNumber()
							+ " : " + ScoreAIWolf;

					if (result < 0) {

						GameBoard.SetMessageForUser(GameRes
								.getString(R.string.mm_yourwin)
								+ stringresult);
					} else if (result > 0) {

						GameBoard.SetMessageForUser(GameRes
								.getString(R.string.mm_yourlost)
								+ stringresult);
					}

					else {

						GameBoard.SetMessageForUser(GameRes
								.getString(R.string.mm_draw)
								+ stringresult);
					}

				}

			}

			break;

		}

	}

	/**
	 * ACTION_MOVE only checks the pass area. ACTION_DOWN tries the berserk button, the score-sheet
	 * button and the board in that order, and falls back to the pass check. After the game ends,
	 * only the pass check runs.
	 */
	public boolean onTouch(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_MOVE:
			return SetPassMode(event.getX(), event.getY(), event.getSize(0));

		case MotionEvent.ACTION_DOWN:

			float tekX = event.getX();
			float tekY = event.getY();
			if (CurrentMode != GameState.MODE_END_GAME) {

				// ChangeCurrentMode then advances whatever mode is current once the button reports
				// a hit.
				if (ButtonBerserkMode.onTouch(tekX, tekY)) {
					ChangeCurrentMode();
					return true;
				} else if (ButtonScoreSheet.onTouch(tekX, tekY))
					return true;
				else if (GameBoard.Touched(tekX, tekY)) {
					TouchBoard(tekX, tekY);
					return true;
				}

			}

			return SetPassMode(event.getX(), event.getY(), event.getSize(0));

		}

		return false;
	}

	/**
	 * The pass area is the top-right strip, Hex.A*2 wide and Hex.A+2 high; a width of 800 and
	 * Hex.A of 40 give Rect(720, 0, 800, 42). It returns false even when the pass is taken.
	 */
	private boolean SetPassMode(float x, float y, float size) {

		// Only the non-wolf side can pass, and only on its own move.
		if (!CurrentPlayer.isWolf() && CurrentMode == GameState.MODE_TURN_TAKE) {

			Rect passrect = new Rect(GameManager.windowWidth - Hex.A * 2, 0,
					GameManager.windowWidth, Hex.A + 2);

			if (passrect.contains((int) x, (int) y))
				SetCurrentMode(GameState.MODE_FARMERPASS);
		}
		return false;
	}

	/**
	 * Holds the holder lock so board changes do not interleave with a draw on the game thread. In
	 * each mode the tapped point becomes the active board cell, and the board action for that mode
	 * decides whether the step is complete.
	 */
	private void TouchBoard(float tekX, float tekY) {
		synchronized (tHolder) {
			if (CurrentMode == GameState.MODE_TURN_TAKE) {
				Point tekPoint = GameBoard.GetBoardPoint((int) tekX, (int) tekY);
				GameBoard.SetActiveItem(tekPoint.x, tekPoint.y);

				if (GameBoard.TakeItem(CurrentPlayer))
					ChangeCurrentMode();

				requireRepaint = true;
			} else if (CurrentMode == GameState.MODE_TURN_MOVEAWAY) {
				try {

					Point tekPoint = GameBoard.GetBoardPoint((int) tekX,
							(int) tekY);
					GameBoard.SetActiveItem(tekPoint.x, tekPoint.y);
					if (GameBoard.MoveAway())
						ChangeCurrentMode();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (CurrentMode == GameState.MODE_ARRANGEMENT && CurrentPlayer.isHuman()) {

				Point tekPoint = GameBoard.GetBoardPoint((int) tekX, (int) tekY);
				GameBoard.SetActiveItem(tekPoint.x, tekPoint.y);

				if (GameBoard.ArrangePiece(CurrentPlayer))
					ChangeCurrentMode();

			} else if (CurrentMode == GameState.BERSERK) {
				Point tekPoint = GameBoard.GetBoardPoint((int) tekX, (int) tekY);
				GameBoard.SetActiveItem(tekPoint.x, tekPoint.y);
				if (GameBoard.TakeItem(CurrentPlayer))
					ChangeCurrentMode();

				requireRepaint = true;

			}
		}
	}

	/**
	 * Alternates between the two players. Starting a wolf turn clears WolfPassed, so a pass lasts
	 * one round, and refreshes the message.
	 */
	private void ChangeCurrentPlayer() {
		if (CurrentPlayer == RedPlayer)
			CurrentPlayer = BluePlayer;
		else
			CurrentPlayer = RedPlayer;

		if (CurrentPlayer.isWolf()) {
			SetWolfPassed(false);
			SetBoardMessage();
		}

	}

	/**
	 * List preferences are stored as strings and parsed here. A non-numeric value throws
	 * NumberFormatException, and an index past GameMode throws ArrayIndexOutOfBoundsException.
	 * FULLMODE becomes AIWOLf, with quick mode off only for premium.
	 */
	private void SetPreferences() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(tContext);

		GameManager.preferenceRandomArrangement = settings.getBoolean(
				"random_arrangement", true);
		GameManager.preferenceEnableSound = settings
				.getBoolean("enable_sound", true);
		// The default "1" selects the second GameMode constant.
		int tekint = Integer.parseInt(settings.getString("list_mode", "1"));

		GameMode[] GMvalues = GameMode.values();
		GameManager.preferenceMode = GMvalues[tekint];

		if (GameManager.preferenceMode == GameMode.FULLMODE
				&& Mutton.mIsPremium) {
			GameManager.preferenceQuickMode = false;
			GameManager.preferenceMode = GameMode.AIWOLf;
		} else {

			GameManager.preferenceQuickMode = true;
			if (GameManager.preferenceMode == GameMode.FULLMODE)
				GameManager.preferenceMode = GameMode.AIWOLf;
		}

		GameManager.preferenceLevel = Integer.parseInt(settings.getString(
				"list_difficulty", "1"));
		GameManager.preferenceDeadSheepNumber = Integer.parseInt(settings
				.getString("list_deadsheepnumber", "11"));

		GameManager.preferenceDrawAnimation = settings.getBoolean(
				"draw_animation", true);

	}

	/**
	 * Repositions the board and the buttons after a layout change; the buttons must already exist.
	 */
	public void SetBoardPosition() {
		GameBoard.SetPositionBoard();
		SetButtonDest();
	}

	/**
	 * Tests the old value, so a repaint is requested whenever the game was paused, for example on
	 * resume.
	 */
	public void SetPaused(boolean paused) {
		if (tPause)
			requireRepaint = true;

		tPause = paused;
	}

	/**
	 * Does not reread the preferences, so after a full-mode game this starts with AIFARMER. The
	 * start step runs on the calling thread, so random arrangement happens here.
	 */
	public void StartNewGame() {

		CreateGameObjects();
		gLog = new GameLog();

		SetCurrentMode(GameState.MODE_START_GAME);

		ChangeCurrentMode();
	}

	/**
	 * Keeps the first half's dead-sheep count, switches the sides with AIFARMER and starts a fresh
	 * board and log; quick mode stays off.
	 */
	private void StartSecondHalfFullModeGame() {
		ScoreAIWolf = GameBoard.GetDeadSheepNumber();

		GameManager.preferenceMode = GameMode.AIFARMER;
		CreateGameObjects();
		SetWolfPassed(false);
		gLog = new GameLog();

		SetCurrentMode(GameState.MODE_START_GAME);

		ChangeCurrentMode();

	}

	public boolean CurrentPlayerIsWolf() {

		return CurrentPlayer.isWolf();
	}

	public Move[] GetMoveList() {
		return gLog.GetMoveArray();
	}

	private void SetWolfPassed(boolean b) {
		WolfPassed = b;
		if (b)
			Log.e("E", "Wolf passed");
	}

	/**
	 * Stores the size in landscape order whatever the orientation: 480x800 gives width 800 and
	 * height 480.
	 */
	public static void SetSizes(int widthPixels, int heightPixels) {
		if (widthPixels > heightPixels) {
			GameManager.windowWidth = widthPixels;
			GameManager.windowHeight = heightPixels;
		} else {
			GameManager.windowWidth = heightPixels;
			GameManager.windowHeight = widthPixels;
		}

	}

}
