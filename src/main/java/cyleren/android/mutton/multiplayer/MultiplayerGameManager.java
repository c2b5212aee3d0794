/*
 * Runs one online game against a remote opponent through the Skiller turn-based service, as a
 * thread that wakes every 100 ms, advances a mode-driven turn state machine and redraws the board
 * onto a SurfaceHolder. Local touches go through onTouch and TouchBoard into ChangeCurrentMode; a
 * finished local turn is logged, serialized and sent by handleMyMove. Opponent payloads arrive on
 * mMoveListener and are checked and replayed by updateMove and DoOpponentMove. CurrentMode,
 * CurrentPlayer, GameBoard and the static requireRepaint flag are shared by the render loop, touch
 * events and network callbacks. initPositions must run before touches are handled, and OpenGame or
 * JoinGame must create the players before any turn mode is entered.
 */
package cyleren.android.mutton.multiplayer;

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

import com.skiller.api.listeners.SKListenerInterface;
import com.skiller.api.operations.SKApplication;
import com.skiller.api.operations.SKTurnBasedTools;
import com.skiller.api.operations.SKTurnBasedTools.eTBGameEvent;
import com.skiller.api.operations.SKTurnBasedTools.eTBGameState;
import com.skiller.api.responses.SKGameMoveResponse;
import com.skiller.api.responses.SKGameStartedResponse;
import com.skiller.api.responses.SKStatusResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import cyleren.android.mutton.ActionHelper;
import cyleren.android.mutton.GameManager;
import cyleren.android.mutton.R;
import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.calc.Resource;
import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.GameMode;
import cyleren.android.mutton.game.GameState;
import cyleren.android.mutton.game.Player;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.log.GameLog;
import cyleren.android.mutton.log.Move;
import cyleren.android.mutton.pButton;
import cyleren.android.mutton.supactivity.ScoreSheet;

import org.xmlpull.v1.XmlPullParserException;

public class MultiplayerGameManager extends Thread {

	public Context tContext;
	/**
	 * When true, run only sleeps and skips every update and redraw.
	 */
	private Boolean 			tPause;
	/**
	 * Loop condition of run. It starts as null, so setRunning must be called before the thread
	 * starts, or unboxing it in the loop throws.
	 */
	private Boolean 			tRunning;

	/**
	 * Key prefixes passed to SaveGame and LoadGame, so each kind of save keeps its own set of
	 * preference keys.
	 */
	public static final String CustomSave = "custom";
	public static final String NormalSave = "normal";

	/**
	 * Set in the constructor and read by the static-free helpers for captions and board messages.
	 */
	public static Resources GameRes;

	private static final boolean Animated = false;

	public static int CurrentTileSize = 30; // square tile size

	public static Handler handler;

	/**
	 * Set by almost every state change and cleared only after a successful draw in drawObjects.
	 */
	private static boolean requireRepaint; // if need repaint the board

	private Board GameBoard; // object with board

	private SurfaceHolder tHolder;

	/**
	 * One of the GameState constants; it selects what run, TouchBoard and SetBoardMessage do.
	 * Change it only through SetCurrentMode so that its side effects (autosave, button visibility,
	 * message) happen.
	 */
	private int CurrentMode; // current mode of game
	// actions
	private Player CurrentPlayer; // pointer current player
	private Player RedPlayer; // object of red player
	private Player BluePlayer; // object of blue player

	/**
	 * Set on entering MODE_WOLF_PASS and cleared whenever the wolf player becomes current again.
	 */
	private boolean WolfPassed;

	private GameLog gLog; // game log

	// buttons
	private pButton ButtonScoreSheet;
	private pButton ButtonBerserkMode;

	/**
	 * Marker payloads sent in place of a move string; handleMove compares them with the received
	 * payload without regard to case.
	 */
	private static final String NULLMOVE = "NULLMOVE";
	private static final String WOLFPASS = "WOLFPASS";

	/**
	 * Assigned in handleStartResponse and cleared in onBackKeyPress; while it is null no game has
	 * started on the server.
	 */
	private String mGameId;
	private SKTurnBasedTools mTurnbasedTools;
	private boolean mIsBackPressed;
	private boolean mIsGameOwner;
	private String ownerSkillerPlayerName;
	private String opponentSkillerPlayerName;
	private String currentSkillerPlayerName;

	/**
	 * Pause in milliseconds after each animation step of an opponent move, for the wolf and for
	 * the farmer.
	 */
	private final int MOVE_DELAY_WOLF = 200;
	private final int MOVE_DELAY_FARMER = 100;
	/**
	 * Single listener used for every makeMove call except quitting; server replies are routed into
	 * handleOpponentMove.
	 */
	private SKListenerInterface<SKGameMoveResponse> mMoveListener;
	
