/*
 * Holds the game's shared sounds, drawables, typefaces and paints as static fields, loaded once
 * from a Context and then read anywhere. SetCommonResources loads the typeface first, then the
 * static images and the paints that use it, and ends by filling the four animation arrays.
 * SetAudioResources is a separate call that builds the audio object and its four sounds, and its
 * context must be an Activity. Static fields stay null until these loaders run, so they must run
 * before any drawing or sound code reads them. The bounds helpers size a drawable to a given width
 * while keeping its intrinsic aspect ratio, and SetBackBounds stretches the board to the
 * GameManager window size.
 */
package cyleren.android.mutton.calc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import cyleren.android.mutton.GameManager;
import cyleren.android.mutton.R;
import cyleren.android.mutton.framework.Sound;
import cyleren.android.mutton.framework.aAudio;

public final class Resource 
{
	public static aAudio MuttonAudio;
	public static Sound SoundRunningSheep;
	public static Sound SoundGunShot;
	public static Sound SoundDeadWolf;
	public static Sound SoundEatenSheep;
		
	public static Drawable [] animationSheepDead;
	public static Drawable [] animationSheepMove;
	public static Drawable [] animationWolfDead;
	public static Drawable [] animationWolfMove;
	
	public static Drawable imgActItem;
	public static Drawable imgSheepBoard;
	public static Drawable imgHex;
	public static Drawable imgRunHex;
	public static Drawable imgBoard;
	public static Drawable imgRound;
	public static Drawable imgCross;
	public static Drawable imgPoint;
	public static Drawable imgWolfBoard;
	public static Drawable imgDeadWolfBoard;	
	public static Drawable imgDeadSheepBoard;	
	public static Drawable imgTabBackground;
	public static Drawable imgTabBackgroundNull;
	public static Drawable imgTabHeadBackground;
	public static Drawable imgTabHeadBackgroundNull;
	public static Drawable imgScoreSheetButton;
	public static Drawable imgBerserkButton;
	
	public static Drawable token;	
	public static Typeface roman;
	public static Typeface rope;	
	public static Typeface DefaultTypeface;

	
	public static Paint RedPaint;
	public static Paint ShadowRedPaint;	
	public static Paint scorePaint;
	public static Paint fontPiecePaint;
	public static Paint BluePaint;
	public static Paint BlackPaint;
	public static Paint WhitePaint;
	public static Paint YellowPaint;
	public static Color tekkolor;
	
	/**
	 * Each frame count must match the drawables on disk, because LoadAnimation builds names from 0
	 * up to count minus one: "sheep_d" with 21 frames needs sheep_d_0 through sheep_d_20.
	 */
	private static void SetAnimationArrays(Context context)
	{
		animationSheepDead = LoadAnimation(context, "sheep_d", 21);
		animationSheepMove = LoadAnimation(context, "sheep_w", 13);
		animationWolfDead = LoadAnimation(context, "wolf_d", 12);
		animationWolfMove = LoadAnimation(context, "wolf_w", 13);
	}
	
	/**
	 * Looks up each frame by name at run time rather than through generated ids. For "wolf_w" and
	 * 13 frames it resolves wolf_w_0 to wolf_w_12 in order, so array index equals frame number. A
	 * name with no matching drawable makes getIdentifier return 0, and getDrawable then throws.
	 */
	private static Drawable[] LoadAnimation(Context context, String name, int frames)
	{
		Drawable[] dr = new Drawable[frames];

		for(int x=0;x<frames;x++)
		{   
			String resname = name + "_" + x;
			int res_id = context.getResources().getIdentifier(resname, 
					"drawable", context.getPackageName()); 
			Drawable d= context.getResources().getDrawable(res_id); 
			dr[x]=d;
		}
		return dr;
	}
	
	public static void SetAudioResources(Context context)
	{
		// The cast throws ClassCastException if the caller passes a Context that is not an
		// Activity.
		MuttonAudio = new aAudio((Activity) context);
		SoundRunningSheep = MuttonAudio.newSound("sheep.ogg");
		SoundGunShot = MuttonAudio.newSound("gunshot.ogg");
		SoundDeadWolf = MuttonAudio.newSound("deadwolf.ogg");
		SoundEatenSheep = MuttonAudio.newSound("wolfeat.ogg");
	}	
	
