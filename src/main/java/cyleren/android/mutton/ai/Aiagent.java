package cyleren.android.mutton.ai;

import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.log.GameLog;

/**
 * Base for the computer players. SetBoard must come before GetBestMove, because both subclasses
 * read the board they are given there.
 */
public abstract class Aiagent {

    /**
     * abstract method that sets the game board to be used by agent for
     * move calculation
     *
     * @param board The Board to be used by the agent.
     */
    public abstract void SetBoard(final Board board);

    /**
     * abstract method that returns the move of the Agent
     *
     * @param log        The log of the game (the moves done before)
     * @param WolfPassed the boolean that points out if the Wolf has passed
     * @return the tiles of the move
     */
    public abstract Tile[] GetBestMove(final GameLog log, final boolean WolfPassed);
}
