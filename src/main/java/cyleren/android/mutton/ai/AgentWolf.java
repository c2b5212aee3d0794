package cyleren.android.mutton.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import cyleren.android.mutton.GameManager;
import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.log.GameLog;

/**
* Class that generates moves for the Wolf
 */
public class AgentWolf extends Aiagent {

    /**
     * Constants for tile value calculation
     */
    private final static int SheepNeighbourBonus = 3;
    /**
     * Level 2 value of a sheep: two sheep neighbours plus one wolf still running gives 3 + 3 - 4 =
     * 2.
     */
    private final static int SheepNeighbourBonus2 = 1;
    private final static int WolfNearEmptyBonus = 1;
    private final static int WolfAlreadyRunBonus = -2;
    /**
     * Applied when the wolf's symbol is still in Board.AllRunningSheeps. The smaller penalty, -2,
     * is applied otherwise.
     */
    private final static int WolfNotRunBonus = -4;

    /**
     * Stores the primary move list
     */
    private ArrayList<Tile> SheepsToKill;

    /**
     * The sheeps next to the killed one
     */
    private ArrayList<Tile> DeadSheepNeighbours;

    /**
     * The empty tiles list
     */
    private ArrayList<Tile> EmptyTiles;

    private Random Rand = new Random();

    private String RunningSheeps;

    private String WolfWord;

    private Board GameBoard;

    /**
     * Method that sets the board to be used in move calculation
     *
     * @param board The board to be used by the AgentWolf
     */
    @Override
    public void SetBoard(final Board board) {
        GameBoard = board;
    }

    /**
     * Returns the best sheep to be eaten or moved according to playing level
     */
    @Override
    public Tile[] GetBestMove(final GameLog log, final boolean WolfPassed) {
        // Slot 0 holds the sheep to kill. Slots 1 onward hold one empty tile per neighbour of that
        // sheep, and unused slots stay null. Seven nulls are returned for a level other than 1 to
        // 3.
        Tile result[] = new Tile[7];
        switch (GameManager.preferenceLevel) {
            case 1:
                result = GetBestMoveLevel1();
                break;
            case 2:
                result = GetBestMoveLevel2();
                break;
            case 3:
                result = GetBestMoveLevel3();
                break;
        }
        return result;
    }

    /**
     * Private function that returns the best move according to difficult
     * level 1
     *
     * @return the best move
     */
    private Tile[] GetBestMoveLevel1() {
        Tile result[];
        result = new Tile[7];

        /* Creates the list of the sheeps that can be killed*/
        SetSheepsToKill();

        /* Random for the choice of the move*/
        Random rand = new Random();

        /**
         * Sets the value of the sheeps according to the number
         * of their neighbours
         */
        SetValueMostNeighboursLevel1(SheepsToKill);

        // Picks one of the last three entries of the sorted list, or of all of them when it holds
        // fewer.
        int moveindex = (SheepsToKill.size() - 1) - rand.nextInt(Math.min(3, SheepsToKill.size()));
        Tile deadsheep = SheepsToKill.get(moveindex);
        result[0] = deadsheep;
        SetDeadSheepNeighbours(deadsheep);

        /* Sets the list of empty tiles*/
        SetEmptyTiles(deadsheep);

        // Each neighbour of the dead sheep gets its own empty tile. Removing the chosen tile keeps
        // it from being given twice.
        for (int i = 0; i < DeadSheepNeighbours.size(); i++) {

            // The last three (or fewer) are taken again from the shrinking list on each pass.
            int tileindex = (EmptyTiles.size() - 1) - rand.nextInt(Math.min(3, EmptyTiles.size()));

            result[i + 1] = EmptyTiles.get(tileindex);
            EmptyTiles.remove(EmptyTiles.get(tileindex));
        }

        return result;
    }