	public MultiplayerGameManager(SurfaceHolder holder, Context context,
			byte[] currentSave) {
		// Builds an empty board in the waiting-for-opponent mode. No players exist yet, and that
		// mode reads neither CurrentPlayer nor the buttons, so SetCurrentMode can run here.
		mTurnbasedTools = SKApplication.getInstance().getGameManager()
				.getTurnBasedTools();
		
		mMoveListener = new SKListenerInterface<SKGameMoveResponse>() {

			@Override
			public void onError(SKStatusResponse response) {
				// The context must be the MultiplayerGameWindow, or this cast throws.
				MultiplayerGameWindow ma =  (MultiplayerGameWindow) tContext;
		    	ma.ShowFinalDialog("movelistener", response.getStatusMessage());			
			}

			@Override
			public void onResponse(SKGameMoveResponse response) {
				// Runs on whichever thread the service calls back on, not on the render thread.
				SKTurnBasedTools.eTBGameState gameState = response.getGameState();
				String gameId = response.getGameId();
				String payload = response.getPayload();
				handleOpponentMove(gameState, gameId, payload);
			}
		};

		tContext = context;
		opponentSkillerPlayerName = "";
		tPause = false;
		tHolder = holder;
		tHolder.setSizeFromLayout();
		gLog = new GameLog();
		// Stored before SetPreferences and the board are created.
		GameRes = context.getResources();
		SetPreferences();
		Resource.SetAudioResources(tContext);
		GameBoard = new Board(); // create new board

		SetWolfPassed(false);
		SetCurrentMode(GameState.MODE_ARRANGEMENTONLINE); // default mode is waiting for opponent
		requireRepaint = true; // need repaint first time

	}

	public void setRunning(boolean run) {
		tRunning = run;
	}

