/*
 * Keeps the state of a hex-grid game of lettered sheep with four hidden wolves on a 7x7 array, of
 * which 37 cells are playable, and applies placement, kills and runs to it. Setup places the sheep
 * at random or one letter at a time through ArrangePiece, then marks the wolves from a four-letter
 * wolf word. During play a touch is mapped by getPieceFromPixel to ActiveItem, TakeItem kills
 * there, and a wolf kill queues the living neighbours in NeighboursToRun, which MoveAway relocates
 * one at a time with RunningSheep as the head. The board is drawn with Draw or DrawForAnimation
 * and saved through a reflection-built JSON object or a compact symbol string. An opponent's Move
 * is checked by CorrectMove and turned into tiles that makeMove and makeRun replay.
 */
package cyleren.android.mutton.game;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import cyleren.android.mutton.GameManager;
import cyleren.android.mutton.R;
import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.calc.Resource;
import cyleren.android.mutton.log.Move;
import cyleren.android.mutton.pButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Board {

	/**
	 * One sheep per letter of SheepCharacters; the 26 sheep always fit, because Enabled has
	 * 1+5+7+7+7+7+3 = 37 playable cells.
	 */
	public static final int SheepNumber = 26;
	/**
	 * Length of the wolf word; EndGame compares DeadWolves against it.
	 */
	public static final int WolfNumber = 4;
	public static final String SheepCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final int WidthNumber = 7;
	public static final int HeightNumber = 7;
	public static final int ModifiedWidthNumber = 7;
	public static final String SEPARATOR = ":";
	/**
	 * Marks an unfilled wolf-word slot in SetEmptyWolfWord, and a disabled cell in the compact
	 * save string, where LoadPositionFromSkiller skips it.
	 */
	public static final char EMPTY_CHAR = '0';

	private static final char QUESTION = '?';
	private char[] wolfword;
	/**
	 * Starts as four '?' and gets one letter copied from wolfword each time a wolf dies, so the
	 * player sees only the wolves already found.
	 */
	private char[] hiddenWolfWord;
	
	private int DeadSheep = 0;
	private int DeadWolves = 0;
	
	private boolean SheepArranged = false;
	private boolean WolfArranged = false;
	
	private boolean AIMoved;
	/**
	 * Letter the farmer places next in manual arrangement; SetNextArrangementChar advances it and
	 * DrawScores shows it.
	 */
	private char ArrangementCurrentChar;
	
	/**
	 * Static and null until SetPositionBoard runs, so Touched depends on that call having been
	 * made first.
	 */
	private static Rect positionBoard;
	/**
	 * Target cell of kills, runs and the highlighted cursor, indexed as positions[x][y].
	 */
	private Point ActiveItem = new Point(2, 2);// current position of cursor		
	/**
	 * Indexed [x][y]; disabled cells keep null, so every scan checks Enabled before touching a
	 * tile.
	 */
	public Tile[][] positions = new Tile[WidthNumber][HeightNumber];
	private Tile currentKilledSheep;
	private String MessageForUser;
	/**
	 * Living tiles next to the last wolf kill that still have to run; the head of the list is the
	 * one being moved.
	 */
	private ArrayList<Tile> NeighboursToRun;
	
	private Tile RunningSheep;
	public SpriteAnimation Animation;
	/**
	 * Static offset table picked by SetDx from the row's parity and shared by every neighbour
	 * scan, so SetDx must run just before each scan reads it.
	 */
	public static int[] dx;
	private static final int[] dx1 = { 0, 1, -1, 1, 0, 1 };// x offsets of neighbours, if y is odd
	private static final int[] dy = { -1, -1, 0, 0, 1, 1 };
	/**
	 * For an even row the six neighbours of (x,y) are (x-1,y-1), (x,y-1), (x-1,y), (x+1,y),
	 * (x-1,y+1) and (x,y+1); e.g. (3,2) touches (2,1), (3,1), (2,2), (4,2), (2,3) and (3,3).
	 */
	private static final int[] dx0 = { -1, 0, -1, 1, -1, 0 };// x offsets of neighbours, if y is even
	private ArrayList<Tile> BerserkMove;
	
	/**
	 * Progress of the kill cross; DrawKilledAnimation draws the first stroke above 0 and the
	 * second from 50.
	 */
	public static int percentAnimation;	

	/**
	 * Symbol of the last killed tile and, for a wolf kill, the symbols of its runners, both filled
	 * in by SetLogParameters.
	 */
	private String loggedDeadSheep;
	private static final String SEPARATOR1 = "|";
	private static final String SEPARATOR2 = ";";
	private String loggedRunningSheeps;
	/**
	 * Static set of distinct runner letters collected across moves by SetStringRunningSheeps; each
	 * constructor resets it.
	 */
	public static String AllRunningSheeps;	
	private Tile deadSheepAnimation;

	/**
	 * Indexed [x][y]; the false corners cut the 7x7 array down to the 37 cells that get tiles.
	 */
	public static final boolean[][] Enabled = {
			{ false, false, false, true, false, false, false },
			{ false, true, true, true, true, true, false },
			{ true, true, true, true, true, true, true },
			{ true, true, true, true, true, true, true },
			{ true, true, true, true, true, true, true },
			{ true, true, true, true, true, true, true },
			{ false, false, true, true, true, false, false } };

	/**
	 * Leaves wolfword null, so SetWolfWord or SetEmptyWolfWord has to run before anything reads
	 * the wolf word.
	 */
	public Board() {
		hiddenWolfWord = new char[] { QUESTION, QUESTION, QUESTION, QUESTION };
		AllRunningSheeps = "";
		NeighboursToRun=new ArrayList<Tile>();
		CreateStartPosition();
	}

	/**
	 * Stores the wolf letters, but no tile becomes a wolf until ArrangeWolfs runs.
	 */
	public Board(String strwolfword) {
		hiddenWolfWord = new char[] { QUESTION, QUESTION, QUESTION, QUESTION };
		AllRunningSheeps = "";
		NeighboursToRun=new ArrayList<Tile>();
		SetWolfWord(strwolfword);
		CreateStartPosition();
	}
	
	public void SetArrangementCurrentChar(char c) {
		this.ArrangementCurrentChar = c;
	}

	/**
	 * Builds the board's pixel rectangle from GameManager's borders and Hex metrics; Touched tests
	 * touches against it.
	 */
	public void SetPositionBoard() {
		int stx = GameManager.borderLeft;
		int sty = GameManager.borderUp;
		int finx = GameManager.borderLeft + Hex.A * WidthNumber + Hex.R;
		int finy = GameManager.borderUp + (Hex.S + Hex.H) * HeightNumber;
		positionBoard = new Rect();
		positionBoard.set(stx, sty, finx, finy);
	}
	
	/**
	 * Copies the string into a fresh four-slot array; a longer string throws
	 * ArrayIndexOutOfBoundsException, and a shorter one leaves the rest as the char zero value
	 * rather than EMPTY_CHAR.
	 */
	public void SetWolfWord(String strword) {
		wolfword = new char[WolfNumber];
		for (int i = 0; i < strword.length(); i++) {
			wolfword[i] = strword.charAt(i);
		}
	}
	
	/**
	 * Writes the tile's symbol into the first EMPTY_CHAR slot; after SetEmptyWolfWord, the fourth
	 * call fills index 3 and sets WolfArranged. If no slot is empty, nothing changes.
	 */
	private void SetWolfWord(Tile tekposition){
		for (int i=0; i<wolfword.length;i++){
			if (wolfword[i]==EMPTY_CHAR){
				wolfword[i]=tekposition.GetSymbol();
				if (i==wolfword.length-1) WolfArranged=true;
				break;
			}
		}
	}
	
	/**
	 * Prepares manual wolf selection: clears the current letter and fills the wolf word with
	 * EMPTY_CHAR so SetWolfWord(Tile) can fill it slot by slot.
	 */
	public void SetEmptyWolfWord(){
		this.ArrangementCurrentChar=' ';
		this.WolfArranged=false;
		wolfword=new char[WolfNumber];		
		for (int i = 0; i < wolfword.length; i++) {
			wolfword[i] = EMPTY_CHAR;
		}
	}

	/**
	 * Creates a tile only where Enabled is true, which leaves the null cells the rest of the class
	 * guards against.
	 */
	private void CreateStartPosition() {
		for (int i = 0; i < WidthNumber; i++)
			for (int j = 0; j < HeightNumber; j++)
				if (Enabled[i][j]) {
					Tile tile = new Tile(i, j);
					positions[i][j] = tile;
				}// if
	}

	public void Arrangement_Sheep_Random() {
		for (int i = 0; i < SheepNumber; i++)
			CreateRandomSheep(SheepCharacters.charAt(i));
		SheepArranged=true;
	}

	/**
	 * Samples random cells until it hits an enabled, empty one; with at most 26 of the 37 cells
	 * taken, an empty cell always remains.
	 */
	private void CreateRandomSheep(char sheepchar) {
		int tekx, teky;
		Random r = new Random();
		while (true) {
			tekx = r.nextInt(WidthNumber);
			teky = r.nextInt(HeightNumber);
			if (Enabled[tekx][teky]) {
				Tile tektile = positions[tekx][teky];
				if (tektile.Empty()) {
					tektile.SetSheep(sheepchar);
					return;					
				}//if tile empty
			}// if
		}// while
	}
	
	public void update() {		
	}
	
	/**
	 * Replays a move built by ConvertToTileArray: only move[0], the attacked tile, is used here,
	 * and it becomes both ActiveItem and the cell that gets the kill cross. Whether the kill
	 * succeeded is not returned.
	 */
	public void makeMove(Player currentPlayer, Tile[] move) {
		if (currentPlayer.isWolf()) { // wolf attack
			Tile firstpoint = move[0];
			ActiveItem = new Point(firstpoint.GetX(), firstpoint.GetY());
			KillSheep();
			deadSheepAnimation=firstpoint;
		} else { // farmer shoots
			Tile firstpoint = move[0];
			ActiveItem = new Point(firstpoint.GetX(), firstpoint.GetY());
			KillWolf();
			deadSheepAnimation=firstpoint;
		}
	}
	
	/**
	 * Moves the current head of NeighboursToRun to move[index], where index 1 and up hold
	 * destinations. SetRunningSheep is called again because MoveAway clears RunningSheep after
	 * each run; a null entry is skipped.
	 */
	public void makeRun(Tile[] move, int index){
		Tile tektile=move[index];
		if (tektile!=null){
			SetRunningSheep();
			SetActiveItem(tektile.GetX(), tektile.GetY());
			boolean result=MoveAway();
			if (!result) Log.e("Error", "Error in run");
		}
	}

	public void makeMove(Player currentPlayer) {
	}

	/**
	 * Joins the hidden letters with two spaces between them; e.g. {'?','K','?','?'} becomes "?  K
	 * ?  ?".
	 */
	private String GetWolfWordForUser() {
		String result = "";
		for (int i = 0; i < hiddenWolfWord.length; i++) {
			if (i == 0)
				result += hiddenWolfWord[i];
			else
				result += "  " + hiddenWolfWord[i];
		}
		return result;
	}
	
	/**
	 * Text is centred by halving the space left in a fixed-width strip; e.g. the score label sits
	 * at (Hex.A*3.5 minus its text width)/2. Quick mode shows only DeadSheep, and the other modes
	 * use GetScoreForFullMode.
	 */
	public void DrawScores(Canvas c, Resources Res){
		Resource.RedPaint.setTextSize(Hex.TSizeA15);
		Resource.ShadowRedPaint.setTextSize(Hex.TSizeA12);
		int left;
		int up=(int) (Hex.R*1.5);
		int width=Hex.A;
		left=((int)(Hex.A*3.5) - pButton.GetTextWidth(Resource.RedPaint, Res.getString(R.string.label_score))) / 2;
		c.drawText(Res.getString(R.string.label_score), left, up, Resource.RedPaint);
		left=(int) (Hex.A*1.4);
		up=up+width*1+1;
		if (GameManager.preferenceQuickMode){
			c.drawText(""+DeadSheep, left, up, Resource.ShadowRedPaint);
		} else {
			c.drawText(GetScoreForFullMode(), left-7, up, Resource.ShadowRedPaint);						
		}//else
		left=GameManager.windowWidth-(int)(Hex.A*(4.4))+((int)(Hex.A*4.4)-pButton.GetTextWidth(Resource.RedPaint, Res.getString(R.string.label_wolfword)))/2;
		up=(int) (Hex.R*1.5);
		width=Hex.A;
		c.drawText(Res.getString(R.string.label_wolfword), left, up, Resource.RedPaint);		
		left=GameManager.windowWidth-(int)(Hex.A*(4.4))+((int)(Hex.A*4.4)-pButton.GetTextWidth(Resource.RedPaint, GetWolfWordForUser()))/2;
		up=up+width*1+1;
		c.drawText(GetWolfWordForUser(), left, up, Resource.ShadowRedPaint);	
			
		left=Hex.A*2;
		up=Hex.A*6;
		c.drawText(""+ArrangementCurrentChar, left, up, Resource.RedPaint);
		Resource.RedPaint.setTextSize((float) (Hex.A/2.5));
		left=Hex.R;
		up=Hex.A*7;
		c.drawText(""+this.MessageForUser, left, up, Resource.RedPaint);
	}

	/**
	 * AIWOLf mode shows "0:" before the count, e.g. "0:5"; otherwise the count and
	 * GameManager.ScoreAIWolf, e.g. "5:3".
	 */
	private String GetScoreForFullMode() {
		String res;
		if (GameManager.preferenceMode==GameMode.AIWOLf){		
			res="0"+SEPARATOR+DeadSheep;
		} else {
			res=DeadSheep+SEPARATOR+GameManager.ScoreAIWolf;
		}
		return res;
	}

	/**
	 * Paints the board image, then every enabled tile (the running sheep with imgRunHex), then the
	 * cursor, then the kill cross. Any exception is printed and the rest of the frame is skipped.
	 */
	public void Draw(Canvas c, boolean b, boolean wolf) {
		try {
			Resource.imgBoard.draw(c);			
			boolean drawAvailable=true;

			for (int i = 0; i < WidthNumber; i++) {
				for (int j = 0; j < HeightNumber; j++)
					if (Enabled[i][j]) {
						Tile tekpos = positions[i][j];
						if (drawAvailable) {
							if (tekpos==RunningSheep){
								tekpos.Draw(c, i, j, Resource.imgRunHex, wolf);
							} else tekpos.Draw(c, i, j, Resource.imgHex, wolf);
						}//if available
					}// for j tiles
			}// for i width
			
			DrawActiveItem(c, wolf);
			DrawKilledAnimation(c);
		}// try
		catch (Exception e) {
			e.printStackTrace();
		}// catch
	}// Draw

	/**
	 * The current animation's start and end tiles are drawn with DrawHexOnly instead of Draw, and
	 * the cursor appears only when no animation is set.
	 */
	public void DrawForAnimation(Canvas c, boolean b, boolean wolf) {		
		Tile animationTile, animationFTile;
		if (Animation == null) {
			animationTile = null;
			animationFTile = null;
		} else {
			animationTile = Animation.getStTile();
			animationFTile = Animation.getFinTile();
		}// else
		
		boolean drawAvailable=true;
		try {
			for (int i = 0; i < WidthNumber; i++) {
				for (int j = 0; j < HeightNumber; j++)
					if (Enabled[i][j]) {
						Tile tekpos = positions[i][j];
						if ((animationFTile == tekpos) | (animationTile == tekpos)) {
							tekpos.DrawHexOnly(c, i, j, Resource.imgHex, wolf);
						} else {
							if (drawAvailable) {								
								if (tekpos==RunningSheep){									
									tekpos.Draw(c, i, j, Resource.imgRunHex, wolf);
								} else tekpos.Draw(c, i, j, Resource.imgHex, wolf);
							}//if available
						}// else available
					}// for j tiles
			}// for i width
			if (Animation == null){				
				DrawActiveItem(c, wolf);
			}//if animation
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the tile's top-left pixel the same way rows are laid out, adding Hex.R on odd rows,
	 * and draws two crossing diagonals. E.g. percentAnimation 30 draws one stroke, and 50 or more
	 * draws both.
	 */
	private void DrawKilledAnimation(Canvas c) {
		if (deadSheepAnimation!=null){
			int tekx, teky, sx;
			if (deadSheepAnimation.GetY() % 2 == 0)
				sx =  GameManager.borderLeft+Hex.A * deadSheepAnimation.GetX();
			else
				sx = GameManager.borderLeft+Hex.A * deadSheepAnimation.GetX() + Hex.R;
			int sy = GameManager.borderUp+deadSheepAnimation.GetY() * (Hex.S + Hex.H);
			tekx=sx;
			teky=sy;
			Resource.RedPaint.setStrokeWidth(4.0f);
			if (percentAnimation>0) 
				c.drawLine(tekx, teky, tekx+Hex.A, teky+Hex.S*2, Resource.RedPaint);		
			if (percentAnimation>=50)
				c.drawLine(tekx+Hex.A, teky, tekx, teky+Hex.S*2, Resource.RedPaint);		
		}
	}

	/**
	 * The range check runs first, so Enabled is never indexed out of bounds.
	 */
	private void DrawActiveItem(Canvas c, boolean wolf) {
		if (ValidateActiveItem() && Enabled[ActiveItem.x][ActiveItem.y]){
			positions[ActiveItem.x][ActiveItem.y].Draw(c, ActiveItem.x, ActiveItem.y, Resource.imgActItem, wolf);
		}
	}

	private boolean ValidateActiveItem() {
		return !((ActiveItem.x<0) | (ActiveItem.y <0) | (ActiveItem.x>=WidthNumber) | (ActiveItem.y>=HeightNumber));
	}
	
	public boolean chosenItemEmpty() {
		return false;
	}

	/**
	 * Quick mode ends when DeadSheep reaches the preferred number or all four wolves are dead,
	 * e.g. 10 of 10 ends it. The other modes end only when all four wolves are dead.
	 */
	public boolean EndGame() {
		boolean result=true;
		if (GameManager.preferenceQuickMode){
			boolean quickWin=DeadSheep>=GameManager.preferenceDeadSheepNumber;
			result=quickWin | (DeadWolves==WolfNumber); 
		} else result=(DeadWolves==WolfNumber);		
		return result;
	}

	public void SetDirection(int keyCode) { // not realised
	}
	
	/**
	 * Wolves attack at ActiveItem and the farmer shoots there; the result tells whether anything
	 * was killed.
	 */
	public boolean TakeItem(Player currentPlayer) {
		if (ActiveItem == null)
			return false;
		if (currentPlayer.isWolf())
			return KillSheep();
		else
			return KillWolf();
	}

	/**
	 * Farmer's shot: any occupied, living tile can be hit. A wolf reveals its letter in the hidden
	 * word, and a sheep counts as dead. No neighbours are queued to run, so the log has no
	 * runners.
	 */
	private boolean KillWolf() {
		boolean result = false;
		if (Enabled[ActiveItem.x][ActiveItem.y]) {
			Tile curtile = positions[ActiveItem.x][ActiveItem.y];
			if ((!curtile.Empty()) && (!curtile.Killed())) {
				curtile.SetKilled(true);
				Resource.SoundGunShot.Play(5.0f);
				currentKilledSheep = curtile;
				if (curtile.IsWolf()) {
					DeadWolves++;
					SetHiddenWolfWord(curtile.GetSymbol());
					Animation = new SpriteAnimation(Resource.animationWolfDead,	curtile);
					Resource.SoundDeadWolf.Play(5.0f);
				} else {
					DeadSheep++;
					Animation = new SpriteAnimation(Resource.animationSheepDead, curtile);
					Resource.SoundRunningSheep.Play(5.0f);
				}// if sheep killed
				SetLogParameters(false);
				result = true;
			}// if NOT killed or empty
		}// if enabled
		return result;
	}

	/**
	 * Wolf attack: succeeds only when a living wolf is adjacent to the target.
	 */
	private boolean KillSheep() {
		boolean result = false;
		if (Enabled[ActiveItem.x][ActiveItem.y]) {
			Tile curtile = positions[ActiveItem.x][ActiveItem.y];
			if ((!curtile.Empty()) && (!curtile.Killed())) {
				if (WolfNearActiveItem()) {
					curtile.SetKilled(true);
					Resource.SoundEatenSheep.Play(5.0f);
					// Must be set before SetNeighboursToRun, which scans around
					// currentKilledSheep, and SetLogParameters must follow the scan so the runners
					// get logged.
					currentKilledSheep = curtile;					
					SetNeighboursToRun();
					SetLogParameters(true);					
					SetRunningSheep();					
					if (curtile.IsWolf()) {
						DeadWolves++;
						SetHiddenWolfWord(curtile.GetSymbol());
					} else
						DeadSheep++;
					Animation = new SpriteAnimation(Resource.animationSheepDead, curtile);
					result = true;
				}// if we have wolves near
			}// if NOT killed or empty
		}// if enabled
		return result;
	}

	/**
	 * E.g. a kill of 'K' with runners B and D logs "K" and "BD"; a farmer's shot logs an empty
	 * runner string.
	 */
	private void SetLogParameters(boolean withRunningParameters) {
		loggedDeadSheep=""+currentKilledSheep.GetSymbol();
		if (withRunningParameters){
			String tekstr="";
			for (int i=0; i<NeighboursToRun.size();i++){				
				tekstr=tekstr+NeighboursToRun.get(i).GetSymbol();
			}//for
			loggedRunningSheeps=tekstr;			
		} else {
			loggedRunningSheeps="";
		}//else
	}
	
	/**
	 * Reads the head without removing it; ArrayList.get throws IndexOutOfBoundsException when the
	 * list is empty.
	 */
	public void SetRunningSheep(){
		Tile runtile=NeighboursToRun.get(0);
		RunningSheep=runtile;
	}
	
	/**
	 * Appends, in dx order, every enabled, occupied, living neighbour of the killed tile; wolves
	 * are included, since only empty or killed tiles are skipped.
	 */
	private void SetNeighboursToRun() {		
		int curx, cury;
		SetDx(currentKilledSheep.GetY());		
		for (int i = 0; i < dx.length; i++) {
			curx = currentKilledSheep.GetX() + dx[i];
			cury = currentKilledSheep.GetY() + dy[i];
			if (!((curx < 0) | (curx >= WidthNumber) | (cury >= HeightNumber) | (cury < 0))) {
				Tile tekposition = positions[curx][cury];
				if (Enabled[curx][cury] && (!tekposition.Empty())	&& (!tekposition.Killed())) {
					NeighboursToRun.add(tekposition);
				}// if enabled position
			}// if NOT from out of board
		}//for				
	}//SetNeighboursToRun
	
	/**
	 * Same filter as SetNeighboursToRun but returns a new list, so the run queue is left alone;
	 * CorrectMove and GetIsolatedSheeps use it.
	 */
	public ArrayList<Tile> GetNeighbours(Tile centre) {		
		ArrayList<Tile> result = new ArrayList<Tile>();
		SetDx(centre.GetY());		
		for (int i = 0; i < dx.length; i++) {
			int curx = centre.GetX() + dx[i];
			int cury = centre.GetY() + dy[i];
			if (!((curx < 0) | (curx >= WidthNumber) | (cury >= HeightNumber) | (cury < 0))) {
				Tile tekposition = positions[curx][cury];
				if (Enabled[curx][cury] && (!tekposition.Empty()) && (!tekposition.Killed())) {
					result.add(tekposition);
				}// if enabled position
			}// if NOT from out of board
		}//for
		return result;
	}//GetNeighbours
	
	/**
	 * Every enabled adjacent cell, occupied or not; MoveAway uses it to keep runners from landing
	 * next to the kill.
	 */
	public ArrayList<Tile> GetTilesNear(Tile centre) {		
		ArrayList<Tile> result = new ArrayList<Tile>();
		SetDx(centre.GetY());		
		for (int i = 0; i < dx.length; i++) {
			int curx = centre.GetX() + dx[i];
			int cury = centre.GetY() + dy[i];
			if (!((curx < 0) | (curx >= WidthNumber) | (cury >= HeightNumber) | (cury < 0))) {
				Tile tekposition = positions[curx][cury];				
				if (Enabled[curx][cury])	result.add(tekposition);
			}//if NOT from out of board
		}//for
		return result;
	}//GetTilesNear
	
	public ArrayList<Tile> GetNeighboursWithoutWolves(Tile centre) {		
		ArrayList<Tile> result = new ArrayList<Tile>();
		SetDx(centre.GetY());		
		for (int i = 0; i < dx.length; i++) {
			int curx = centre.GetX() + dx[i];
			int cury = centre.GetY() + dy[i];
			if (!((curx < 0) | (curx >= WidthNumber) | (cury >= HeightNumber) | (cury < 0))) {
				Tile tekposition = positions[curx][cury];				
				if (Enabled[curx][cury] && !tekposition.Empty()	 && !tekposition.Killed() && !tekposition.IsWolf()) {
					result.add(tekposition);
				}// if enabled position
			}// if NOT from out of board
		}//for
		return result;
	}//GetNeighboursWithoutWolves
	
	/**
	 * Even rows use dx0 and odd rows dx1, because odd rows are drawn shifted right, which moves
	 * their diagonal neighbours to x and x+1.
	 */
	private void SetDx(int y) {		
		if(y%2==0){
			dx=dx0;
		} else dx=dx1;		
	}
	
	/**
	 * Scans the six cells around ActiveItem for a living wolf; an exception logs the last
	 * coordinates tried and gives false.
	 */
	private boolean WolfNearActiveItem(){
		int curx = 0, cury = 0;
		SetDx(ActiveItem.y);	
		try{
			for (int i = 0; i < dx.length; i++) {
				curx = ActiveItem.x + dx[i];
				cury = ActiveItem.y + dy[i];
				if (!((curx < 0) | (curx >= WidthNumber) | (cury >= HeightNumber) | (cury < 0))) {
					Tile tekposition = positions[curx][cury];
					if (Enabled[curx][cury] && !tekposition.Killed() && tekposition.IsWolf()) {
						return true;
					}// if enabled position
				}// if NOT from out of board
			}// for
		}// try
		catch (Exception e) {
			Log.e("Error", "x=" + curx);
			Log.e("Error", "y=" + cury);
			e.printStackTrace();
		}// catch
		return false;
	}// WolfNearActiveItem
	
	public boolean DropItem() {
		return false;
	}

	public boolean Touched(float tekX, float tekY) {
		return positionBoard.contains((int) tekX, (int) tekY);
	}
	
	public Point GetBoardPoint(int tekX, int tekY){		
		return getPieceFromPixel(tekX, tekY);
	}
	
	/**
	 * Splits the board into rectangular sectors Hex.R*2 wide and Hex.S+Hex.H tall, then compares
	 * the remainder inside a sector with slanted lines of slope Hex.H/Hex.R to tell whether the
	 * point belongs to the row above. Even sector rows default to the sector and move up-left or
	 * up depending on which corner the point lies in. Odd rows split at Hex.R and choose between
	 * the row above and the column to the left. The result can lie off the board, and
	 * SetActiveItem then resets it.
	 */
	public Point getPieceFromPixel(int x, int y) {
		Point result = new Point(0,0);
		boolean thisSectorA = false;
		float m;
		int Sectx, Secty, Sectpx, Sectpy;
		try {
			m = (float) Hex.H / Hex.R;
			Sectx=(x-GameManager.borderLeft) / (Hex.R * 2);
			Secty=(y-GameManager.borderUp) / (Hex.S + Hex.H);		
			Sectpx=(x-GameManager.borderLeft) % (Hex.R * 2);
			Sectpy=(y-GameManager.borderUp) % (Hex.H + Hex.S);		
			synchronized (result) {
				// Calculate matrix parameters (x,y):
				if (Secty % 2== 0) {
					thisSectorA = true;
				} else
					thisSectorA = false;
				if (thisSectorA) {
					result.y = Secty;
					result.x = Sectx;					
					if (Sectpy < (int)(Hex.S / 2 - Sectpx * m)) {
						result.y = Secty - 1;
						result.x = Sectx - 1;
					}
					if (Sectpy < (int)(-Hex.S / 2 + Sectpx * m)) {
						result.y = Secty - 1;
						result.x = Sectx;
					}

				} else {
					if (Sectpx>=Hex.R) {
						if (Sectpy < (int)(Hex.H * 2 - Sectpx * m)) {
							result.y = Secty - 1;
							result.x = Sectx - 1;
						} else {
							result.y = Secty;
							result.x = Sectx;
						}
					}
					if (Sectpx<Hex.R) {
						if (Sectpy < (int) (Sectpx * m)) {
							result.y = Secty - 1;
							result.x =Sectx;
						} else {
							result.y = Secty;
							result.x = Sectx - 1;
						}
					}
				}
			}
		} // try
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}//getPieceFromPixel
			
	/**
	 * Mutates the existing Point; anything out of range becomes (0,0), which is disabled, so a
	 * later kill or arrangement there fails the Enabled check.
	 */
	public void SetActiveItem(int x, int y) {
		this.ActiveItem.x = x;
		this.ActiveItem.y = y;
		if (!ValidateActiveItem()) {
			ActiveItem.x = 0;
			ActiveItem.y = 0;
		}
	}
	
    /**
     * A wolf player turns an occupied non-wolf tile into a wolf and records its letter. The farmer
     * places ArrangementCurrentChar on an empty tile and advances it. Either way the result is
     * false for a disabled or wrongly occupied cell.
     */
    public boolean ArrangePiece(Player pl){
    	boolean result=true;
    	if (pl.isWolf()){
    		if (Enabled[ActiveItem.x][ActiveItem.y]) {
    			Tile tekposition = positions[ActiveItem.x][ActiveItem.y];
    			if (!tekposition.Empty() && !tekposition.IsWolf())  {
    				tekposition.SetWolf();    				
    				SetWolfWord(tekposition);
    			} else result=false;
    		} else result=false;
    	} else {
			if (Enabled[ActiveItem.x][ActiveItem.y]) {
				Tile tekposition = positions[ActiveItem.x][ActiveItem.y];
				if (tekposition.Empty()) {
					tekposition.SetSheep(ArrangementCurrentChar);
					SetNextArrangementChar();
				} else result=false;
			} else result=false;    		
    	}
    	return result;
    }
    
    /**
     * Moves to the next letter; after 'Z' the index reaches 26, so SheepArranged is set and the
     * letter stays 'Z'. A letter not in the string, such as the ' ' left by SetEmptyWolfWord,
     * gives indexOf -1 and so restarts at 'A'.
     */
    private void SetNextArrangementChar() {
    	int currCharIndex = SheepCharacters.indexOf(this.ArrangementCurrentChar, 0)+1;
    	if (currCharIndex<SheepCharacters.length()) {
    		this.ArrangementCurrentChar = SheepCharacters.charAt(currCharIndex);
    	} else {
    		this.SheepArranged = true;
    	}
    }
	
    public boolean SheepArranged() {
    	return this.SheepArranged;
    }
    
    public boolean WolfArranged(){
    	return this.WolfArranged;
    }
	
	/**
	 * For each wolf letter, marks every enabled tile carrying that symbol. WolfArranged is set
	 * even if the loop failed and printed an exception.
	 */
	public void ArrangeWolfs() {
		try {
			for (int m = 0; m < wolfword.length; m++) {
				char curchar = wolfword[m];
				for (int i = 0; i < WidthNumber; i++)
					for (int j = 0; j < HeightNumber; j++)
						if (Enabled[i][j]) {
							Tile curtile = positions[i][j];
							if (curtile.GetSymbol() == curchar)
								curtile.SetWolf();
						}// for
			}
		}// try
		catch (Exception e) {
			e.printStackTrace();
		}// catch
		WolfArranged=true;
	}// ArrangeWolfs
		
	public void SetMessageForUser(String message) {
		this.MessageForUser=message;
		
	}

	/**
	 * The destination must be empty and not adjacent to the killed tile. Needs RunningSheep set by
	 * SetRunningSheep, then clears it and pops the queue head, which is also the start tile of the
	 * move animation.
	 */
	public boolean MoveAway() {		
		boolean result = false;
		if (Enabled[ActiveItem.x][ActiveItem.y]) {
			Tile tekposition = positions[ActiveItem.x][ActiveItem.y];
			if ((tekposition.Empty()) && (!TileNearCurrentKilledSheep(tekposition))) {
				RunningSheep.MoveSheep(tekposition);
				RunningSheep=null;				
				Resource.SoundRunningSheep.Play(4.0f);
				Tile sttile=NeighboursToRun.get(0);
				NeighboursToRun.remove(0);
				Animation=new SpriteAnimation(Resource.animationSheepMove, sttile, tekposition);
				result = true;
			}// if tile is empty
		}// if enabled
		return result;
	}
	
	public boolean TileNearCurrentKilledSheep(Tile arg) {
		return GetTilesNear(this.currentKilledSheep).contains(arg);
	}

	/**
	 * Callers repeat SetRunningSheep and a run while this holds true.
	 */
	public boolean HaveSheepToRun() {
		return NeighboursToRun.size()>0;
	}

	/**
	 * Reveals the slot whose wolf letter matches; a letter missing from wolfword leaves index -1,
	 * the array access throws, and the exception is printed with the hidden word unchanged.
	 */
	private void SetHiddenWolfWord(char character) {		
		try {
			int index=-1;
			for (int i=0;i<wolfword.length;i++){
				if (wolfword[i]==character) {
					index=i;
					break;
				}//if
			}//for				
			hiddenWolfWord[index]=wolfword[index];
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * True when no living wolf has a living, occupied neighbour to attack; also true when every
	 * wolf is dead.
	 */
	public boolean WolfHaveNotMoves() {
		boolean result=true;
		ArrayList<Tile> wolves=new ArrayList<Tile>();
		for (int i=0; i<WidthNumber; i++){
			for (int j=0; j<HeightNumber; j++)				
				if (Enabled[i][j]) {
					Tile tektile=positions[i][j];
					if (tektile.IsWolf() && !tektile.Killed()){
						wolves.add(tektile);
					}
				}		
		}	
		for (int i=0; i<wolves.size(); i++){
			Tile tektile=wolves.get(i);			
			boolean wolfCanMove=WolfCanMove(tektile);						
			if (wolfCanMove){
				result=false;
				break;				
			}//if wolf can move we not have situation with blocked wolves
		}//for all wolves		 		
		return result;
	}//WolfHaveNotMoves

	private boolean WolfCanMove(Tile arg) {
		boolean canMove=false;
		int curx, cury;
		SetDx(arg.GetY());
		for (int i = 0; i < dx.length; i++) {
			curx = arg.GetX() + dx[i];
			cury = arg.GetY() + dy[i];
			if (!( (curx < 0) | (curx >= WidthNumber) | (cury >= HeightNumber) | (cury < 0))) {
				Tile tekposition = positions[curx][cury];
				if (Enabled[curx][cury]	&& !(tekposition.Empty() | tekposition.Killed())) {
					canMove=true;
					break;
				}
			}// if NOT from out of board
		}//for
		return canMove;
	}//WolfCanMove 	
	
	/**
	 * Serialises every declared field through ToJSONObject; LoadGame reads back only some of the
	 * keys.
	 */
	public String GetSaveString() {
		return this.ToJSONObject().toString();
	}

	/**
	 * Walks all declared fields by reflection, statics and constants included. The board and both
	 * char arrays get readable forms, and the rest are put as they are; a null field adds no key,
	 * because JSONObject.put removes the key for a null value.
	 */
	public JSONObject ToJSONObject() {
		JSONObject result=new JSONObject();
		Class<Board> classboard=Board.class;
		Field [] classfields=classboard.getDeclaredFields();
		for (int i=0; i<classfields.length;i++) {
			Field tekfield=classfields[i];
			try {
				String fieldname=tekfield.getName();
				if (fieldname.equals("positions")) {
					result.put(fieldname, GetJSONPositions());
				} else 
				if (fieldname.equals("wolfword")) {
					result.put(fieldname, new String(wolfword));
				} else 
				if (fieldname.equals("hiddenWolfWord")) {
					result.put(fieldname, new String(hiddenWolfWord));
				} else result.put(fieldname, tekfield.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}	 
		return result;
	}
	
	/**
	 * Writes 49 cell symbols in x-major order (EMPTY_CHAR for disabled cells), then the four wolf
	 * letters, for 53 characters in all.
	 */
	public String GetSaveStringSkiller(){
		String res="";
		for (int i = 0; i < WidthNumber; i++)
			for (int j = 0; j < HeightNumber; j++) {
				if (Enabled[i][j] ) {
					Tile tektile=positions[i][j];
					res+=tektile.GetSymbol();
				} else res+=EMPTY_CHAR;
				
			}	
		for (int i = 0; i < wolfword.length; i++) {
			res+=wolfword[i];
		}
		return res;
	}
	
	/**
	 * Reads the layout GetSaveStringSkiller writes; disabled cells have null tiles, so their
	 * characters must be EMPTY_CHAR. Characters 49 to 52 become the wolf word, and ArrangeWolfs
	 * then marks those tiles.
	 */
	public void LoadPositionFromSkiller(String strPos) {
		int counter=0;
		for (int i=0; i < Board.WidthNumber; i++) {
			for (int j=0; j < Board.HeightNumber; j++) {
				Tile tektile = positions[i][j];
				if (strPos.charAt(counter)!=Board.EMPTY_CHAR) tektile.SetSheep(strPos.charAt(counter));
				counter++;
			}
		}
		String word="";
		for (int i=0; i < Board.WolfNumber; i++) {
			word+=strPos.charAt(counter);
			counter++;
		}
		this.SetWolfWord(word);
		this.ArrangeWolfs();
	}

	/**
	 * One entry per enabled tile, in x-major order; SetPositions finds each tile again by its X
	 * and Y keys.
	 */
	private JSONArray GetJSONPositions() {
		JSONArray res=new JSONArray();
		for (int i = 0; i < WidthNumber; i++)
			for (int j = 0; j < HeightNumber; j++) {
				if (Enabled[i][j] ) {
					Tile tektile=positions[i][j];
					res.put(tektile.GetJSON());
				}
			}
		return res;
	}

	/**
	 * A parse failure leaves an empty object, so the first getInt throws, the exception is caught,
	 * and nothing after that point is restored. wolfword must already be allocated, because
	 * getChars writes into the existing arrays.
	 */
	public void LoadGame(String savedBoard) {
		// A saved game is at a player's move, so nothing is left to run from the current one.
		NeighboursToRun=new ArrayList<Tile>();
		RunningSheep=null;
		JSONObject cursave=new JSONObject();
		try {
			cursave=new JSONObject(savedBoard);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}		
		try {
			DeadSheep = cursave.getInt("DeadSheep");
			DeadWolves = cursave.getInt("DeadWolves");
			JSONArray positionToLoad=cursave.getJSONArray("positions");
			SetPositions(positionToLoad);
			String curstring=cursave.getString("wolfword");
			curstring.getChars(0, curstring.length(), this.wolfword, 0);
			curstring=cursave.getString("hiddenWolfWord");
			curstring.getChars(0, curstring.length(), this.hiddenWolfWord, 0);
			this.MessageForUser=cursave.getString("MessageForUser");
			SheepArranged=cursave.getBoolean("SheepArranged");
			WolfArranged=cursave.getBoolean("WolfArranged");			
			// The last move's pieces, saved with the board, are what a farmer's pass logs.
			loggedDeadSheep=cursave.optString("loggedDeadSheep", "");
			loggedRunningSheeps=cursave.optString("loggedRunningSheeps", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each entry updates the tile already at its X and Y; a bad entry is printed and skipped.
	 */
	private void SetPositions(JSONArray positionToLoad) {
		for (int i=0; i<positionToLoad.length();i++) {
			JSONObject tilejson;
			try {
				tilejson = positionToLoad.getJSONObject(i);
				int x = tilejson.getInt("X");
				int y = tilejson.getInt("Y");
				Tile currenttile = positions[x][y];
				currenttile.LoadFromJSON(tilejson);
			} catch (JSONException e) {
				e.printStackTrace();
			}						
		}
	}

	public boolean QuickPlayWolfWin() {
		return DeadSheep>=GameManager.preferenceDeadSheepNumber;
	}

	public String GetLoggedDeadSheep() {
		return this.loggedDeadSheep;
	}

	public String GetLoggedRunningSheeps() {
		return this.loggedRunningSheeps;
		
	}

	public String GetStringHiddenWolfWord() {		
		return new String(hiddenWolfWord);
	}

	/**
	 * Returns the first enabled tile with that symbol in x-major order, or null when no tile has
	 * it.
	 */
	public Tile GetTileFromChar(char charTile) {
		for (int i = 0; i < WidthNumber; i++)
			for (int j = 0; j < HeightNumber; j++)
				if (Enabled[i][j]) {
					Tile curtile = positions[i][j];
					if (curtile.GetSymbol() == charTile)
						return curtile;
				}// for
		return null;
	}

	/**
	 * Returns the board's own array, so changes made by a caller show up in the board.
	 */
	public char[] GetWolfWord() {
		return wolfword;
	}

	/**
	 * Adds each runner letter not yet recorded; e.g. "BD" plus a logged "DF" gives "BDF".
	 */
	public void SetStringRunningSheeps() {		
		for (int i=0; i<loggedRunningSheeps.length(); i++){
			char curchar = loggedRunningSheeps.charAt(i);			
			if (AllRunningSheeps.indexOf(""+curchar)<0){
				AllRunningSheeps+=curchar;
			}//if we first time
		}//for
	}
	
	/**
	 * Lists wolf symbols in grid scan order, killed wolves included, rather than in wolf-word
	 * order.
	 */
	public char[] WolfWordOnBoard(){
		ArrayList<Tile> res=new ArrayList<Tile>();
		for (int i = 0; i < WidthNumber; i++)
			for (int j = 0; j < HeightNumber; j++)
				if (Enabled[i][j]) {
					Tile curtile = positions[i][j];
					if (curtile.IsWolf()) res.add(curtile);
				}
		char [] result=new char[res.size()];
		for (int i=0;i<res.size(); i++){
			result[i]=res.get(i).GetSymbol();
		}
		return result;
	}

	/**
	 * Collects living, occupied tiles with no living, occupied neighbour; wolves count as
	 * neighbours.
	 */
	public ArrayList<Tile> GetIsolatedSheeps() {
		ArrayList<Tile> res=new ArrayList<Tile>();
		for (int i=0; i<WidthNumber; i++){
			for (int j=0; j<HeightNumber; j++)				
				if (Enabled[i][j]) {
					Tile curtile=positions[i][j];
					if (!(curtile.Killed() | curtile.Empty())) {
						ArrayList<Tile> neighbours=GetNeighbours(curtile); 
						if (neighbours.size()==0) {
							res.add(curtile);
						}
					}//if not killed or empty tile
				}//if	
		}
		return res;
	}

	/**
	 * Farmer moves are checked only for an occupied target. Wolf moves also need every running
	 * sheep adjacent to the kill and every destination enabled and empty; a destination off the
	 * playable cells has no tile.
	 */
	public boolean CorrectMove(Move move) {
		boolean result=false;
		Tile firsttile; 
		// The killed tile is found by the first letter of getDeadSheep, on the board as it stands
		// before the move.
		firsttile=GetTileFromChar(move.getDeadSheep().charAt(0));
		if (move.isWolf()) {
			if (firsttile.Empty() | firsttile.Killed()) {
				Log.e("ERROR","Error in wolf opponent move - wrong killed tile");
				return result;
			}//if no killed or empty tile
			ArrayList<Tile> neighbours=GetNeighbours(firsttile);
			char[] runningsheeps=move.getRunningSheeps();
			for (int i=0; i<runningsheeps.length; i++){
				Tile tektile=GetTileFromChar(runningsheeps[i]);
				if (!neighbours.contains(tektile)) {
					Log.e("ERROR","Error in wolf opponent move - wrong running sheep tile");
					return result;
				}//if no neighbour of killed sheep
			}//if not contains
			String destRunningSheeps=move.getDestRunningSheeps();
			Tile[] dest=GetDestinationTiles(destRunningSheeps);
			for (int i=0;i<dest.length;i++){
				Tile tektile=dest[i];				
				if (
					(tektile == null) || (!Enabled[tektile.GetX()][tektile.GetY()]) || (!(tektile.Empty()))
					) {
					Log.e("ERROR","Error in wolf opponent move - wrong destination of running sheep ");
					return result;
				}//if incorrect destination 
			}//for destination
		}//if wolf 
		else {			
			if (firsttile.Empty()) {
				Log.e("ERROR","Error in farmer opponent move");
				return result;
			}//if empty tile
		}//else farmer
		return true;
	}

	/**
	 * Splits on "|"; the leading "|" that GetDestRunningSheep writes yields no empty token. E.g.
	 * "|3;1|4;2" gives the tiles at (3,1) and (4,2).
	 */
	private Tile[] GetDestinationTiles(String destRunningSheeps) {		
		String nexttoken;
		StringTokenizer sr=new StringTokenizer(destRunningSheeps,SEPARATOR1);
		Tile[] result=new Tile[sr.countTokens()];
		int i=0;
		while (sr.hasMoreTokens()){
			nexttoken=sr.nextToken();
			Tile tektile=GetDestinationTileFromString(nexttoken);
			result[i]=tektile;
			i++;
		}//while
		return result;
	}//GetDestinationTiles

	/**
	 * Reads one digit at index 0 for x and one at index 2 for y, so coordinates are 0 to 6 and the
	 * separator at index 1 is not checked. A disabled cell yields null.
	 */
	private Tile GetDestinationTileFromString(String dest) {
		int tekx=Integer.valueOf(""+dest.charAt(0));
		int teky=Integer.valueOf(""+dest.charAt(2));
		return positions[tekx][teky];
	}

	/**
	 * Uses each runner's current tile, so the string shows where those sheep stand when it is
	 * called, e.g. "|3;1|4;2".
	 */
	public String GetDestRunningSheep() {
		String result="";
		for (int i=0; i<loggedRunningSheeps.length(); i++){
			char tekchar=loggedRunningSheeps.charAt(i);
			Tile tektile=GetTileFromChar(tekchar);
			result=result+SEPARATOR1+tektile.GetX()+SEPARATOR2+tektile.GetY();
		}
		return result;
	}

	/**
	 * Farmer move: one tile. Wolf move: the killed tile, then one destination per runner. E.g.
	 * dead "K", runners "BD" and destinations "|3;1|4;2" give [K's tile, (3,1), (4,2)], which
	 * makeMove reads at 0 and makeRun at 1 and 2. A berserk move gives one tile per dead letter.
	 */
	public Tile[] ConvertToTileArray(Move move) {
		Tile tektile;
		Tile[] result;		
		if (!move.isBerserk()) {			
			result = new Tile[move.isWolf()?move.getRunningSheeps().length+1:1];
			char tekchar=move.getDeadSheep().charAt(0);
			tektile=GetTileFromChar(tekchar);
			result[0]=tektile;
			if (move.isWolf()) {
				Tile[] dest=GetDestinationTiles(move.getDestRunningSheeps());
				for (int i=1;i<result.length;i++){
					result[i]=dest[i-1];
				}//for
			}//if wolf
		} else {
			result = new Tile[move.getDeadSheep().length()];
			for (int i=0; i<move.getDeadSheep().length(); i++){
				char tekchar=move.getDeadSheep().charAt(i);
				tektile=GetTileFromChar(tekchar);
				result[i]=tektile;
			}//for
		}//berserk		
		return result;
	}//ConvertToTileArray

	/**
	 * BerserkMove starts null, so this has to run before AddTileToBerserkMove.
	 */
	public void ClearBerserkMove() {
		BerserkMove=new ArrayList<Tile>();
	}

	/**
	 * Records the tile from the latest kill; GetBerserkDeadSheep turns the list back into letters
	 * in the order they were added.
	 */
	public void AddTileToBerserkMove() {		
		BerserkMove.add(currentKilledSheep);		
	}

	public String GetBerserkDeadSheep() {
		String res="";
		for (int i=0; i<BerserkMove.size();i++){
			Tile tektile= BerserkMove.get(i);
			res+=tektile.GetSymbol();
		}
		return res;
	}

	/**
	 * Only stored and returned here; the board itself never reads it.
	 */
	public boolean isAIMoved() {
		return AIMoved;
	}
	
	public void setAIMoved(boolean aIMoved) {
		AIMoved = aIMoved;
	}
	
	public int GetDeadSheepNumber() {
		return DeadSheep;
	}

}// Board class
