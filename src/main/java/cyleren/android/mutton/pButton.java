/*
 * Draws a clickable image on a Canvas, with an optional caption drawn lower down and centred
 * horizontally across the image. SetSize places the image and stores its bounds as the touch area,
 * so it must run before a visible button gets onTouch. onTouch passes hits to onClick, which calls
 * the helper only while the button is visible.
 */
package cyleren.android.mutton;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.calc.Resource;

public class pButton {
	private Rect positionRect;
	private Point Position = new Point(0,0);
	private Drawable Image; 
	private boolean Visible;
	private ActionHelper clickHelper;
	private String Caption;
	private Rect captionbounds;
	
	public pButton(ActionHelper helper, String caption, Drawable img)
	{
		Image = img;
		Visible = true;
		clickHelper = helper;
		Caption = caption;
		captionbounds = new Rect();
	}

	public void SetVisible(boolean visible)
	{
		Visible = visible;
	}

	public void onClick()
	{
		if (Visible)
		{
			clickHelper.onClick();
		}
	}

	public void Draw(Canvas canvas)
	{
		if (Visible) {
			Image.draw(canvas);
			// The text size is set before measuring so the width matches the size the caption is
			// drawn at.
			Resource.RedPaint.setTextSize(Hex.TSizeA20);
			int TextWidth = GetTextWidth(Resource.RedPaint, Caption);
			// caption is centred horizontally under the image
			int pos = Position.x+(Image.getBounds().width()-TextWidth)/2; 
			// An empty caption is skipped.
			if (!Caption.equals("")) canvas.drawText(Caption, pos, Position.y+(int)(2.3*Hex.A), Resource.RedPaint);
		}
	}

	public static int GetTextWidth(Paint p, String currenttext)
	{
			Rect widthRect = new Rect();
			// Measures the whole string.
			p.getTextBounds(currenttext, 0, currenttext.length(), widthRect);
			return widthRect.width();
	}

	// position is set through SetSize
	public void setPosition(int x, int y)
	{
	}

	private boolean Intersects(float X, float Y)
	{
		// Coordinates are truncated to int, and Rect.contains excludes the right and bottom edges.
		return positionRect.contains((int)X,(int)Y);
	}

	public boolean onTouch(float X, float Y) 
	{
		boolean handled = false;
		if (Visible)
			if (Intersects(X,Y)) {
		        onClick();
		        // True only for a visible button that was hit.
		        handled = true;
			}
		return handled;
	}

	public int Width()
	{
		// Intrinsic size, not the bounds that SetSize applies.
		return Image.getIntrinsicWidth();
	}

	public int Height()
	{
		return Image.getIntrinsicHeight();
	}

	public boolean GetVisible()
	{
		return Visible;
	}

	public void SetSize(Point destination) 
	{
		Position = destination;
		Resource.SetBounds(Image, Position.x, Position.y, (int)(2.3*Hex.A));
		// The touch area is the image's drawn bounds.
		positionRect = Image.getBounds();
	}
}