	// Save current game under the savetype key.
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
		ed.putLong(savetype + "CurrentMode", CurrentMode);
		ed.commit();

	}

	/**
	 * Restores what SaveGame wrote under the same prefix. RedPlayer must already exist, because
	 * the stored player id is matched against it.
	 */
	void LoadGame(String savetype) {
		// load current

		SetWolfPassed(false);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(tContext);
		String savedBoard = settings.getString(savetype + "SavedBoard", "");
		String savedLog = settings.getString(savetype + "SavedLog", "");
		String savedAllRunningSheeps = settings.getString(savetype
				+ "AllRunningSheeps", "");
		// Restored before the check below, so it changes even when the board or log is missing.
		Board.AllRunningSheeps = savedAllRunningSheeps;

		if (savedBoard == "" || savedLog == "")
			return;
		GameBoard.LoadGame(savedBoard);
		gLog.Load(savedLog);
		// Falls back to the turn-taking mode and the red player when the keys are absent. Any
		// stored id other than red's selects blue.
		int tekCurrentMode = (int) settings.getLong(savetype + "CurrentMode",
				GameState.MODE_TURN_TAKE);
		int currentPlayerId = (int) settings
				.getLong(savetype + "PlayerId", Player.RedPlayer);
		CurrentPlayer = (RedPlayer.GetId() == currentPlayerId) ? RedPlayer
				: BluePlayer;
		// Entering MODE_TURN_TAKE here saves the game again under the "normal" prefix.
		SetCurrentMode(tekCurrentMode);
		requireRepaint = true;
	}

	/**
	 * Picks one word uniformly. If the word list is empty, for example after a failed parse,
	 * nextInt(0) throws IllegalArgumentException.
	 */
	private String GetRandomScrabbleWord() {
		String[] correctScrabbleWords = GetCorrectScrabbleWords();
		Random rand = new Random();
		int i = rand.nextInt(correctScrabbleWords.length);
		return correctScrabbleWords[i];
	}

	/**
	 * Walks the XML event stream and keeps every token from text nodes, ignoring tags. On a parse
	 * or read error it logs the error and returns the words gathered so far.
	 */
	private String[] GetCorrectScrabbleWords() {
		ArrayList<String> wordlist = new ArrayList<String>();
		try {
			XmlResourceParser xrp = tContext.getResources().getXml(
					R.xml.wolfwords);
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlResourceParser.START_TAG) {
				} else if (xrp.getEventType() == XmlResourceParser.END_TAG) {
				} else if (xrp.getEventType() == XmlResourceParser.TEXT) {
					String s1 = xrp.getText();
					// Tokens are split on whitespace, commas and periods; for example, "fox,
					// hen.\n cat" yields "fox", "hen" and "cat".
					StringTokenizer st = new StringTokenizer(s1, " \t\n\r,.");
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
		String finarr[] = new String[wordlist.size()];
		for (int i = 0; i < wordlist.size(); i++) {
			finarr[i] = wordlist.get(i);
		}
		return finarr;
	}

	/**
	 * Owner-side setup. In this overload Red is always the local player and Blue the opponent.
	 */
	private void CreateGameObjects() {

		GameBoard = new Board(GetRandomScrabbleWord());
		Random rand = new Random();
		// nextInt(3) yields 0, 1 or 2, and only 2 makes the local player the wolf, so the owner is
		// the wolf in about one game out of three.
		int tekint = rand.nextInt(3);
		final boolean iamwolf = (tekint > 1);

		SetCurrentMode(GameState.MODE_ARRANGEMENTONLINE);
		RedPlayer = new Player(Player.RedPlayer, ePlayer.ME, iamwolf);
		BluePlayer = new Player(Player.BluePlayer, ePlayer.OPPONENT, !iamwolf);
		// The wolf's player always takes the first turn.
		CurrentPlayer = (RedPlayer.isWolf()) ? RedPlayer : BluePlayer;
	}
	
	/**
	 * Guest-side setup from the settings string the owner sent. Roles are mirrored: Red is the
	 * remote owner and Blue the local guest. posLoad must be non-empty, or charAt throws.
	 */
	private void CreateGameObjects(String posLoad) {

		GameBoard = new Board();
		
		GameBoard.LoadPositionFromSkiller(posLoad);
		
		// last character of the position tells who is the wolf
		final char chiamwolf = posLoad.charAt(posLoad.length()-1); 
		// OpenGame appends ':' when the owner is the wolf and '0' otherwise. So "...:" leaves the
		// guest as farmer with Red (the owner) moving first, and "...0" makes the guest the wolf.
		final boolean iamwolf = chiamwolf=='0';

		
		RedPlayer = new Player(Player.RedPlayer, ePlayer.OPPONENT, !iamwolf);
		BluePlayer = new Player(Player.BluePlayer, ePlayer.ME, iamwolf);
		CurrentPlayer = (RedPlayer.isWolf()) ? RedPlayer : BluePlayer;
	}


	private void CreateGameButtons() {
		ActionHelper BerserkMode = new ActionHelper() {
			public void onClick() {
				// Berserk mode can only be entered from normal turn-taking. Any earlier berserk
				// selection is cleared first.
				if (CurrentMode == GameState.MODE_TURN_TAKE) {
					GameBoard.ClearBerserkMove();
					SetCurrentMode(GameState.BERSERK);
				}
				requireRepaint = true;
			}
		};

		ButtonBerserkMode = new pButton(BerserkMode,
				GameRes.getString(R.string.caption_button_berserk),
				Resource.imgBerserkButton);

		ActionHelper CallScoreSheet = new ActionHelper() {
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
	 * Places both buttons relative to the window size stored by initPositions. With Hex.A = 40 on
	 * a 480×800 window, berserk goes to (368, 692) and the score sheet to (20, 692).
	 */
	private void SetButtonDest() {
		Point btndestination = new Point(
				GameManager.windowWidth - (int) (Hex.A * 2.8),
				GameManager.windowHeight - (int) (Hex.A * 2.7));
		ButtonBerserkMode.SetSize(btndestination);

		Point btndestination1 = new Point((int) (Hex.A * 0.5),
				GameManager.windowHeight - (int) (Hex.A * 2.7));
		ButtonScoreSheet.SetSize(btndestination1);
	}

	protected void CallScoreSheetActivity() {
		Intent intent = new Intent();
		intent.setClass(tContext, ScoreSheet.class);
		tContext.startActivity(intent);
	}

	/**
	 * The mode checks are separate ifs, not an else-if chain. A mode set by one block can be
	 * handled by a later block in the same pass; for example, END_TURN switching to ANOTHERPLAYER
	 * is processed before the pass ends.
	 */
	public void run() {
		while (tRunning) {
			try {
				if (tPause) {
					Thread.sleep(100);
				} else {
					Thread.sleep(100);
					if (CurrentMode == GameState.MODE_TURN_TAKE) {
						GameBoard.update();
					}
					if (CurrentMode == GameState.MODE_TURN_MOVEAWAY) {
						GameBoard.update();
					}
					if (CurrentMode == GameState.MODE_END_TURN) {
						ChangeCurrentMode();
					}
					// Draws the pass message and holds it for one second before moving on to
					// END_TURN.
					if (CurrentMode == GameState.MODE_FARMERPASS) {
						drawObjects();
						Thread.sleep(1000);
						ChangeCurrentMode();
					}
					// Waits until DoOpponentMove sets the board's AI-moved flag, which
					// SetCurrentMode cleared on entering this mode.
					if (CurrentMode == GameState.MODE_ANOTHERPLAYER) {
						if (GameBoard.isAIMoved()) {
							ChangeCurrentMode();
						}
						if (requireRepaint) {
							drawObjects();
						}
					}
					// While waiting for an opponent, the board is redrawn on every pass.
					if (CurrentMode == GameState.MODE_ARRANGEMENTONLINE) {
						requireRepaint = true;
					}
					// The guest reaches this mode when the owner moves first. Sending NULLMOVE
					// hands the first turn to the owner, who is waiting, and the guest then waits
					// for the owner's move.
					if (CurrentMode == GameState.MODE_NULLMOVE) {
						mTurnbasedTools.makeMove(mGameId,
								eTBGameEvent.GAME_EVENT_MAKING_MOVE, NULLMOVE,
								"", mMoveListener);
						SetCurrentMode(GameState.MODE_ANOTHERPLAYER);
					}

					if (requireRepaint) {
						drawObjects();
					}
					

					// Runs after the redraw so the wolf-pass message stays visible for one second
					// before the turn changes.
					if (CurrentMode == GameState.MODE_WOLF_PASS) {
						Thread.sleep(1000);
						ChangeCurrentMode();
					}
				}
			} catch (Exception e) {
				// Any exception in a pass is printed and the loop goes on to the next pass.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replays a validated opponent move on the board with a stepped animation, then sets the
	 * AI-moved flag that the MODE_ANOTHERPLAYER branch of run waits for. If it throws, that flag
	 * is never set.
	 */
	private void DoOpponentMove(Tile[] move) {

		try {

			int indexrun = 1;
			Board.percentAnimation = 0;

			// The wolf's whole path is applied at once, and makeRun then shows it tile by tile
			// from index 1. The loop ends when the index reaches the path length or the percentage
			// reaches 100; for a 4-tile path, makeRun runs for indices 1, 2 and 3.
			if (CurrentPlayer.isWolf()) {
				GameBoard.makeMove(CurrentPlayer, move);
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
				// Farmer tiles are applied one at a time as one-element moves, each animated in
				// five steps of 20 percent, which takes about 500 ms per tile.
				Tile[] curmove = new Tile[1];
				for (int i=0;i<move.length;i++){
					curmove[0] = move[i];
					GameBoard.makeMove(CurrentPlayer,curmove);
					
		            while (Board.percentAnimation < 100) {
		            	Board.percentAnimation += 20;
		            	Thread.sleep(MOVE_DELAY_FARMER); 
		    			drawObjects();
		        	}
		        	Board.percentAnimation = 0;
				}
			}
			drawObjects();
			GameBoard.setAIMoved(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the holder's lock while drawing, so board changes made by TouchBoard never interleave
	 * with a frame.
	 */
	private void drawObjects() {
		Canvas c = null;
		try {
			c = tHolder.lockCanvas(null);
			synchronized (tHolder) {

				// The last Draw argument is true at game end, false while waiting for an opponent,
				// and otherwise whether the local player is the wolf.
				if (CurrentMode == GameState.MODE_END_GAME) {
					GameBoard.Draw(c, true, true);
				} else {
					if (CurrentMode == GameState.MODE_ARRANGEMENTONLINE) {					
						GameBoard.Draw(c, true, false);						
					} else {
						GameBoard.Draw(c, true, 
								(RedPlayer.Netplayer() == ePlayer.ME) ? RedPlayer.isWolf() : BluePlayer.isWolf());					
					}
				}
				GameBoard.DrawScores(c, GameRes);
				DrawButtons(c);
				requireRepaint = false;
			}
		} catch (Exception e) {
			// Any failure while drawing restores the flag, so the next pass of run tries again.
			requireRepaint = true;
		} finally {
			if (c != null) {
				tHolder.unlockCanvasAndPost(c);
			}
		}
	}

	private void DrawButtons(Canvas c) {

		ButtonBerserkMode.Draw(c);
		ButtonScoreSheet.Draw(c);

	}

	/**
	 * Stores the surface size in the shared GameManager fields first, because CreateGameButtons
	 * positions the buttons from those values.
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

	/** Changes the mode of the game. */
	private void ChangeCurrentMode() {


		switch (CurrentMode) {
		// A wolf's turn continues with moving sheep away; a farmer's turn ends after one take.
		case GameState.MODE_TURN_TAKE:
			if (CurrentPlayer.isWolf()) {
				SetCurrentMode(GameState.MODE_TURN_MOVEAWAY);
			} else {
				SetCurrentMode(GameState.MODE_END_TURN);
			}
			break;

		case GameState.MODE_TURN_MOVEAWAY: // Wolf Move Away Sheeps
			// Stays in this mode, marking the next running sheep, until no sheep remain to run.
			if (!GameBoard.HaveSheepToRun()) {
				SetCurrentMode(GameState.MODE_END_TURN);
			} else {
				GameBoard.SetRunningSheep();
			}
			requireRepaint = true;
			break;

		case GameState.MODE_END_TURN: 
			// The end of the game is checked before the move is logged and before the players are
			// swapped.
			boolean endgame = GameBoard.EndGame();

			requireRepaint = true;
			AddMoveToGameLog();

			if (CurrentPlayer.Netplayer()==ePlayer.ME){
				// The newest log entry is serialized and sent, and only then is the turn handed to
				// the opponent.
				String payload = gLog.GetMove(gLog.Size()-1).GetSkillerString();
				handleMyMove(payload);				
				
				if (endgame) {
					SetCurrentMode(GameState.MODE_END_GAME);
				} else {
					SetCurrentMode(GameState.MODE_ANOTHERPLAYER);
					ChangeCurrentPlayer();
				}				
			}
			else if (CurrentPlayer.Netplayer() ==ePlayer.OPPONENT){
				// The opponent's move has already been replayed, so the turn passes to the local
				// player. If the local player is the wolf with no legal move, the turn becomes a
				// wolf pass.
				ChangeCurrentPlayer();
				GameBoard.SetMessageForUser(GameRes.getString(R.string.m_thinking));
				
				requireRepaint = true;
				
				if (CurrentPlayer.isWolf() && !endgame && GameBoard.WolfHaveNotMoves()) {
					SetCurrentMode(GameState.MODE_WOLF_PASS);
				} else if (endgame) {
					SetCurrentMode(GameState.MODE_END_GAME);
				} else {
					SetCurrentMode(GameState.MODE_TURN_TAKE);
				}
			}
			break;
		case GameState.MODE_WOLF_PASS: // Wolf pass
			// A local pass is sent as the WOLFPASS marker. A pass received from the opponent just
			// returns the turn to the local player.
			if (CurrentPlayer.Netplayer() == ePlayer.ME){
				handleMyMove(WOLFPASS);
				SetCurrentMode(GameState.MODE_ANOTHERPLAYER);
				ChangeCurrentPlayer();				
			}
			else {
				ChangeCurrentPlayer();
				SetCurrentMode(GameState.MODE_TURN_TAKE);
			}

			break;
		case GameState.BERSERK: // Berserk Mode
			// Each call adds one tile. Only when the board reports game end is the berserk move
			// logged, sent and the game ended; otherwise the mode waits for further touches.
			GameBoard.AddTileToBerserkMove();
			boolean endgamezerk = GameBoard.EndGame();
			requireRepaint = true;
			if (endgamezerk) { 
				AddMoveToGameLog();
				String payload = gLog.GetMove(gLog.Size()-1).GetSkillerString();
				handleMyMove(payload);				
				
				SetCurrentMode(GameState.MODE_END_GAME);
			}
			break;
		case GameState.MODE_FARMERPASS: // farmer Pass
			SetCurrentMode(GameState.MODE_END_TURN);
			break;
		case GameState.MODE_ANOTHERPLAYER:
			SetCurrentMode(GameState.MODE_END_TURN);
			break;

		}
	}

	/**
	 * Move numbers are 1-based, one more than the current log size. A berserk move uses a
	 * different set of board fields and its own flag.
	 */
	private void AddMoveToGameLog() {
		Move tekmove;

		if (CurrentMode == GameState.BERSERK) {
			tekmove = new Move(CurrentPlayer.isWolf(),
					GameBoard.GetBerserkDeadSheep(),
					GameBoard.GetLoggedDeadSheep(),
					GameBoard.GetDestRunningSheep(), gLog.Size() + 1, true);
		} else {
			tekmove = new Move(CurrentPlayer.isWolf(),
					GameBoard.GetLoggedDeadSheep(),
					GameBoard.GetLoggedRunningSheeps(),
					GameBoard.GetDestRunningSheep(),
					gLog.Size() + 1);
		}

		// A wolf turn in which no sheep ran is not logged. Otherwise the board records its
		// running-sheep string before the move is added.
		if (CurrentPlayer.isWolf()) {
			if (GameBoard.GetLoggedRunningSheeps().equals(""))
				return; // if wolf has not started moving
			GameBoard.SetStringRunningSheeps();
		}
		gLog.AddMove(tekmove); // add in to log current move

	}

	/**
	 * Every mode change goes through here. It clears the AI-moved flag so that MODE_ANOTHERPLAYER
	 * waits for a fresh move, and autosaves on each entry to MODE_TURN_TAKE, which needs
	 * CurrentPlayer to exist.
	 */
	private void SetCurrentMode(int mode) {
		CurrentMode = mode;
		requireRepaint = true;

		if (CurrentMode == GameState.MODE_WOLF_PASS) {
			SetWolfPassed(true);
		}

		if (CurrentMode == GameState.MODE_ANOTHERPLAYER) {
			GameBoard.setAIMoved(false);
		}

		if (CurrentMode == GameState.MODE_TURN_TAKE) {
			SaveGame(NormalSave);
		}

		SetButtonVisibility();
		SetBoardMessage();
	}

	private void SetButtonVisibility() {
		// Berserk is offered only during a farmer's turn; the score-sheet button stays hidden in
		// every mode. The null checks cover calls made before initPositions has created the
		// buttons.
		if (CurrentMode == GameState.MODE_TURN_TAKE) {
			if (ButtonBerserkMode != null) {
				ButtonBerserkMode.SetVisible((!CurrentPlayer.isWolf()));
				ButtonScoreSheet.SetVisible(false);
			}
		} else {
			if (ButtonBerserkMode != null) {
				ButtonBerserkMode.SetVisible(false);
				ButtonScoreSheet.SetVisible(false);
			}
		}
	}

	private void SetBoardMessage(){
		// Modes without a case, such as MOVEAWAY, END_TURN and NULLMOVE, keep the empty message.
		GameBoard.SetMessageForUser(""); 
		switch (CurrentMode) {
		case GameState.MODE_TURN_TAKE:
			if (CurrentPlayer.isWolf()) {
				GameBoard.SetMessageForUser(GameRes.getString(R.string.m_killthesheep));
			} else {
				GameBoard.SetMessageForUser(GameRes.getString(R.string.m_shootawolf)); 
			}
			break;

		case GameState.MODE_END_GAME:
			if (GameBoard.QuickPlayWolfWin()) {
				GameBoard.SetMessageForUser(GameRes.getString(R.string.m_wolfwin));
			} else {
				GameBoard.SetMessageForUser(GameRes.getString(R.string.m_farmerwin));
			}
			break;

		case GameState.MODE_ARRANGEMENT:
			if (CurrentPlayer.isWolf()) {
				GameBoard.SetMessageForUser(GameRes.getString(R.string.m_placewolfontheboard));
			} else {
				GameBoard.SetMessageForUser(GameRes.getString(R.string.m_placesheepontheboard));
			}
			break;
		case GameState.MODE_WOLF_PASS:
			GameBoard.SetMessageForUser(GameRes.getString(R.string.m_wolfpassed));
			break;
		case GameState.BERSERK:
			GameBoard.SetMessageForUser(GameRes.getString(R.string.m_berserk));
			break;
		case GameState.MODE_FARMERPASS:
			GameBoard.SetMessageForUser(GameRes.getString(R.string.m_farmerpass));
			break;
		case GameState.MODE_ANOTHERPLAYER:
			// The opponent's name is empty until handleStartResponse has read the player names.
			GameBoard.SetMessageForUser(opponentSkillerPlayerName + " " + GameRes.getString(R.string.m_thinking));
			break;
		case GameState.MODE_ARRANGEMENTONLINE:
			GameBoard.SetMessageForUser(GameRes.getString(R.string.m_waitforopponent));
			break;
		}

	}


	public boolean onTouch(MotionEvent event) {

		{
			// ACTION_DOWN has no break, so an unconsumed press, or any press at game end, falls
			// through to the pass check below. Buttons are tested before the board.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				float tekX = event.getX();
				float tekY = event.getY(); // receive coordinates touch on the form
				if (CurrentMode != GameState.MODE_END_GAME) {
					if (ButtonBerserkMode.onTouch(tekX, tekY)) {
						ChangeCurrentMode();
						return true;
					}

					if (ButtonScoreSheet.onTouch(tekX, tekY)) {
						return true;
					}

					if (GameBoard.Touched(tekX, tekY)) {
						TouchBoard(tekX, tekY);
						return true;
					}
				}

			case MotionEvent.ACTION_MOVE:
				// SetPassMode returns false on every path, so move events always end at the final
				// return false.
				if (SetPassMode(event.getX(), event.getY(),event.getSize(0))) {
					return true;
				}
				break;
			default:
				return false;
			}

			return false;
		}

	}

	/**
	 * Switches to a farmer pass when the local farmer drags into the top-right corner. With Hex.A
	 * = 40 on a 480-wide window, the area spans x from 400 to 479 and y from 0 to 41.
	 */
	private boolean SetPassMode(float x, float y, float size) {

		// if game board touched and is farmer move - set pass mode

		if (CurrentMode == GameState.MODE_TURN_TAKE && CurrentPlayer.Netplayer() == ePlayer.ME && !CurrentPlayer.isWolf()) {
			Rect passrect = new Rect(GameManager.windowWidth - Hex.A * 2, 0,
					GameManager.windowWidth, Hex.A + 2);
			if (passrect.contains((int) x, (int) y)) {
				SetCurrentMode(GameState.MODE_FARMERPASS);
			}
		}
		return false;
	}

	/** Handles a touch at (tekX, tekY). */
	private void TouchBoard(float tekX, float tekY) {
		// Locks the same holder as drawObjects so that board changes and frames do not interleave.
		synchronized (tHolder) {
			if (CurrentMode == GameState.MODE_TURN_TAKE) {
				// Turn-taking touches are ignored while the opponent is the current player.
				if (CurrentPlayer.Netplayer() != ePlayer.OPPONENT){
					// Screen coordinates are converted to a board cell, which becomes the active
					// item before the mode-specific action runs.
					Point tekPoint = GameBoard.GetBoardPoint((int) tekX,(int) tekY);
					GameBoard.SetActiveItem(tekPoint.x, tekPoint.y);
					if (GameBoard.TakeItem(CurrentPlayer)) {
						ChangeCurrentMode();
					}
					requireRepaint = true;
				}
			} else if (CurrentMode == GameState.MODE_TURN_MOVEAWAY) {
				try {
					Point tekPoint = GameBoard.GetBoardPoint((int) tekX,(int) tekY);
					GameBoard.SetActiveItem(tekPoint.x, tekPoint.y); // set current sheep for move
					if (GameBoard.MoveAway())
						ChangeCurrentMode();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (CurrentMode == GameState.MODE_ARRANGEMENT) {
				Point tekPoint = GameBoard.GetBoardPoint((int) tekX,(int) tekY);
				GameBoard.SetActiveItem(tekPoint.x, tekPoint.y); // get piece on board and put it in new place - arrangement

				if (GameBoard.ArrangePiece(CurrentPlayer)) ChangeCurrentMode();

			} else if (CurrentMode == GameState.BERSERK) {
				Point tekPoint = GameBoard.GetBoardPoint((int) tekX,(int) tekY);
				GameBoard.SetActiveItem(tekPoint.x, tekPoint.y); // set current sheep for berserking
				if (GameBoard.TakeItem(CurrentPlayer))
					ChangeCurrentMode();
				requireRepaint = true;
			}
		}
	}

	private void ChangeCurrentPlayer() {
		// Change player + Wolf passed must be set false
		if (CurrentPlayer == RedPlayer)
			CurrentPlayer = BluePlayer;
		else
			CurrentPlayer = RedPlayer;
		// The board message is refreshed only when the wolf becomes current.
		if (CurrentPlayer.isWolf()) {
			SetWolfPassed(false);
			SetBoardMessage();
		}

	}

	private void SetPreferences() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(tContext);

		GameManager.preferenceRandomArrangement = settings.getBoolean("random_arrangement", true);
		GameManager.preferenceEnableSound = settings.getBoolean("enable_sound", true);
		// list_mode holds an index into GameMode.values(); "0" selects the first constant. A
		// non-numeric or out-of-range value throws.
		int tekint = Integer.parseInt( settings.getString("list_mode", "0") );
		GameMode[] GMvalues = GameMode.values();
		GameManager.preferenceMode = GMvalues[tekint];
		GameManager.preferenceLevel = Integer.parseInt( settings.getString("list_difficulty", "1") );
		GameManager.preferenceDeadSheepNumber = Integer.parseInt( settings.getString("list_deadsheepnumber", "11") );

	}

	public void SetBoardPosition() {
		GameBoard.SetPositionBoard();
		SetButtonDest();
	}

	public void SetPaused(boolean paused) {
		// A redraw is forced when the game was paused, so resuming repaints the board.
		if (tPause)
			requireRepaint = true;
		tPause = paused;
	}

	public void StartNewGame() {
		// objects show
		CreateGameObjects();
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
		// Logged at error level only when the flag is set.
		if (b) Log.e("E","Wolf passed");
	}

	/**
	 * Owner side: roles are chosen at random, sheep and wolves are placed, and the board string
	 * plus a role marker is sent as the game settings that a guest reads in
	 * CreateGameObjects(String). The fee is passed to the service unchanged.
	 */
	public void OpenGame(int fee) {
		CreateGameObjects();
		gLog = new GameLog();
		GameBoard.Arrangement_Sheep_Random();
		GameBoard.ArrangeWolfs();
		requireRepaint = true;

		String currentboard = GameBoard.GetSaveStringSkiller()
				+ (RedPlayer.isWolf() ? ":" : '0');

		mTurnbasedTools.createGame(fee, "", currentboard,
				new SKListenerInterface<SKGameStartedResponse>() {
					public void onResponse(SKGameStartedResponse response) {
						handleStartResponse(response);
					}

					@Override
					public void onError(SKStatusResponse response) {
						MultiplayerGameWindow ma =  (MultiplayerGameWindow) tContext;
				    	ma.ShowFinalDialog("open game", response.getStatusMessage());
					}
				});

	}

	public void JoinGame(String gameId) {
		// A guest's join is finished by the same handleStartResponse as a created game.
		mTurnbasedTools.joinGame(gameId,
				new SKListenerInterface<SKGameStartedResponse>() {
					public void onResponse(SKGameStartedResponse response) {
						handleStartResponse(response);
					}

					@Override
					public void onError(SKStatusResponse response) {
						MultiplayerGameWindow ma =  (MultiplayerGameWindow) tContext;
				    	ma.ShowFinalDialog("join game", response.getStatusMessage());

					}
				});
	}

	private void SetSkillerUsersName(SKGameStartedResponse response) {
		String ownerName = response.getOwner().getUserName();

		String userName = response.getGuest().getUserName();
		currentSkillerPlayerName = SKApplication.getInstance()
				.getUserManager().getCurrentUsername();

		// The opponent is the guest when the current user owns the game, and the owner otherwise.
		opponentSkillerPlayerName = (currentSkillerPlayerName.equals(ownerName)) ? userName : ownerName;
		ownerSkillerPlayerName = ownerName;

	}

	/**
	 * Runs on the service callback once both players are in. The owner already built its objects
	 * in OpenGame; the guest builds them here from the settings.
	 */
	private void handleStartResponse(SKGameStartedResponse response) {
		MultiplayerGameWindow ma =  (MultiplayerGameWindow) tContext;
		ma.initBoard();
		
		mGameId = response.getGameId();
		mIsBackPressed = false;
		SetSkillerUsersName(response);
		
		String ownerName = response.getOwner().getUserName();
		
		SetCurrentMode(GameState.MODE_ARRANGEMENTONLINE);
		// define players...
		if (currentSkillerPlayerName.equals(ownerName)) {
			mIsGameOwner = true;
			// Only the owner announces that it is ready to play.
			mTurnbasedTools.makeMove(mGameId, SKTurnBasedTools.eTBGameEvent.GAME_EVENT_READY_TO_PLAY, "", "",
						mMoveListener);
		}
		else {
			//guest in game
			String posLoad = response.getSettings(); 		//deserialize...
			CreateGameObjects(posLoad);
			gLog = new GameLog();
			mIsGameOwner = false;
		}
		
		// Turn order: a guest who moves first starts taking its turn, and a guest who moves second
		// sends NULLMOVE. An owner who moves second waits in MODE_ANOTHERPLAYER, while an owner
		// who moves first stays waiting until the guest's NULLMOVE arrives.
		if (CurrentPlayer.Netplayer() == ePlayer.ME){
			// set move mode...
			if (!currentSkillerPlayerName.equals(ownerName)){
				SetCurrentMode(GameState.MODE_TURN_TAKE);
			}
		}
		else {
			if (!currentSkillerPlayerName.equals(ownerSkillerPlayerName)){
				SetCurrentMode(GameState.MODE_NULLMOVE);
			}
			else{
				SetCurrentMode(GameState.MODE_ANOTHERPLAYER);
			}
		}
			
		requireRepaint = true;
		// Draws at once on the callback thread instead of waiting for the next pass of run.
		drawObjects();
    }

	
	public void handleMyMove(String payload) {
		// The move counter is raised and stored even when handleMove drops the move.
		handleMove(mGameId, payload, ePlayer.ME);
		AddMoveCounter();
	}

	private void AddMoveCounter() {
		// The stored result is ignored; both callbacks are empty.
		MultiplayerActivity.AddSkillerMoveCounter();
		String data = MultiplayerActivity.GetUserData();
		SKApplication.getInstance().storePersistentData(data, new SKListenerInterface<SKStatusResponse>()
				{
					@Override
					public void onResponse(SKStatusResponse response) {}

					@Override
					public void onError(SKStatusResponse response) {}
				});
	}
	

	private void handleOpponentMove(eTBGameState gameState, String gameId,
			String payload) {
		MultiplayerGameWindow ma =  (MultiplayerGameWindow) tContext;
		// Opponent moves are replayed only while the server reports the game in progress. An
		// are-you-here query is answered with STILL_HERE, and every other state ends the game with
		// a dialog.
		switch (gameState) {
		case GAME_STATE_IN_PROGRESS:
			handleMove(gameId, payload, ePlayer.OPPONENT);
			break;
		case GAME_STATE_ARE_YOU_HERE:
			String myPayload = "", chatline = "";
			mTurnbasedTools.makeMove(gameId,
					eTBGameEvent.GAME_EVENT_STILL_HERE, myPayload, chatline,
					mMoveListener);
			break;
		case GAME_STATE_WON:
			ma.ShowFinalDialog(GameRes.getString(R.string.mm_gameover),
					GameRes.getString(R.string.mm_yourwin));
			
			break;
		case GAME_STATE_LOST:
			ma.ShowFinalDialog(GameRes.getString(R.string.mm_gameover),
					GameRes.getString(R.string.mm_yourlost));
			
			break;
		default:
			ma.ShowFinalDialog(GameRes.getString(R.string.mm_gameover),
					GameRes.getString(R.string.mm_oopserror));
			break;

		}
	}

	private synchronized void handleMove(String gameId, String payload,
			ePlayer netplayer) {

		// NEED TO SYNCHRONIZE ON THIS METHOD,
		// BECAUSE HANDLE MOVE CAN COME FROM OPPONENT AND CALLBACK

		if (CurrentPlayer.Netplayer() != ePlayer.ME && netplayer == ePlayer.ME)
			return;

		// The opponent handed the first turn to this player.
		if (netplayer == ePlayer.OPPONENT && payload.equalsIgnoreCase(NULLMOVE)) {
			SetCurrentMode(GameState.MODE_TURN_TAKE);
			requireRepaint = true;
			return;
		}
				
		if (netplayer == ePlayer.OPPONENT && payload.equalsIgnoreCase(WOLFPASS)) {
			SetCurrentMode(GameState.MODE_WOLF_PASS);
			return;
		}
		
		// Only opponent payloads can produce GAME_ERROR, because the local branch of updateMove
		// never returns it.
		SKTurnBasedTools.eTBGameState gameState = updateMove(payload, netplayer);

		 
		if (gameState == eTBGameState.GAME_ERROR) {
			
			if (netplayer == ePlayer.OPPONENT){
				MultiplayerGameWindow ma =  (MultiplayerGameWindow) tContext;
				ma.ShowFinalDialog(GameRes.getString(R.string.mm_oopserror),GameRes.getString(R.string.mm_illegalmove));			
			}
			return;
		}

		boolean isGameEnded = true;
		if (mIsGameOwner && netplayer == ePlayer.ME || (!mIsGameOwner && netplayer == ePlayer.OPPONENT)) {
			isGameEnded = false;
		}

		String chatLine = "";

		// A local move in progress is sent to the server. Win and loss results are claimed for
		// both local and opponent moves, while an opponent move in progress sends nothing.
		switch (gameState) {
		case GAME_STATE_IN_PROGRESS:
			if (netplayer == ePlayer.ME) {
				mTurnbasedTools.makeMove(mGameId,eTBGameEvent.GAME_EVENT_MAKING_MOVE, payload, "", mMoveListener);
			}
			break;
		case GAME_STATE_WON:
			mTurnbasedTools.makeMove(gameId,
					eTBGameEvent.GAME_EVENT_CLAIM_WIN, payload, chatLine,
					mMoveListener);
			break;
		case GAME_STATE_LOST:
			mTurnbasedTools.makeMove(gameId,
					eTBGameEvent.GAME_EVENT_CLAIM_LOSE, payload, chatLine,
					mMoveListener);
			break;
		default:
			break;

		}
	}

	/**
	 * Returns the game state from the local player's point of view. A local move is already on the
	 * board and is only checked for game end, while an opponent payload is validated and replayed
	 * first.
	 */
	private eTBGameState updateMove(final String payload, ePlayer netplayer) {

		eTBGameState result = eTBGameState.GAME_STATE_IN_PROGRESS;

		if (netplayer == ePlayer.ME) {
			result = eTBGameState.GAME_STATE_IN_PROGRESS;

			// CurrentPlayer is the local player here, because MODE_END_TURN sends the move before
			// swapping players. The result is from this device's view.
			if (GameBoard.EndGame()) {
				if (GameBoard.QuickPlayWolfWin()) {

					if (CurrentPlayer.isWolf()) {
						result = eTBGameState.GAME_STATE_WON;

					} else {
						result = eTBGameState.GAME_STATE_LOST;

					}
				} else if (CurrentPlayer.isWolf()) {
					result = eTBGameState.GAME_STATE_LOST;

				} else {
					result = eTBGameState.GAME_STATE_WON;

				}
			}
		} else {
			try {

				if (payload == WOLFPASS){
					result = eTBGameState.GAME_STATE_IN_PROGRESS;
					return result;
				}
				
				final Move move = new Move(payload);

				// An invalid move leaves the board untouched and returns GAME_ERROR.
				if (GameBoard.CorrectMove(move)){				
					DoOpponentMove(GameBoard.ConvertToTileArray(move));
				}
				else{
					result = eTBGameState.GAME_ERROR;
					return result;				
				}
				
				// CurrentPlayer is still the opponent here, so results are mirrored: if the wolf
				// has won and the opponent is the wolf, the local player has lost.
				if (GameBoard.EndGame()) {
					if (GameBoard.QuickPlayWolfWin()) {
						if (CurrentPlayer.isWolf()) {
							result = eTBGameState.GAME_STATE_LOST;
						} else {
							result = eTBGameState.GAME_STATE_WON;
						}
					} else if (CurrentPlayer.isWolf()) {
						result = eTBGameState.GAME_STATE_WON;
					} else {
						result = eTBGameState.GAME_STATE_LOST;
					}
				}
			} catch (Error e) {
				result = eTBGameState.GAME_ERROR;
			}
		}
		return result;
	}
	
	/**
	 * Quits a started game or cancels a pending one. mGameId is cleared in both cases, so a second
	 * press goes to terminatePendingGame.
	 */
	public void onBackKeyPress() {
		mIsBackPressed = true;
		if (mGameId != null) {
			quitGame();
		} else {
			terminatePendingGame();
		}
		mGameId = null;
	}

	private void terminatePendingGame() {

		mTurnbasedTools.terminatePendingGame(new SKListenerInterface<SKStatusResponse>() {

			@Override
			public void onError(SKStatusResponse response) {
				MultiplayerGameWindow ma =  (MultiplayerGameWindow) tContext;
		    	ma.ShowFinalDialog("terminate",GameRes.getString(R.string.mm_couldnotterminate));			
			}

			@Override
			public void onResponse(SKStatusResponse response) {
			}
		});
	}

	private void quitGame() {
		String payload = "", chatline = "";
		// Sent without a listener, and the final dialog is shown at once without waiting for the
		// server's reply.
		mTurnbasedTools.makeMove(mGameId, eTBGameEvent.GAME_EVENT_QUIT_GAME,
				payload, chatline, null);
		
		MultiplayerGameWindow ma =  (MultiplayerGameWindow) tContext;
    	ma.ShowFinalDialog("quit game",GameRes.getString(R.string.mm_gameover));
	}

	

}
