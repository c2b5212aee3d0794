/*
 * Runs the single-device game screen in landscape around a GameView. Its options menu has new,
 * save and load items that act on the view and then resume it, a score sheet item that opens
 * ScoreSheet, and a quit item that returns Mutton.QuitResult. The view is paused when the menu is
 * prepared or the activity pauses, and resumed when the menu closes or the activity resumes.
 */
package cyleren.android.mutton.supactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import cyleren.android.mutton.GameView;
import cyleren.android.mutton.Mutton;
import cyleren.android.mutton.R;
import cyleren.android.mutton.framework.HelpWindow;

/**
 * This class create a Game Form and call methods inside the Class GameView
 * @see GameView
 */
public class GameWindow extends Activity
{

    /**
     * Menu ids. The score sheet item is in group 1, which SetVisibilityOptionsMenu hides while the
     * current player is the wolf; the other items are in group 0.
     */
    private static final int NewGame = Menu.FIRST;
    private static final int SaveGame = Menu.FIRST + 2;
    private static final int LoadGame = Menu.FIRST + 3;
    private static final int ScoreSheet = Menu.FIRST + 4;
    private static final int Quit = Menu.FIRST + 5;
    private GameView cw;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
	// Setup exceptions are printed and swallowed, so the activity opens even if the layout or the
	// view lookup failed.
	try
	{
	    super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	    SetTrueMetrics();

	    if (cw == null)
	    {
		setContentView(R.layout.main);
		cw = findViewById(R.id.game);
	    }
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }

    /**
     * Posts to the UI thread so the help dialog can be requested from another thread.
     */
    public void ShowTutorialDialog(final Context context,final String title, final String info)
    {
	runOnUiThread(new Runnable()
	{
	    public void run()
	    {
		HelpWindow.showTutorialDialog(context, title, info);
	    }
	});
    }

    public void SetTrueMetrics()
    {
	DisplayMetrics tekmetrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(tekmetrics);
	//check the display metics and create new if they are defferent 
	if (tekmetrics != Mutton.defmetrics)
	{
	    // Reapplies the app-wide locale from Mutton together with the metrics read from the
	    // default display.
	    Configuration config = new Configuration();
	    config.locale = Mutton.CurrentLocale;
	    getBaseContext().getResources().updateConfiguration(config, tekmetrics);
	}
    }

    @Override
    protected void onPause()
    {
	super.onPause();
	cw.pause();
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();
    }

    //create a menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	menu.add(0, NewGame, 0, R.string.menu_new);
	menu.add(0, SaveGame, 0, R.string.menu_save);
	menu.add(0, LoadGame, 0, R.string.menu_load);
	menu.add(1, ScoreSheet, 0, R.string.menu_scoresheet);
	menu.add(0, Quit, 0, R.string.menu_quit);
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	super.onPrepareOptionsMenu(menu);
	SetVisibilityOptionsMenu(menu);
	cw.pause();
	return true;
    }

    /**
     * The menu may also close without a choice; the game paused by onPrepareOptionsMenu goes on.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
	super.onOptionsMenuClosed(menu);
	cw.resume();
    }

    private void SetVisibilityOptionsMenu(Menu menu)
    {
	Boolean tek = cw.CurrentPlayerIsWolf();
	menu.setGroupVisible(1, !tek);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	super.onOptionsItemSelected(item);
	switch (item.getItemId())
	{
	case NewGame:
	    // Each view action is followed by resume because onPrepareOptionsMenu paused the view.
	    cw.StartNewGame();
	    cw.resume();
	    break;
	case SaveGame:
	    cw.SaveCustomGame();
	    cw.resume();
	    break;
	case ScoreSheet:
	    // Opens the score sheet screen with request code 0.
	    Intent intent = new Intent();
	    intent.setClass(this, ScoreSheet.class);
	    startActivityForResult(intent, 0);
	    break;
	case LoadGame:
	    cw.LoadCustomGame();
	    cw.resume();
	    break;
	case Quit:
	    // Sets Mutton.QuitResult as the result code that the calling activity receives, then
	    // finishes.
	    onStop();
	    setResult(Mutton.QuitResult);
	    finish();
	    break;
	}
	return true;
    }

    @Override
    public void onResume()
    {
	super.onResume();
	cw.resume();
    }
}
