/*
 * Describes one participant: a side id, whether a person controls it, whether it plays the wolf, a
 * score that starts at zero and a network player link. The two constructors differ only in how the
 * human flag and the network link are set; the other members just read this state back.
 */
package cyleren.android.mutton.game;

import java.util.Random;

import cyleren.android.mutton.multiplayer.ePlayer;

public class Player {
	public static final int RedPlayer = 1;
	public static final int BluePlayer = 2;
	public static final int[] ZeroRunV = {0};
	public static final int[] EmptyRunV = {-1,-1,-1};
	private static Random rand = new Random();
	
	private int Id; //0 - none, //1-red, 2- blue
	private int Score;
	private boolean Human;
	private int Dice;
	private boolean Wolf;
    private ePlayer netplayer;
	
	public Player(int id, boolean human,boolean wolf) {
		Id = id;
		Human = human;
		Score = 0;
		Wolf = wolf;
		netplayer = ePlayer.NONE; 
	}
	/**
	 * The networked form always marks the player human, while the local form leaves the link at
	 * ePlayer.NONE.
	 */
	public Player(int id, ePlayer nPlayer,boolean wolf) {
		Id = id;
		netplayer = nPlayer;
		Wolf = wolf;
		Score = 0;
		Human = true;
	}

	public boolean isHuman() {
		return Human;
	}

	/**
	 * isRed and isBlue compare with the constants, so an id of 0 answers false to both.
	 */
	public boolean isRed() {
		return Id == RedPlayer;
	}

	public boolean isBlue() {
		return Id == BluePlayer;
	}
	
	public boolean isWolf(){
		return Wolf;
	}

	public int GetId() {
		return Id;
	}

	public int GetScore(){
		return Score;
	}

	public ePlayer Netplayer() {
		return netplayer;
	}	

	
}
