package cyleren.android.mutton.log;

import java.util.ArrayList;

/**
 * The moves of one game in the order they were made.
 */
public class GameLog {

	private static final String SEPARATOR = "#";

	private ArrayList<Move> Moves;

	public GameLog() {
		Moves = new ArrayList<Move>();
	}

	public void AddMove(Move move) {
		Moves.add(move);
	}

	public int Size() {
		return Moves.size();
	}

	public Move GetMove(int index) {
		return Moves.get(index);
	}

	public Move[] GetMoveArray() {
		return Moves.toArray(new Move[Moves.size()]);
	}

	public String GetSaveString() {
		String result = "";
		for (int i = 0; i < Moves.size(); i++) {
			result += Moves.get(i).GetSkillerString() + SEPARATOR;
		}
		return result;
	}

	/**
	 * Replaces the moves with those of a GetSaveString result.
	 */
	public void Load(String saveString) {
		Moves = new ArrayList<Move>();
		String[] tekmoves = saveString.split(SEPARATOR);
		for (int i = 0; i < tekmoves.length; i++) {
			if (!tekmoves[i].equals(""))
				Moves.add(new Move(tekmoves[i]));
		}
	}
}
