package cyleren.android.mutton.calc;

public class Hex {
	public static int R;
	public static int H;
	public static int A=51;
	public static int B;
	public static int S=30;
	public static int HalfA;	
	
	public static float TSizeA12;
	public static float TSizeA15;	
	public static float TSizeA20;
	public static float TSizeA40;
	public static float TSizeA25;
	
	
	/**
	 * Integer division: height=600 gives S=50, H=25, R=43, B=100, A=86; every text size derives
	 * from A.
	 */
	public static void SetParams(int width, int height)
	{
		S = height / 12;
		double angle = Math.PI/6;
		H = (int) (S * Math.sin(angle));
		R = (int) (S * Math.cos(angle));
		B = S + 2 * H;
		A = 2 * R;
		TSizeA12 = (float) (A/1.2);
		TSizeA15 = (float) (A/1.5);	
		TSizeA20 = A/2;
		TSizeA40 = A/4;
		TSizeA25 = (float) (A/2.5);
	};
	
}
