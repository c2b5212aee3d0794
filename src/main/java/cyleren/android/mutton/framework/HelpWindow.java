/*
 * Builds the game's small dialogs in code. Most of them are a vertical layout with a message
 * TextView above a horizontal row of equal-width buttons, and each button closes its dialog after
 * its action. Tutorial dialogs are controlled by two flags in the default SharedPreferences: a
 * global one and one per title. The dialog's own buttons set these flags. needPremium keeps its
 * own flag in a separate private preferences file and can open the purchase dialog, whose buy
 * button calls back into the Mutton activity.
 */
package cyleren.android.mutton.framework;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyleren.android.mutton.Mutton;
import cyleren.android.mutton.R;

public class HelpWindow {

	/**
	 * The key of the global flag in the default preferences. Once it is true, showTutorialDialog
	 * shows nothing for any title.
	 */
	public final static String DisableTutorial = "DisableTutorial";

	/**
	 * Shows the dialog only if neither the global flag nor the flag stored under the title itself
	 * is true. Because the title string is the preference key, tutorials that share a title also
	 * share their "don't show" state.
	 */
	public static void showTutorialDialog(final Context mContext, final String title,
			final String tutorial) {

		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// The editor is created before any dialog is built so the click listeners can capture it
		// and commit through it later.
		final SharedPreferences.Editor editor = settings.edit();
		boolean disableTutorial = settings.getBoolean(DisableTutorial, false);
		if (disableTutorial != true)
		{
			boolean disableThisTutorial = settings.getBoolean(title, false);
			if (disableThisTutorial != true)
			{
				final Dialog dialog = new Dialog(mContext);
				dialog.setTitle(title);				

				LinearLayout mainLayout = new LinearLayout(mContext);
				mainLayout.setOrientation(LinearLayout.VERTICAL);

				final TextView tv = new TextView(mContext);
				tv.setText(tutorial);
				mainLayout.addView(tv);	

				LinearLayout panel = new LinearLayout(mContext);
				panel.setOrientation(LinearLayout.HORIZONTAL);

				// A width of 0 with weight 1 makes the buttons split the row evenly: three buttons
				// each take a third of it. The same params object is given to every button.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0,LinearLayout.LayoutParams.FILL_PARENT, 1f);

				Button btnDismissAll = new Button(mContext);
				btnDismissAll.setText(mContext.getResources().getString(R.string.TutorialDismissTutorial));
				btnDismissAll.setLayoutParams(params);
				btnDismissAll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// The commit writes the global flag to storage, so no tutorial shows on
						// later launches either.
						editor.putBoolean(DisableTutorial, true);
						editor.commit();
						dialog.dismiss();
					}
				});
				panel.addView(btnDismissAll);

