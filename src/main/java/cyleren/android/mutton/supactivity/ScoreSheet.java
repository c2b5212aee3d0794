/*
 * Shows a grid of the saved game's moves in landscape: a head row of symbols and 15 numbered move
 * rows, with cell sizes taken from the screen width. onCreate builds the layered cell backgrounds,
 * the head and the rows, then reads the saved log and hidden word from the default shared
 * preferences and marks cells. Each wolf move fills the next move row with its killed sheep and
 * running sheep. Every killed sheep, from wolf or farmer moves, is also crossed in the head row,
 * and letters of the hidden wolf word get a round mark there.
 */
package cyleren.android.mutton.supactivity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import cyleren.android.mutton.R;
import cyleren.android.mutton.calc.Resource;
import cyleren.android.mutton.log.GameLog;
import cyleren.android.mutton.log.Move;

public class ScoreSheet extends Activity
{

    /**
     * Offset for the ids of generated move rows, so move row i gets id 1000 + i.
     */
    private static final int RowAddendum = 1000;
    private static LayerDrawable KilledSheep;
    private static LayerDrawable RunningSheep;
    private static LayerDrawable hKilledSheep;
    private static LayerDrawable hKilledWolf;
    /**
     * Holds 27 symbols: an escaped leading symbol that heads the row-number column, then A to Z. A
     * character's index in this string is its column index in every row.
     */
    public final static String Characters = "\u2116ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private View view;
    private String hiddenWolfWord;
    private GameLog gLog;
    /**
     * Number of move rows, numbered 0 to 14 in their first cell.
     */
    private static int SheetSize = 15;
    /**
     * Public and static, and set again in each onCreate.
     */
    public static int CellWidth;
    private LayoutParams FirstParams;
    private LayoutParams TextParams;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	SetImages();

	DisplayMetrics metrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(metrics);

	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	// Example for an 800 px wide screen: CellWidth = 795 / 27 = 29, and the first column gets 800
	// - 29 * 26 = 46 px. The first column therefore absorbs the rounding remainder, and the row
	// fills the whole width.
	CellWidth = (metrics.widthPixels - 5) / (ScoreSheet.Characters.length());
	TextParams = new LayoutParams(CellWidth, CellWidth);
	FirstParams = new LayoutParams(metrics.widthPixels - (CellWidth * (ScoreSheet.Characters.length() - 1)), CellWidth);