	public static void SetCommonResources(Context context)
	{	
		Resources GameRes = context.getResources();

    	// rope has to be created before the paints below, because each setTypeface call takes
    	// whatever value rope holds at that moment.
    	rope = Typeface.createFromAsset(context.getAssets(), "mailrays.ttf");    	

		imgActItem = GameRes.getDrawable(R.drawable.acthex);
		imgSheepBoard = GameRes.getDrawable(R.drawable.sheepboard);
		imgBoard = GameRes.getDrawable(R.drawable.board);
		imgHex = GameRes.getDrawable(R.drawable.hexagon);
		imgRunHex = GameRes.getDrawable(R.drawable.runhex);
		imgRound = GameRes.getDrawable(R.drawable.round);
		imgCross = GameRes.getDrawable(R.drawable.cross);
		imgPoint = GameRes.getDrawable(R.drawable.point);
		imgDeadWolfBoard =  GameRes.getDrawable(R.drawable.killedwolfboard);
		imgDeadSheepBoard =  GameRes.getDrawable(R.drawable.deadsheepboard);
		imgWolfBoard =  GameRes.getDrawable(R.drawable.wolfboard);		
		imgTabBackground =  GameRes.getDrawable(R.drawable.table_background);
		// The Null variants load the same resources as the fields above them, but through separate
		// getDrawable calls, so each one can carry its own bounds.
		imgTabBackgroundNull =  GameRes.getDrawable(R.drawable.table_background);
		imgTabHeadBackground = GameRes.getDrawable(R.drawable.table_head_background);	
		imgTabHeadBackgroundNull = GameRes.getDrawable(R.drawable.table_head_background);
		imgScoreSheetButton = GameRes.getDrawable(R.drawable.scroll); 
		imgBerserkButton = GameRes.getDrawable(R.drawable.berserk_button);
		
		RedPaint = new Paint();
	    RedPaint.setTypeface(rope); 
	    RedPaint.setColor(Color.RED);

	    ShadowRedPaint = new Paint();
	    ShadowRedPaint.setTypeface(rope);	    
	    ShadowRedPaint.setColor(GameRes.getColor(R.color.orangered));
	    // Draws a shadow with a blur radius of 4 px, offset 1 px right and 1 px down, in the
	    // steelblue colour resource.
	    ShadowRedPaint.setShadowLayer(4F, 1F, 1F, GameRes.getColor(R.color.steelblue));
	    
	    // scorePaint and fontPiecePaint get no typeface, so they draw with the default font rather
	    // than rope.
	    scorePaint = new Paint();
	    scorePaint.setColor(Color.BLACK);
	    
	    fontPiecePaint = new Paint();
	    fontPiecePaint.setColor(Color.BLACK);	    
	    
	    BluePaint = new Paint();
	    BluePaint.setTypeface(rope); 
	    BluePaint.setColor(Color.BLUE);  
	    
	    BlackPaint = new Paint();
	    BlackPaint.setTypeface(rope); 
	    BlackPaint.setColor(Color.BLACK);
	    
	    WhitePaint = new Paint();
	    WhitePaint.setTypeface(rope); 
	    WhitePaint.setColor(Color.WHITE);	    
	    
	    YellowPaint = new Paint();
	    YellowPaint.setTypeface(rope); 
	    YellowPaint.setColor(Color.YELLOW);	
	    
	    // The animation frames load last, after the static images and paints.
	    SetAnimationArrays(context);
	}
	
	/**
	 * Reads GameManager's window size at call time. It needs SetCommonResources to have loaded
	 * imgBoard first, or imgBoard is null.
	 */
	public static void SetBackBounds()
	{
		imgBoard.setBounds(0, 0, GameManager.windowWidth, GameManager.windowHeight);
	}
	
	/**
	 * Sets the height from the width divided by the width/height ratio, anchored at the origin.
	 * For a 200x100 image and size 50, k is 2.0, h is 25 and the bounds become (0,0,50,25).
	 */
	private static void SetImageBounds(Drawable img, int size)
	{
		// The float cast comes before the division so the ratio keeps its fraction. Integer
		// division would turn 150/100 into 1 instead of 1.5.
		float k = (float) img.getIntrinsicWidth()/img.getIntrinsicHeight();
		int h = (int) (size / k);
		img.setBounds(0, 0, size, h);
	}
	
	/**
	 * Works like SetImageBounds but places the box at (x, y). For a 200x100 image with x=10, y=20
	 * and size=50, the bounds become (10,20,60,45).
	 */
	public static void SetBounds(Drawable img,int x, int y, int size)
	{
		float k = (float) img.getIntrinsicWidth()/img.getIntrinsicHeight();
		int h = (int) (size / k);
		img.setBounds(x, y, x + size, y + h);
	}
	
}