				Button btnDismissTutorial = new Button(mContext);
				btnDismissTutorial.setText(mContext.getResources().getString(R.string.TutorialDontShow));
				btnDismissTutorial.setLayoutParams(params);
				btnDismissTutorial.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Stores true under this tutorial's title, which hides only this tutorial
						// from now on.
						editor.putBoolean(title, true);
						editor.commit();
						dialog.dismiss();
					}
				});
				panel.addView(btnDismissTutorial);

				Button btnok = new Button(mContext);
				btnok.setText("OK");
				btnok.setLayoutParams(params);
				btnok.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				panel.addView(btnok);				

				mainLayout.addView(panel);	          
				dialog.setContentView(mainLayout);  
				dialog.show();	
			}
		}
	}
	
	public static void showErrorDialog(final Context mContext, final String errorTitle,
			final String error) {
	}

	/**
	 * Shows the move-limit title and message from string resources, with a single OK button that
	 * only closes the dialog.
	 */
	public static void showMoveLimitDialog(Context mContext) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(mContext.getResources().getString(R.string.FreeMoveLimitTitle));

		LinearLayout mainLayout = new LinearLayout(mContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		final TextView tv = new TextView(mContext);
		tv.setText(R.string.FreeMoveLimit);	
		mainLayout.addView(tv);	

		LinearLayout panel = new LinearLayout(mContext);
		panel.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, 1f);

		Button btnok = new Button(mContext);
		btnok.setText("OK");
		btnok.setLayoutParams(params);
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		panel.addView(btnok);	

		mainLayout.addView(panel);	          
		dialog.setContentView(mainLayout);  
		dialog.show();	
	}


	/**
	 * Unlike the other dialogs, its title and message are literal strings rather than resources.
	 * It has one OK button.
	 */
	public static void showErrorYahooTime(Context mContext)
	{
		final Dialog dialog = new Dialog(mContext);
		
		mContext.getResources();
		
		String message = "Yahoo time error";
		dialog.setTitle("Can't receive time from yahoo");

		LinearLayout mainLayout = new LinearLayout(mContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		final TextView tv = new TextView(mContext);
		tv.setText(message);
		mainLayout.addView(tv);	

		LinearLayout panel = new LinearLayout(mContext);
		panel.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0,LinearLayout.LayoutParams.FILL_PARENT, 1f);
		
		Button btnok = new Button(mContext);
		btnok.setText("OK");
		btnok.setLayoutParams(params);
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		panel.addView(btnok);

		mainLayout.addView(panel);	          
		dialog.setContentView(mainLayout);  
		dialog.show();				
	}
	
	/**
	 * Logs the message at error level and then shows it in an AlertDialog. Passing a null listener
	 * to the neutral OK button makes that button just close the alert.
	 */
	public static void Complain(Context mContext, String message) 
	{
		Log.e("mutton_inapp", "**** TrivialDrive Error: " + message);

		AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d("mutton_inapp", "Showing alert dialog: " + message);
		bld.create().show();
	}	
	
	
	/**
	 * Has two buttons that each take half the row: buy and cancel.
	 */
	public static void showBuyPremiumDialog(final Context mContext)
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(R.string.buypremial_proposal);

		LinearLayout mainLayout = new LinearLayout(mContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		final TextView tv = new TextView(mContext);
		tv.setText(R.string.buypremial_description);	
		mainLayout.addView(tv);	

		LinearLayout panel = new LinearLayout(mContext);
		panel.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, 1f);

		Button btnBuyPremium = new Button(mContext);
		btnBuyPremium.setText(mContext.getResources().getString(R.string.buypremial_ok));
		btnBuyPremium.setLayoutParams(params);
		btnBuyPremium.setOnClickListener(new View.OnClickListener() {
			// The cast means mContext must be the Mutton activity. Any other context makes this
			// click throw ClassCastException.
			public void onClick(View arg0) {
				((Mutton)mContext).onUpgradeAppButtonClicked();
				dialog.dismiss();
			}
		});
		panel.addView(btnBuyPremium);	
						
		Button btnCancel = new Button(mContext);
		btnCancel.setText(mContext.getResources().getString(R.string.buypremial_cancel));
		btnCancel.setLayoutParams(params);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		panel.addView(btnCancel);	

		mainLayout.addView(panel);	          
		dialog.setContentView(mainLayout);  
		dialog.show();	
	}
	
	/**
	 * Reads from a private preferences file named " Mutton", kept apart from the default
	 * preferences that the tutorials use. The dialog is offered only to non-premium users.
	 */
	public static void needPremium(Context mContext)
	{
		SharedPreferences prefs = mContext.getSharedPreferences(
				" Mutton",
				Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = prefs.edit();
        
        	// The count is the stored launch_count plus one. A stored value of 9 gives 10, which
        	// passes the modulo test below.
        	long launch_count = prefs
	  			.getLong("launch_count", 0) + 1;
	
	  	boolean wasbillproposal = prefs.getBoolean("billproposal", false);
	  	// The flag is read first and then set to true, so the "never proposed" branch succeeds
	  	// only on the first call that finds it unset.
	  	editor.putBoolean("billproposal", true);
	  	editor.commit();
	  	
	  	if (Mutton.mIsPremium != true) {
	  		// Shows the dialog if the proposal had never been made before, or if the count is a
	  		// multiple of 10. For example, a count of 20 shows it and 21 does not. The
	  		// non-short-circuit | evaluates both sides.
	  		if ((wasbillproposal != true) | (launch_count % 10 == 0f))
	  		{
	  			showBuyPremiumDialog(mContext);
	  		}
	  	}				
	}		
}
