/*
 * The main menu activity. onCreate measures the display, applies the chosen language, sizes the
 * game and loads the shared resources into static state before inflating the layout; its buttons
 * then start the game window, the settings or the multiplayer lobby. In-app billing is set up
 * asynchronously, and only a successful setup leads to the inventory query that sets the static
 * premium flag. When the game window answers with QuitResult, the menu finishes as well.
 */
package cyleren.android.mutton;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Locale;

import cyleren.android.mutton.calc.Resource;
import cyleren.android.mutton.framework.HelpWindow;
import cyleren.android.mutton.multiplayer.MultiplayerActivity;
import cyleren.android.mutton.supactivity.GameWindow;
import cyleren.android.mutton.supactivity.SettingScreen;
import cyleren.android.mutton.util.IabHelper;
import cyleren.android.mutton.util.IabResult;
import cyleren.android.mutton.util.Inventory;
import cyleren.android.mutton.util.Purchase;

/**
 * The main menu. It loads the art, paints and sizes that every game screen shares.
 */
public class Mutton extends Activity {

	/**
	 * Set by StartGame just before GameWindow starts, so it holds the last choice: true for
	 * Resume, false for New Game.
	 */
	public static boolean resumeGame = false;
	/**
	 * True when the inventory holds a premium_acc purchase or such a purchase finishes; it stays
	 * false if billing setup or the query fails.
	 */
	public static boolean mIsPremium = false;
	/**
	 * Filled at the start of onCreate; SetLocale and SetSizes both read it, so it must be filled
	 * before either runs.
	 */
	public static DisplayMetrics defmetrics;
	public static Locale CurrentLocale;

	private static final int GameRequest = 1;
	// GameWindow's Quit answers with this result code.
	public static final int QuitResult = 102;
	private static final int RC_REQUEST = 10001; // request code for the purchase flow

	IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		defmetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(defmetrics);
		// The configuration is updated before setContentView, so the inflated buttons take their
		// strings from the chosen language.
		SetLocale();
		GameManager.SetSizes(defmetrics.widthPixels, defmetrics.heightPixels);
		Resource.SetCommonResources(this);

		setContentView(R.layout.mutton);
		findViewById(R.id.ButtonNewGame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartGame(false);
			}
		});
		findViewById(R.id.ButtonResumeGame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartGame(true);
			}
		});
		findViewById(R.id.ButtonSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Mutton.this, SettingScreen.class));
			}
		});
		findViewById(R.id.ButtonMultiplayer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Mutton.this, MultiplayerActivity.class));
			}
		});

		// Setup runs asynchronously; a failure only shows a complaint and skips the inventory
		// query.
		mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					HelpWindow.Complain(Mutton.this, "Problem setting up in-app billing: " + result);
					return;
				}
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * The language chosen in the settings, else the device's.
	 */
	private void SetLocale() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String teklocale = settings.getString("list_locale", "");
		// An empty or missing setting keeps the device locale; any other value becomes a Locale
		// built from that code.
		CurrentLocale = teklocale.equals("") ? Locale.getDefault() : new Locale(teklocale);
		Configuration config = new Configuration();
		config.locale = CurrentLocale;
		getBaseContext().getResources().updateConfiguration(config, defmetrics);
	}

	private void StartGame(boolean resume) {
		resumeGame = resume;
		// Started for a result under GameRequest, so onActivityResult sees how the game window
		// ended.
		startActivityForResult(new Intent(this, GameWindow.class), GameRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked: any QuitResult closes the menu too, instead of showing
		// it again.
		if (resultCode == QuitResult)
			finish();
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				HelpWindow.Complain(Mutton.this, "Failed to query inventory: " + result);
				return;
			}
			// The flag is reset from the inventory each time, so it becomes false if premium_acc
			// is not owned.
			mIsPremium = (inventory.getPurchase("premium_acc") != null);

			// needPremium counts this launch from the stored count, which is kept here.
			HelpWindow.needPremium(Mutton.this);
			SharedPreferences prefs = getSharedPreferences(" Mutton", MODE_PRIVATE);
			prefs.edit().putLong("launch_count", prefs.getLong("launch_count", 0) + 1).commit();
		}
	};

	/**
	 * Receives the result of the flow started in onUpgradeAppButtonClicked.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				HelpWindow.Complain(Mutton.this, "Error purchasing: " + result);
				return;
			}
			// A finished purchase of any other sku leaves the flag unchanged.
			if (purchase.getSku().equals("premium_acc"))
				mIsPremium = true;
		}
	};

	/**
	 * Does nothing when already premium; otherwise the result goes to mPurchaseFinishedListener.
	 */
	public void onUpgradeAppButtonClicked() {
		if (!mIsPremium) {
			mHelper.launchPurchaseFlow(this, "premium_acc", RC_REQUEST,
					mPurchaseFinishedListener, "");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Checked against null so that a second call disposes nothing, since the field is cleared
		// right after.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
}
