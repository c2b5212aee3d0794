/*
 * Holds the integer codes for game phases and turn states, each an offset from MODE_START_GAME, so
 * the thirteen constants take the distinct values 1 through 13.
 */
package cyleren.android.mutton.game;

public class GameState {


	public static final int MODE_START_GAME = 1;
	public static final int MODE_TURN_TAKE = MODE_START_GAME+1;
	public static final int MODE_TURN_MOVEAWAY = MODE_START_GAME+2;
	public static final int MODE_END_TURN =  MODE_START_GAME+3;
	public static final int MODE_PC_TURN = MODE_START_GAME+4;
	public static final int MODE_END_GAME = MODE_START_GAME+5;
	public static final int MODE_ARRANGEMENT = MODE_START_GAME+6;
	/**
	 * BERSERK is 9, one above MODE_WOLF_PASS (8), which is declared after it, so declaration order
	 * does not match numeric order; a new code must avoid 1 to 13 to stay distinct.
	 */
	public static final int BERSERK = MODE_START_GAME+8;
	public static final int MODE_WOLF_PASS = MODE_START_GAME+7;
	public static final int MODE_FARMERPASS = MODE_START_GAME+9;
	public static final int MODE_ANOTHERPLAYER = MODE_START_GAME+10;
	public static final int MODE_ARRANGEMENTONLINE = MODE_START_GAME+11;
	public static final int MODE_NULLMOVE = MODE_START_GAME+12;

	
}
