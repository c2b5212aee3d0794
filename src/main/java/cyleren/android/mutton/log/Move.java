package cyleren.android.mutton.log;

/**
 * One logged move. A wolf move holds the killed sheep, the sheep that ran (in the order they ran)
 * and their destinations as "|x;y" per sheep; a farmer move holds the shot piece; a berserk move
 * holds every piece shot in it.
 */
public class Move {

	private static final String SEPARATOR = ",";

	private boolean Wolf;
	private String DeadSheep;
	private String RunningSheeps;
	private String DestRunningSheeps;
	private int Number;
	private boolean Berserk;

	public Move(boolean wolf, String deadSheep, String runningSheeps,
			String destRunningSheeps, int number) {
		this(wolf, deadSheep, runningSheeps, destRunningSheeps, number, false);
	}

	public Move(boolean wolf, String deadSheep, String runningSheeps,
			String destRunningSheeps, int number, boolean berserk) {
		Wolf = wolf;
		DeadSheep = deadSheep;
		RunningSheeps = runningSheeps;
		DestRunningSheeps = destRunningSheeps;
		Number = number;
		Berserk = berserk;
	}

	/**
	 * Reads back what GetSkillerString writes.
	 */
	public Move(String skillerString) {
		String[] tekfields = skillerString.split(SEPARATOR, -1);
		Wolf = tekfields[0].equals("1");
		DeadSheep = tekfields[1];
		RunningSheeps = tekfields[2];
		DestRunningSheeps = tekfields[3];
		Number = Integer.parseInt(tekfields[4]);
		Berserk = tekfields[5].equals("1");
	}

	/**
	 * e.g. "1,D,BC,|3;4|5;2,7,0": wolf flag, killed sheep, running sheep, destinations, move
	 * number, berserk flag.
	 */
	public String GetSkillerString() {
		return (Wolf ? "1" : "0") + SEPARATOR + DeadSheep + SEPARATOR + RunningSheeps
				+ SEPARATOR + DestRunningSheeps + SEPARATOR + Number + SEPARATOR
				+ (Berserk ? "1" : "0");
	}

	public boolean isWolf() {
		return Wolf;
	}

	public boolean isBerserk() {
		return Berserk;
	}

	public String getDeadSheep() {
		return DeadSheep;
	}

	public char[] getRunningSheeps() {
		return RunningSheeps.toCharArray();
	}

	public String getDestRunningSheeps() {
		return DestRunningSheeps;
	}
}
