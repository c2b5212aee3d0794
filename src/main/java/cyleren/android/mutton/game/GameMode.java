/*
 * Declares the four game modes as enum constants, with no behaviour attached.
 */
package cyleren.android.mutton.game;

public enum GameMode {
	AIFARMER, AIWOLf, FULLMODE, TWOPLAYER;
};
