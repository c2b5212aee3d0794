/*
 * Models one hex cell of the board: its grid coordinates, whether an animal stands on it, and
 * whether that animal is a wolf or killed. It also holds the symbol that labels the animal and a
 * numeric value that the tileValue comparator sorts by. The draw methods all place the cell with
 * the same hex formula and differ in what they paint on top. MoveSheep moves an animal between
 * cells, and GetJSON and LoadFromJSON save and restore the animal state.
 */
package cyleren.android.mutton.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;
import java.util.Comparator;

import cyleren.android.mutton.GameManager;
import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.calc.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class Tile {
	/**
	 * Symbol for a cell with no animal; MoveSheep puts it back on the cell it leaves.
	 */
	private static final char DefSymbol = '0';
	private char symbol;

	private boolean sheep;
	private boolean wolf = false;
	private int X;
	private int Y;
	private Rect touchRect;
	private int value;
	private boolean Killed;

	public int GetValue() {
		return value;
	}

	public void SetValue(int v) {
		this.value = v;
	}


	/**
	 * A new cell has no animal, no wolf and a value of 0, since sheep and wolf start false.
	 */
	Tile(int PX, int PY) {
		X = PX;
		Y = PY;
		symbol = DefSymbol;
		Killed = false;
		value = 0;
	}

	public int GetY() {
		return Y;
	}

	public int GetX() {
		return X;
	}

	public boolean IsWolf() {
		return wolf;
	}

	public char GetSymbol() {
		return symbol;
	}

	public boolean Empty() {
		return (!sheep);
	}

	public void SetSheep(char sheepchar) {
		sheep = true;
		symbol = sheepchar;
	}

	/**
	 * Debug view: text colour shows the state, yellow for a killed wolf, black for a live wolf,
	 * white for a killed sheep and red for a live one, followed by the cell's own coordinates.
	 */
	public void DrawDebug(Canvas c, int i, int j, Drawable img) {
		int tekx, teky;
		// For i=2, j=1 the cell sits at borderLeft + 2A + R across and borderUp + S + H down; i
		// and j set the position, not the tile's X and Y.
		if (j % 2 == 0) {
			tekx = GameManager.borderLeft + (Hex.A) * i;
		} else {
			tekx = GameManager.borderLeft + (Hex.A) * i + Hex.R;
		}
		teky = GameManager.borderUp + (Hex.S + Hex.H) * j;
		Drawable tekImage = img;
		tekImage.setBounds(tekx, teky, tekx + Hex.A, teky + 2 * (Hex.S));
		tekImage.draw(c);

		Resource.RedPaint.setTextSize(Hex.TSizeA25);
		if (sheep) {
			// подписываем животное
			tekImage = Resource.imgSheepBoard;
			tekImage.setBounds(tekx, teky, tekx + Hex.A, teky + 2 * (Hex.S));
			Resource.RedPaint.setTextSize(Hex.TSizeA25);
			Resource.BlackPaint.setTextSize(Hex.TSizeA25);
			Resource.WhitePaint.setTextSize(Hex.TSizeA25);
			Resource.BluePaint.setTextSize(Hex.TSizeA25);
			Resource.YellowPaint.setTextSize(Hex.TSizeA25);

			if (wolf) {
				if (Killed) {
					c.drawText(symbol + "", tekx + Hex.R, teky + Hex.R + Hex.A
							/ 4, Resource.YellowPaint);
				} else {
					c.drawText(symbol + "", tekx + Hex.R, teky + Hex.R + Hex.A
							/ 4, Resource.BlackPaint);
				}
			} else {
				if (Killed) {
					c.drawText(symbol + "", tekx + Hex.R, teky + Hex.R + Hex.A
							/ 4, Resource.WhitePaint);
				} else {
					c.drawText(symbol + "", tekx + Hex.R, teky + Hex.R + Hex.A
							/ 4, Resource.RedPaint);
				}
			}
		}
			// The coordinate label is drawn even on empty cells, in a larger size than the symbol.
			Resource.BluePaint.setTextSize(Hex.TSizeA40);
			c.drawText(GetX() + " " + GetY(), tekx + Hex.A / 4, teky + Hex.R,
					Resource.BluePaint);
	}

	/**
	 * Paints the hex background, then any animal; an empty cell shows only the background.
	 */
	public void Draw(Canvas c, int i, int j, Drawable img, boolean playerwolf) {
		int tekx, teky;
		if (j % 2 == 0) {
			tekx = GameManager.borderLeft + (Hex.A) * i;
		} else {
			tekx = GameManager.borderLeft + (Hex.A) * i + Hex.R;
		}
		teky = GameManager.borderUp + (Hex.S + Hex.H) * j;
		Drawable tekImage = img;
		tekImage.setBounds(tekx, teky, tekx + Hex.A, teky + 2 * (Hex.S));
		tekImage.draw(c);

		Resource.RedPaint.setTextSize(Hex.TSizeA25);
		Resource.BlackPaint.setTextSize(Hex.TSizeA25);
		Paint CurPaint;
		// Symbols listed in Board.AllRunningSheeps are labelled in black, all others in red.
		if (Board.AllRunningSheeps.indexOf(symbol+"")>=0)
		 {CurPaint = Resource.BlackPaint;}
		else 
		 {CurPaint = Resource.RedPaint;}
		if (sheep) {
			// рисуем животное
			if (wolf) {
				if (Killed) {
					tekImage = Resource.imgDeadWolfBoard;
					tekImage.setBounds(tekx, teky, tekx + Hex.A,
							teky + 2 * (Hex.S));
					tekImage.draw(c);
				} else {
					// A live wolf shows as a wolf only when playerwolf is true; otherwise it is
					// drawn as a sheep with the sheep label colour. A killed wolf gets no label.
					if (playerwolf) {
						tekImage = Resource.imgWolfBoard;
						tekImage.setBounds(tekx, teky, tekx + Hex.A,
								teky + 2 * (Hex.S));
						tekImage.draw(c);
						c.drawText(symbol + "", tekx + Hex.R, teky + Hex.R
								+ Hex.A / 4, Resource.RedPaint);
					} else {
						tekImage = Resource.imgSheepBoard;
						tekImage.setBounds(tekx, teky, tekx + Hex.A,
								teky + 2 * (Hex.S));
						tekImage.draw(c);
						c.drawText(symbol + "", tekx + Hex.R, teky + Hex.R
								+ Hex.A / 4, CurPaint);
					}
				}
			} else {
				if (Killed) {
					tekImage = Resource.imgDeadSheepBoard;
					tekImage.setBounds(tekx, teky, tekx + Hex.A,
							teky + 2 * (Hex.S));
					tekImage.draw(c);
					// On a killed sheep the label starts R/1.3 in from the left edge instead of R,
					// to fit the dead sheep image.
					c.drawText(symbol + "", (int) (Hex.R / 1.3) + tekx, teky
							+ Hex.R + Hex.A / 4, CurPaint);
				} else {
					tekImage = Resource.imgSheepBoard;
					tekImage.setBounds(tekx, teky, tekx + Hex.A,
							teky + 2 * (Hex.S));
					tekImage.draw(c);
					c.drawText(symbol + "", tekx + Hex.R, teky + Hex.R + Hex.A
							/ 4, CurPaint);
				}
			}
		}
	}

	public void SetWolf() {
		wolf = true;
	}

	public void SetKilled(boolean killed) {
		this.Killed = killed;
	}

	public Boolean Killed() {
		return this.Killed;
	}

	/**
	 * Carries the animal, symbol and wolf flag over, but not Killed or value. If destination is
	 * this tile, the cell ends up empty because the clearing runs last.
	 */
	public void MoveSheep(Tile destination) {
		destination.sheep = true;
		destination.symbol = this.symbol;
		destination.wolf = this.wolf;

		this.symbol = DefSymbol;
		this.sheep = false;
		this.wolf = false;
	}

	public JSONObject GetJSON() {
		Field[] classfields;
		JSONObject result = new JSONObject();
		
		// Every declared field, static ones included, is written under its own name. A failing
		// field is printed and skipped, so the method always returns an object.
		classfields=Tile.class.getDeclaredFields();
		for (int i=0 ;i<classfields.length;i++ ){
			Field tekfield=classfields[i];
			try {
				result.put(tekfield.getName(),tekfield.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Restores only the animal state; X, Y, value and touchRect keep what the constructor set. A
	 * missing key stops the reads at that point, leaving the earlier fields loaded.
	 */
	public void LoadFromJSON(JSONObject tilejson) {
		
		try {
			Killed = tilejson.getBoolean("Killed");
			sheep = tilejson.getBoolean("sheep");
			// GetJSON stores symbol as a Character, so the first character of its text is the
			// symbol itself.
			symbol = tilejson.get("symbol").toString().charAt(0);
			wolf = tilejson.getBoolean("wolf");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Sorts ascending by value; for values 3 and 7 compare returns -4, so the tile with 3 comes
	 * first.
	 */
	public static Comparator<Tile> tileValue = new Comparator<Tile>() {

		@Override
		public int compare(Tile t1, Tile t2) {
			int Value1 = t1.GetValue();
			int Value2 = t2.GetValue();
			return Value1-Value2;
		}};

	public void DrawHexOnly(Canvas c, int i, int j, Drawable img, boolean wolf) {
		int tekx, teky;
		if (j % 2 == 0) {
			tekx = GameManager.borderLeft + (Hex.A) * i;
		} else {
			tekx = GameManager.borderLeft + (Hex.A) * i + Hex.R;
		}
		teky = GameManager.borderUp + (Hex.S + Hex.H) * j;
		Drawable tekImage = img;
		tekImage.setBounds(tekx, teky, tekx + Hex.A, teky + 2 * (Hex.S));
		tekImage.draw(c);
	}

}
