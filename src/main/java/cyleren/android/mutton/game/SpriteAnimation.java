/*
 * Plays a frame-by-frame animation at one hex tile, or slides one between two tiles. The caller
 * alternates Update, which advances the frame and position, with Draw, which paints the current
 * frame, until Finished reports true. A fixed animation uses the frames passed in and draws a
 * highlight behind them. A moving one draws from the shared sheep or wolf move frames, mirrored
 * when heading right, and uses the passed array only for its length.
 */
package cyleren.android.mutton.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cyleren.android.mutton.GameManager;
import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.calc.Resource;

public class SpriteAnimation {
	
	  private Drawable[] AnimationArray;
	  private int mCurrentFrame; 
	  private int nFrames;  
	  private int xpos;
	  private int ypos;
	  private int finxpos;
	  private int finypos;
	  private float divx;
	  private float divy;
	  private Tile stTile;
	  private Tile finTile;
	  private boolean move;
	  //Animations 
	  public static final int AnimationDelay = 20;
	  
	  /**
	   * The pixel position uses the board's hex layout: even rows start at borderLeft + A*x, odd
	   * rows are shifted right by R, and each row sits S+H lower.
	   */
	  public SpriteAnimation(Drawable[] animations,Tile aTile) {
		move = false;
	   	mCurrentFrame = 0;
	   	AnimationArray=animations;
	   	nFrames = animations.length;
	   	setStTile(aTile);
	  	if (aTile.GetY() % 2 ==0 ) {
			xpos = GameManager.borderLeft + (Hex.A) * aTile.GetX();				
		} else {
			xpos = GameManager.borderLeft + (Hex.A) * aTile.GetX() + Hex.R;
		}
	  	ypos = GameManager.borderUp + (aTile.GetY())*(Hex.S+Hex.H);
	  }
	  
	  public SpriteAnimation(Drawable[] animations,Tile startTile,Tile finalTile) {
		move = true;
	   	mCurrentFrame = 0;
	   	AnimationArray=animations;
	   	nFrames = animations.length;
	   	setStTile(startTile);
	   	setFinTile(finalTile);
	  	if (startTile.GetY() % 2 ==0 ) {
			xpos = GameManager.borderLeft + (Hex.A) * startTile.GetX();				
		} else {
			xpos = GameManager.borderLeft + (Hex.A) * startTile.GetX() + Hex.R;
		}
	  	ypos = GameManager.borderUp + (startTile.GetY())*(Hex.S+Hex.H);
	  	
	  	if (finalTile.GetY() % 2 ==0 ) {
	  		finxpos = GameManager.borderLeft + (Hex.A) * finalTile.GetX();				
		} else {
			finxpos = GameManager.borderLeft + (Hex.A) * finalTile.GetX() + Hex.R;
		}
	  	finypos = GameManager.borderUp +  (finalTile.GetY())*(Hex.S+Hex.H);
	  	// Both operands are ints, so the step is truncated before it becomes a float; with a
	  	// 100-pixel gap and 8 frames the step is 12, and the sprite covers 96 pixels.
	  	divx = (finxpos -xpos) / nFrames;
	  	divy = (finypos -ypos) / nFrames;
	  }
	  
	  
   /**
    * Moving animations read Resource.animationSheepMove or animationWolfMove at mCurrentFrame, so
    * those arrays must hold at least as many frames as the array given to the constructor.
    */
   public void Draw(Canvas c, boolean wolf) {
	 if (!Finished()){
		 
		 if (move) {
			 Drawable tekimage = Resource.animationSheepMove[mCurrentFrame];
			 // The wolf frames are used only when the caller asks for them and one end of the move
			 // holds a wolf; otherwise a wolf moves with sheep frames.
			 if (((stTile.IsWolf())|(finTile.IsWolf()))&wolf)
				 tekimage = Resource.animationWolfMove[mCurrentFrame];
			 
			 tekimage.setBounds(xpos, ypos, xpos + Hex.A, ypos + 2*(Hex.S));
			 // A rightward move mirrors the scaled bitmap with a -1 horizontal scale, so the
			 // sprite faces its direction of travel.
			 if (divx>0) {
				 Bitmap tekbitmap =((BitmapDrawable)tekimage).getBitmap();
				 tekbitmap = Bitmap.createScaledBitmap(tekbitmap, Hex.A, Hex.S*2, false);
				 Matrix mirrorMatrix = new Matrix();
				 mirrorMatrix.preScale(-1.0f, 1.0f);
				 tekbitmap = Bitmap.createBitmap(tekbitmap, 0, 0, tekbitmap.getWidth(), tekbitmap.getHeight(), mirrorMatrix, false);
				 c.drawBitmap(tekbitmap, xpos, ypos, null);
			 } else {
			 tekimage.draw(c);
			 }
			 
		 } else {
			 
			 // The highlight is drawn first so the animation frame lands on top of it.
			 Resource.imgActItem.setBounds(xpos, ypos, xpos + Hex.A, ypos + 2*(Hex.S));
			 Resource.imgActItem.draw(c);
			 
			 Drawable tekimage = AnimationArray[mCurrentFrame];
			 tekimage.setBounds(xpos, ypos, xpos + Hex.A, ypos + 2*(Hex.S));
			 tekimage.draw(c);		
		 }
	 }
	  }
   
   /**
    * After the last frame the index becomes -1, which makes Finished true and keeps Draw from
    * indexing the arrays with -1.
    */
   public void Update(){
	   mCurrentFrame++;
		if (mCurrentFrame>=nFrames) mCurrentFrame=-1;
	     if (move) {
	    	 // The float step is truncated on each addition, since xpos and ypos are ints; the
	    	 // move still happens on the call that ends the animation.
	    	 xpos +=divx;
	    	 ypos +=divy; 
	     }
   }

   public boolean Finished(){
	   return (mCurrentFrame<0);
   }

	public Tile getStTile() {
		return stTile;
	}

	public void setStTile(Tile stTile) {
		this.stTile = stTile;
	}

	public Tile getFinTile() {
		return finTile;
	}

	public void setFinTile(Tile finTile) {
		this.finTile = finTile;
	}
	
}