	// Inflated without a parent; the rows and cells are added before it becomes the content view.
	view = LayoutInflater.from(this).inflate(R.layout.scoresheet, null);
	CreateTableHead();
	CreateSheetRows();
	// The log is loaded after the rows exist because FillLog marks cells inside them.
	LoadGameLog();
	FillLog();
	setContentView(view);
    }

    private void LoadGameLog()
    {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	String savedLog = settings.getString("normalSavedLog", "");
	// An empty string means there is no saved log, so gLog stays null and hiddenWolfWord is not
	// read.
	if (!savedLog.equals(""))
	{
	    gLog = new GameLog();
	    gLog.Load(savedLog);
	    hiddenWolfWord = settings.getString("normalHiddenWordWord", "");
	}
    }

    private void FillLog()
    {
	//no saved game, leave the sheet empty
	if (gLog == null)
	    return;

	Move tekmove;
	int movecount = 0;
	// movecount counts only wolf moves, so the n-th wolf move goes to table child n; child 0 is
	// the row the code treats as the head.
	for (int i = 0; i < gLog.Size(); i++)
	{
	    tekmove = gLog.GetMove(i);
	    if (tekmove.isWolf())
	    {
		movecount++;
		FillWolfMove(tekmove, movecount);
	    }
	    else
	    {
		FillFarmerMove(tekmove);
	    }
	}

	char tekchar;
	int indexOfChar;
	// hiddenWolfWord was read together with the log, so it is set by the time this loop runs.
	// Characters not found in Characters are skipped.
	for (int i = 0; i < hiddenWolfWord.length(); i++)
	{
	    tekchar = hiddenWolfWord.charAt(i);
	    indexOfChar = Characters.indexOf(tekchar);
	    if (indexOfChar != -1)
	    {
		TableRow currentRow = (TableRow) ((TableLayout) view.findViewById(R.id.maintable)).getChildAt(0);
		TextView childcolumn = (TextView) currentRow.getChildAt(indexOfChar);
		childcolumn.setBackgroundDrawable(hKilledWolf);
	    }
	}

    }

    /**
     * Marks one wolf move in three steps: a cross on the killed sheep's column in its move row,
     * points on the running sheep's columns, and a head cross on the killed sheep's column in
     * child 0.
     */
    private void FillWolfMove(Move tekmove, int movecount)
    {
	TableLayout main = view.findViewById(R.id.maintable);
	//insert killed sheep
	TableRow currentRow = (TableRow) main.getChildAt(movecount);
	int indexview = ScoreSheet.Characters.indexOf(tekmove.getDeadSheep());
	TextView childcolumn = (TextView) currentRow.getChildAt(indexview);
	childcolumn.setBackgroundDrawable(KilledSheep);
	//insert running sheeps
	char[] runningsheeps = tekmove.getRunningSheeps();
	char tekchar;
	for (int i = 0; i < runningsheeps.length; i++)
	{
	    tekchar = runningsheeps[i];
	    indexview = ScoreSheet.Characters.indexOf(tekchar);
	    TextView childcolumn1 = (TextView) currentRow.getChildAt(indexview);
	    childcolumn1.setBackgroundDrawable(RunningSheep);
	}
	//insert  hidden killed sheep
	currentRow = (TableRow) main.getChildAt(0);
	indexview = ScoreSheet.Characters.indexOf(tekmove.getDeadSheep());
	TextView childcolumn1 = (TextView) currentRow.getChildAt(indexview);
	childcolumn1.setBackgroundDrawable(hKilledSheep);
    }

    /**
     * Farmer moves get no row of their own; only the killed sheep's head cell is crossed.
     */
    private void FillFarmerMove(Move tekmove)
    {
	TableRow currentRow = (TableRow) ((TableLayout) view.findViewById(R.id.maintable)).getChildAt(0);
	int indexview = ScoreSheet.Characters.indexOf(tekmove.getDeadSheep());
	TextView childcolumn = (TextView) currentRow.getChildAt(indexview);
	childcolumn.setBackgroundDrawable(hKilledSheep);

    }

    /**
     * Builds two-layer backgrounds in two groups. The head variants put a cross over a killed
     * sheep and a round mark over a hidden wolf letter. The body variants put a point over a
     * running sheep and a cross over a killed sheep. Each instance is shared by every cell that
     * shows it.
     */
    private void SetImages()
    {
	Drawable ksheep[] = new Drawable[]
	{
	    Resource.imgTabHeadBackground, Resource.imgCross
	};

	hKilledSheep = new LayerDrawable(ksheep);

	Drawable kwolf[] = new Drawable[]
	{
	    Resource.imgTabHeadBackground, Resource.imgRound
	};

	hKilledWolf = new LayerDrawable(kwolf);

	Drawable rsheep[] = new Drawable[]
	{
	    Resource.imgTabBackground, Resource.imgPoint
	};

	RunningSheep = new LayerDrawable(rsheep);

	Drawable killwolf[] = new Drawable[]
	{
	    Resource.imgTabBackground, Resource.imgCross
	};

	KilledSheep = new LayerDrawable(killwolf);


    }

    private void CreateTableHead()
    {
	TableRow currentRow;

	currentRow = view.findViewById(R.id.Row1);
	String tekString;
	for (int i = 0; i < Characters.length(); i++)
	{
	    // Each head cell shows one symbol from Characters, in the same order the move rows use.
	    tekString = "" + Characters.charAt(i);
	    TextView tekcolumn = NewColumn(tekString, i, true);
	    currentRow.addView(tekcolumn);
	}
    }

    private void CreateSheetRows()
    {
	TableLayout main = view.findViewById(R.id.maintable);

	LayoutParams rowparam = new LayoutParams();
	rowparam.width = LayoutParams.WRAP_CONTENT;
	rowparam.height = LayoutParams.WRAP_CONTENT;
	for (int i = 0; i < SheetSize; i++)
	{
	    TableRow tekrow = new TableRow(this);
	    tekrow.setId(RowAddendum + i);
	    tekrow.setLayoutParams(rowparam);
	    for (int j = 0; j < Characters.length(); j++)
	    {
		String tekstring;
		// Column 0 carries the row number, and the other cells start empty.
		if (j == 0)
		    tekstring = "" + i;
		else
		{
		    tekstring = "";
		}

		TextView tekcolumn = NewColumn(tekstring, j, false);
		tekrow.addView(tekcolumn);
	    }
	    main.addView(tekrow);
	}



    }

    /**
     * Column 0 uses the wider FirstParams and the Null background variants. The head row uses red
     * text on head backgrounds, and move rows use black text on body backgrounds, both in the rope
     * typeface at size 15.
     */
    private TextView NewColumn(String tekchar, int columnindex, boolean head)
    {
	TextView childColumn = new TextView(this);
	childColumn.setGravity(Gravity.CENTER);
	if (columnindex == 0)
	{
	    childColumn.setLayoutParams(FirstParams);
	}
	else
	{
	    childColumn.setLayoutParams(TextParams);
	}

	childColumn.setText("" + tekchar);
	childColumn.setPadding(0, 0, 0, 0);
	childColumn.setTextSize(15);
	if (head)
	{
	    childColumn.setTypeface(Resource.rope);
	    if (columnindex == 0)
		childColumn.setBackgroundDrawable(Resource.imgTabHeadBackgroundNull);
	    else
		childColumn.setBackgroundDrawable(Resource.imgTabHeadBackground);

	    childColumn.setTextColor(Color.RED);
	}
	else
	{
	    childColumn.setTypeface(Resource.rope);
	    if (columnindex == 0)
		childColumn.setBackgroundDrawable(Resource.imgTabBackgroundNull);
	    else
		childColumn.setBackgroundDrawable(Resource.imgTabBackground);

	    childColumn.setTextColor(Color.BLACK);
	}

	return childColumn;
    }
}
