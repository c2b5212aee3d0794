package cyleren.android.mutton;

import static cyleren.android.mutton.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.supactivity.GameWindow;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private GameView view;

	@After
	public void StopGame() {
		if (view != null)
			StopSurface(view);
	}

	private Tile FindTile(Board board, boolean wolf) {
		for (int i = 0; i < Board.WidthNumber; i++)
			for (int j = 0; j < Board.HeightNumber; j++)
				if (Board.Enabled[i][j]) {
					Tile tile = board.positions[i][j];
					if (!tile.Empty() && !tile.Killed() && tile.IsWolf() == wolf)
						return tile;
				}
		return null;
	}

	@Test
	public void farmerShootsAWolfAfterTheAiWolfMoved() {
		Mutton mutton = StartMutton();
		mutton.findViewById(R.id.ButtonNewGame).performClick();
		GameWindow window = StartNext(mutton, GameWindow.class);
		view = (GameView) window.findViewById(R.id.game);
		StartSurface(view);
		WaitForMode(view, 2);
		Board board = GetBoard(view);
		assertEquals(1, board.GetDeadSheepNumber() + board.GetStringHiddenWolfWord().replace("?", "").length());
		Tile wolf = FindTile(board, true);
		TouchTile(view, wolf);
		WaitFor("the wolf's letter", () -> board.GetStringHiddenWolfWord().indexOf(wolf.GetSymbol()) >= 0);
		assertTrue(wolf.Killed());
	}
}