    /**
     * Private function that returns the best move according
     * to difficult level 2
     *
     * @return the best move
     */
    private Tile[] GetBestMoveLevel2() {
        Tile result[];
        result = new Tile[7];

        /* Creates the list of the sheeps that can be killed */
        SetSheepsToKill();

        /* Random for the choice of the move*/
        Random rand = new Random();

        /**
         * Sets the value of the sheeps according to the kind
         * of their neighbours
         */
        SetValueMostNeighboursLevel2(SheepsToKill);

        int moveindex = (SheepsToKill.size() - 1) - rand.nextInt(Math.min(3, SheepsToKill.size()));
        Tile deadsheep = SheepsToKill.get(moveindex);
        result[0] = deadsheep;
        SetDeadSheepNeighbours(deadsheep);

        /* Sets the list of empty tiles*/
        SetEmptyTiles(deadsheep);

        for (int i = 0; i < DeadSheepNeighbours.size(); i++) {

            int tileindex = (EmptyTiles.size() - 1) - rand.nextInt(Math.min(3, EmptyTiles.size()));

            result[i + 1] = EmptyTiles.get(tileindex);
            EmptyTiles.remove(EmptyTiles.get(tileindex));
        }

        return result;
    }

    /**
     * Private function that returns the best move according
     * to difficult level 3
     *
     * @return the best move
     */
    private Tile[] GetBestMoveLevel3() {
        Tile result[];
        result = new Tile[7];

        /* Creates the list of the sheeps that can be killed*/
        SetSheepsToKill();

        /* Random for the choice of the move*/
        Random rand = new Random();

        /**
         * Sets the value of the sheeps according to the kind
         * of their neighbours
         */
        SetValueMostNeighboursLevel2(SheepsToKill);

        int moveindex = (SheepsToKill.size() - 1) - rand.nextInt(Math.min(3, SheepsToKill.size()));
        Tile deadsheep = SheepsToKill.get(moveindex);
        result[0] = deadsheep;
        SetDeadSheepNeighbours(deadsheep);

        /* Sets the list of empty tiles*/
        SetEmptyTilesLevel3(deadsheep);

        for (int i = 0; i < DeadSheepNeighbours.size(); i++) {

            int tileindex = (EmptyTiles.size() - 1) - rand.nextInt(Math.min(3, EmptyTiles.size()));

            result[i + 1] = EmptyTiles.get(tileindex);
            EmptyTiles.remove(EmptyTiles.get(tileindex));
        }

        return result;
    }

    /**
     * The method for determining the value of the sheep according to
     * the number of their neighbours. The bigger is the number, the greater
     * is the value of the sheep
     *
     * @param sheeps The sheeps for which the value is set
     */
    private void SetValueMostNeighboursLevel1(final ArrayList<Tile> sheeps) {
        for (int i = 0; i < sheeps.size(); i++) {
            Tile tektile = sheeps.get(i);
            // Value is simply the neighbour count, so a sheep with 4 neighbours has value 4.
            tektile.SetValue(GameBoard.GetNeighbours(tektile).size());
        }
        Collections.sort(sheeps, Tile.tileValue);
    }

    /**
     * The method for determining the value of the sheep according
     * to the best difficult level
     *
     * @param sheeps the sheeps for which the value is set
     */
    private void SetValueMostNeighboursLevel2(final ArrayList<Tile> sheeps) {
        for (int i = 0; i < sheeps.size(); i++) {
            Tile tektile = sheeps.get(i);
            ArrayList<Tile> neighbours = GameBoard.GetNeighbours(tektile);
            int tekvalue = 0;
            for (int j = 0; j < neighbours.size(); j++) {
                Tile ntile = neighbours.get(j);
                if (ntile.IsWolf()) {
                    String tekstr = "" + ntile.GetSymbol();
                    if (Board.AllRunningSheeps.indexOf(tekstr) >= 0) {
                        tekvalue += WolfNotRunBonus;
                    } else {
                        tekvalue += WolfAlreadyRunBonus;
                    }
                } else {
                    tekvalue += SheepNeighbourBonus;
                }
            }
            // SetValue writes onto the board's own Tile, replacing any value set earlier.
            tektile.SetValue(tekvalue);
        }
        Collections.sort(sheeps, Tile.tileValue);
    }

