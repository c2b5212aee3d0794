/*
 * Identifies a multiplayer player: nobody, the opponent, or the local player.
 */
package cyleren.android.mutton.multiplayer;

//for Multyplayer



public enum ePlayer
{

    NONE, OPPONENT, ME
}
