/*
 * Hosts a landscape multiplayer game screen around a MultiplayerGameView. onCreate reads the
 * MP_ACTION extra to either open a game with a fee or join one by id, then shows a cancelable
 * waiting dialog that initBoard dismisses. The view is paused when the options menu is prepared or
 * the activity pauses, and resumed when the menu closes or the activity resumes. ShowFinalDialog
 * stores a title and message and posts the final dialog to the UI thread; its Exit button finishes
 * the activity. Back presses, the back key and cancelling the waiting dialog all pass through the
 * view's onBackPressed to leave the session.
 */
package cyleren.android.mutton.multiplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import cyleren.android.mutton.Mutton;
import cyleren.android.mutton.R;
import cyleren.android.mutton.framework.aAudio;

public class MultiplayerGameWindow extends Activity
{

    /**
     * Menu item id for the score sheet, the only item, placed in group 1.
     */
    private static final int ScoreSheet = Menu.FIRST;
    private MultiplayerGameView cw;
    /**
     * Static, so it is replaced each time onCreate runs and can be reached without an instance of
     * this activity.
     */
    public static aAudio MuttonAudio;
    ProgressDialog mProgressDialog;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DlgFinal = 0;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
	// Any exception during setup is printed and swallowed, so the activity stays open even when a
	// later step such as the view lookup or reading the extras fails.
	try
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	    SetTrueMetrics();

	    MuttonAudio = new aAudio(this);

	    if (cw == null)
	    {
		setContentView(R.layout.multiplayer_main);
		cw = findViewById(R.id.multiplayergame);
	    }

	    Intent intent = getIntent(); 
	    String action = intent.getStringExtra("MP_ACTION");
	    // MP_ACTION chooses the session: OPENGAME starts a new game with the FEE extra (0 when
	    // absent), and JOINGAME joins the game named by GAMEID. Any other value does neither but
	    // still shows the waiting dialog.
	    if (action.equals("OPENGAME"))
	    {
		int fee = intent.getIntExtra("FEE", 0);
		cw.OpenGame(fee);
	    }
	    else if (action.equals("JOINGAME"))
	    {
		String gameid = intent.getStringExtra("GAMEID");
		cw.JoinGame(gameid); 
	    }

	    // Indeterminate and cancelable: cancelling it, for example with back while waiting, leaves
	    // the session through the view and then closes the activity.
	    mProgressDialog = ProgressDialog.show(this, "", "Waiting for opponent...", true, true, new OnCancelListener()
	    {
		// this action happens when user try to quit the game during wait opponent
		@Override
		public void onCancel(DialogInterface dialog)
		{
		    cw.onBackPressed();//exit from the session
		    finish();
		}
	    });

	    // Keeps the display on while waiting and while playing.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    mProgressDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);

	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }

    /**
     * The null check covers the case where onCreate threw before the dialog was created.
     */
    public void initBoard()
    {
	//Hide the progressDialog
	if (mProgressDialog != null)
	    mProgressDialog.dismiss();
    }

    public void SetTrueMetrics()
    {
	DisplayMetrics tekmetrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(tekmetrics);
	//check the display metics and create new if they are defferent 
	if (tekmetrics != Mutton.defmetrics)
	{
	    // Rebuilds the resources with the app-wide locale from Mutton and the metrics just read
	    // from the default display.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	menu.add(1, ScoreSheet, 0, R.string.menu_scoresheet);
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	super.onPrepareOptionsMenu(menu);
	// The score sheet group is hidden while the current player is the wolf, and the game stays
	// paused while the menu is open.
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
	case ScoreSheet:
	    // Opens the score sheet with request code 0; the game resumes through onOptionsMenuClosed
	    // and onResume.
	    Intent intent = new Intent();
	    intent.setClass(this, cyleren.android.mutton.supactivity.ScoreSheet.class);
	    startActivityForResult(intent, 0);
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

    @Override
    protected Dialog onCreateDialog(int id)
    {
	Dialog dialog = null;
	switch (id)
	{
	case DlgFinal:
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The dialog is not cancelable, so Exit is the only way out. Its title and message come
	    // from the fields set by ShowFinalDialog. Android creates a managed dialog once per id and
	    // reuses it afterwards.
	    builder.setMessage(mMessage).setTitle(mTitle).setCancelable(false)
	    .setNegativeButton("Exit", new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int id)
		{
		    finish();
		}
	    });
	    dialog = builder.create();
	    dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
	    break;
	}
	return dialog;
    }
    private String mMessage;
    private String mTitle;

    /**
     * The text is stored before posting so that the UI-thread runnable, and the onCreateDialog it
     * triggers, can read it. Posting lets callers that are not on the UI thread show the dialog.
     */
    public void ShowFinalDialog(String title, String msg)
    {
	mMessage = msg;
	mTitle = title;


	runOnUiThread(new Runnable()
	{
	    public void run()
	    {
		showDialog(DlgFinal);
	    }
	});
    }

    @Override
    public void onBackPressed()
    {
	// The view leaves the session before the default handling finishes the activity.
	cw.onBackPressed();
	super.onBackPressed();
    }

    //the back key leaves the session instead of the default back handling
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	boolean tekboolean = false;
	// Only the back key is consumed and returns true; every other key returns false.
	switch (keyCode)
	{
	case KeyEvent.KEYCODE_BACK:
	    cw.onBackPressed();
	    tekboolean = true;
	    break;
	}
	return tekboolean;
    }
}