    /**
     * Creates the list of the empty tiles that are not near the dead sheep,
     * valued by their sheep neighbours
     *
     * @param deadsheep The tile of killed sheep for which the empty tiles list is created
     */
    private void SetEmptyTiles(final Tile deadsheep) {
        ArrayList<Tile> TilesNearDeadSheep = GameBoard.GetTilesNear(deadsheep);
        EmptyTiles = new ArrayList<Tile>();
        // The board is a 7 by 7 grid, and only positions enabled in Board.Enabled are used.
        for (int i = 0; i < Board.WidthNumber; i++) {
            for (int j = 0; j < Board.HeightNumber; j++) {
                if (Board.Enabled[i][j]) {
                    Tile tektile = GameBoard.positions[i][j];
                    if (tektile.Empty()) {
                        int tekTileValue = 0;
                        ArrayList<Tile> neighbours =
                                GameBoard.GetNeighbours(tektile);
                        for (int m = 0; m < neighbours.size(); m++) {
                            Tile ntile = neighbours.get(m);
                            if (!ntile.IsWolf()) {
                                tekTileValue += SheepNeighbourBonus;
                            }
                        }
                        // The value is worked out for every empty tile, but tiles from
                        // GetTilesNear(deadsheep) are left out of the list.
                        if (!TilesNearDeadSheep.contains(tektile)) {
                            tektile.SetValue(tekTileValue);
                            EmptyTiles.add(tektile);
                        }
                    }
                }
            }
        }
        Collections.sort(EmptyTiles, Tile.tileValue);
    }

    /**
     * Creates the list of the empty tiles that are not near the dead sheep,
     * valued by their neighbours and the neighbours of those
     *
     * @param deadsheep The tile of killed sheep for which the empty tiles list is created
     */
    private void SetEmptyTilesLevel3(final Tile deadsheep) {
        ArrayList<Tile> TilesNearDeadSheep = GameBoard.GetTilesNear(deadsheep);
        EmptyTiles = new ArrayList<Tile>();
        for (int i = 0; i < Board.WidthNumber; i++) {
            for (int j = 0; j < Board.HeightNumber; j++) {
                if (Board.Enabled[i][j]) {
                    Tile tektile = GameBoard.positions[i][j];
                    if (tektile.Empty()) {
                        int tekTileValue = 0;
                        ArrayList<Tile> neighbours =
                                GameBoard.GetNeighbours(tektile);
                        for (int m = 0; m < neighbours.size(); m++) {
                            Tile ntile = neighbours.get(m);
                            if (!ntile.IsWolf()) {
                                tekTileValue += SheepNeighbourBonus;
                            } else {
                                tekTileValue += WolfNearEmptyBonus;
                            }
                            ArrayList<Tile> neighbours2 = GameBoard.GetNeighbours(ntile);

                            // Example: one sheep neighbour with 4 neighbours gives 3 + 4. A wolf
                            // neighbour with 3 neighbours adds 1 + 3. The total is 11.
                            tekTileValue += neighbours2.size() * SheepNeighbourBonus2;

                        }
                        if (!TilesNearDeadSheep.contains(tektile)) {
                            tektile.SetValue(tekTileValue);
                            EmptyTiles.add(tektile);
                        }
                    }
                }
            }
        }
        Collections.sort(EmptyTiles, Tile.tileValue);
    }

    /**
     * Sets the list of the neighbours of the killed sheep
     */
    private void SetDeadSheepNeighbours(final Tile deadsheep) {
        DeadSheepNeighbours = GameBoard.GetNeighbours(deadsheep);
    }

    /**
     * Creates the list of the sheeps that can be killed
     */
    private void SetSheepsToKill() {
        SheepsToKill = new ArrayList<Tile>();
        ArrayList<Tile> tekWolfNeighbours = new ArrayList<Tile>();
        for (int i = 0; i < Board.WidthNumber; i++) {
            for (int j = 0; j < Board.HeightNumber; j++) {
                if (Board.Enabled[i][j]) {
                    Tile tektile = GameBoard.positions[i][j];
                    // Only wolves not yet killed contribute. A sheep appears once for each such
                    // wolf whose list includes it, which raises its chance of being picked.
                    if (tektile.IsWolf()) {
                        if (!tektile.Killed()) {
                            ArrayList<Tile> curNeighbours =
                                    GameBoard.GetNeighboursWithoutWolves(tektile);
                            SheepsToKill.addAll(curNeighbours);
                            tekWolfNeighbours.addAll(GameBoard.GetNeighbours(tektile));
                        }
                    }
                }
            }
        }
        // With no sheep next to a live wolf, a live wolf next to another is eaten instead.
        if (SheepsToKill.isEmpty()) {
            SheepsToKill = tekWolfNeighbours;
        }
    }

}
